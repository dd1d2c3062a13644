/*
 * Bundles an SslError with the SslErrorHandler that reported it, so the receiver of the event can
 * inspect the error and then proceed or cancel.
 */
package com.application.core.events;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

/**
 * Event to show ssl dialog.
 */
public class ShowSSLDialogEvent {
    public final SslErrorHandler handler;
    public final SslError error;

    public ShowSSLDialogEvent(SslErrorHandler handler, SslError error) {
        this.handler = handler;
        this.error = error;
    }
}
