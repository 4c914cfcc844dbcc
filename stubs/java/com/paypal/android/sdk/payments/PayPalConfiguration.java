// Stand-in for the PayPal SDK's PayPalConfiguration: the merchant settings handed to the PayPal
// service and payment screen. No payment is made here, so the settings are not kept.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {
    public static final String ENVIRONMENT_PRODUCTION = "production";
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_NO_NETWORK = "no_network";

    public PayPalConfiguration clientId(String clientId) {
        return this;
    }

    public PayPalConfiguration environment(String environment) {
        return this;
    }

    public PayPalConfiguration acceptCreditCards(boolean acceptCreditCards) {
        return this;
    }
}
