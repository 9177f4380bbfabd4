package com.bravivel.chinapocket;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test side only: the parts a device's host gives and Robolectric lacks (an installed WebView
 * package and a ServiceWorkerController), the app's start, and plug-in calls made through their
 * PluginHandle with the reply kept for the test to read.
 */
@Implements(ServiceWorkerController.class)
public class Host {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    /** Starts the app as a device's launcher does. */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What a plug-in call answered: its data on success, its error otherwise. */
    static final class Reply extends MessageHandler {
        JSObject data;
        String error;

        Reply(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult failure) {
            data = json(success);
            error = failure == null ? null : json(failure).getString("message");
        }

        private static JSObject json(PluginResult result) {
            try {
                return result == null ? null : new JSObject(result.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static Reply call(MainActivity app, String plugin, String method, JSObject options) throws Exception {
        Reply reply = new Reply(app.getBridge());
        app.getBridge().getPlugin(plugin).invoke(method, new PluginCall(reply, plugin, "1", method, options));
        return reply;
    }
}
