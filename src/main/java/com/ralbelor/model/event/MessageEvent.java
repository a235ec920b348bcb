/*
 * Immutable holder for a single message string, set once at construction.
 */
package com.ralbelor.model.event;

public class MessageEvent {
    public final String message;

    public MessageEvent(String message) {

        this.message = message;
    }
}
