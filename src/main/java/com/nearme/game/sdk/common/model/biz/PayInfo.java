/*
 * An order to pay, fixed at construction: id, amount and type; serializable so it travels as
 * request params.
 */
package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

public class PayInfo implements Serializable {
    private String order;
    private int amount;
    private int type;

    public PayInfo(String order, int amount, int type) {
        this.order = order;
        this.amount = amount;
        this.type = type;
    }

    public String getOrder() {
        return order;
    }

    public int getAmount() {
        return amount;
    }

    public int getType() {
        return type;
    }
}
