/*
 * Robolectric tests of the SDK's public calls, run against the plugin classes under stubs, which
 * log every request code in ApiPluginService.received and answer only from what the request
 * carries. Each test makes a GameHost, which sets the manifest meta-data and binds the service.
 * start waits until init is confirmed, and initWithoutService never connects, so the SDK's own
 * timeouts can be driven with idleFor. Replies and delayed tasks run when a test turns the main
 * looper through await, answer or idleFor.
 */
package com.nearme.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.nearme.game.sdk.GameHost.Answers;
import com.nearme.game.sdk.GameHost.PayAnswers;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.service.ui.service.ApiPluginService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameCenterSDKTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearPlugin() {
        // received is static, so without clearing it the exact-list asserts would see codes from
        // earlier tests.
        ApiPluginService.received.clear();
    }

    /**
     * offlineGame becomes is_offline_game in the meta-data; the assert fails the test if
     * initialized isn't set within await's 5 s.
     */
    private static GameHost start(boolean offlineGame) {
        GameHost host = new GameHost(offlineGame, "key");
        GameCenterSDK.init(host, "secret");
        assertTrue(host.await(() -> GameCenterSDK.impl.initialized));
        return host;
    }

    /**
     * With serviceStarts false, bindService returns false and never connects, so only the SDK's
     * own timeouts can answer what is sent.
     */
    private static GameHost initWithoutService() {
        GameHost host = new GameHost(false, "key");
        host.serviceStarts = false;
        GameCenterSDK.init(host, "secret");
        return host;
    }

    /**
     * Advances the paused main looper's clock by exactly millis and runs the delayed tasks that
     * fall due, so a timeout can be hit to the millisecond.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void initFromManifest() {
        start(true);
        assertTrue(GameCenterSDK.impl.settings.isSingleGame);
        // Manifest init with is_offline_game true gives isSingleGame true, and init is the only
        // request the plugin sees.
        assertEquals(List.of(7001), ApiPluginService.received);
    }

    @Test
    public void initWithSettingsAndItsFailureToast() {
        GameHost host = new GameHost(false, null);
        GameCenterSDK.init(host, new GameCenterSettings(false, "key", "secret", false, true));
        assertTrue(host.await(() -> GameCenterSDK.impl.initialized));
        // The same host is inited again with an empty key. The plugin answers NO_APP_KEY with "no
        // app key for " plus the package name, which the SDK shows as a toast prefixed "init
        // failed : ", leaving initialized false.
        GameCenterSDK.init(host, new GameCenterSettings(false, "", "secret", false, true));
        assertTrue(host.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("init failed : no app key for " + app.getPackageName(), ShadowToast.getTextOfLatestToast());
        assertFalse(GameCenterSDK.impl.initialized);
    }

    @Test
    public void initErrors() {
        GameHost host = new GameHost(false, null);
        // With app_key null in the meta-data, manifest init throws this configuration message at
        // the call.
        assertEquals("请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！",
                assertThrows(RuntimeException.class, () -> GameCenterSDK.init(host, "secret")).getMessage());
        GameCenterSettings settings = new GameCenterSettings(false, "key", "secret", false, true);
        // Robolectric's system assets do not hold the plugin asset, so installing the plugin fails
        // and init with settings throws.
        ContextWrapper noAsset = new ContextWrapper(host) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertEquals("install game service failed!",
                assertThrows(RuntimeException.class, () -> GameCenterSDK.init(noAsset, settings)).getMessage());
        // Gives this pid a process name other than the package's; it is set last, so the two calls
        // above still pass the main-process check.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(
                List.of(new RunningAppProcessInfo(app.getPackageName() + ":other", Process.myPid(), null)));
        assertEquals("请参照接入文档只能在游戏主进程中调用init操作!",
                assertThrows(RuntimeException.class, () -> GameCenterSDK.init(host, settings)).getMessage());
    }

    @Test
    public void resumeBeforeInitIsHeldThenSentAndPauseIsSent() {
        GameHost host = new GameHost(false, "key");
        GameCenterSDK.init(host, "secret");
        GameCenterSDK.onResume(Robolectric.buildActivity(Activity.class).get());
        // onResume before init is confirmed is held as pendingRequestCode 7016 and sent once init
        // succeeds, so 7016 arrives right after 7001.
        assertEquals(7016, GameCenterSDK.impl.pendingRequestCode);
        assertTrue(host.await(() -> ApiPluginService.received.contains(7016)));
        assertEquals(List.of(7001, 7016), ApiPluginService.received);
        GameCenterSDK.onPause();
        assertTrue(host.await(() -> ApiPluginService.received.contains(7017)));
    }

    @Test
    public void signInAnswersFromTheBrandsScreen() {
        GameHost host = start(false);
        // Without a brand match the SDK opens LoginActivity, which answers with its own class
        // name.
        assertEquals(List.of("success LoginActivity"), host.answer(new Answers(), a -> GameCenterSDK.doLogin(host, a)));
        // With the brand set and an activity resolving that brand's login action, the SDK opens
        // the brand's login screen class instead.
        ShadowBuild.setBrand("OnePlus");
        ResolveInfo login = new ResolveInfo();
        login.activityInfo = new ActivityInfo();
        login.activityInfo.packageName = "com.oneplus.account";
        login.activityInfo.name = "com.oneplus.account.LoginActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.oneplus.account.action.login"), login);
        assertEquals(List.of("success OnePlusLoginActivity"), host.answer(new Answers(), a -> GameCenterSDK.doLogin(host, a)));
    }

    @Test
    public void signInWithoutInitAnswers1010AfterFiveSeconds() {
        GameHost host = initWithoutService();
        Answers answers = new Answers();
        GameCenterSDK.doLogin(host, answers);
        // Waits until the init timeout task is posted, so idleFor counts from that moment.
        assertTrue(host.await(() -> GameCenterSDK.impl.handler.hasCallbacks(GameCenterSDK.impl.initTimeoutTask)));
        // 4999 ms bring no answer and 1 ms more brings 1010, so the timeout is exactly 5000 ms.
        idleFor(4999);
        assertTrue(answers.got.isEmpty());
        idleFor(1);
        assertTrue(host.await(() -> !answers.got.isEmpty()));
        assertEquals(List.of("failure 1010 start LoginActivity failed, for init not accomplished."), answers.got);
    }

    @Test
    public void exitGuideRunsWithoutInit() {
        GameHost host = initWithoutService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The service never connects, yet doExit answers from the exit guide, so exit does not
        // wait for init.
        assertEquals(List.of("success GameExitGuiderActivity"), host.answer(new Answers(), a -> GameCenterSDK.doExit(activity, a)));
    }

    @Test
    public void onlinePay() {
        GameHost host = start(false);
        // o-1 is not marked paid, so the plugin answers UNPAID (10501050) and the SDK passes that
        // code and message on as the failure.
        assertEquals(List.of("failure 10501050 unpaid o-1"),
                host.answer(new Answers(), a -> GameCenterSDK.doPay(host, new PayInfo("o-1", 600, 1), a)));
        // Marks o-2 paid; the SDK answers success only when the plugin's broadcast for o-2 reaches
        // its PayResultReceiver.
        ApiPluginService.pay("o-2");
        assertEquals(List.of("success o-2"), host.answer(new Answers(), a -> GameCenterSDK.doPay(host, new PayInfo("o-2", 600, 1), a)));
        // No receiver is left registered after both pays.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // Each online pay also sends one request 7013, so two pays give two.
        assertTrue(host.await(() -> Collections.frequency(ApiPluginService.received, 7013) == 2));
        // An online game may not use doSinglePay.
        assertThrows(RuntimeException.class, () -> GameCenterSDK.doSinglePay(host, new PayInfo("o-3", 600, 1), new PayAnswers()));
    }

    @Test
    public void singlePay() {
        GameHost host = start(true);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the SDK hands the order straight to carrier pay with hasNetwork
        // false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(List.of("carrier pay s-1 false"),
                host.answer(new PayAnswers(), a -> GameCenterSDK.doSinglePay(host, new PayInfo("s-1", 600, 1), a)));
        assertTrue(host.await(() -> ApiPluginService.received.contains(7013)));
        // Only 7001 and 7013 reached the plugin, so no pay request 7008 was sent without a
        // network.
        assertEquals(List.of(7001, 7013), ApiPluginService.received);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ApiPluginService.pay("s-2");
        // With the network back and s-2 paid, the single game gets success from the reply alone,
        // with no broadcast to wait for.
        assertEquals(List.of("success s-2"), host.answer(new PayAnswers(), a -> GameCenterSDK.doSinglePay(host, new PayInfo("s-2", 600, 1), a)));
        // s-3 is unpaid, so instead of a failure the single game is sent to carrier pay, now with
        // hasNetwork true.
        assertEquals(List.of("carrier pay s-3 true"),
                host.answer(new PayAnswers(), a -> GameCenterSDK.doSinglePay(host, new PayInfo("s-3", 600, 1), a)));
    }

    @Test
    public void singleGamesMayUseOnlyTheirCalls() {
        GameHost host = new GameHost(true, "key");
        GameCenterSDK.init(host, "secret");
        // A single game may not use sendCallbackRequest, doLogin or doPay: each throws at the
        // call, before init is confirmed.
        assertThrows(RuntimeException.class, () -> GameCenterSDK.sendCallbackRequest(new Answers()));
        assertThrows(RuntimeException.class, () -> GameCenterSDK.doLogin(host, new Answers()));
        assertThrows(RuntimeException.class, () -> GameCenterSDK.doPay(host, new PayInfo("s-4", 600, 1), new Answers()));
    }

    @Test
    public void requestWithoutServiceAnswers1010AfterTheRetry() {
        GameHost host = initWithoutService();
        Answers answers = new Answers();
        GameCenterSDK.sendCallbackRequest(answers);
        // Without a service the callback request posts bindRetryTask; waiting for it first makes
        // the 2000 ms count from that post.
        assertTrue(host.await(() -> GameCenterSDK.impl.handler.hasCallbacks(GameCenterSDK.impl.bindRetryTask)));
        idleFor(2000);
        assertTrue(host.await(() -> !answers.got.isEmpty()));
        // The retry still finds no service, so the callback gets 1010 with this message.
        assertEquals(List.of("failure 1010 failed for service is null."), answers.got);
    }

    @Test
    public void startFromGameCenter() {
        GameCenterSDK.init(new GameHost(true, "key"), "secret");
        Intent launch = new Intent(Intent.ACTION_MAIN);
        Robolectric.buildActivity(Activity.class, launch).create();
        // A launch without a referrer and no game center process running gives false.
        assertFalse(GameCenterSDK.startFromGameCenter(app));
        RunningAppProcessInfo game = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        // A running process with the game center's name alongside the game's is enough for true.
        shadowOf(manager).setProcesses(List.of(game, new RunningAppProcessInfo("com.nearme.gamecenter", 2, null)));
        assertTrue(GameCenterSDK.startFromGameCenter(app));
        shadowOf(manager).setProcesses(List.of(game));
        // With only the game's process left, a launch whose referrer host is the game center's
        // still gives true, now through the launch check.
        launch.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.nearme.gamecenter"));
        Robolectric.buildActivity(Activity.class, launch).create();
        assertTrue(GameCenterSDK.startFromGameCenter(app));
    }

    @Test
    public void reportAndCallbackRequestReachThePlugin() {
        GameHost host = start(false);
        GameCenterSDK.sendDataRequest(new ReportParam("level", "1", 3, "cleared"));
        // A report reaches the plugin as request 7013.
        assertTrue(host.await(() -> ApiPluginService.received.contains(7013)));
        List<String> got = host.answer(new Answers(), GameCenterSDK::sendCallbackRequest);
        // The plugin answers a callback request with "callback" and the request's seq, so only the
        // digits vary.
        assertTrue(got.toString(), got.size() == 1 && got.get(0).matches("success callback \\d+"));
    }

    @Test
    public void releaseUnbindsAndDropsPendingCallbacks() throws InterruptedException {
        GameHost host = start(false);
        Answers answers = new Answers();
        GameCenterSDK.sendCallbackRequest(answers);
        // Polls with plain sleeps, not await, so the main looper never turns and the plugin's
        // reply cannot clear the entry before release; it gives up after 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && GameCenterBase.callbackMap.size() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, GameCenterBase.callbackMap.size());
        // release unbinds and empties callbackMap at once.
        GameCenterSDK.release();
        assertTrue(host.bound.isEmpty());
        assertEquals(0, GameCenterBase.callbackMap.size());
        // The request sent before release still reaches the plugin once the looper turns, but its
        // reply finds no callback, so answers stays empty.
        assertTrue(host.await(() -> ApiPluginService.received.contains(7012)));
        assertTrue(answers.got.isEmpty());
    }
}
