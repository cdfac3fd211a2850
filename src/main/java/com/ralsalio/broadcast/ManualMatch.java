/*
 * Keeps a hand-scored limited-overs match as one JSON object in `data`. Every public mutator
 * follows the same order: it checks its input, then remember() pushes a serialized copy onto a
 * bounded undo stack, then it edits `data` in place, and scoring changes then call finish() to
 * recompute the status. The same state goes to ScoreSnapshot for display through snapshot(), and
 * it is persisted with its undo history by save() and rebuilt by restore(). The home side always
 * bats: secondInnings() swaps the team names and squads rather than flipping a flag, so
 * "homePlayers" always holds the batting side.
 */
package com.ralsalio.broadcast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ManualMatch {
    /**
     * Holds serialized copies of `data` taken before each change, newest last, kept to 200 entries
     * by remember() and by the restoring constructor.
     */
    private final ArrayDeque<String> undo = new ArrayDeque<>();
    private JSONObject data;

    /**
     * Team and player names pass through name() and names() before anything is stored, so blank
     * entries are dropped and duplicates are rejected. The first two home names open the batting
     * and the first away name bowls.
     */
    public ManualMatch(String home, String away, int maxOvers, String[] homePlayers, String[] awayPlayers) throws Exception {
        if (maxOvers < 1 || maxOvers > 50) throw new IllegalArgumentException("Enter 1–50 overs.");
        String[] home11 = names(homePlayers), away11 = names(awayPlayers);
        data = new JSONObject()
                .put("home", name(home)).put("away", name(away)).put("maxOvers", maxOvers)
                .put("homePlayers", new JSONArray(home11))
                .put("awayPlayers", new JSONArray(away11))
                .put("runs", 0).put("wickets", 0).put("balls", 0).put("extras", 0).put("striker", 0)
                .put("innings", 1).put("status", "Live").put("bowler", away11[0])
                .put("batters", new JSONArray().put(batter(home11[0])).put(batter(home11[1])))
                .put("dismissed", new JSONArray());
    }

    /**
     * Rebuilds a match from save() output. Parsing the state through ScoreSnapshot and re-running
     * names() on both squads makes a malformed or out-of-range saved state throw here rather than
     * later.
     */
    private ManualMatch(JSONObject saved) throws Exception {
        data = saved.getJSONObject("state");
        ScoreSnapshot.parse(snapshot());
        names(array(data.getJSONArray("homePlayers")));
        names(array(data.getJSONArray("awayPlayers")));
        JSONArray savedUndo = saved.optJSONArray("undo");
        if (savedUndo != null) {
            // Starts at length minus 200 so only the newest 200 entries are kept; for example, 250
            // saved entries load indices 50 to 249 in order.
            for (int i = Math.max(0, savedUndo.length() - 200); i < savedUndo.length(); i++) {
                undo.addLast(savedUndo.getString(i));
            }
        }
    }

    public static ManualMatch restore(String json) throws Exception { return new ManualMatch(new JSONObject(json)); }
    public String snapshot() throws Exception { return new JSONObject().put("state", data).toString(); }
    public String save() throws Exception {
        return new JSONObject().put("state", data).put("undo", new JSONArray(undo)).toString();
    }
    /**
     * Round-trips through a string so callers get a deep copy and cannot change the live state.
     */
    public JSONObject data() throws Exception { return new JSONObject(data.toString()); }

    private static String name(String value) {
        String clean = value.trim();
        if (clean.isEmpty() || clean.length() > 40) throw new IllegalArgumentException("Use names of 1–40 characters.");
        return clean;
    }
    /**
     * Blank entries are skipped before counting, so the 2–11 limit applies only to the real names
     * left over.
     */
    private static String[] names(String[] requested) {
        List<String> clean = new ArrayList<>();
        for (String n : requested) {
            if (!n.trim().isEmpty()) { n = name(n); if (clean.contains(n)) throw new IllegalArgumentException("Player names must be unique within each team."); clean.add(n); }
        }
        if (clean.size() < 2 || clean.size() > 11) throw new IllegalArgumentException("Enter 2–11 players for each team, separated by commas or new lines.");
        return clean.toArray(new String[0]);
    }
    private static String[] array(JSONArray input) throws Exception { String[] values = new String[input.length()]; for (int i=0;i<values.length;i++) values[i]=input.getString(i); return values; }
    private static JSONObject batter(String name) throws Exception { return new JSONObject().put("name", name).put("runs", 0).put("balls", 0); }
    /**
     * Drops the oldest entry before adding when the stack is full, so it never holds more than
     * 200.
     */
    private void remember() { if (undo.size() == 200) undo.removeFirst(); undo.addLast(data.toString()); }
    private void finish() throws Exception {
        // An innings ends at ten wickets or when legal balls reach maxOvers*6, for example 120
        // balls for 20 overs.
        boolean ended = data.getInt("wickets")>=10 || data.getInt("balls")>=data.getInt("maxOvers")*6;
        if (data.getInt("innings") == 2) {
            // In the chase, reaching the target also completes the match. The first innings
            // instead stops at "Innings break", where delivery() refuses input until
            // secondInnings() runs.
            data.put("status", ended || data.getInt("runs") >= data.getInt("target") ? "Completed" : "Live");
        } else data.put("status", ended ? "Innings break" : "Live");
    }

    public void delivery(String kind, int runs, String incomingBatter) throws Exception {
        if (!data.getString("status").equals("Live")) throw new IllegalArgumentException("This innings has ended. Start the chase or undo the last action.");
        if (!Arrays.asList("RUN","WICKET","WIDE","NB","BYE","LB").contains(kind) || runs<0||runs>6) throw new IllegalArgumentException("Invalid delivery.");
        JSONArray batters = data.getJSONArray("batters");
        int striker = data.getInt("striker");
        JSONObject hitter = batters.getJSONObject(striker);
        String replacement = null;
        // A replacement is needed only while fewer than nine wickets have fallen. The tenth wicket
        // leaves the batters as they are, and finish() ends the innings.
        if (kind.equals("WICKET") && data.getInt("wickets") < 9) {
            replacement = name(incomingBatter);
            if (replacement.equals(batters.getJSONObject(0).getString("name")) || replacement.equals(batters.getJSONObject(1).getString("name")) || dismissed(replacement)) throw new IllegalArgumentException("Choose a new batter who is not already batting or dismissed.");
            JSONArray squad = data.getJSONArray("homePlayers");
            boolean listed = false;
            for (int i=0;i<squad.length();i++) listed |= squad.getString(i).equals(replacement);
            // With a full XI the incoming batter must already be in the squad. With fewer than 11
            // players listed, a new name is allowed and is appended to the squad further down.
            if (!listed && squad.length()>=11) throw new IllegalArgumentException("Choose a player from the batting XI.");
        }
        // Every check runs before this point, so a rejected delivery leaves both the state and the
        // undo stack untouched.
        remember();
        // Wides and no-balls add exactly one run and one extra, count no legal ball and keep the
        // strike.
        if (kind.equals("WIDE") || kind.equals("NB")) {
            data.put("runs", data.getInt("runs") + 1).put("extras", data.getInt("extras") + 1);
        } else {
            data.put("balls", data.getInt("balls") + 1);
            // hitter is the striker's object inside `data`, so this updates the stored batter
            // directly.
            hitter.put("balls", hitter.getInt("balls") + 1);
            if (kind.equals("WICKET")) {
                data.put("wickets", data.getInt("wickets") + 1);
                data.getJSONArray("dismissed").put(hitter.getString("name"));
                if (replacement != null) {
                    JSONArray squad = data.getJSONArray("homePlayers");
                    boolean listed = false;
                    for (int i=0;i<squad.length();i++) listed |= squad.getString(i).equals(replacement);
                    if (!listed) squad.put(replacement);
                    // The new batter takes the dismissed striker's slot, so they face the next
                    // ball.
                    batters.put(striker, batter(replacement));
                }
            } else {
                data.put("runs", data.getInt("runs") + runs);
                if (kind.equals("RUN")) hitter.put("runs", hitter.getInt("runs") + runs);
                else data.put("extras", data.getInt("extras") + runs);
                // An odd number of runs means the batters have changed ends.
                if (runs % 2 == 1) striker = 1 - striker;
            }
            // Completing an over swaps ends again; for example, a single off the sixth ball swaps
            // twice and leaves the same batter on strike.
            if (data.getInt("balls") % 6 == 0) striker = 1 - striker;
            data.put("striker", striker);
        }
        finish();
    }

    private boolean dismissed(String name) throws Exception {
        JSONArray list = data.getJSONArray("dismissed");
        for (int i=0;i<list.length();i++) if (list.getString(i).equals(name)) return true;
        return false;
    }

    /**
     * Lists the batting-squad players who are neither dismissed nor currently batting; these are
     * the valid choices for the incoming batter.
     */
    public String[] availableBatters() throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray squad = data.getJSONArray("homePlayers");
        JSONArray batters = data.getJSONArray("batters");
        for (int i=0;i<squad.length();i++) {
            String name = squad.getString(i);
            if (!dismissed(name) && !name.equals(batters.getJSONObject(0).getString("name")) && !name.equals(batters.getJSONObject(1).getString("name"))) names.add(name);
        }
        return names.toArray(new String[0]);
    }

    public String[] bowlers() throws Exception { return array(data.getJSONArray("awayPlayers")); }

    /**
     * Accepts only a name from the bowling squad. The change goes onto the undo stack but leaves
     * the status unchanged.
     */
    public void bowler(String requested) throws Exception {
        String name = name(requested);
        boolean listed = false;
        for (String bowler : bowlers()) listed |= bowler.equals(name);
        if (!listed) throw new IllegalArgumentException("Choose a bowler from the bowling team.");
        remember();
        data.put("bowler", name);
    }

    public void swapStrike() throws Exception {
        remember();
        data.put("striker", 1 - data.getInt("striker"));
    }

    /**
     * Replaces the whole state with the last saved copy and removes that copy, so repeated calls
     * step further back.
     */
    public void undo() throws Exception {
        if (undo.isEmpty()) throw new IllegalArgumentException("Nothing to undo.");
        data = new JSONObject(undo.removeLast());
    }

    /**
     * Overwrites the totals without touching batter figures or extras. finish() may then end or
     * reopen the innings; for example, lowering wickets from 10 to 9 sets the status back to
     * "Live".
     */
    public void correct(int runs, int wickets, int balls) throws Exception {
        if (runs<0||runs>3000||wickets<0||wickets>10||balls<0||balls>data.getInt("maxOvers")*6) throw new IllegalArgumentException("Check runs, wickets and balls.");
        remember();
        data.put("runs",runs).put("wickets",wickets).put("balls",balls);
        finish();
    }

    /**
     * Allowed once, from innings 1 at any status. The target is the first-innings runs plus one,
     * so 150 gives 151.
     */
    public void secondInnings() throws Exception {
        if (data.getInt("innings") != 1) throw new IllegalArgumentException("The second innings has already started.");
        remember();
        data.put("target", data.getInt("runs") + 1)
            .put("firstInningsScore", data.getInt("runs") + "/" + data.getInt("wickets"));
        String home = data.getString("home");
        JSONArray homePlayers = data.getJSONArray("homePlayers");
        // Swapping the names and squads keeps "homePlayers" as the batting side, which delivery()
        // and availableBatters() rely on.
        data.put("home", data.getString("away")).put("away", home)
            .put("homePlayers", data.getJSONArray("awayPlayers")).put("awayPlayers", homePlayers);
        JSONArray line = data.getJSONArray("homePlayers");
        // The new bowler is the first player of the side that just batted. Batter figures and the
        // dismissed list start again.
        data.put("runs",0).put("wickets",0).put("balls",0).put("extras",0).put("striker",0)
            .put("innings",2).put("status","Live").put("batters", new JSONArray().put(batter(line.getString(0))).put(batter(line.getString(1))))
            .put("bowler", homePlayers.getString(0)).put("dismissed", new JSONArray());
    }
}
