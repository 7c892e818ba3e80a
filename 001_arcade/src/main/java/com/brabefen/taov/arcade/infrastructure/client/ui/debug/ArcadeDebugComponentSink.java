/*
 * Receives a renderer's output: plain text lines and labelled action buttons.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.debug;

public interface ArcadeDebugComponentSink {

    void line(String text);

    void button(String label, Runnable action);
}
