/*
 * Registered for one pay, it waits for the broadcast whose ApiResult message equals the expected
 * result text. Success goes to the game's callback, and any other code goes to the wrapper as a
 * failure with that code. Until that match arrives, other broadcasts are ignored and the receiver
 * stays registered.
 */
package com.nearme.game.sdk.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiResult;

// Waits for the result broadcast of one pay, the one whose answer was the given result.
public class PayResultReceiver extends BroadcastReceiver {
    private final String result;
    private final ApiCallback callback;
    private final ApiCallback wrapper;

    public PayResultReceiver(String result, ApiCallback callback, ApiCallback wrapper) {
        this.result = result;
        this.callback = callback;
        this.wrapper = wrapper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ApiResult payResult = (ApiResult) intent.getSerializableExtra("key_result");
        if (payResult == null || !result.equals(payResult.resultMsg)) {
            return;
        }
        // Unregistering before calling back means this pay is answered once, even if the same
        // result is broadcast again.
        context.unregisterReceiver(this);
        if (payResult.resultCode == ApiResult.SUCCESS) {
            callback.onSuccess(result);
        } else {
            wrapper.onFailure(result, payResult.resultCode);
        }
    }
}
