/*
 * Wraps the caller's callback for pay request 7008. Failures pass through, except code 10501050 on
 * a SinglePayCallback, which becomes onCallCarrierPay(info, true). For offline games with
 * SDK_JAR_VERSION at least 210, a non-empty success result goes straight to the callback.
 * Otherwise a PayResultReceiver is registered for the two pay broadcast actions, holding the
 * result, the callback and this wrapper.
 */
package com.nearme.game.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.config.Constants;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.component.PayResultReceiver;

final class PayCallbackWrapper implements ApiCallback {
    private boolean offlineGame = false;
    private  Context context;
    private ApiCallback callback;
    private PayInfo info;

    PayCallbackWrapper(boolean offlineGame, ApiCallback cb, Context context, PayInfo info) {
        this.offlineGame = offlineGame;
        this.callback = cb;
        this.context = context;
        this.info = info;
    }

    public final void onFailure(String message, int code) {
        if (this.callback != null) {
            if (10501050 == code && (this.callback instanceof SinglePayCallback)) {
                ((SinglePayCallback) this.callback).onCallCarrierPay(this.info, true);
                return;
            }
            this.callback.onFailure(message, code);
        }
    }

    public final void onSuccess(String result) {
        // An empty or null result reaches neither the callback nor a receiver.
        if (!TextUtils.isEmpty(result)) {
            if (Constants.SDK_JAR_VERSION >= 210 && this.offlineGame) {
                this.callback.onSuccess(result);
            } else {
                IntentFilter filter = new IntentFilter();
                filter.addAction("nearme.pay.response");
                filter.addAction("nearme.plugin.aciton.notify.cp_sms_pay");
                this.context.registerReceiver(new PayResultReceiver(result, this.callback, this), filter);
            }
        }
    }
}
