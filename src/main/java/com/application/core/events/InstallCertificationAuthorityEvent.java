package com.application.core.events;

/**
 * Event to install certification authority.
 */
public class InstallCertificationAuthorityEvent {
}
