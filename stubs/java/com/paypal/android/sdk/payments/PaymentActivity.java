// Stand-in for the PayPal SDK's PaymentActivity: the payment screen. Nothing is ever paid: it
// ends at once with RESULT_CANCELED, unless a test has set a payment id to be paid with.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = RESULT_FIRST_USER;

    private static String sTestPaymentId;

    /**
     * For tests only: with a non-null id, the screen ends with RESULT_OK and a confirmation of
     * that payment id; null (the default) restores the unpaid answer.
     */
    public static void setTestPaymentId(String paymentId) {
        sTestPaymentId = paymentId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent's extras are never read, so missing or bad ones never give
        // RESULT_EXTRAS_INVALID as the real screen does.
        if (sTestPaymentId != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(sTestPaymentId));
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
