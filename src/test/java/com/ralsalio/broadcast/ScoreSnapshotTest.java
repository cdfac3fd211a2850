package com.ralsalio.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Reading a score into display lines: totals, striker and the chase. */
public class ScoreSnapshotTest {
    private static JSONObject state(int runs, int wickets, int balls) throws Exception {
        return new JSONObject().put("home", "Tigers").put("away", "Lions").put("maxOvers", 20)
                .put("runs", runs).put("wickets", wickets).put("balls", balls).put("striker", 1)
                .put("bowler", "Ali").put("status", "Live")
                .put("batters", new JSONArray().put(new JSONObject("{\"name\":\"Cal\",\"runs\":3,\"balls\":4}")).put(new JSONObject("{\"name\":\"Dev\",\"runs\":5,\"balls\":2}")));
    }
    private static ScoreSnapshot parse(JSONObject state) throws Exception { return ScoreSnapshot.parse(new JSONObject().put("state", state).toString()); }
    private static String chase(int runs, int wickets, int balls) throws Exception { return parse(state(runs, wickets, balls).put("innings", 2).put("target", 151)).chase; }

    @Test public void outOfRangeTotalsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> parse(state(-1, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> parse(state(0, 11, 0)));
        assertThrows(IllegalArgumentException.class, () -> parse(state(0, 0, -1)));
        assertThrows(IllegalArgumentException.class, () -> parse(state(0, 0, 0).put("maxOvers", 0)));
    }

    @Test public void linesMarkTheStrikerAndCountOvers() throws Exception {
        ScoreSnapshot score = parse(state(8, 0, 27));
        assertEquals("Cal  3 (4)   •   Dev * 5 (2)", score.batters);
        assertEquals("BOWLING  Ali", score.bowler);
        assertEquals("4.3", score.overs());
        assertEquals("FIRST INNINGS", score.chase);
    }

    @Test public void chaseNeedsThenWinsLosesOrTies() throws Exception {
        assertEquals("TARGET 151   •   NEED 3 FROM 12 BALLS", chase(148, 4, 108));
        assertEquals("Tigers won by 6 wicket(s)", chase(151, 4, 108));
        assertEquals("Lions won by 11 run(s)", chase(139, 10, 100));
        assertEquals("Lions won by 1 run(s)", chase(149, 4, 120));
        assertEquals("Match tied", chase(150, 10, 100));
    }
}
