// Stand-in for the PayPal SDK's PaymentConfirmation: what the payment screen returns when the
// player paid.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only the payment id is parcelled and restored, while the PayPal SDK's class also carries the
 * environment and the payment.
 */
public class PaymentConfirmation implements Parcelable {
    private final ProofOfPayment mProofOfPayment;

    PaymentConfirmation(String paymentId) {
        mProofOfPayment = new ProofOfPayment(paymentId);
    }

    public ProofOfPayment getProofOfPayment() {
        return mProofOfPayment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProofOfPayment.getPaymentId());
    }

    public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
