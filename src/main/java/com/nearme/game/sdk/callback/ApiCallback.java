/*
 * Answers to an SDK call: a result text on success, or a message and code on failure.
 */
package com.nearme.game.sdk.callback;

public interface ApiCallback {
    void onSuccess(String result);

    void onFailure(String message, int code);
}
