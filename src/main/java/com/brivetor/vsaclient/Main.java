/*
 * Hosts a full-screen web interface layered over a video surface and connects the two. The page
 * drives playback through the bridge it sees as vsaClient, and player, key and state changes go
 * back to the page as events dispatched on its vsaEvents object. Playback settings live in public
 * fields (contentUri, sourceType, subtitle settings, position, player) that the bridge writes
 * before asking for playback. startPlayback builds a player only when none exists and stopPlayback
 * releases it; the lifecycle, surface and audio-capability callbacks use this pair to save the
 * position, tear the player down and rebuild it. A shutter view covers the video except while the
 * player is ready.
 */
package com.brivetor.vsaclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.Util;
import com.brivetor.budtvv4.R;
import com.brivetor.vsaclient.player.ContentSource;
import com.brivetor.vsaclient.player.HlsSource;
import com.brivetor.vsaclient.player.KeyValuePairs;
import com.brivetor.vsaclient.player.PlaybackListener;
import com.brivetor.vsaclient.player.PlayerSource;
import com.brivetor.vsaclient.player.ProgressiveSource;
import com.brivetor.vsaclient.player.ResourceSource;
import com.brivetor.vsaclient.player.VideoSizeListener;
import com.brivetor.vsaclient.player.VsaPlayer;
import com.brivetor.vsaclient.player.EmptyParams;

import java.util.List;

public class Main extends AppCompatActivity implements SurfaceHolder.Callback, AudioCapabilitiesReceiver.Listener, VideoSizeListener, PlaybackListener {

    public AspectRatioFrameLayout videoFrame;
    public WebView webView;
    public SurfaceView surfaceView;
    public RelativeLayout connectError;
    public Uri contentUri;
    public String subtitleUrl = "";
    public boolean subtitlesEnabled = false;
    /**
     * Picks the source that createPlayerSource builds: 2 for HLS, 3 for progressive, 1 for
     * resource and 0 for content; the bridge's Play only ever sets 2 or 3.
     */
    public int sourceType = 2;
    /**
     * Resume point handed to startPlayback; onPause, onAudioCapabilitiesChanged and the bridge's
     * subtitle setters save it.
     */
    public long position = 0;
    public VsaPlayer player;
    /**
     * Set in onPause from the player's state; onResume restarts playback only when it is true.
     */
    public boolean wasPlaying = false;
    public String contentId = "";
    public String appVersion = "1.0.7";

    private String databaseDir;
    private SubtitleView subtitles;
    private View shutter;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    /**
     * Key under which contentId is passed to a ContentSource.
     */
    public String contentIdKey = "content_id";

