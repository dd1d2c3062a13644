package com.application.core.events;

/**
 * Request orientation event.
 */
public class RequestOrientationEvent {
}
