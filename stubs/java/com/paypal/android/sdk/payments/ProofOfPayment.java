// Stand-in for the PayPal SDK's ProofOfPayment: the id of a completed payment.
package com.paypal.android.sdk.payments;

public class ProofOfPayment {
    private final String mPaymentId;

    ProofOfPayment(String paymentId) {
        mPaymentId = paymentId;
    }

    public String getPaymentId() {
        return mPaymentId;
    }
}
