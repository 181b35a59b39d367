/*
 * A reply's outcome: resultCode SUCCESS (0) or an error code, plus a message.
 */
package com.nearme.game.sdk.common.model;

import java.io.Serializable;

public class ApiResult implements Serializable {
    public static final int SUCCESS = 0;
    public int resultCode;
    public String resultMsg;
}
