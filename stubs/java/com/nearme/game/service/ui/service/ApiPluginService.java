/*
 * Stand-in for the game-service plugin's request service, another party's sign-in and billing service
 * that is not rebuilt here. It answers each request from what the request carries. Pay answers unpaid
 * unless the caller's own call to pay(order) marked that order paid; a paid online game's pay is then also
 * broadcast, as the SDK waits for that result only there.
 */
package com.nearme.game.service.ui.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ApiPluginService extends Handler {
    public static final int UNPAID = 10501050;
    public static final int NO_APP_KEY = 1004;
    // The request codes received, in order.
    public static final List<Integer> received = new CopyOnWriteArrayList<>();
    private static final Set<String> paidOrders = new CopyOnWriteArraySet<>();
    private final Context context;
    private boolean singleGame;

    public ApiPluginService(Context context, Intent intent) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    public static void pay(String order) {
        paidOrders.add(order);
    }

    @Override
    public void handleMessage(Message msg) {
        ApiRequest request = (ApiRequest) ((Bundle) msg.obj).getSerializable("requst");
        received.add(request.requestCode);
        switch (request.requestCode) {
            case 7001:
                GameCenterSettings settings = (GameCenterSettings) read(request.params);
                singleGame = settings.isSingleGame;
                boolean keyed = !TextUtils.isEmpty(settings.appKey);
                reply(msg.replyTo, request.seq, keyed ? ApiResult.SUCCESS : NO_APP_KEY,
                        (keyed ? "init " : "no app key for ") + settings.pkgName);
                break;
            case 7008:
                PayInfo info = (PayInfo) read(request.params);
                if (!paidOrders.contains(info.getOrder())) {
                    reply(msg.replyTo, request.seq, UNPAID, "unpaid " + info.getOrder());
                    break;
                }
                reply(msg.replyTo, request.seq, ApiResult.SUCCESS, info.getOrder());
                if (singleGame) {
                    break;
                }
                ApiResult result = new ApiResult();
                result.resultMsg = info.getOrder();
                post(() -> context.sendBroadcast(new Intent("nearme.pay.response").putExtra("key_result", result)));
                break;
            case 7012:
                reply(msg.replyTo, request.seq, ApiResult.SUCCESS, "callback " + request.seq);
                break;
        }
    }

    // Answers in the SDK's reply format: a Bundle with the request's seq and an ApiResult.
    public static void reply(Messenger to, long seq, int code, String message) {
        ApiResult result = new ApiResult();
        result.resultCode = code;
        result.resultMsg = message;
        Bundle data = new Bundle();
        data.putLong("key_seq", seq);
        data.putSerializable("key_result", result);
        Message m = Message.obtain();
        m.obj = data;
        try {
            to.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static Object read(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
