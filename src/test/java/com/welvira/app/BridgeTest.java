package com.welvira.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the launcher does and talks to WelviraSpp as the JavaScript layer does: each call
 * is a message to the bridge's "androidBridge" handler, each answer or event the bridge's
 * window.Capacitor.fromNative(...) script. Bluetooth is Robolectric's adapter shadow, enabled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BridgeTest.RecordingWebView.class, BridgeTest.NoServiceWorkers.class })
public abstract class BridgeTest {

    protected Application app;
    protected BluetoothAdapter adapter;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int callbacks;

    @Before
    public void startApp() {
        // Stands in for the phone's WebView package, which Capacitor checks for its minimum version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingWebView.scripts.clear();
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Posts a call to WelviraSpp as the JavaScript layer does and returns its callbackId. */
    protected String send(String method, String options) {
        String id = "cb" + ++callbacks;
        MessageHandler handler = (MessageHandler)
                shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"WelviraSpp\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Sends a call and waits for its one answer. */
    protected JSONObject call(String method, String options) throws Exception {
        return answers(send(method, options), 1).get(0);
    }

    /** Subscribes to an event as the JavaScript layer does; its events are answers() to the returned id. */
    protected String listen(String event) {
        return send("addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The bridge's messages for callbackId so far, after waiting up to 5 s for at least count of them. */
    protected List<JSONObject> answers(String id, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        List<JSONObject> found;
        do {
            settle();
            found = new ArrayList<>();
            for (String script : RecordingWebView.scripts) {
                JSONObject message = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                if (id.equals(message.getString("callbackId"))) found.add(message);
            }
        } while (found.size() < count && System.currentTimeMillis() < deadline);
        return found;
    }

    /** Lets the bridge's, the plugin's and the reader's threads run, then the main looper. */
    protected void settle() throws InterruptedException {
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
    }

    /** Settles until done, for up to 5 s. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) settle();
    }

    /** Waits for the permission request that follows the one seen before, and answers it as the system. */
    protected PermissionsRequest answerPermissionRequest(PermissionsRequest before, boolean grant)
            throws Exception {
        await(() -> shadowOf(activity).getLastRequestedPermission() != before);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        return request;
    }

    /** Records every script the bridge evaluates; ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Stand-in for the phone WebView's service-worker controller, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
