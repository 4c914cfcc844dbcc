/*
 * Callbacks from the shoutout list to its host: one when a shoutout is picked, one when its
 * purchase is confirmed.
 */
package com.lanravo.shoutout;

import com.lanravo.model.Shoutout;

public interface ShoutoutListener {

    /**
     * The user picked a shoutout in the list.
     */
    void onShoutoutClicked(Shoutout shoutout);

    /**
     * The server confirmed the purchase of a shoutout.
     */
    void onShoutoutPurchase(Shoutout shoutout);
}
