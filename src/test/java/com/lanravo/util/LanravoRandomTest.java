/*
 * Checks that LanravoRandomUtils turns a match's server seeds into a repeatable sequence, for the
 * MERSENNE seed-array strategy and for the single-seed strategy. Matches are parsed from JSON with
 * the app's Gson, so the seeds pass through the same parsing as server data. One case instead
 * builds the match from a JS-bridge map.
 */
package com.lanravo.util;

import com.facebook.react.bridge.Arguments;
import com.lanravo.Lanravo;
import com.lanravo.model.Match;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/**
 * The random sequence of a match, from the seeds the server sends with it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoRandomTest {

    private static Match match(String id, String seeds) {
        return Lanravo.GSON.fromJson("{\"id\":\"" + id + "\"," + seeds + "}", Match.class);
    }

    private static Match mersenne(String id, String seeds) {
        return match(id, "\"random_number_strategy\":\"MERSENNE\",\"random_number_seeds\":[" + seeds + "]");
    }

    private static int[] draw(Match match, int count) {
        int[] numbers = new int[count];
        for (int i = 0; i < count; i++) {
            // getInstance is called for every draw. The last case expects it to continue one
            // sequence per match rather than restart: after two draws on m5, the next value is
            // 477289528, the third value of the reference list.
            numbers[i] = LanravoRandomUtils.getInstance(match).getRandom().nextInt();
        }
        return numbers;
    }

    @Test
    public void sameMatchSeedsGiveTheSameSequenceOtherSeedsAnother() {
        // The reference MT19937 output for init_by_array {0x123, 0x234, 0x345, 0x456}
        assertArrayEquals(new int[]{1067595299, 955945823, 477289528, (int) 4107218783L, (int) 4228976476L},
                draw(mersenne("m1", "291, 564, 837, 1110"), 5));
        // Another player of another match with the same seeds draws the same; unsigned seeds past 2^31 count
        int[] first = draw(mersenne("m2", "4294967295, 2147483648, 7, 1"), 700);
        // A different id with the same seeds must give the same sequence. 700 draws go past
        // MT19937's 624-word state, so the state refill is covered too.
        assertArrayEquals(first, draw(mersenne("m3", "4294967295, 2147483648, 7, 1"), 700));
        assertFalse(java.util.Arrays.equals(first, draw(mersenne("m4", "4294967295, 2147483648, 7, 2"), 700)));

        // The single-seed strategy
        int[] single = draw(match("s1", "\"random_number_seed\":42"), 5);
        assertArrayEquals(single, draw(match("s2", "\"random_number_seed\":42"), 5));
        assertNotEquals(single[0], draw(match("s3", "\"random_number_seed\":43"), 1)[0]);

        // A match handed over by the JS side keeps a single seed past 2^31
        Map<String, Object> bridged = new HashMap<>();
        bridged.put("id", "s4");
        bridged.put("tournament_id", 1.0);
        bridged.put("can_challenge_rematch", false);
        bridged.put("is_rematch", false);
        // JS numbers cross the bridge as doubles; 4294967295 is 2^32 − 1 and must not be cut to
        // the int range.
        bridged.put("random_number_seed", 4294967295.0);
        assertArrayEquals(draw(match("s5", "\"random_number_seed\":4294967295"), 5),
                draw(Match.createFromReadableMap(Arguments.makeNativeMap(bridged)), 5));

        // Draws within one match continue its sequence
        Match m = mersenne("m5", "291, 564, 837, 1110");
        draw(m, 2);
        assertArrayEquals(new int[]{477289528}, draw(m, 1));
    }
}
