/*
 * Plays every SDK call once for an online game under Robolectric and prints each outcome instead
 * of asserting it. Calls that take a callback go through show, which waits on host.answer. Calls
 * without a callback are waited for through the initialized flag or ApiPluginService.received
 * before the next step runs.
 */
package com.nearme.game.sdk;

import android.app.Activity;

import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.service.ui.service.ApiPluginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

// An online game playing each call of the SDK against the plugin stand-in: mvn test -Dtest=ExampleGame
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Test
    public void play() {
        GameHost host = new GameHost(false, "example-key");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameCenterSDK.init(host, "example-secret");
        // init returns before the reply arrives; await turns the main looper for up to 5 s until
        // initialized is set.
        host.await(() -> GameCenterSDK.impl.initialized);
        System.out.println("init: initialized = " + GameCenterSDK.impl.initialized);
        show("sign-in", host, answers -> GameCenterSDK.doLogin(host, answers));
        show("pay", host, answers -> GameCenterSDK.doPay(host, new PayInfo("order-1", 600, 1), answers));
        GameCenterSDK.sendDataRequest(new ReportParam("level", "order-1", 3, "cleared"));
        GameCenterSDK.onResume(activity);
        GameCenterSDK.onPause();
        // onResume and onPause answer nothing, so the walk waits until the plugin has recorded
        // request 7017 before printing the list.
        host.await(() -> ApiPluginService.received.contains(7017));
        System.out.println("requests the plugin received: " + ApiPluginService.received);
        show("exit guide", host, answers -> GameCenterSDK.doExit(activity, answers));
        System.out.println("startFromGameCenter: " + GameCenterSDK.startFromGameCenter(host));
        GameCenterSDK.release();
        // release unbinds the connection, so bound is empty and this prints false.
        System.out.println("release: service still bound = " + !host.bound.isEmpty());
    }

    private static void show(String call, GameHost host, Consumer<GameHost.Answers> game) {
        System.out.println(call + ": " + host.answer(new GameHost.Answers(), game));
    }
}
