/*
 * Process helpers built on ActivityManager's running-process list: one returns the name of the
 * process the caller runs in, and the other kills each running process whose name equals the
 * process the manifest assigns to ProxyApiService. runningProcesses turns the platform's null list
 * into an empty one, so both loops then just find nothing.
 */
package com.nearme.game.sdk.common.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.nearme.game.sdk.component.proxy.ProxyApiService;

import java.util.Collections;
import java.util.List;

public final class AppUtil {
    public static String getCurrentProcessName(Context context) {
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses(context)) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        // Null when no entry carries this pid, for instance when the system returned no list.
        return null;
    }

    // Ends this app's SDK process, the one its manifest gives ProxyApiService, if it is running.
    public static void exitSdkPluginProcess(Context context) {
        try {
            // getServiceInfo throws NameNotFoundException when the manifest declares no
            // ProxyApiService; the catch then returns without killing anything.
            String sdkProcess = context.getPackageManager()
                    .getServiceInfo(new ComponentName(context, ProxyApiService.class), 0).processName;
            for (ActivityManager.RunningAppProcessInfo info : runningProcesses(context)) {
                if (info.processName.equals(sdkProcess)) {
                    Process.killProcess(info.pid);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static List<ActivityManager.RunningAppProcessInfo> runningProcesses(Context context) {
        List<ActivityManager.RunningAppProcessInfo> list = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        return list != null ? list : Collections.<ActivityManager.RunningAppProcessInfo>emptyList();
    }
}
