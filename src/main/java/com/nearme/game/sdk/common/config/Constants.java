/*
 * The SDK build number as a compile-time constant, so code using it inlines the value.
 */
package com.nearme.game.sdk.common.config;

public final class Constants {
    public static final int SDK_JAR_VERSION = 222;
}
