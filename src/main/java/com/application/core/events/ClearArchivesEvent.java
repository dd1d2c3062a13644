package com.application.core.events;

/**
 * Event to clear archives.
 */
public class ClearArchivesEvent {
}
