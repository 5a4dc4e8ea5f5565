/*
 * Exposes the methods the web page calls as vsaClient to query and control the player, volume,
 * video layout, stored values, autostart and device details. These calls arrive on a WebView
 * background thread, so work that touches views or starts, seeks or stops playback is wrapped in a
 * task and posted with runOnUiThread. Getters read the player directly. Each request is first
 * written into fields of Main or of the bridge, and the posted task reads them later. Flags use 1
 * and 0, and the store methods return 0 on success.
 */
package com.brivetor.vsaclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class VsaClientBridge {

    Main activity;
    /**
     * Rectangle that SetViewPort writes and ViewportTask reads on the UI thread.
     */
    int viewWidth;
    int viewHeight;
    int viewX;
    int viewY;
    private AudioManager audioManager;
    private int maxVolume;
    /**
     * Mute flag (0 or 1) and the music-stream level to restore on unmute; it is kept here because
     * muting sets the system volume to 0.
     */
    private int muted = 0;
    private int savedVolume = 0;

    VsaClientBridge(Main activity) {
        this.activity = activity;
        audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        // Read once; GetVolume and SetVolume convert between this scale and 0-100.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Removes the key from the default preferences and returns 0 when the commit succeeds, 1
     * otherwise.
     */
    @JavascriptInterface
    public int DeleteStoredKeyValue(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        return editor.commit() ? 0 : 1;
    }
    /**
     * Stores the flag, which is read when a source is built, then, if a player exists, seeks to
     * its current position through SeekTo so the change goes through the UI-thread seek task.
     */
    @JavascriptInterface
    public void EnableSubtitles(int enable) {
        activity.subtitlesEnabled = enable != 0;
        if (activity.player != null) {
            activity.position = activity.player.getPlayerControl().getCurrentPosition();
            SeekTo(activity.position);
        }
    }
    @JavascriptInterface
    public void Exit() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    @JavascriptInterface
    public int GetAndroidAPILevel() {
        return Build.VERSION.SDK_INT;
    }
    @JavascriptInterface
    public String GetAppVersion() {
        return activity.appVersion;
    }
    @JavascriptInterface
    public int GetAutostart() {
        return activity.isAutostart() ? 1 : 0;
    }
    @JavascriptInterface
    public int GetBufferPercentage() {
        return (activity.player != null) ? activity.player.getPlayerControl().getBufferPercentage() : 0;
    }
    @JavascriptInterface
    public int GetCurrentPosition() {
        return (activity.player != null) ? activity.player.getPlayerControl().getCurrentPosition() : 0;
    }
    @JavascriptInterface
    public String GetDeviceId() {
        return new DeviceInfo(activity).getDeviceId();
    }
    /**
     * Returns the named Build field; any unrecognised type gives an empty string.
     */
    @JavascriptInterface
    public String GetDeviceInfo(String type) {
        String info = "";
        switch (type) {
            case "model":
                info = Build.MODEL;
                break;
            case "serial":
                info = Build.SERIAL;
                break;
            case "manufacturer":
                info = Build.MANUFACTURER;
                break;
            case "brand":
                info = Build.BRAND;
                break;
            case "id":
                info = Build.ID;
                break;
            case "time":
                info = String.valueOf(Build.TIME);
                break;
            case "board":
                info = Build.BOARD;
                break;
            case "bootloader":
                info = Build.BOOTLOADER;
                break;
            case "hardware":
                info = Build.HARDWARE;
                break;
            case "display":
                info = Build.DISPLAY;
                break;
            case "fingerprint":
                info = Build.FINGERPRINT;
                break;
            case "host":
                info = Build.HOST;
                break;
            case "tags":
                info = Build.TAGS;
                break;
            case "type":
                info = Build.TYPE;
                break;
            case "user":
                info = Build.USER;
                break;
            case "device":
                info = Build.DEVICE;
                break;
            case "product":
                info = Build.PRODUCT;
                break;
        }
        return info;
    }
    @JavascriptInterface
    public String GetDeviceMAC() {
        return new DeviceInfo(activity).getMacAddress();
    }
    @JavascriptInterface
    public int GetDuration() {
        return (activity.player != null) ? activity.player.getPlayerControl().getDuration() : 0;
    }
    @JavascriptInterface
    public int GetMute() {
        return muted;
    }
    @JavascriptInterface
    public int GetScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
    @JavascriptInterface
    public int GetScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
    @JavascriptInterface
    public String GetStoredKeyValue(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        return settings.getString(key, "");
    }
    @JavascriptInterface
    public int GetVolume() {
        // Scales to a percentage with integer division: level 7 of a maximum of 15 gives 700/15 =
        // 46.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume;
    }
    @JavascriptInterface
    public int IsPlaying() {
        return (activity.player != null) ? ((activity.player.getPlayerControl().isPlaying()) ? 1 : 0) : 0;
    }
    @JavascriptInterface
    public void Pause() {
        if (activity.player != null) {
            activity.player.getPlayerControl().pause();
        }
    }
    @JavascriptInterface
    public void Play(String url, String type) {
        activity.contentUri = Uri.parse(url);
        switch(type.toLowerCase()) {
            case "hls":
                activity.sourceType = 2;
                break;
            default:
                activity.sourceType = 3;
                break;
        }
        activity.runOnUiThread(new PlayTask(this));
    }
    @JavascriptInterface
    public void SeekTo(long position) {
        activity.runOnUiThread(new SeekTask(this, position));
    }
    @JavascriptInterface
    public void SetAutostart(int value) {
        activity.setAutostart(value != 0);
    }
    @JavascriptInterface
    public void SetDefaultViewPort() {
        activity.runOnUiThread(new DefaultViewportTask(this));
    }
    @JavascriptInterface
    public void SetExternalSubtitles(String url) {
        activity.subtitleUrl = url;
        if (activity.player != null) {
            activity.position = activity.player.getPlayerControl().getCurrentPosition();
            SeekTo(activity.position);
        }
    }
    @JavascriptInterface
    public void SetGUIVisibility(int visibility) {
        activity.runOnUiThread(new GuiVisibilityTask(this, visibility));
    }
    @JavascriptInterface
    public void SetLoadErrorScreenVisibility(int visibility) {
        activity.runOnUiThread(new LoadErrorVisibilityTask(this, visibility));
    }
    @JavascriptInterface
    public void SetMute(int status) {
        if (status != 0) { //mute
            if (muted == 0) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                muted = 1;
            }
        } else { // unmute
            if (muted != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                savedVolume = 0;
                muted = 0;
            }
        }
    }
    @JavascriptInterface
    public int SetStoredKeyValue(String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        return editor.commit() ? 0 : 1;
    }
    @JavascriptInterface
    public void SetViewPort(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        activity.runOnUiThread(new ViewportTask(this));
    }
    @JavascriptInterface
    public void SetVolume(int value) {
        SetMute(0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * value / 100, 0);
    }
    @JavascriptInterface
    public void Start() {
        if (activity.player != null) {
            activity.player.getPlayerControl().start();
        }
    }
    @JavascriptInterface
    public void Stop() {
        activity.contentUri = null;
        EnableSubtitles(0);
        SetExternalSubtitles("");
        activity.runOnUiThread(new StopTask(this));
    }
    @JavascriptInterface
    public void Toast(String text) {
        Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
