package com.application.core.events;

import android.webkit.SslErrorHandler;

/**
 * Event to show ssl dialog.
 */
public class ShowSSLDialogEvent {
    public final SslErrorHandler handler;

    public ShowSSLDialogEvent(SslErrorHandler handler) {
        this.handler = handler;
    }
}
