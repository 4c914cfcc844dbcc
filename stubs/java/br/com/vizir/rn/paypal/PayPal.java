// Stand-in for react-native-paypal's PayPal module (br.com.vizir.rn.paypal): the React module
// that would start PayPal payments from JS. No payment is started here.
package br.com.vizir.rn.paypal;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class PayPal extends ReactContextBaseJavaModule {

    public PayPal(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PayPal";
    }

    /**
     * Nothing was started, so there is nothing to stop.
     */
    public void destroy() {
    }
}
