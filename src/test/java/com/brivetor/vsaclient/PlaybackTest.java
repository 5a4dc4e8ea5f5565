/*
 * Plays real media through Main and the bridge against a local HTTP server, then checks the events
 * Main dispatches, the views it shows and when it replaces players. Main's web view is swapped
 * after setup for one that records each dispatched event name instead of loading it. await steps
 * the main looper and sleeps so that the player's own threads can catch up.
 */
package com.brivetor.vsaclient;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brivetor.budtvv4.R;
import com.brivetor.vsaclient.player.VsaPlayer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.video.VideoSize;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// The page's part in playback: media served from 127.0.0.1, events read from what Main dispatches.
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The events in order for one run from prepare to the end; idle is not among them, and Pause
     * and Start add nothing.
     */
    private static final List<String> STATES = Arrays.asList(
            "playerpreparingEvent", "playerbufferingEvent", "playerreadyEvent", "playerendedEvent");

    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ActivityController<Main> controller;
    private Main main;
    private VsaClientBridge bridge;
    private View shutter;

    // One second of 8 kHz mono A-law: no decoder here, so the player's clock runs it.
    private static byte[] wav() {
        // 44 header bytes plus 8000 data bytes make 8044; the RIFF size 8036 counts all but the
        // first 8 bytes, and 8000 bytes at 8000 bytes per second give the 1000 ms that GetDuration
        // reports.
        return ByteBuffer.allocate(8044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes(US_ASCII)).putInt(8036)
                .put("WAVEfmt ".getBytes(US_ASCII)).putInt(16).putShort((short) 6).putShort((short) 1).putInt(8000)
                .putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes(US_ASCII)).putInt(8000).array();
    }

    // An HLS segment: its timestamp tag, then four 8 kHz ADTS frames (512 ms).
    private static byte[] segment(int index) {
        byte[] owner = "com.apple.streaming.transportStreamTimestamp\0".getBytes(US_ASCII);
        // The 20 bytes are the 10-byte tag header and the 10-byte frame header; the 45-byte owner
        // plus the 8-byte timestamp makes the tag body 63 bytes, then four 16-byte frames follow,
        // 137 in all. 46080 is 512 ms on a 90 kHz clock, so segment 1 starts where segment 0 ends.
        ByteBuffer segment = ByteBuffer.allocate(20 + owner.length + 8 + 4 * 16).put("ID3".getBytes(US_ASCII))
                .put(new byte[] {4, 0, 0}).putInt(10 + owner.length + 8).put("PRIV".getBytes(US_ASCII))
                .putInt(owner.length + 8).putShort((short) 0).put(owner).putLong(index * 46080L);
        for (int i = 0; i < 4; i++) {
            segment.put(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x6C, 0x40, 0x02, 0x1F, (byte) 0xFC}).put(new byte[9]);
        }
        return segment.array();
    }

    @Before
    public void setUp() throws Exception {
        // Clears decoder lists cached by earlier tests, so each test queries the codecs afresh.
        MediaCodecUtil.clearDecoderInfoCache();
        // Two 512 ms segments make the 1024 ms the HLS test expects, and the cue spans 0 to 5 s,
        // so it covers the one-second file.
        Map<String, byte[]> files = Map.of("/a.wav", wav(), "/0.aac", segment(0), "/1.aac", segment(1),
                "/a.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:0.512,\n0.aac\n#EXTINF:0.512,\n1.aac\n"
                        + "#EXT-X-ENDLIST\n").getBytes(US_ASCII),
                "/a.vtt", "WEBVTT\n\n00:00.000 --> 00:05.000\nHello\n".getBytes(US_ASCII));
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A path not in files gets 404 with length -1, which means no body;
            // missingFileSendsError relies on this.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        bridge = (VsaClientBridge) shadowOf(main.webView).getJavascriptInterface("vsaClient");
        shutter = main.findViewById(R.id.shutter);
        // Swapped only after the bridge is fetched, so Main's later dispatches through this field
        // are recorded instead of loaded.
        main.webView = new WebView(main) {
            @Override
            public void loadUrl(String url) {
                // Keeps the text between the last dot and the closing parenthesis, so
                // ...vsaEvents.playerreadyEvent) gives playerreadyEvent.
                events.add(url.substring(url.lastIndexOf('.') + 1, url.length() - 1));
            }
        };
    }

    @After
    public void tearDown() {
        main.stopPlayback();
        server.stop(0);
    }

    // Runs the main looper and the player's threads until the condition holds, for five seconds at most.
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper by 10 ms of its clock and sleeps 10 ms of real time for
        // the player's threads; 500 rounds set the limit.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    @Test
    public void hlsPlaysThroughItsStatesWithPauseAndStart() throws Exception {
        bridge.Play(base + "a.m3u8", "hls");
        await(() -> events.contains("playerreadyEvent"));
        // Once playback is ready the shutter view is hidden, and it shows again after the end.
        assertEquals(View.GONE, shutter.getVisibility());
        assertEquals(1024, bridge.GetDuration());
        assertEquals(1, bridge.IsPlaying());
        // Pause and Start change IsPlaying at once, without any looper run.
        bridge.Pause();
        assertEquals(0, bridge.IsPlaying());
        bridge.Start();
        assertEquals(1, bridge.IsPlaying());
        await(() -> events.contains("playerendedEvent"));
        assertEquals(STATES, events);
        assertEquals(View.VISIBLE, shutter.getVisibility());
    }

    @Test
    public void fileAdvancesSeeksEndsAndStops() throws Exception {
        bridge.Play(base + "a.wav", "mp4");
        await(() -> bridge.GetCurrentPosition() > 100);
        assertEquals(1000, bridge.GetDuration());
        // Cleared so that only the events from the seek onward are compared.
        events.clear();
        bridge.SeekTo(600);
        // The seek takes effect at once, and the events after it run through the whole sequence
        // again from preparing.
        assertTrue(bridge.GetCurrentPosition() >= 600);
        await(() -> events.contains("playerendedEvent"));
        assertEquals(STATES, events);
        assertTrue(bridge.GetCurrentPosition() >= 1000);
        bridge.Stop();
        assertNull(main.player);
        assertEquals(View.VISIBLE, shutter.getVisibility());
    }

    @Test
    public void missingFileSendsError() throws Exception {
        bridge.Play(base + "missing.wav", "mp4");
        await(() -> events.contains("playererrorEvent"));
    }

    @Test
    public void subtitlesRestartPlaybackWithTheFileAndTurnOff() throws Exception {
        View subtitles = main.findViewById(R.id.subtitles);
        bridge.Play(base + "a.wav", "mp4");
        await(() -> bridge.GetCurrentPosition() > 100);
        VsaPlayer before = main.player;
        bridge.SetExternalSubtitles(base + "a.vtt");
        bridge.EnableSubtitles(1);
        // Enabling subtitles builds a new player rather than changing the old one, and playback
        // goes on from past 100 ms.
        assertNotSame(before, main.player);
        assertTrue(bridge.GetCurrentPosition() > 100);
        // The subtitles view's private cues field is read by reflection to see the cues it was
        // given.
        await(() -> !ReflectionHelpers.<List<Cue>>getField(subtitles, "cues").isEmpty());
        assertEquals("Hello", ReflectionHelpers.<List<Cue>>getField(subtitles, "cues").get(0).text.toString());
        bridge.EnableSubtitles(0);
        await(() -> ReflectionHelpers.<List<Cue>>getField(subtitles, "cues").isEmpty());
    }

    @Test
    public void viewportPlacesTheSurfaceAndDefaultFillsTheFrame() {
        // Left, top, width and height become the surface's margins and size, with the frame pinned
        // to the top left.
        bridge.SetViewPort(10, 20, 300, 200);
        ViewGroup.MarginLayoutParams surface = (ViewGroup.MarginLayoutParams) main.surfaceView.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(surface.leftMargin, surface.topMargin, surface.width, surface.height));
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) main.videoFrame.getLayoutParams()).gravity);
        bridge.SetDefaultViewPort();
        surface = (ViewGroup.MarginLayoutParams) main.surfaceView.getLayoutParams();
        // -1 is MATCH_PARENT, so the surface fills the frame again, and the frame is centred.
        assertEquals(Arrays.asList(0, 0, -1, -1), Arrays.asList(surface.leftMargin, surface.topMargin, surface.width, surface.height));
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) main.videoFrame.getLayoutParams()).gravity);
    }

    @Test
    public void lifecycleStopsAndPlaysOnWhereItWas() throws Exception {
        bridge.Play(base + "a.wav", "mp4");
        await(() -> bridge.GetCurrentPosition() > 300);
        // Called directly with a 1920 x 1080 size, so the frame's aspect ratio becomes 1920 / 1080
        // = 16 / 9, about 1.778.
        main.player.onVideoSizeChanged(new VideoSize(1920, 1080));
        assertEquals(16 / 9f, ReflectionHelpers.<Float>getField(main.videoFrame, "videoAspectRatio"), 0.001);
        // Pausing the activity releases the player but records whether it was playing and where.
        controller.pause();
        assertNull(main.player);
        assertTrue(main.wasPlaying && main.position > 300);
        controller.resume();
        assertTrue(bridge.GetCurrentPosition() >= main.position);
        VsaPlayer resumed = main.player;
        // A change of audio capabilities also rebuilds the player at no earlier than the saved
        // position.
        main.onAudioCapabilitiesChanged(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES);
        assertNotSame(resumed, main.player);
        assertTrue(bridge.GetCurrentPosition() >= main.position);
        controller.newIntent(new android.content.Intent());
        assertNull(main.player);
    }
}
