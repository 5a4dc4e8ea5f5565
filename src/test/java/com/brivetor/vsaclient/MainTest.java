/*
 * Checks Main's state right after a full start: which URL the web view loads, its user agent and
 * JavaScript settings, the vsaClient bridge, and the connect-error panel, hidden but with its
 * message already set.
 */
package com.brivetor.vsaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.brivetor.budtvv4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startLoadsThePageWithTheBridge() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertEquals(main.getString(R.string.app_url), shadowOf(main.webView).getLastLoadedUrl());
        // The client's tag is appended to the web view's own user agent, after a space.
        assertTrue(main.webView.getSettings().getUserAgentString().endsWith(" vsaClient/1.0.7"));
        assertTrue(main.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(main.webView).getJavascriptInterface("vsaClient"));
        assertEquals(View.GONE, main.connectError.getVisibility());
        // The panel's text is filled in even while the panel is hidden.
        assertEquals(main.getString(R.string.service_connect_failure),
                ((TextView) main.findViewById(R.id.message)).getText().toString());
    }
}
