/*
 * Robolectric tests of hand scoring through the screen. They cover the new-match dialog, the ball
 * buttons and their dialogs, wickets and the innings end, strike and bowler changes, undo,
 * corrected totals, the chase and its result, the match saved in the activity's preferences, and
 * the overlay bitmap. Screen.score reads the text view that follows Connect scorecard.
 */
package com.ralsalio.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Spinner;

import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A hand-scored match and its score overlay, driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualScoringTest {
    /**
     * Text of the newest toast, where refused entries are reported.
     */
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }
    /**
     * Title of the newest dialog. If a tap opens no dialog, this stays the earlier title.
     */
    private static String dialogTitle() { return shadowOf(Screen.dialog()).getTitle().toString(); }

    @Test public void newMatchRefusesBadEntriesAndOpensTheScoringPanel() throws Exception {
        Screen screen = new Screen(true);
        // The scoring panel is the parent of its SCORE THIS BALL label. It stays hidden until a
        // match exists.
        View panel = (View) screen.view("SCORE THIS BALL").getParent();
        assertEquals(View.GONE, panel.getVisibility());
        screen.tap("New manual match · no link needed");
        Screen.fill("Lions", "Tigers", "20", "Ali", "Cal, Dev");
        // A refused entry shows a toast and leaves the dialog open for correction. A newline also
        // separates player names.
        assertEquals("Enter 2–11 players for each team, separated by commas or new lines.", toast());
        assertTrue(Screen.dialog().isShowing());
        Screen.fill("Lions", "Tigers", "0", "Ali, Ben", "Cal, Dev");
        assertEquals("Enter 1–50 overs.", toast());
        assertTrue(Screen.dialog().isShowing());
        Screen.fill("Lions", "Tigers", "20", "Ali\nBen", "Cal, Dev");
        assertFalse(Screen.dialog().isShowing());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("MANUAL · Lions 0/0 · 0.0 ov\nAli * 0 (0)   •   Ben  0 (0)\nBOWLING  Cal\nFIRST INNINGS · Live", screen.score());
        assertEquals(1, screen.overlay().size());
    }

    /**
     * Trace: 1, wide, no-ball, 3 byes, 4, 2 leg byes, 0 and 6 make 1+1+1+3+4+2+0+6 = 18 runs. Only
     * six of these are legal balls, so 1.0 ov. Ali scores 1+4+6 = 11 from 5 balls, and the over's
     * end hands the strike to Ben.
     */
    @Test public void ballsMoveRunsAndStrikeAndTheOversSixthLegalBallAsksForTheBowler() throws Exception {
        Screen screen = new Screen(true);
        screen.newMatch("20", "Ali, Ben", "Cal, Dev");
        screen.tap("1");
        screen.tap("Wide +1");
        screen.tap("No-ball +1");
        screen.tap("Byes");
        Screen.pick("3");
        screen.tap("4");
        screen.tap("Leg byes");
        Screen.pick("2");
        screen.tap("0");
        // A dot ball opens no dialog, so the newest dialog is still the leg byes one. The sixth
        // legal ball then opens the bowler list.
        assertEquals("Leg byes", dialogTitle());
        screen.tap("6");
        assertEquals("Choose bowler", dialogTitle());
        Screen.pick("Dev");
        assertEquals("MANUAL · Lions 18/0 · 1.0 ov\nAli  11 (5)   •   Ben * 0 (1)\nBOWLING  Dev\nFIRST INNINGS · Live", screen.score());
    }

    @Test public void wicketTakesANewBatterAndTheTenthEndsTheInnings() throws Exception {
        Screen screen = new Screen(true);
        screen.newMatch("20", "Ali, Ben, Cy", "Cal, Dev");
        screen.tap("Wicket · striker out");
        // Ben is already batting, so typing his name is refused. The squad spinner then supplies
        // Cy.
        Screen.fill("Ben");
        assertEquals("Choose a new batter who is not already batting or dismissed.", toast());
        assertTrue(Screen.dialog().isShowing());
        Spinner squad = Launch.find(Screen.dialog().getWindow().getDecorView(), Spinner.class);
        squad.setSelection(1);
        Screen.idle();
        Screen.confirm();
        // A wicket is a legal ball, giving 0.1 ov, and the new batter takes the strike.
        assertEquals("MANUAL · Lions 0/1 · 0.1 ov\nCy * 0 (0)   •   Ben  0 (0)\nBOWLING  Cal\nFIRST INNINGS · Live", screen.score());

        screen.tap("Correct paper score totals");
        // After 40/9 in 30 balls, the tenth wicket needs no new batter, so no dialog opens. It
        // ends the innings at 5.1 ov, and a further ball is refused without changing the score.
        Screen.fill("40", "9", "30");
        screen.tap("Wicket · striker out");
        assertFalse(Screen.dialog().isShowing());
        assertTrue(screen.score(), screen.score().startsWith("MANUAL · Lions 40/10 · 5.1 ov"));
        assertTrue(screen.score().endsWith("FIRST INNINGS · Innings break"));
        screen.tap("4");
        assertEquals("This innings has ended. Start the chase or undo the last action.", toast());
        assertTrue(screen.score().startsWith("MANUAL · Lions 40/10 · 5.1 ov"));
    }

    @Test public void bowlerStrikeUndoAndCorrectedTotals() throws Exception {
        Screen screen = new Screen(true);
        screen.newMatch("20", "Ali, Ben", "Cal, Dev");
        screen.tap("Choose bowler");
        Screen.pick("Dev");
        screen.tap("Swap strike");
        // Swapping the strike and choosing a bowler survive the undo of the later 4. Undo reverses
        // only that ball.
        assertEquals("MANUAL · Lions 0/0 · 0.0 ov\nAli  0 (0)   •   Ben * 0 (0)\nBOWLING  Dev\nFIRST INNINGS · Live", screen.score());
        screen.tap("4");
        assertTrue(screen.score().startsWith("MANUAL · Lions 4/0 · 0.1 ov\nAli  0 (0)   •   Ben * 4 (1)"));
        screen.tap("Undo last action");
        assertEquals("MANUAL · Lions 0/0 · 0.0 ov\nAli  0 (0)   •   Ben * 0 (0)\nBOWLING  Dev\nFIRST INNINGS · Live", screen.score());
        screen.tap("Correct paper score totals");
        // Eleven wickets are refused. A corrected total leaves the batters' own figures as they
        // were.
        Screen.fill("57", "11", "30");
        assertEquals("Check runs, wickets and balls.", toast());
        assertTrue(Screen.dialog().isShowing());
        Screen.fill("57", "3", "30");
        assertTrue(screen.score().startsWith("MANUAL · Lions 57/3 · 5.0 ov\nAli  0 (0)   •   Ben * 0 (0)"));
    }

    /**
     * In a 2-over match, 12 balls end the first innings with only 4 wickets down. The target is 30
     * + 1 = 31, to be made from 12 balls.
     */
    @Test public void chaseShowsTargetAndNeedThenTheResult() throws Exception {
        Screen screen = new Screen(true);
        screen.newMatch("2", "Ali, Ben", "Cal, Dev");
        screen.tap("Correct paper score totals");
        Screen.fill("30", "4", "12");
        assertTrue(screen.score().endsWith("FIRST INNINGS · Innings break"));
        screen.tap("End first innings / start chase");
        Screen.confirm();
        assertEquals("Choose bowler", dialogTitle());
        Screen.pick("Ben");
        assertEquals("MANUAL · Tigers 0/0 · 0.0 ov\nCal * 0 (0)   •   Dev  0 (0)\nBOWLING  Ben\nTARGET 31   •   NEED 31 FROM 12 BALLS · Live", screen.score());
        screen.tap("Correct paper score totals");
        // Reaching 31 for 2 wins by 10 − 2 = 8 wickets.
        Screen.fill("31", "2", "8");
        assertTrue(screen.score().endsWith("\nTigers won by 8 wicket(s) · Completed"));
    }

    @Test public void savedMatchSurvivesARelaunchAndADamagedSaveIsReported() throws Exception {
        Screen first = new Screen(true);
        first.newMatch("20", "Ali, Ben", "Cal, Dev");
        first.tap("4");
        String shown = first.score();
        // The match is saved across a full pause, stop and destroy. Its undo history comes back
        // too, since the undo works after the relaunch.
        first.controller.pause().stop().destroy();
        Screen again = new Screen(true);
        assertEquals(shown, again.score());
        again.tap("Undo last action");
        assertTrue(again.score().startsWith("MANUAL · Lions 0/0 · 0.0 ov"));

        // A save under the manualMatch preference that lacks most fields is reported on the score
        // line, not restored.
        again.activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("manualMatch", "{\"state\": {\"home\": \"Lions\"}}").commit();
        Screen damaged = new Screen(true);
        assertEquals("Saved match could not be restored. Create a new manual match.", damaged.score());
    }

    /**
     * Native graphics mode is needed to read real pixels from the drawn bitmap.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void overlayIsALowerThirdOnATransparentFrameRedrawnOnEachChange() throws Exception {
        Screen screen = new Screen(true);
        screen.newMatch("20", "Ali, Ben", "Cal, Dev");
        ImageObjectFilterRender filter = screen.overlay().get(0);
        Bitmap live = filter.getImage();
        assertEquals(1280, live.getWidth());
        assertEquals(720, live.getHeight());
        // The frame is 1280 by 720 and transparent at its middle. Only the lower part is painted.
        assertEquals(Color.TRANSPARENT, live.getPixel(640, 300));
        assertEquals(Color.rgb(10, 40, 39), live.getPixel(40, 600));
        screen.tap("4");
        // A ball replaces the image inside the same single filter rather than adding a filter.
        assertEquals(1, screen.overlay().size());
        assertFalse(filter.getImage().sameAs(live));

        ScoreSnapshot score = ScoreSnapshot.parse(new ManualMatch("Lions", "Tigers", 20, new String[]{"Ali", "Ben"}, new String[]{"Cal", "Dev"}).snapshot());
        Bitmap fresh = ScoreArtwork.draw(score, false), stale = ScoreArtwork.draw(score, true);
        // Stale and fresh drawings differ in the band from y 520 to 550 on the right. The strip
        // from y 552 to the bottom is identical.
        assertFalse(Bitmap.createBitmap(fresh, 680, 520, 560, 30).sameAs(Bitmap.createBitmap(stale, 680, 520, 560, 30)));
        assertTrue(Bitmap.createBitmap(fresh, 0, 552, 1280, 168).sameAs(Bitmap.createBitmap(stale, 0, 552, 1280, 168)));
    }
}
