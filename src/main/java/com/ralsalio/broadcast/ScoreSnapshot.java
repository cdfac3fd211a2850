/*
 * Reads the "state" object written by ManualMatch into immutable display fields, rejecting
 * negative or out-of-range totals. It builds the batter and bowler lines and, in the second
 * innings, a chase or result line.
 */
package com.ralsalio.broadcast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScoreSnapshot {
    public final String team;
    public final String opposition;
    public final int runs;
    public final int wickets;
    public final int balls;
    public final int maxOvers;
    public final String batters;
    public final String bowler;
    public final String status;
    public final String chase;

    private ScoreSnapshot(JSONObject state) throws Exception {
        team = state.getString("home"); opposition = state.getString("away");
        runs = state.getInt("runs"); wickets = state.getInt("wickets");
        balls = state.getInt("balls"); maxOvers = state.getInt("maxOvers");
        if (runs<0 || wickets<0 || wickets>10 || balls<0 || maxOvers<1) throw new IllegalArgumentException();
        JSONArray line = state.getJSONArray("batters");
        // The striker gets " * " between name and score, as in "Ali * 34 (22)".
        batters = batter(line.getJSONObject(0), state.optInt("striker")==0) + "   •   " +
                batter(line.getJSONObject(1), state.optInt("striker")==1);
        bowler = "BOWLING  " + state.getString("bowler"); status = state.getString("status");
        if (state.optInt("innings", 1)==2) {
            // need and left are clamped at zero. With a target of 151 and 12 balls left, 148 runs
            // gives "NEED 3 FROM 12 BALLS", 151 gives a win by the wickets in hand, and all out
            // for 150 gives "Match tied".
            int target=state.getInt("target"), need=Math.max(0,target-runs), left=Math.max(0,maxOvers*6-balls);
            chase = need==0 ? team + " won by " + (10-wickets) + " wicket(s)" :
                    wickets==10 || left==0 ? (target-1==runs ? "Match tied" : opposition + " won by " + (target-1-runs) + " run(s)") :
                    "TARGET " + target + "   •   NEED " + need + " FROM " + left + " BALLS";
        } else chase = "FIRST INNINGS";
    }

    private static String batter(JSONObject value, boolean strike) throws Exception {
        return value.getString("name") + (strike ? " * " : "  ") + value.getInt("runs") + " (" + value.getInt("balls") + ")";
    }
    /**
     * Shows completed overs and balls, so 27 balls gives "4.3".
     */
    public String overs() { return balls/6 + "." + (balls%6); }
    public static ScoreSnapshot parse(String state) throws Exception { return new ScoreSnapshot(new JSONObject(state).getJSONObject("state")); }
}
