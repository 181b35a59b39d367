/*
 * Lets tests drive the SDK through a context. The constructor writes the meta-data that init
 * reads, and bindService builds ProxyApiService from the SDK's own intent and connects it on a
 * later looper turn. await turns the paused main looper and opens each screen the SDK started as a
 * ProxyActivity, and answer pairs a call with await. Answers and PayAnswers record every callback
 * as one line of text, so tests compare plain lists.
 */
package com.nearme.game.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.component.proxy.ProxyActivity;
import com.nearme.game.sdk.component.proxy.ProxyApiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

// The host's part that Android does and Robolectric does not: the game's meta-data, creating and binding the
// SDK's service from the SDK's own intent, launching the screens the SDK starts, and turning the main looper.
class GameHost extends ContextWrapper {
    /**
     * The live connections; release's unbind empties it, which the tests read as unbound.
     */
    final List<ServiceConnection> bound = new ArrayList<>();
    /**
     * Tests set this false before init to keep the service from ever connecting.
     */
    boolean serviceStarts = true;

    GameHost(boolean offlineGame, String appKey) {
        super(RuntimeEnvironment.getApplication());
        Bundle meta = new Bundle();
        meta.putString("app_key", appKey);
        meta.putBoolean("debug_mode", true);
        meta.putBoolean("is_offline_game", offlineGame);
        meta.putBoolean("is_orientation_portrait", true);
        // Writes into the application's shared package info, so the last GameHost built decides
        // the meta-data every context reads.
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = meta;
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if (serviceStarts) {
            // onBind runs at once and builds the plugin Handler from this intent's extras; the
            // connection is posted because Android, too, delivers onServiceConnected later on the
            // main thread.
            IBinder binder = Robolectric.setupService(ProxyApiService.class).onBind(service);
            new Handler(Looper.getMainLooper()).post(() -> conn.onServiceConnected(service.getComponent(), binder));
        }
        // Returns false and records nothing when serviceStarts is false; otherwise the connection
        // is kept and true is returned.
        return serviceStarts && bound.add(conn);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Only forgets the connection; the built service is left as it is.
        bound.remove(conn);
    }

    // Turns the main looper and launches the started screens until done holds, for 5 s at most.
    boolean await(BooleanSupplier done) {
        // 500 rounds with 10 ms sleeps set the 5 s limit, and the sleeps let the SDK's background
        // threads move between looper turns.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records started activities, so each is built here, one per round,
            // as ProxyActivity from its intent, which loads the screen that the intent names.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                Robolectric.buildActivity(ProxyActivity.class, started).setup();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The final check is returned so callers can assert it; false means time ran out.
        return done.getAsBoolean();
    }

    // Makes a call with the callback and turns the looper until the callback answers.
    <A extends Answers> List<String> answer(A answers, Consumer<A> call) {
        // The call runs on the test thread; with no answer within 5 s the list comes back empty
        // and the caller's assert fails.
        call.accept(answers);
        await(() -> !answers.got.isEmpty());
        return answers.got;
    }

    // Records what a callback receives.
    static class Answers implements ApiCallback {
        /**
         * Entries read "success <result>" or "failure <code> <message>", the exact strings the
         * tests compare.
         */
        final List<String> got = new ArrayList<>();

        public void onSuccess(String result) {
            got.add("success " + result);
        }

        public void onFailure(String message, int code) {
            got.add("failure " + code + " " + message);
        }
    }

    /**
     * Adds "carrier pay <order> <hasNetwork>" so a single game's carrier fallback lands in the
     * same list.
     */
    static class PayAnswers extends Answers implements SinglePayCallback {
        public void onCallCarrierPay(PayInfo info, boolean hasNetwork) {
            got.add("carrier pay " + info.getOrder() + " " + hasNetwork);
        }
    }
}
