/*
 * Pairs a fixed message string with an integer id that can be changed later.
 */
package com.ralbelor.model.event;

public class ResultEvent {
    public final String message;
    public int id;

    public ResultEvent(String message, int id) {
        this.message = message;
        this.id = id;
    }
}
