// Stand-in for the game-service plugin's screen of the same name; see PluginScreen.
package com.nearme.game.service.ui.activity;

import android.content.Context;
import android.content.Intent;

public class GameExitGuiderActivity extends PluginScreen {
    public GameExitGuiderActivity(Context context, Intent intent) {
        super(context, intent);
    }
}
