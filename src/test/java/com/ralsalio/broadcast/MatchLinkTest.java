/*
 * Unit tests for MatchLink.id, which takes a match id from a bare id or from an https link on the
 * scores site's own host.
 */
package com.ralsalio.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MatchLinkTest {
    @Test public void idComesFromABareIdOrALinkOnTheScoresSiteOnly() {
        String id = "0f3c2a9e-5b1d-4c7e-9a2b-8d6e4f1a3c5b";
        assertEquals(id, MatchLink.id(" " + id + "\n"));
        assertEquals(id, MatchLink.id("https://lakeside-scores.example/?match=" + id));
        // Of several match parameters, only the one holding a full id is taken.
        assertEquals(id, MatchLink.id("https://lakeside-scores.example/overlay?view=full&match=short&match=" + id + "&match=" + "a".repeat(20)));
        // Other hosts, http, user info, an explicit port, an id in the path, other parameters and
        // short ids all get the same refusal.
        String[] refused = {
            "https://scoreboard.example/?match=" + id,
            "http://lakeside-scores.example/?match=" + id,
            "https://scorer@lakeside-scores.example/?match=" + id,
            "https://lakeside-scores.example:443/?match=" + id,
            "https://lakeside-scores.example/" + id,
            "https://lakeside-scores.example/?game=" + id,
            "abc123",
        };
        for (String input : refused) {
            assertEquals(input, "Paste a cloud match or overlay link from lakeside-scores.example.", assertThrows(IllegalArgumentException.class, () -> MatchLink.id(input)).getMessage());
        }
    }
}
