/*
 * Concrete game-center client. It builds settings from the app's manifest meta-data, maps request
 * codes to plugin activity names, and adds pay, resume and launch-source entry points on top of
 * GameCenterBase's dispatch. A payment sends 7008 through a PayCallbackWrapper, followed by a 7013
 * report. In single-game mode without a network, payment goes to the carrier-pay callback instead
 * of the service. startFromGameCenter first asks InstrumentationHook, then inspects running tasks
 * or processes.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.plugin.framework.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public final class GameCenterImpl extends GameCenterBase {
    /**
     * Set only on the first resume; later activities do not replace it.
     */
    WeakReference<Activity> activityRef;

    GameCenterImpl(Context context, GameCenterSettings settings) {
        super(context, settings);
    }

    /**
     * Everything except the secret is read from the manifest through buildSettings.
     */
    GameCenterImpl(Context context, String appSecret) {
        super(context, GameCenterImpl.buildSettings(context, appSecret));
    }

    /**
     * Reads debug_mode, is_offline_game and app_key from the application meta-data. Orientation
     * comes from the launcher activity's screenOrientation, and if that lookup throws, for example
     * when there is no launch intent, from the is_orientation_portrait meta-data. An empty or
     * missing app_key throws with errMsg.
     */
    private static GameCenterSettings buildSettings(Context context, String appSecret) {
        boolean isOfflineGame = true;
        boolean isOrientPort = true;
        boolean isDebugModel = true;
        String appKey = null;
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        String errMsg = "请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！";
        try {
            ApplicationInfo info = manager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            isDebugModel = info.metaData.getBoolean("debug_mode");
            isOfflineGame = info.metaData.getBoolean("is_offline_game");
            try {
                Intent intent = manager.getLaunchIntentForPackage(packageName);
                ActivityInfo activityInfo = manager.getActivityInfo(intent.getComponent(), 0);
                // Only an exact SCREEN_ORIENTATION_PORTRAIT counts; other portrait variants give
                // false.
                if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == activityInfo.screenOrientation) {
                    isOrientPort = true;
                } else {
                    isOrientPort = false;
                }
            } catch (Exception e) {
                isOrientPort = info.metaData.getBoolean("is_orientation_portrait");
            }
           appKey = info.metaData.getString("app_key");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // appKey is also still null when the package lookup failed, so that case throws too.
        if (TextUtils.isEmpty(appKey)) {
            throw new RuntimeException(errMsg);
        }
        return new GameCenterSettings(isOfflineGame, appKey, appSecret, isDebugModel, isOrientPort);
    }

    final void onActivityResume(Activity activity) {
        if (activityRef == null) {
            activityRef = new WeakReference<>(activity);
        }
        // Before init, dispatchRequest parks this request and replays it after 7001 succeeds.
        sendRequest(7016);
    }

    /**
     * Without an active network, it calls onCallCarrierPay(info, false) and sends a 7013 report,
     * without a pay request. Otherwise it pays as an offline game. Any exception here reaches the
     * callback as onFailure with code 1010. Calling this when not in single-game mode throws.
     */
    final void doSinglePay(final Context context, final PayInfo info, final SinglePayCallback callback) {
        if (this.settings.isSingleGame) {
            try {
                NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

                if (networkInfo == null || !networkInfo.isAvailable()) {
                    if (callback != null) {
                        callback.onCallCarrierPay(info, false);
                    }
                    dispatchRequest(7013, new ReportParam("pay", info.getOrder(), 0, "amount:" + info.getAmount() + " type:offlineGame carrier pay."), null);
                } else {
                    sendPayRequest(context, info, callback, true);
                }
            } catch (Exception e) {
                if (LogUtils.sDebug) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onFailure("failed for " + e.getMessage(), 1010);
                }
            }
        } else {
            throw new RuntimeException("网游支付请调用doPay接口!");
        }
    }

    final void doPay(Context context, PayInfo info, ApiCallback callback) {
        if (this.settings.isSingleGame) {
            throw new RuntimeException("单机支付请调用doSinglePay接口!");
        }
        sendPayRequest(context, info, callback, false);
    }

    /**
     * Queues the pay request first and the report second. Example report text for amount 600 and
     * type 1 online: "amount:600 type:onlineGame pay. typeExt:1 CpOrder:" followed by the order.
     */
    private void sendPayRequest(Context context, PayInfo info, ApiCallback callback, boolean isOfflineGame) {
        dispatchRequest(7008, info, new PayCallbackWrapper(isOfflineGame, callback, context, info));
        String payType = "onlineGame";
        if (isOfflineGame) {
            payType = "offlineGame";
        }
        payType = payType + " pay.";
        dispatchRequest(7013, new ReportParam("pay", info.getOrder(), 0,
                "amount:" + info.getAmount() + " type:" + payType + " typeExt:" + info.getType() + " CpOrder:" + info.getOrder()), null);
    }

    static boolean startFromGameCenter(Context context) {
        String tag = "GCInternalImpl";
        LogUtils.log(tag, "startFromGameCenter call.");
        boolean result = false;
        try {
            // The hook's answer comes first; the task or process list is scanned only when the
            // hook says false.
            result = InstrumentationHook.isLaunchedFromGameCenter();
            LogUtils.log(tag, "startFromGameCenter hook result = " + result);
            if (!result) {
                // Started from the game center when the entry right after the game's own is the game center.
                List<?> runninglist;
                int i;
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Before Lollipop, it reads the base activities of the five most recent tasks.
                // From Lollipop on, getRunningTasks is restricted, so it reads process names
                // instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    runninglist = activityManager.getRunningTasks(5);
                } else {
                    runninglist = activityManager.getRunningAppProcesses();
                }
                if (runninglist != null) {
                    String currentPkgName = context.getPackageName();
                    boolean foregroundAppIsCurrent = false;
                    i = 0;
                    while (i < runninglist.size()) {
                        Object runningTaskInfo = runninglist.get(i);
                        String taskPkgName = null;
                        if (runningTaskInfo != null) {
                            ComponentName cn = null;
                            if (runningTaskInfo instanceof ActivityManager.RunningTaskInfo) {
                                cn = ((ActivityManager.RunningTaskInfo) runningTaskInfo).baseActivity;
                                if (cn != null) {
                                    taskPkgName = cn.getPackageName();
                                }
                            } else {
                                taskPkgName = ((ActivityManager.RunningAppProcessInfo) runningTaskInfo).processName;
                            }
                        }
                        if (TextUtils.isEmpty(taskPkgName)) {
                            taskPkgName = "";
                        }
                        // Entries from this package, including its own sub-processes since
                        // startsWith is used, set the flag. The first later entry outside it
                        // decides: true only if it starts with the game-center prefix. Example:
                        // [game, gamecenter] gives true; [gamecenter, game] gives false, because
                        // only entries after the game count.
                        if (taskPkgName.startsWith(currentPkgName)) {
                            foregroundAppIsCurrent = true;
                        } else if (foregroundAppIsCurrent) {
                            if (taskPkgName.startsWith("com.nearme.gamecenter")) {
                                result = true;
                            }
                            break;
                        }
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
        }
        LogUtils.log(tag, "startFromGameCenter result = " + result);
        return result;
    }

    /**
     * 7003 picks the alternative login activity when Build.BRAND matches the checked brand and the
     * login action resolves; otherwise it picks LoginActivity. 7015 maps to the exit guide, and
     * any other code gives null.
     */
    protected final String getActivityClassName(int requestCode) {
        String activityClass = null;
        switch (requestCode) {
            case 7003:
                Intent intent = new Intent("com.oneplus.account.action.login");
                if (!Build.BRAND.equalsIgnoreCase("ONEPLUS") || intent.resolveActivity(this.appContext.getPackageManager()) == null) {
                    activityClass = "LoginActivity";
                    break;
                }
                activityClass = "OnePlusLoginActivity";
                return activityClass;
            case 7015:
                activityClass = "GameExitGuiderActivity";
                break;
        }
        return activityClass;
    }
}
