/*
 * Builds its content view from the plugin: newPluginComponent loads the class named in the launch
 * intent and passes it this activity.
 */
package com.nearme.game.sdk.component.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

// Hosts the plugin's screen component: a View that answers the request and finishes this activity.
public class ProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires that class to be a View; anything else throws ClassCastException and
        // the activity fails to start.
        setContentView((View) ProxyApiService.newPluginComponent(this, getIntent()));
    }
}
