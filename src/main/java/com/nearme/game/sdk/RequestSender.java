/*
 * Executor task that carries one ApiRequest to the bound service. It first waits on serviceLock
 * for a Messenger, then, unless the code is pre-init, on initLock for init; each wait has a
 * main-thread task posted to release it. A failure at either step, or a RemoteException on send,
 * reaches the callback as result 1010 through handler message 1. Callbacks therefore always run on
 * the main thread.
 */
package com.nearme.game.sdk;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.plugin.framework.LogUtils;

final class RequestSender implements Runnable {
    private ApiCallback callback;
    private GameCenterBase base;
    private ApiRequest request;

    RequestSender(GameCenterBase base, ApiRequest request, ApiCallback callback) {
        this.base = base;
        this.request = request;
        this.callback = callback;
    }

    public final void run() {
        Message m = null;
        boolean isSuccess = false;
        LogUtils.log("GCInternal", "begin send request " + this.request.requestCode);
        if (this.base.serviceMessenger == null) {
            try {
                synchronized (this.base.serviceLock) {
                    // Rechecked under the lock because onServiceConnected calls notifyAll under
                    // the same lock, so a connection arriving between the two checks is not
                    // missed.
                    if (this.base.serviceMessenger == null) {
                        // With bindRetryTask's single rebind, the wait ends after about 2000 ms at
                        // most if the service never connects.
                        this.base.handler.postDelayed(this.base.bindRetryTask, 1000);
                        this.base.serviceLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Still null after an interrupt or a bindRetryTask give-up.
        if (this.base.serviceMessenger == null) {
            LogUtils.log("GCInternal", "failed send request " + this.request.requestCode + " for service is null.");
            if (this.callback != null) {
                Object[] objs = new Object[2];
                ApiResult result = new ApiResult();
                result.resultCode = 1010;
                result.resultMsg = "failed for service is null.";
                objs[0] = this.callback;
                objs[1] = result;
                m = this.base.handler.obtainMessage(1);
                m.obj = objs;
                this.base.handler.sendMessage(m);
            }
            isSuccess = false;
        } else {
            // Same init wait as in startProxyActivity; requests sent before init, other than 7001
            // and 7015, block here for up to 5000 ms.
            if (!this.base.initialized && !GameCenterBase.preInitCodes.contains(this.request.requestCode)) {
                try {
                    synchronized (this.base.initLock) {
                        if (!this.base.initialized) {
                            this.base.handler.postDelayed(this.base.initTimeoutTask, 5000L);
                            this.base.initLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!this.base.initialized) {
                    LogUtils.log("GCInternal", "failed send request " + this.request.requestCode + " for init not accomplished.");
                    if (this.callback != null) {
                        Object[] objs = new Object[2];
                        ApiResult result = new ApiResult();
                        result.resultCode = 1010;
                        result.resultMsg = "failed for init not accomplished.";
                        objs[0] = this.callback;
                        objs[1] = result;
                        m = this.base.handler.obtainMessage(1);
                        m.obj = objs;
                        this.base.handler.sendMessage(m);
                    }
                    return;
                }
            }
            if (this.callback != null) {
                // Example: a time of 1000 ms and a hashCode of 42 give seq 1042. Two requests with
                // the same callback in the same millisecond share a key, and the later one
                // overwrites the earlier.
                this.request.seq = System.currentTimeMillis() + this.callback.hashCode();
                GameCenterBase.callbackMap.put(this.request.seq, this.callback);
            }
            m = Message.obtain();
            Bundle paramData = new Bundle();
            // The whole request, with its code, seq and serialized params, travels in one Bundle,
            // and replyTo sends the answer to ReplyHandler.
            paramData.putSerializable("requst", this.request);
            m.obj = paramData;
            m.replyTo = this.base.replyMessenger;
            try {
                this.base.serviceMessenger.send(m);
                isSuccess = true;
            } catch (RemoteException e) {
                LogUtils.log("GCInternal", "send PRC request error:" + e.getMessage());
                if (this.callback != null) {
                    Object[] objs = new Object[2];
                    ApiResult result = new ApiResult();
                    result.resultCode = 1010;
                    result.resultMsg = "failed for RemoteException.";
                    objs[0] = this.callback;
                    objs[1] = result;
                    m = this.base.handler.obtainMessage(1);
                    m.obj = objs;
                    this.base.handler.sendMessage(m);
                    // Removed only when a callback was registered, matching the put above, so no
                    // stale entry waits for a reply that will not come.
                    GameCenterBase.callbackMap.remove(this.request.seq);
                }
                try {
                    // If unbinding throws, serviceMessenger is cleared here instead, so the next
                    // request waits for a fresh connection.
                    this.base.unbindService();
                    isSuccess = false;
                } catch (Exception e2) {
                    this.base.serviceMessenger = null;
                    isSuccess = false;
                }
            }
        }
        if (isSuccess) {
            LogUtils.log("GCInternal", "finish send request " + this.request.requestCode);
        }
    }
}
