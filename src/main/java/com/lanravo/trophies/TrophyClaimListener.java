/*
 * Callback for the host of the trophy claim dialog, told which trophy was claimed.
 */
package com.lanravo.trophies;

import com.lanravo.model.Trophy;

public interface TrophyClaimListener {

    /**
     * The user closed the dialog of a trophy just claimed.
     */
    void onTrophyClaimClicked(Trophy trophy);
}
