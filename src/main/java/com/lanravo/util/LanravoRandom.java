/*
 * Holds either a java.util.Random or a 624-word state array, and nextInt draws from whichever the
 * constructor filled. For the array, seeding mixes the seeds into a fixed starting state, and each
 * draw comes from regenerating all 624 words at once and then tempering them one by one. Since int
 * arithmetic wraps, the unsigned 32-bit steps work on plain ints, with >>> giving unsigned right
 * shifts.
 */
package com.lanravo.util;

import java.util.Random;

/**
 * The random sequence of one match. Every player of the match builds it from the same seeds, so
 * all draw the same numbers: a Mersenne Twister (MT19937) seeded from the match's seed array, or
 * java.util.Random seeded from its single seed.
 */
public class LanravoRandom {

    private static final int N = 624;
    private static final int M = 397;

    // Set for the java.util.Random strategy; null for the Mersenne Twister
    private Random mRandom;

    private int[] mState;
    private int mIndex;

    LanravoRandom(long seed) {
        mRandom = new Random(seed);
    }

    /**
     * Seeds the Mersenne Twister as the reference init_by_array does, each seed taken as an
     * unsigned 32-bit key.
     */
    LanravoRandom(int[] seeds) {
        mState = new int[N];
        mState[0] = 19650218;
        for (int i = 1; i < N; i++) {
            mState[i] = 1812433253 * (mState[i - 1] ^ (mState[i - 1] >>> 30)) + i;
        }

        int i = 1;
        int j = 0;
        // Runs max(N, seeds.length) times, so every seed is used and every state word is touched;
        // e.g. with two seeds, j goes 0, 1, 0, 1. seeds must not be empty, because seeds[j] then
        // throws.
        for (int k = Math.max(N, seeds.length); k > 0; k--) {
            mState[i] = (mState[i] ^ ((mState[i - 1] ^ (mState[i - 1] >>> 30)) * 1664525)) + seeds[j] + j;
            i++;
            j++;
            if (i >= N) {
                // On wrapping, the last word is copied into word 0 so the next step still has a
                // previous word to mix.
                mState[0] = mState[N - 1];
                i = 1;
            }
            if (j >= seeds.length) {
                j = 0;
            }
        }
        for (int k = N - 1; k > 0; k--) {
            mState[i] = (mState[i] ^ ((mState[i - 1] ^ (mState[i - 1] >>> 30)) * 1566083941)) - i;
            i++;
            if (i >= N) {
                mState[0] = mState[N - 1];
                i = 1;
            }
        }
        mState[0] = 0x80000000;
        // Setting the index to N makes the first nextInt regenerate before drawing.
        mIndex = N;
    }

    /**
     * The next number of the sequence, any of the 2^32 int values.
     */
    public int nextInt() {
        if (mRandom != null) {
            return mRandom.nextInt();
        }

        if (mIndex >= N) {
            // Regenerate the whole state; entries past k have not been updated yet, earlier ones have
            for (int k = 0; k < N; k++) {
                int y = (mState[k] & 0x80000000) | (mState[(k + 1) % N] & 0x7fffffff);
                // With k at 300, (k + M) % N is 73, a word already regenerated in this pass.
                mState[k] = mState[(k + M) % N] ^ (y >>> 1) ^ ((y & 1) != 0 ? 0x9908b0df : 0);
            }
            mIndex = 0;
        }

        int y = mState[mIndex++];
        // Tempering spreads the raw word's bits before it is returned.
        y ^= y >>> 11;
        y ^= (y << 7) & 0x9d2c5680;
        y ^= (y << 15) & 0xefc60000;
        y ^= y >>> 18;
        return y;
    }
}
