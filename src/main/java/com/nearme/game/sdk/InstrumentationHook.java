/*
 * Wraps another Instrumentation. Each time an activity is created, it records in a static flag
 * whether a launch intent's referrer host starts with the game center's package prefix, then
 * passes the call on to the wrapped instance; isLaunchedFromGameCenter reads that flag.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

// Wraps the app's Instrumentation to learn whether the game was launched from the game center.
final class InstrumentationHook extends Instrumentation {
    private static boolean launchedFromGameCenter = false;
    private final Instrumentation base;

    InstrumentationHook(Context context, Instrumentation base) {
        this.base = base;
    }

    static boolean isLaunchedFromGameCenter() {
        return launchedFromGameCenter;
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // Only launch intents update the flag; activities opened later with other actions keep the
        // value the launch set.
        if (Intent.ACTION_MAIN.equals(activity.getIntent().getAction())) {
            Uri referrer = activity.getReferrer();
            // String.valueOf turns a null host into the text "null", so a referrer without a host
            // counts as false instead of throwing.
            launchedFromGameCenter = referrer != null && String.valueOf(referrer.getHost()).startsWith("com.nearme.gamecenter");
        }
        base.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        base.finish(resultCode, results);
    }
}
