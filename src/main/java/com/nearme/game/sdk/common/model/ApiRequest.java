/*
 * A request as sent to the plugin: a code, the serialized argument bytes, and a seq that the reply
 * carries back as key_seq.
 */
package com.nearme.game.sdk.common.model;

import java.io.Serializable;

public class ApiRequest implements Serializable {
    public int requestCode;
    public byte[] params;
    public long seq;
}
