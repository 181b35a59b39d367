/*
 * Callback for the 7001 init request. Success marks the base initialized, wakes every thread
 * blocked on initLock, then replays any request parked before init. Failure only wakes the
 * waiters, which then fail with 1010, and shows a toast.
 */
package com.nearme.game.sdk;

import android.widget.Toast;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.plugin.framework.LogUtils;

final class InitCallback implements ApiCallback {
    private GameCenterBase base=null;

    InitCallback(GameCenterBase base) {
        this.base = base;
    }

    public final void onFailure(String message, int code) {
        synchronized (base.initLock) {
            base.initLock.notifyAll();
        }
        Toast.makeText(base.appContext, "init failed : " + message, Toast.LENGTH_SHORT).show();
    }

    public final void onSuccess(String result) {
        synchronized (base.initLock) {
            base.initialized = true;
            base.initLock.notifyAll();
        }
        LogUtils.log("GCInternal", "init success.");
        if (base.pendingRequestCode != Integer.MIN_VALUE) {
            base.sendRequest(base.pendingRequestCode);
            base.pendingRequestCode = Integer.MIN_VALUE;
        }
    }
}
