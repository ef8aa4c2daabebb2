/*
 * Delivers a product's initialization failure message to a listener when run. Rewarded video,
 * interstitial and banner failures go to a listener looked up from the controller by product type,
 * while offerwall and offerwall-credit failures go to the controller's P object. Any other product
 * type does nothing.
 */
package com.ironsource.sdk.controller;

import android.text.TextUtils;
import android.util.Log;
import com.ironsource.sdk.g.c;
import com.ironsource.sdk.g.d.e;
import com.ironsource.sdk.j.a.a;

final class ProductInitFailedRunnable implements Runnable {
    private c productInfo;
    private x controller;
    private e productType;
    private String message;

    ProductInitFailedRunnable(x controller, e productType, c productInfo, String message) {
        this.controller = controller;
        this.productType = productType;
        this.productInfo = productInfo;
        this.message = message;
    }

    @Override
    public final void run() {
        // Ad products report through their init listener, offerwall products through the offerwall listener
        if (e.RewardedVideo == this.productType || e.Interstitial == this.productType || e.Banner == this.productType) {
            // A null productInfo or an empty b skips the ad branch entirely, with no log and no
            // callback.
            if (!(this.productInfo == null || TextUtils.isEmpty(this.productInfo.b))) {
                a listener = x.access$5900(this.controller, this.productType);
                Log.d(this.controller.a_3, "onAdProductInitFailed (message:" + this.message + ")" + "(" + this.productType + ")");
                // The lookup can return null, in which case only the log line takes effect.
                if (listener != null) {
                    listener.a(this.productType, this.productInfo.b, this.message);
                }
            }
        } else if (e.OfferWall == this.productType) {
            this.controller.P.onOfferwallInitFail(this.message);
        } else if (e.OfferWallCredits == this.productType) {
            this.controller.P.onGetOWCreditsFailed(this.message);
        }
    }
}
