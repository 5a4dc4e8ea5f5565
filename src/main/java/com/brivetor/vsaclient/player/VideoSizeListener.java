/*
 * Receives the video's size, rotation and pixel ratio from VsaPlayer as plain values.
 */
package com.brivetor.vsaclient.player;

public interface VideoSizeListener {

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
}
