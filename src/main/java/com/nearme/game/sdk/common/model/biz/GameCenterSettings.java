/*
 * The game's configuration, serializable so it travels as a request's params; the constructor sets
 * five fields and leaves pkgName, versionCode and versionName at null and 0.
 */
package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

public class GameCenterSettings implements Serializable {
    public boolean isSingleGame;
    public String appKey;
    public String appSecret;
    public boolean isDebugModel;
    public boolean isOrientPort;
    public String pkgName;
    public int versionCode;
    public String versionName;

    public GameCenterSettings(boolean isSingleGame, String appKey, String appSecret, boolean isDebugModel, boolean isOrientPort) {
        this.isSingleGame = isSingleGame;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.isDebugModel = isDebugModel;
        this.isOrientPort = isOrientPort;
    }
}
