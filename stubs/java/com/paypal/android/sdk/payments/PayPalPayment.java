// Stand-in for the PayPal SDK's PayPalPayment: the amount and purpose of one payment. No payment
// is made here, so they are not kept.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {
    public static final String PAYMENT_INTENT_SALE = "sale";

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
    }
}
