/*
 * Stand-in for the game-service plugin's screens (another party's sign-in and exit guide, not rebuilt here):
 * answers its request at once with its own name as the result, then finishes the proxy activity.
 */
package com.nearme.game.service.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.view.View;

import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.service.ui.service.ApiPluginService;

public class PluginScreen extends View {
    public PluginScreen(Context context, Intent intent) {
        super(context);
        Messenger messenger = intent.getParcelableExtra("key_messager");
        if (messenger != null) {
            ApiPluginService.reply(messenger, intent.getLongExtra("key_seq", 0), ApiResult.SUCCESS, getClass().getSimpleName());
        }
        ((Activity) context).finish();
    }
}
