/*
 * Starts MainActivity before every test and gives subclasses four helpers that play the web page's
 * side of the bridge. send posts one message and returns its callback id. settle drains the
 * plug-in thread and then the main looper. answer finds that id among the scripts RecordingWebView
 * has kept, and call repeats settle until an answer appears. The two shadows named in @Config
 * replace WebView and ServiceWorkerController in every subclass, so answers can be read back and
 * the bridge can start.
 */
package com.belvino.chaenggim;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Starts MainActivity under Robolectric, which plays the phone, and calls the plug-ins as the web page
 * does: a JSON message to the bridge's androidBridge interface, answered by a script sent to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTestCase.RecordingWebView.class, BridgeTestCase.NoServiceWorkers.class})
public abstract class BridgeTestCase {

    protected MainActivity activity;
    protected WebView webView;
    // Counts up from 0 within one test instance, so ids are "1", "2" and so on, and answer can
    // tell the replies of a test's calls apart.
    private int callbackId;

    @Before
    public void startApp() {
        // Sets the WebView package Robolectric reports before the activity is built, so anything
        // that reads it during setup finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume, so the bridge, its WebView
        // and its plug-ins exist before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts the page's message for plugin.method with the options (JSON) and returns its callback id. */
    protected String send(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        // The bridge's MessageHandler is the object the page reaches as androidBridge; calling
        // postMessage on it directly stands in for the page's script.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The message is joined as text, so options must already be valid JSON and plugin and
        // method are not escaped. For example, send("Stt", "setTextZoom", "{\"percent\":150}")
        // posts
        // {"callbackId":"1","pluginId":"Stt","methodName":"setTextZoom","options":{"percent":150},"type":"message"}.
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
            + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        settle();
        return id;
    }

    /** Lets the bridge's plug-in thread, then the main thread, run what they have. */
    protected void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queues a countdown on the bridge's plug-in thread, so the wait ends once the work queued
        // before it has run. The main looper is idled only after that, so anything the plug-in
        // posted to the main thread also runs.
        activity.getBridge().execute(done::countDown);
        // The result of await is not checked: after 10 s the test simply goes on.
        done.await(10, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer sent back to the page for the callback id, or null while there is none. */
    protected JSONObject answer(String id) throws Exception {
        for (String script : ((RecordingWebView) Shadow.extract(webView)).scripts) {
            // Each reply is a script calling one function with the JSON as its only argument. The
            // JSON is taken from just after the first '(' up to, but not including, the last
            // character, so "f({...})" gives "{...}".
            JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
            // Scripts are checked in the order they were sent, and the first reply carrying the id
            // wins.
            if (id.equals(answer.getString("callbackId"))) return answer;
        }
        return null;
    }

    /** Sends the message and waits up to 60 s for its answer. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        String id = send(plugin, method, options);
        // 600 rounds of 100 ms give the 60 s limit. The loop stops as soon as a reply exists, and
        // on timeout call returns null.
        for (int i = 0; i < 600 && answer(id) == null; i++) {
            Thread.sleep(100);
            settle();
        }
        return answer(id);
    }

    /** Keeps every script sent to the WebView: Robolectric's own shadow keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Holds every script sent to this WebView, oldest first; answer reads this list.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The call still goes to the parent shadow, so Robolectric's own record of the last
            // script stays as before.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no service worker controller; the bridge only hands it a client. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new controller is made on every call: it has no worker settings, and the client
            // the bridge hands it is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
