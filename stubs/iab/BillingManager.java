package iab;

import android.app.Activity;

/**
 * Stand-in for the in-app billing plugin, which is not rebuilt here: no purchase is ever made, so
 * the player stays unpaid.
 */
public class BillingManager {

    public BillingManager(Activity activity, String base64PublicKey) {
    }
}
