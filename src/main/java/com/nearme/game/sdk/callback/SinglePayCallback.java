/*
 * Adds a third pay outcome for single games: the order handed back to the game for carrier
 * billing.
 */
package com.nearme.game.sdk.callback;

import com.nearme.game.sdk.common.model.biz.PayInfo;

public interface SinglePayCallback extends ApiCallback {
    // Asks the game to pay through the carrier; hasNetwork tells whether the online pay was tried.
    void onCallCarrierPay(PayInfo info, boolean hasNetwork);
}
