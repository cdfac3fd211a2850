/*
 * Unit tests of ScoreSnapshot.parse, which reads a JSON object's state field. Out-of-range totals
 * or overs are refused, and a chase that falls short gets its result text.
 */
package com.ralsalio.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Reading a score: totals out of range, and how a chase that falls short ends. */
public class ScoreSnapshotTest {
    /**
     * Builds a valid first-innings state, which the tests then vary.
     */
    private static JSONObject state(int runs, int wickets, int balls) throws Exception {
        return new JSONObject().put("home", "Tigers").put("away", "Lions").put("maxOvers", 20)
                .put("runs", runs).put("wickets", wickets).put("balls", balls).put("bowler", "Ali").put("status", "Live")
                .put("batters", new JSONArray("[{\"name\":\"Cal\",\"runs\":0,\"balls\":0},{\"name\":\"Dev\",\"runs\":0,\"balls\":0}]"));
    }
    private static ScoreSnapshot parse(JSONObject state) throws Exception { return ScoreSnapshot.parse(new JSONObject().put("state", state).toString()); }
    private static String chase(int runs, int wickets, int balls) throws Exception { return parse(state(runs, wickets, balls).put("innings", 2).put("target", 151)).chase; }

    @Test public void outOfRangeTotalsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> parse(state(-1, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> parse(state(0, 11, 0)));
        assertThrows(IllegalArgumentException.class, () -> parse(state(0, 0, -1)));
        assertThrows(IllegalArgumentException.class, () -> parse(state(0, 0, 0).put("maxOvers", 0)));
    }

    /**
     * With target 151, Tigers need 150 to tie. All out for 139 loses by 151 − 1 − 139 = 11 runs.
     * Stopping at 149 after 120 balls, the full 20 overs, loses by 1. All out for 150 is a tie.
     */
    @Test public void chaseLostAllOutOrOutOfBallsOrTied() throws Exception {
        assertEquals("Lions won by 11 run(s)", chase(139, 10, 100));
        assertEquals("Lions won by 1 run(s)", chase(149, 4, 120));
        assertEquals("Match tied", chase(150, 10, 100));
    }
}
