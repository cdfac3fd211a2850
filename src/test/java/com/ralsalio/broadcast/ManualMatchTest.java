/*
 * Plain JUnit tests of ManualMatch's rules. They cover squad and name checks, how each delivery
 * kind moves runs, balls and strike, wickets and replacement batters, bowler checks, paper-score
 * corrections, the switch to the second innings, and the undo history kept through save and
 * restore. Every refusal is an IllegalArgumentException whose exact message is asserted.
 */
package com.ralsalio.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The scoring rules that a hand-scored match rests on. */
public class ManualMatchTest {
    /**
     * Lions bat first with the given players against Tigers with Cal and Dev.
     */
    private static ManualMatch match(int overs, String... lions) throws Exception {
        return new ManualMatch("Lions", "Tigers", overs, lions, new String[]{"Cal", "Dev"});
    }
    private static void refused(String message, ThrowingRunnable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action::run).getMessage());
    }
    /**
     * Lets the lambdas below throw checked exceptions. refused adapts them with a method
     * reference.
     */
    private interface ThrowingRunnable { void run() throws Exception; }

    @Test public void namesAndSquadsAreChecked() throws Exception {
        String players = "Enter 2–11 players for each team, separated by commas or new lines.";
        // The limit is 40 characters, so the 41-character name fails. Names are trimmed before the
        // duplicate check, so " Ali " clashes with "Ali". Blank entries are dropped, so "Ali", "
        // ", "" leaves one player and is refused, as is a squad of 12.
        refused("Use names of 1–40 characters.", () -> new ManualMatch(" ", "Tigers", 20, new String[]{"Ali", "Ben"}, new String[]{"Cal", "Dev"}));
        refused("Use names of 1–40 characters.", () -> match(20, "Ali", "B".repeat(41)));
        refused("Player names must be unique within each team.", () -> match(20, "Ali", " Ali "));
        refused(players, () -> match(20, "Ali", " ", ""));
        refused(players, () -> match(20, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"));
        assertEquals(new JSONArray().put("Ali").put("Ben").toString(), match(20, " Ali ", "", "Ben").data().getJSONArray("homePlayers").toString());
    }

    /**
     * Trace: five 2s give Ali 10 runs from 5 balls and keep him on strike. WIDE 4 adds one run and
     * no ball, making 11. BYE 1 makes 12 runs and 6 balls, puts 2 in extras and adds a ball to Ali
     * but no runs.
     */
    @Test public void aByeOffTheSixthBallKeepsTheStrikeAndAWideAddsOneRun() throws Exception {
        ManualMatch match = match(20, "Ali", "Ben");
        for (int ball = 0; ball < 5; ball++) match.delivery("RUN", 2, "");
        match.delivery("WIDE", 4, "");
        match.delivery("BYE", 1, "");
        JSONObject data = match.data();
        // A bye off the sixth ball changes ends twice: Ali keeps the strike for the next over.
        assertEquals(0, data.getInt("striker"));
        assertEquals(6, data.getInt("balls"));
        assertEquals(12, data.getInt("runs"));
        assertEquals(2, data.getInt("extras"));
        assertEquals(10, data.getJSONArray("batters").getJSONObject(0).getInt("runs"));
        assertEquals(6, data.getJSONArray("batters").getJSONObject(0).getInt("balls"));
        // A run value of 7 and an unknown kind are both refused.
        refused("Invalid delivery.", () -> match.delivery("RUN", 7, ""));
        refused("Invalid delivery.", () -> match.delivery("OVERTHROW", 1, ""));
    }

    /**
     * In a full XI, each wicket dismisses the striker. A1 falls first, and A3 to A11 come in over
     * nine wickets, after which nobody is left to bat.
     */
    @Test public void wicketsNeedANewBatterFromTheSquad() throws Exception {
        ManualMatch full = match(20, "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10", "A11");
        // A name outside the eleven is refused only when the squad is full.
        refused("Choose a player from the batting XI.", () -> full.delivery("WICKET", 0, "Sub"));
        for (int w = 3; w <= 10; w++) full.delivery("WICKET", 0, "A" + w);
        refused("Choose a new batter who is not already batting or dismissed.", () -> full.delivery("WICKET", 0, "A1"));
        full.delivery("WICKET", 0, "A11");
        assertEquals(0, full.availableBatters().length);

        // With a two-player squad, a new name is accepted and appended to the batting squad.
        ManualMatch partial = match(20, "Ali", "Ben");
        partial.delivery("WICKET", 0, "Cy");
        assertEquals("[\"Ali\",\"Ben\",\"Cy\"]", partial.data().getJSONArray("homePlayers").toString());
    }

    /**
     * With 2 overs the maximum is 12 balls, so 13 is refused. Ten wickets set the innings break,
     * and correcting back to nine returns to Live.
     */
    @Test public void bowlerCorrectionsAndTheSecondInnings() throws Exception {
        ManualMatch match = match(2, "Ali", "Ben");
        refused("Choose a bowler from the bowling team.", () -> match.bowler("Ali"));
        refused("Check runs, wickets and balls.", () -> match.correct(10, 0, 13));
        match.correct(10, 10, 6);
        assertEquals("Innings break", match.data().getString("status"));
        match.correct(10, 9, 6);
        assertEquals("Live", match.data().getString("status"));
        // The target is 10 + 1 = 11. The teams swap, so Tigers bat with Cal first and Ali bowls.
        match.secondInnings();
        refused("The second innings has already started.", match::secondInnings);
        JSONObject data = match.data();
        assertEquals(11, data.getInt("target"));
        assertEquals("10/9", data.getString("firstInningsScore"));
        assertEquals("Tigers", data.getString("home"));
        assertEquals("Ali", data.getString("bowler"));
        assertEquals("Cal", data.getJSONArray("batters").getJSONObject(0).getString("name"));
    }

    /**
     * Trace: 250 corrections record states holding runs 0, 0, 1, …, 248. Only the newest 200 are
     * kept, so 200 undos reach runs 49 and a further undo is refused.
     */
    @Test public void undoIsTwoHundredDeepAndSurvivesSaveAndRestore() throws Exception {
        ManualMatch match = match(20, "Ali", "Ben");
        for (int i = 0; i < 250; i++) match.correct(i, 0, 0);
        ManualMatch restored = ManualMatch.restore(match.save());
        for (int i = 0; i < 200; i++) restored.undo();
        assertEquals(49, restored.data().getInt("runs"));
        refused("Nothing to undo.", restored::undo);

        // A hand-written history of 250 entries, with runs 0 to 249, is cut to its newest 200 on
        // restore, so undo stops at runs 50.
        JSONObject save = new JSONObject(match.save());
        JSONArray undo = new JSONArray();
        for (int i = 0; i < 250; i++) undo.put(new JSONObject(save.getJSONObject("state").toString()).put("runs", i).toString());
        ManualMatch longer = ManualMatch.restore(save.put("undo", undo).toString());
        for (int i = 0; i < 200; i++) longer.undo();
        assertEquals(50, longer.data().getInt("runs"));
        refused("Nothing to undo.", longer::undo);

        // A saved state with 11 wickets is refused on restore.
        assertThrows(IllegalArgumentException.class, () -> ManualMatch.restore(save.put("state", save.getJSONObject("state").put("wickets", 11)).toString()));
    }
}
