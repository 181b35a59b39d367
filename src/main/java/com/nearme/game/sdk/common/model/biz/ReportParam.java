/*
 * A serializable event record passed to sendDataRequest; its fields have no getters.
 */
package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

public class ReportParam implements Serializable {
    private String category;
    private String key;
    private int code;
    private String detail;

    public ReportParam(String category, String key, int code, String detail) {
        this.category = category;
        this.key = key;
        this.code = code;
        this.detail = detail;
    }
}
