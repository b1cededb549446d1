/*
 * Checks what MainActivity builds at start: both plug-ins are registered on the bridge, the
 * bridge's local server serves the app page, Stt's setTextZoom reaches the WebView settings, and
 * every id in R names its own entry in the resource table. Each test gets a newly started activity
 * from the inherited startApp.
 */
package com.belvino.chaenggim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AppTest extends BridgeTestCase {

    @Test
    public void startBuildsTheBridgeWithBothPluginsAndServesThePage() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("Stt"));
        assertNotNull(activity.getBridge().getPlugin("StepCounter"));
        // The URL last loaded into the WebView is the bridge's own app address. Asking the local
        // server's interceptor for it, with a trailing slash, gets the page without any network.
        String url = org.robolectric.Shadows.shadowOf(webView).getLastLoadedUrl();
        // The request is a bare main-frame GET with no headers and no gesture, which is all the
        // interceptor is given here.
        WebResourceResponse page = activity.getBridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // The expected title is written as Unicode escapes, and the whole page is the failure
        // message, so a wrong page shows what was served.
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<title>\ucc59\uae40</title>"));
    }

    @Test
    public void setTextZoomSetsTheWebViewsTextZoomAndDefaultsTo100() throws Exception {
        JSONObject answer = call("Stt", "setTextZoom", "{\"percent\":150}");
        assertTrue(answer.getBoolean("success"));
        assertEquals(150, webView.getSettings().getTextZoom());
        // With empty options the zoom goes back to 100 rather than keeping the 150 set just
        // before.
        assertTrue(call("Stt", "setTextZoom", "{}").getBoolean("success"));
        assertEquals(100, webView.getSettings().getTextZoom());
    }

    @Test
    public void idsInRJavaMatchTheResourceTable() throws Exception {
        Resources resources = activity.getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // getResourceName gives package:type/entry, and the dots are replaced because R
                // turns them into underscores. For example, a style Theme.App in package
                // com.belvino.chaenggim is compared as com_belvino_chaenggim:style/Theme_App
                // against R.style.Theme_App.
                String name = resources.getResourceName(field.getInt(null)).replace('.', '_');
                assertEquals("com_belvino_chaenggim:" + type.getSimpleName() + "/" + field.getName(), name);
            }
        }
    }
}
