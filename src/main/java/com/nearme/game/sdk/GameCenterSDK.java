/*
 * A static front the game calls: each method forwards to the single GameCenterImpl that the latest
 * init stored in impl, so init must come first and a second init replaces the stored instance.
 * Sign-in and exit both open the proxy screen and differ only in request code. The two pay calls
 * split online games from single games. onResume, onPause and the request senders all go to that
 * same instance, and startFromGameCenter alone needs no init.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;

// The SDK's public entry: a game calls init once, then the other calls.
public final class GameCenterSDK {
    /**
     * Package-private, so the tests in this package read its state directly; it is null until
     * init, and any other call that reaches it before then throws NullPointerException.
     */
    static GameCenterImpl impl;

    // Reads the settings from the game's manifest meta-data.
    public static void init(Context context, String appSecret) {
        impl = new GameCenterImpl(context, appSecret);
    }

    public static void init(Context context, GameCenterSettings settings) {
        impl = new GameCenterImpl(context, settings);
    }

    public static void doLogin(Context context, ApiCallback callback) {
        impl.startProxyActivity(context, 7003, callback);
    }

    public static void doExit(Activity activity, ApiCallback callback) {
        impl.startProxyActivity(activity, 7015, callback);
    }

    // Online games' pay.
    public static void doPay(Context context, PayInfo info, ApiCallback callback) {
        impl.doPay(context, info, callback);
    }

    // Single (offline) games' pay.
    public static void doSinglePay(Context context, PayInfo info, SinglePayCallback callback) {
        impl.doSinglePay(context, info, callback);
    }

    public static void onResume(Activity activity) {
        impl.onActivityResume(activity);
    }

    public static void onPause() {
        impl.sendRequest(7017);
    }

    public static void sendDataRequest(Object data) {
        impl.sendDataRequest(data);
    }

    public static void sendCallbackRequest(ApiCallback callback) {
        impl.sendCallbackRequest(callback);
    }

    public static boolean startFromGameCenter(Context context) {
        return GameCenterImpl.startFromGameCenter(context);
    }

    public static void release() {
        impl.release();
    }
}
