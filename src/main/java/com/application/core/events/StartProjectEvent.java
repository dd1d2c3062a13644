package com.application.core.events;

/**
 * Event to start a project.
 */
public class StartProjectEvent {
    public final long id;

    public StartProjectEvent(long id) {
        this.id = id;
    }
}