    /**
     * Immersive sticky mode keeps the status and navigation bars hidden, and they return only
     * briefly after a swipe; LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION stop the layout from
     * shifting when the bars appear.
     */
    private void hideSystemUi(View view)
    {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
    }
    /**
     * Builds the source for the current sourceType from contentUri. HLS and progressive sources
     * get the subtitle URL only when subtitles are enabled, and an empty string otherwise. Any
     * other type throws IllegalStateException.
     */
    private PlayerSource createPlayerSource() {
        String userAgent = Util.getUserAgent(this, "vsaClient");
        PlayerSource source;

        switch (sourceType) {
            case 2:
                source = new HlsSource(this, userAgent, contentUri.toString(), subtitlesEnabled ? subtitleUrl : "");
                break;
            case 3:
                source = new ProgressiveSource(this, userAgent, contentUri, subtitlesEnabled ? subtitleUrl : "");
                break;
            case 1:
                source = new ResourceSource(this, userAgent, contentUri.toString(), new EmptyParams());
                break;
            case 0:
                source = new ContentSource(this, userAgent, contentUri.toString(), new KeyValuePairs(contentIdKey, contentId));
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + sourceType);
        }
        return source;
    }

    private void showShutter() {
        shutter.setVisibility(View.VISIBLE);
    }

    /**
     * White text with a black outline and no background or window colour, at 1.2 times the default
     * size. The style is applied before each start, so it is in place when cues arrive.
     */
    private void applySubtitleStyle() {
        CaptionStyleCompat captionStyle = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null);
        subtitles.setStyle(captionStyle);
        subtitles.setFractionalTextSize(1.2f * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Width times pixel ratio over height gives the display ratio. For example, 1920x1080 with
        // ratio 1 gives 1.78, and 720x576 with ratio 1.0667 gives about 1.33. A zero height falls
        // back to 1 so there is no division by zero.
        float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        videoFrame.setAspectRatio(aspectRatio);
    }
    /**
     * Does nothing while contentUri is null. Only a new player uses the position: it seeks before
     * prepare, so loading starts there. When a player already exists, the position is ignored and
     * the player only gets the surface again and resumes.
     */
    public void startPlayback(long position) {
        if (contentUri != null) {
            applySubtitleStyle();
            if (player == null) {
                player = new VsaPlayer(createPlayerSource());
                player.addPlaybackListener(this);
                player.setVideoSizeListener(this);
                player.seekTo(position);
                player.prepare();
            }
            // Runs on every call because surfaceDestroyed may have cleared the surface or the
            // player may be newly built.
            player.setSurface(surfaceView.getHolder().getSurface());
            player.setPlayWhenReady(true);
            // Track type 2 is text: 0 selects the default track, -1 disables it.
            if (subtitlesEnabled && !"".equals(subtitleUrl)) {
                player.setSelectedTrack(2, 0);
            } else {
                player.setSelectedTrack(2, -1);
            }
        }
    }
    public void stopPlayback() {
        releasePlayer(true);
    }
    /**
     * Rebuilds the player at its current position so the new audio capabilities take effect; this
     * is skipped when no content is set.
     */
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        if (player != null) {
            if (contentUri != null) {
                position = player.getCurrentPosition();
                stopPlayback();
                startPlayback(position);
            }
        }
    }
    /**
     * Errors reach the page only as a playererror event; the player itself is left as it is.
     */
    @Override
    public void onError(Exception e) {
        webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playererrorEvent)");
    }
    @Override
    public void onCues(List textTracks) {
        subtitles.setCues(textTracks);
    }
    /**
     * Maps player state numbers to page events: 1 idle, 2 preparing, 3 buffering, 4 ready, 5
     * ended, and any other value is ignored. The shutter goes away only on ready and comes back on
     * idle and ended, so the video shows only while the player is ready.
     */
    @Override
    public void onStateChanged(boolean status, int state) {
        switch (state) {
            case 1:
                showShutter();
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playeridleEvent)");
                break;
            case 2:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerpreparingEvent)");
                break;
            case 3:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerbufferingEvent)");
                break;
            case 4:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerreadyEvent)");
                shutter.setVisibility(View.GONE);
                break;
            case 5:
                showShutter();
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerendedEvent)");
                break;
        }
    }
    /**
     * Releases and drops the player if there is one; force also shows the shutter over the
     * surface, and stopPlayback always passes true.
     */
    public void releasePlayer(boolean force) {
        if (player != null) {
            player.release();
            player = null;
        }
        if (force) {
            showShutter();
        }
    }
    /**
     * Stored in the private "main" preferences, which are separate from the default preferences
     * behind the bridge's key-value store; commit writes synchronously.
     */
    public void setAutostart(boolean value) {
        SharedPreferences sharedPrefs = getSharedPreferences("main", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("AutoStartApplication", value);
        editor.commit();
    }
    /**
     * Returns false when the flag was never set.
     */
    public boolean isAutostart() {
        return getSharedPreferences("main", MODE_PRIVATE).getBoolean("AutoStartApplication", false);
    }
    /**
     * Builds the view hierarchy, registers the bridge as the page-side vsaClient object,
     * configures the WebView and loads the app URL from resources, then registers for
     * audio-capability changes.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Private directory that is passed to the WebView as its database path further down.
        databaseDir = getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();

        setContentView(R.layout.activity_main);

        connectError = findViewById(R.id.connect_error);
        TextView exclamationMarkTextView = findViewById(R.id.exclamation);
        // The exclamation view shows a glyph from the bundled icon font instead of plain text.
        Typeface awesomeTypeface = Typeface.createFromAsset(getAssets(), "awesome.ttf");
        exclamationMarkTextView.setTypeface(awesomeTypeface);
        exclamationMarkTextView.setText("\uf06a");
        TextView connectFailure = findViewById(R.id.message);
        connectFailure.setText(getString(R.string.service_connect_failure));

        shutter = findViewById(R.id.shutter);

        videoFrame = findViewById(R.id.video_frame);
        surfaceView = findViewById(R.id.surface_view);
        // The activity takes the surface callbacks so it can attach the player's output to the
        // surface and detach it again.
        surfaceView.getHolder().addCallback(this);
        subtitles = findViewById(R.id.subtitles);

        webView = findViewById(R.id.user_interface);
        webView.addJavascriptInterface(new VsaClientBridge(this), "vsaClient");

        // Both views that can fill the screen get the immersive flags; onResume applies them to
        // the WebView again.
        hideSystemUi(connectError);
        hideSystemUi(webView);

        // A transparent background lets the video surface show through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setPadding(0,0,0,0);

        WebSettings webSettings = webView.getSettings();
        String userAgent = webSettings.getUserAgentString();
        // Appends vsaClient/ and appVersion, for example vsaClient/1.0.7, to the default agent
        // string.
        webSettings.setUserAgentString(userAgent + " vsaClient/" + appVersion);
        webSettings.setDomStorageEnabled(true);
        // With caching off, every load fetches the page from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(databaseDir);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);

        webView.loadUrl(getString(R.string.app_url));

        // Stays registered for the whole life of the activity and is unregistered in onDestroy.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
        audioCapabilitiesReceiver.register();

    }
    @Override public void onDestroy() {
        super.onDestroy();
        audioCapabilitiesReceiver.unregister();
        stopPlayback();
    }
    /**
     * Remote and keyboard keys go to the page as events and are not handled natively. Handled keys
     * return true so the default handling is skipped, and unlisted keys go to the superclass. F1
     * to F4 share events with the red, green, yellow and blue keys, and each group of media keys
     * shares one event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // While the error screen is shown, back ends the whole process and is not sent to
                // the page.
                if (connectError.getVisibility() == View.VISIBLE) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                } else {
                    webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.backbuttonEvent)");
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.volumeupEvent)");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.volumedownEvent)");
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.volumemuteEvent)");
                break;
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_PROG_RED:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.redF1Event)");
                break;
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_PROG_GREEN:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.greenF2Event)");
                break;
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.yellowF3Event)");
                break;
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_PROG_BLUE:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.blueF4Event)");
                break;
            case KeyEvent.KEYCODE_MENU:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.menubuttonEvent)");
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.rewEvent)");
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.ffwdEvent)");
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.pauseEvent)");
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    /**
     * Stops any current playback and keeps the new intent for later getIntent calls.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        stopPlayback();
        setIntent(intent);
    }
    /**
     * Saves whether playback was running and where it was, then releases the player; onResume uses
     * both values to rebuild it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (player != null) {
            wasPlaying = player.getPlayerControl().isPlaying();
            position = player.getCurrentPosition();
            stopPlayback();
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        hideSystemUi(webView);
        // A Stop from the page clears contentUri, so content that was stopped is not restarted
        // here.
        if (contentUri != null && wasPlaying) {
            startPlayback(position);
        }
    }
    /**
     * Attaches a new surface to an existing player; a player built later gets its surface in
     * startPlayback.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        // Do nothing.
    }
    /**
     * Detaches the player before the surface goes away.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (player != null) {
            player.clearSurface();
        }
    }

}
