/*
 * Process-wide singleton holding one seeded LanravoRandom for the current match id, with the
 * Mersenne or the single-seed strategy chosen from the match. Asking with a different match
 * replaces it, so going back to an earlier match starts that match's sequence over.
 */
package com.lanravo.util;

import com.lanravo.model.Match;

/**
 * Keeps the random sequence of the current match, so that draws during a match continue one
 * sequence and a new match starts its own.
 */
public class LanravoRandomUtils {

    private static LanravoRandomUtils sInstance;

    private final String mMatchId;
    private final LanravoRandom mRandom;

    private LanravoRandomUtils(Match match) {
        mMatchId = match.getId();
        if (match.isStrategyMersenne()) {
            mRandom = new LanravoRandom(match.getRandomNumberSeeds());
        } else {
            mRandom = new LanravoRandom(match.getRandomNumberSeed());
        }
    }

    /**
     * Returns the instance of the given match: the same one while the match id stays the same, a
     * newly seeded one for another match.
     */
    public static synchronized LanravoRandomUtils getInstance(Match match) {
        // synchronized, so two threads asking at once cannot build two instances for the same
        // match.
        if (sInstance == null || !sInstance.mMatchId.equals(match.getId())) {
            sInstance = new LanravoRandomUtils(match);
        }
        return sInstance;
    }

    public LanravoRandom getRandom() {
        return mRandom;
    }
}
