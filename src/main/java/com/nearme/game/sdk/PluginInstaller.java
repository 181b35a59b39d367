/*
 * Copies an asset out of the APK into the app's private files directory, where ProxyApiService's
 * getFileStreamPath later finds the plugin.
 */
package com.nearme.game.sdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class PluginInstaller {
    // Copies the asset assetName into the app's files as pluginName; false when it cannot.
    static boolean install(Context context, String pluginName, String assetName) {
        // MODE_PRIVATE replaces any earlier file of that name; a missing asset or a failed write
        // ends in the catch and gives false.
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = context.openFileOutput(pluginName, Context.MODE_PRIVATE)) {
            in.transferTo(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
