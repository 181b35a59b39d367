/*
 * Binds to a proxy service hosted by a plugin and sends it requests over Messengers. It also
 * launches proxy activities, and every asynchronous answer comes back to an ApiCallback on the
 * main thread. The constructor installs the plugin and starts the bind. onServiceConnected stores
 * the service Messenger, wakes threads waiting on serviceLock and at once sends request 7001 with
 * an InitCallback; that callback's success sets initialized and wakes threads waiting on initLock.
 * Worker tasks block on those two locks, and bindRetryTask and initTimeoutTask, posted on handler,
 * release them if the service or init never arrives.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.common.util.GCExecutor;
import com.nearme.game.sdk.common.util.IOUtil;
import com.nearme.game.sdk.common.util.LongSparseArray;
import com.nearme.game.sdk.component.proxy.ProxyActivity;
import com.nearme.game.sdk.component.proxy.ProxyApiService;
import com.nearme.plugin.framework.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GameCenterBase {
    /**
     * Static, so every instance queues its RequestSender and activity-launch tasks on the same
     * executor.
     */
    private static GCExecutor executor = new GCExecutor();
    // Request codes allowed for single (offline) games.
    private static List<Integer> singleGameCodes;
    // Request codes that may be sent before init has completed.
    static List<Integer> preInitCodes = new ArrayList<>();
    /**
     * Monitor guarding the wait for serviceMessenger: RequestSender waits on it, and
     * onServiceConnected or a give-up run of bindRetryTask calls notifyAll. The zero-length array
     * serves only as a lock object.
     */
    final byte[] serviceLock;
    /**
     * Monitor guarding the wait for init. Waiters are released by InitCallback on success or
     * failure, or by initTimeoutTask 5000 ms after they start waiting.
     */
    final byte[] initLock;
    /**
     * Goes out as replyTo on every service message and as an extra in activity intents, so plugin
     * answers arrive at ReplyHandler.
     */
    Messenger replyMessenger;
    /**
     * Null until the first connection and again after a disconnect. RequestSender reads it without
     * the lock first and then rechecks it under serviceLock.
     */
    Messenger serviceMessenger;
    protected GameCenterSettings settings;
    protected Context appContext;
    protected final Handler handler;
    private boolean debugEnabled=true;
    /**
     * Allows one rebind per wait. bindRetryTask flips it from true to false before rebinding, and
     * a later run that finds it false gives up. onServiceConnected sets it back to true.
     */
    private AtomicBoolean bindRetryAllowed=new AtomicBoolean(true);
    /**
     * Static and shared by all instances. Keys are seq values, the current time in milliseconds
     * plus the callback's hashCode, set by RequestSender or startProxyActivity; entries are
     * removed when ReplyHandler delivers them.
     */
    static LongSparseArray<ApiCallback> callbackMap = new LongSparseArray<>();
    /**
     * Set to true only by InitCallback.onSuccess, and reset to false on every connection, so a
     * reconnect needs a fresh init.
     */
    boolean initialized = false;
    /**
     * Holds a 7016 or 7017 request made before init; Integer.MIN_VALUE means none. Only one code
     * is kept, so a later early request overwrites an earlier one.
     */
    int pendingRequestCode = Integer.MIN_VALUE;


    private ServiceConnection serviceConnection = new  ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
                LogUtils.log("GCInternal", "onServiceConnected service = " + service);
            serviceMessenger = new Messenger(service);
            // Cleared before init is re-sent, so requests made during a reconnect wait for the new
            // init rather than use the old one.
            initialized = false;
            synchronized (serviceLock) {
                LogUtils.log("GCInternal", "onServiceConnected release lock.");
                serviceLock.notifyAll();
            }
            bindRetryAllowed.set(true);
            // Init is sent on every connection, including a reconnect after onServiceDisconnected,
            // with the settings filled in by the constructor.
            dispatchRequest(7001, settings, new InitCallback(GameCenterBase.this));
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
                LogUtils.log("GCInternal", "onServiceDisconnected.");
            // After this, new RequestSender tasks find null and wait, which schedules
            // bindRetryTask.
            serviceMessenger = null;
        }
    };

    /**
     * Posted 1000 ms after a sender starts waiting, and does nothing if the service has connected
     * meanwhile. The first run rebinds and reschedules itself; if still unbound on the next run,
     * it wakes all waiters, which then fail with 1010, and re-arms the flag. Example: a sender
     * waits at 0 ms, the rebind happens at 1000 ms and the give-up at 2000 ms.
     */
    Runnable bindRetryTask = new  Runnable() {
        @Override
        public final void run() {
            synchronized (serviceLock) {
                if (serviceMessenger == null) {
                    if (bindRetryAllowed.compareAndSet(true, false)) {
                            LogUtils.log("GCInternal", "retry bind service.");
                        bindProxyService(appContext);
                        handler.postDelayed(this, 1000);
                    } else {
                            LogUtils.log("GCInternal", "waitService time out after retry release lock.");
                        serviceLock.notifyAll();
                        bindRetryAllowed.set(true);
                    }
                }
            }
        }
    };

    /**
     * Only wakes the waiters; each one rechecks initialized itself and fails with 1010 if init has
     * still not succeeded.
     */
    Runnable initTimeoutTask = new  Runnable() {
        @Override
        public final void run() {
            synchronized (initLock) {
                if (!initialized) {
                        LogUtils.log("GCInternal", "do init timeout release lock.");
                    initLock.notifyAll();
                }
            }
        }
    };

    static {
        // preInitCodes skip the init wait, since 7001 is the init request itself and 7015 must
        // work before init. singleGameCodes is the whitelist that dispatchRequest and
        // startProxyActivity enforce when settings.isSingleGame is set.
        preInitCodes.add(7001);
        preInitCodes.add(7015);
        singleGameCodes = new ArrayList<>();
        singleGameCodes.add(7001);
        singleGameCodes.add(7008);
        singleGameCodes.add(7013);
        singleGameCodes.add(7015);
        singleGameCodes.add(7016);
        singleGameCodes.add(7017);
    }

    protected GameCenterBase(Context context, GameCenterSettings settings) {
        // Created before anything that can throw, on a handler bound to the main looper.
        this.replyMessenger = new Messenger(new ReplyHandler());
        PackageInfo pi;
        // Only single-game mode replaces the ActivityThread's Instrumentation. Any reflection
        // failure is logged and construction continues without the hook.
        if (settings.isSingleGame) {
            LogUtils.log("GCInternal", "Hook init.");
            // Replace the ActivityThread's Instrumentation with a hooking wrapper.
            try {
                LogUtils.log("HookHelper", "HookHelper::init start.");
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method m = activityThreadClass.getDeclaredMethod("currentActivityThread");
                m.setAccessible(true);
                Object currentActivityThread = m.invoke(null);
                Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
                mInstrumentationField.setAccessible(true);
                Object mInstrumentation = mInstrumentationField.get(currentActivityThread);
                // The wrapper keeps the original Instrumentation.
                // GameCenterImpl.startFromGameCenter later queries
                // InstrumentationHook.isLaunchedFromGameCenter.
                mInstrumentationField.set(currentActivityThread,new InstrumentationHook(context,(Instrumentation) mInstrumentation));
                LogUtils.log("HookHelper", "HookHelper::init end.");
            }catch (Exception e){
                LogUtils.log("HookHelper", "init failed ex = " + e.getMessage());
                e.printStackTrace();
            }

        }

        this.serviceLock = new byte[0];
        this.initLock = new byte[0];
        this.appContext = context;
        this.settings = settings;
        // Fills the caller's settings object, which is later sent as the 7001 init parameters. If
        // the package lookup fails, the version fields are left as they were.
        this.settings.pkgName = this.appContext.getPackageName();
        try {
            pi = this.appContext.getPackageManager().getPackageInfo(this.settings.pkgName, 0);
            this.settings.versionCode = pi.versionCode;
            this.settings.versionName = pi.versionName;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        this.handler = new CallbackHandler();
        this.debugEnabled = settings.isDebugModel;
        LogUtils.logInit(this.debugEnabled, "GameCenterSDK");

        // Failing to install the plugin aborts construction before any bind is attempted.
        if (!PluginInstaller.install(this.appContext, "oppo_game_service.so", "oppo_game_service_222.so")) {
            throw new RuntimeException("install game service failed!");
        }
        String pkgName = this.appContext.getApplicationInfo().packageName;
        // Binds only when the current process name equals the package name, that is, in the main
        // process; any other process reaches the throw below after the plugin has been installed.
        if (pkgName.equals(AppUtil.getCurrentProcessName(this.appContext))) {
            AppUtil.exitSdkPluginProcess(this.appContext);
            bindProxyService(this.appContext);
            return;
        }
        throw new RuntimeException("请参照接入文档只能在游戏主进程中调用init操作!");
    }

    /**
     * The extras tell ProxyApiService which plugin file and which component inside it to load. The
     * bindService return value is not checked, so a connection is seen only through
     * onServiceConnected.
     */
    private void bindProxyService(Context context) {
        Intent i = new Intent(context, ProxyApiService.class);
        i.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        i.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        i.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        i.putExtra("LOG_ENABLE", this.debugEnabled);
        i.putExtra("LOG_TAG", "GameCenterSDK");
        context.bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Android throws IllegalArgumentException when the connection is not bound; it is swallowed
     * here and printed only in debug mode.
     */
    final void unbindService() {
        if (this.appContext != null && this.serviceConnection != null) {
            try {
                this.appContext.unbindService(this.serviceConnection);
            } catch (IllegalArgumentException e) {
                if (LogUtils.sDebug) {
                    e.printStackTrace();
                }
            }
        }
    }

    final void sendRequest(int requestCode) {
        dispatchRequest(requestCode, null, null);
    }

    /**
     * Code 7012 with no parameters; the callback gets the plugin's answer through callbackMap.
     */
    final void sendCallbackRequest(ApiCallback callback) {
        dispatchRequest(7012, null, callback);
    }

    /**
     * Code 7013 carries a data object and no callback; the pay code uses it for reports.
     */
    final void sendDataRequest(Object data) {
        dispatchRequest(7013, data, null);
    }

    /**
     * Requests 7016 and 7017 made before init are not sent; they are parked in pendingRequestCode,
     * and InitCallback replays them. All other codes are serialized, checked against the
     * single-game whitelist and handed to a RequestSender. Example: 7016 before init sets pending
     * to 7016 and is sent after 7001 succeeds; 7003 in single-game mode throws on the caller's
     * thread.
     */
    final void dispatchRequest(int requestCode, Object params, ApiCallback callback) {
        if (this.initialized || !(7016 == requestCode || 7017 == requestCode)) {
            ApiRequest request = new ApiRequest();
            request.requestCode = requestCode;
            if (params != null) {
                // Params are serialized here, on the caller's thread, before the task is queued.
                request.params = IOUtil.ObjectToByte(params);
            }
            LogUtils.log("GCInternal", "receive request " + request.requestCode);
            if (!this.settings.isSingleGame || singleGameCodes.contains(request.requestCode)) {
                executor.execute(new RequestSender(this, request, callback));
                return;
            } else {
                throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + request.requestCode);
            }
        }
            LogUtils.log("GCInternal", "receive resume or pause before init accomplish, request is " + requestCode);
        this.pendingRequestCode = requestCode;
    }

    /**
     * Applies the same single-game whitelist check as dispatchRequest, on the caller's thread.
     * Then, on the executor, it waits for init unless the code is pre-init, and starts
     * ProxyActivity naming the plugin activity from getActivityClassName.
     */
    final void startProxyActivity(final Context context, final int requestCode, final ApiCallback callback) {
        if (this.settings.isSingleGame && !singleGameCodes.contains(requestCode)) {
            throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + requestCode);
        }
        executor.execute(new Runnable() {
            public void run() {
                String activityName = GameCenterBase.this.getActivityClassName(requestCode);
                String log;
                // 7015, the exit guide, is exempt, so it can be shown before init completes.
                if (!GameCenterBase.this.initialized && !GameCenterBase.preInitCodes.contains(requestCode)) {
                    try {
                        synchronized (GameCenterBase.this.initLock) {
                            if (!GameCenterBase.this.initialized) {
                                // Each waiter posts its own timeout, and any notifyAll on initLock
                                // wakes every waiter at once.
                                GameCenterBase.this.handler.postDelayed(GameCenterBase.this.initTimeoutTask, 5000L);
                                GameCenterBase.this.initLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Rechecked after the wait because failure, timeout or interrupt all leave
                    // initialized false. The callback then gets 1010 on the main thread through
                    // handler message 1.
                    if (!GameCenterBase.this.initialized) {
                        log = "start " + activityName + " failed, for init not accomplished.";
                        if (callback != null) {
                            Object[] objs = new Object[2];
                            ApiResult result = new ApiResult();
                            result.resultCode = 1010;
                            result.resultMsg = log;
                            objs[0] = callback;
                            objs[1] = result;
                            Message m = GameCenterBase.this.handler.obtainMessage(1);
                            m.obj = objs;
                            GameCenterBase.this.handler.sendMessage(m);
                        }
                        LogUtils.log("GCInternal", log);
                        return;
                    }
                }
                Intent i = new Intent(context, ProxyActivity.class);
                i.putExtra("PLUGIN_NAME", "oppo_game_service.so");
                i.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.activity." + activityName);
                if (callback != null) {
                    // Uses the same key scheme as RequestSender. Example: a time of 1000 ms and a
                    // hashCode of 42 give seq 1042; the plugin sends it back, and ReplyHandler
                    // uses it to find this callback.
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    i.putExtra("key_seq", seq);
                    i.putExtra("key_request_code", requestCode);
                    i.putExtra("key_messager", GameCenterBase.this.replyMessenger);
                    if (GameCenterBase.callbackMap != null) {
                        GameCenterBase.callbackMap.put(seq, callback);
                    }
                }
                // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
                // not an Activity.
                if (!(context instanceof Activity)) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(i);
            }
        });
    }

    /**
     * Returns the simple class name of the plugin activity for a request code; it is appended to
     * the plugin's activity package.
     */
    protected abstract String getActivityClassName(int requestCode);

    // Calls the callback with a result: onSuccess for ApiResult.SUCCESS, else onFailure.
    static void deliver(ApiCallback callback, ApiResult result) {
        if (result.resultCode == ApiResult.SUCCESS) {
            callback.onSuccess(result.resultMsg);
        } else {
            callback.onFailure(result.resultMsg, result.resultCode);
        }
    }

    // Message 1 carries {callback, ApiResult} for a request that could not reach the plugin.
    final class CallbackHandler extends Handler {
        CallbackHandler() {
            // Bound to the main looper, so every failure callback runs on the UI thread, whichever
            // worker produced it.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Object[] objs = (Object[]) msg.obj;
                deliver((ApiCallback) objs[0], (ApiResult) objs[1]);
            }
        }
    }

    // The plugin's answers: a Bundle with the request's "key_seq" and its ApiResult under "key_result".
    final class ReplyHandler extends Handler {
        ReplyHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // An unknown seq, one already delivered or cleared by release, is ignored. The entry
            // is removed before delivery, so each callback fires at most once per seq.
            Bundle data = (Bundle) msg.obj;
            long seq = data.getLong("key_seq");
            ApiCallback callback = callbackMap.get(seq);
            if (callback != null) {
                callbackMap.remove(seq);
                deliver(callback, (ApiResult) data.getSerializable("key_result"));
            }
        }
    }

    /**
     * Cancels both pending release tasks and clears the static callbackMap, which drops callbacks
     * for every instance. It then unbinds and ends the plugin process.
     */
    final synchronized void release() {
        this.handler.removeCallbacks(this.bindRetryTask);
        this.handler.removeCallbacks(this.initTimeoutTask);
        callbackMap.clear();
        if (this.appContext != null) {
            unbindService();
            AppUtil.exitSdkPluginProcess(this.appContext);
        }
    }
}
