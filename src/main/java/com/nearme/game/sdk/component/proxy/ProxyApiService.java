/*
 * Turns the installed plugin file into the SDK's host components. onBind wraps a plugin Handler in
 * a Messenger whose binder the SDK talks to, and newPluginComponent, shared with ProxyActivity,
 * builds any named plugin class. Every value it needs (log switch and tag, PLUGIN_NAME,
 * LAUNCH_COMPONENT) comes from the intent, so the binding or launching intent must carry them all.
 */
package com.nearme.game.sdk.component.proxy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import com.nearme.plugin.framework.LogUtils;

import dalvik.system.DexClassLoader;

// Hosts the plugin's service component: a Handler that answers the SDK's requests.
public class ProxyApiService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.logInit(intent.getBooleanExtra("LOG_ENABLE", false), intent.getStringExtra("LOG_TAG"));
        // The cast requires the loaded class to be a Handler.
        return new Messenger((Handler) newPluginComponent(this, intent)).getBinder();
    }

    // Creates the intent's LAUNCH_COMPONENT from the installed plugin PLUGIN_NAME, handing it its proxy and the intent.
    static Object newPluginComponent(Context proxy, Intent intent) {
        String plugin = proxy.getFileStreamPath(intent.getStringExtra("PLUGIN_NAME")).getPath();
        try {
            // A new DexClassLoader is made on each call with the app's loader as parent, and
            // parent-first lookup takes classes the app already has, such as ApiRequest, from the
            // app rather than the plugin.
            return new DexClassLoader(plugin, null, null, proxy.getClassLoader())
                    .loadClass(intent.getStringExtra("LAUNCH_COMPONENT"))
                    .getConstructor(Context.class, Intent.class)
                    .newInstance(proxy, intent);
        } catch (ReflectiveOperationException e) {
            // A missing class or constructor, or a constructor that throws, becomes one unchecked
            // exception naming the component.
            throw new IllegalStateException("cannot load " + intent.getStringExtra("LAUNCH_COMPONENT"), e);
        }
    }
}
