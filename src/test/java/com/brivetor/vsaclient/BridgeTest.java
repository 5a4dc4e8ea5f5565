/*
 * Robolectric tests that drive Main from the page's side. Each test builds the activity, takes the
 * bridge registered as vsaClient and the web view client from the shadow web view, then calls
 * bridge methods or client callbacks and checks views, audio, preferences, started activities and
 * toasts. The page-check script runs in Rhino against a fake document, so its calls back into the
 * bridge can be checked without a browser.
 */
package com.brivetor.vsaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

// The page's part: the bridge's calls and the web view client's callbacks.
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private Main main;
    private ShadowWebView page;
    private VsaClientBridge bridge;
    private WebViewClient client;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the page load and the bridge registration are
        // done before any test begins.
        main = Robolectric.buildActivity(Main.class).setup().get();
        page = shadowOf(main.webView);
        bridge = (VsaClientBridge) page.getJavascriptInterface("vsaClient");
        client = page.getWebViewClient();
    }

    @Test
    public void pageCheckRunsFiftyMillisecondsAfterTheLoadAndSetsVisibility() {
        String url = page.getLastLoadedUrl();
        client.onPageFinished(main.webView, url);
        // The paused main looper runs posted tasks only when idled: 40 ms leaves the delayed check
        // unrun, and 10 ms more reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertEquals(url, page.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        String check = page.getLastLoadedUrl();
        assertTrue(check, check.startsWith("javascript:"));

        bridge.SetGUIVisibility(0);
        assertEquals(View.GONE, main.webView.getVisibility());
        // A title element whose innerHTML is vsjsapp counts as the app's page, so the web view is
        // shown and the error panel stays hidden.
        runOnPage(check, "[{innerHTML: 'vsjsapp'}]");
        assertEquals(View.VISIBLE, main.webView.getVisibility());
        assertEquals(View.GONE, main.connectError.getVisibility());
        runOnPage(check, "[]"); // a page with no title, such as a server's error page
        assertEquals(View.VISIBLE, main.connectError.getVisibility());
        bridge.SetLoadErrorScreenVisibility(0);
        assertEquals(View.GONE, main.connectError.getVisibility());
    }

    // Runs the script on a page with the given title elements, with the bridge as vsaClient.
    private void runOnPage(String script, String titles) {
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            Scriptable scope = js.initStandardObjects();
            // Exposes the Java bridge as the global vsaClient, so calls made by the script reach
            // its methods.
            ScriptableObject.putProperty(scope, "vsaClient", org.mozilla.javascript.Context.javaToJS(bridge, scope));
            // The fake document answers every tag with the given array, and the javascript: prefix
            // is cut off so that Rhino sees plain script.
            js.evaluateString(scope, "var document = {getElementsByTagName: function(tag) { return " + titles + "; }};"
                    + script.substring("javascript:".length()), "page", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A proxy request: isForMainFrame answers mainFrame and every other method answers the
        // parsed Uri, which serves getUrl, so the client can only ask these two.
        return (WebResourceRequest) Proxy.newProxyInstance(BridgeTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    @Test
    public void loadErrorsOfThePageShowTheErrorPanelButAFaviconOrAPartDoesNot() {
        // Through the older (code, description, URL) overload, a missing favicon is ignored.
        client.onReceivedError(main.webView, -2, "lookup", "http://127.0.0.1/favicon.ico");
        // Through the newer overload, an upper-case favicon path on the main frame is ignored as
        // well, so the match ignores case.
        client.onReceivedError(main.webView, request("http://127.0.0.1/FAVICON.ICO", true), null);
        // A sub-frame load such as app.js is ignored too.
        client.onReceivedError(main.webView, request("http://127.0.0.1/app.js", false), null);
        assertEquals(View.GONE, main.connectError.getVisibility());
        client.onReceivedError(main.webView, -2, "lookup", "http://127.0.0.1/");
        assertEquals(View.VISIBLE, main.connectError.getVisibility());
        main.connectError.setVisibility(View.GONE);
        client.onReceivedError(main.webView, request("http://127.0.0.1/", true), null);
        assertEquals(View.VISIBLE, main.connectError.getVisibility());
    }

    @Test
    public void keysSendTheirEvents() {
        // keys and events are parallel arrays, so keys[i] must send events[i]; for example, F1 and
        // PROG_RED both send redF1, and play, pause and play/pause all send pause.
        int[] keys = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_F2,
                KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_F4,
                KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MEDIA_REWIND,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE};
        String[] events = {"backbutton", "volumeup", "volumedown", "volumemute", "redF1", "redF1", "greenF2", "greenF2",
                "yellowF3", "yellowF3", "blueF4", "blueF4", "menubutton", "rew", "rew", "rew", "ffwd", "ffwd", "ffwd",
                "pause", "pause", "pause"};
        for (int i = 0; i < keys.length; i++) {
            assertTrue(main.onKeyDown(keys[i], new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            // Each event is dispatched by loading a javascript: URL that fires
            // vsaEvents.<name>Event on document.
            assertEquals("javascript:document.dispatchEvent(vsaEvents." + events[i] + "Event)", page.getLastLoadedUrl());
        }
        // A marker URL, so that a key which dispatches nothing leaves it as the last load.
        main.webView.loadUrl("about:blank");
        // An unhandled key returns false, which passes it on to the system.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals("about:blank", page.getLastLoadedUrl());
    }

    @Test
    public void volumeIsInPercentAndMuteRestoresTheLevel() {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        bridge.SetVolume(60);
        // The percent is scaled to the stream's steps with integer division; a 15-step maximum
        // would give 15 * 60 / 100 = 9.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(60, bridge.GetVolume());
        bridge.SetMute(1);
        // Mute drops the stream to 0, yet after unmuting GetVolume still reports 60.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, bridge.GetMute());
        bridge.SetMute(0);
        assertEquals(60, bridge.GetVolume());
        assertEquals(0, bridge.GetMute());
    }

    @Test
    public void storedValuesAreSetReadAndDeleted() {
        assertEquals(0, bridge.SetStoredKeyValue("channel", "7"));
        assertEquals("7", bridge.GetStoredKeyValue("channel"));
        assertEquals(0, bridge.DeleteStoredKeyValue("channel"));
        assertEquals("", bridge.GetStoredKeyValue("channel"));
    }

    @Test
    public void bootStartsMainOnlyWhileAutostartIsSet() {
        // With autostart on, the boot broadcast, delivered once the main looper idles, starts
        // Main.
        bridge.SetAutostart(1);
        assertEquals(1, bridge.GetAutostart());
        main.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity also removes the start it returns, so the later null shows that
        // the second boot started nothing.
        assertEquals(Main.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
        bridge.SetAutostart(0);
        assertEquals(0, bridge.GetAutostart());
        main.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
    }

    @Test
    public void deviceFactsAndToast() throws Exception {
        // The test sets its own ANDROID_ID, so the bridge's value can be checked exactly.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c1e");
        assertEquals("4f2a9c1e", bridge.GetDeviceId());
        String mac = bridge.GetDeviceMAC();
        boolean real = false;
        // NetworkInterface is the host JVM's, so the MAC is matched against the host's
        // /sys/class/net addresses, and the test needs a host that has that directory.
        for (File device : new File("/sys/class/net").listFiles()) {
            real |= mac.equalsIgnoreCase(new String(Files.readAllBytes(new File(device, "address").toPath())).trim());
        }
        // The MAC must be upper-case hex pairs joined by colons, as DeviceInfo formats them.
        assertTrue(mac, real && mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(Build.MODEL, bridge.GetDeviceInfo("model"));
        assertEquals("", bridge.GetDeviceInfo("colour"));
        assertEquals(35, bridge.GetAndroidAPILevel());
        assertEquals("1.0.7", bridge.GetAppVersion());
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, bridge.GetScreenWidth());
        assertEquals(main.getResources().getDisplayMetrics().heightPixels, bridge.GetScreenHeight());
        bridge.Toast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
