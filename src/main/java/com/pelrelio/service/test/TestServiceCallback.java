package com.pelrelio.service.test;

/**
 * Listener a screen hands to the test control service; it has no calls yet.
 */
public interface TestServiceCallback {
}
