/*
 * Makes Cordova's web view report TLS certificate errors as events instead of handling them
 * itself.
 */
package com.application.core;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.application.core.events.ShowSSLDialogEvent;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;

public class CertificatesCordovaWebViewClient extends SystemWebViewClient {

    public CertificatesCordovaWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The SslErrorHandler travels with the event, so whichever subscriber shows the dialog
        // decides whether the page load proceeds or is cancelled.
        EventBus.getDefault().post(new ShowSSLDialogEvent(handler, error));
    }


}
