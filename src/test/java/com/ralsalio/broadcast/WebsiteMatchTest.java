/*
 * Robolectric tests of website scoring. A ManualMatch's snapshot is sent to ScoresSite with an
 * HTTP PUT, and the screen is connected by link or bare id. The tests then advance the main looper
 * so the app's polls fetch the latest score. Fetches complete off the main thread, so await sleeps
 * and idles until the score line or overlay changes. The site is started before each test and
 * closed after it.
 */
package com.ralsalio.broadcast;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.Supplier;

import lakeside.scores.ScoresSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A website match, fetched from the scores-site stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteMatchTest {
    private static final String ID = "0f3c2a9e-5b1d-4c7e-9a2b-8d6e4f1a3c5b";
    private ScoresSite site;
    private ManualMatch scorer;

    /**
     * Before each test, the site holds Lions 5/0 after two balls: a 4 and a 1.
     */
    @Before public void startSite() throws Exception {
        site = new ScoresSite(System.getProperty("scores.keystore"), "changeit");
        scorer = new ManualMatch("Lions", "Tigers", 20, new String[]{"Ali", "Ben"}, new String[]{"Cal", "Dev"});
        scorer.delivery("RUN", 4, "");
        scorer.delivery("RUN", 1, "");
        publish();
    }
    @After public void stopSite() { site.close(); }

    /** The second scoring phone sends its score to the site. */
    private void publish() throws Exception {
        // A publish must return 204, or the test fails.
        HttpURLConnection put = (HttpURLConnection) new URL("https://lakeside-scores.example/api/matches/" + ID).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) { out.write(scorer.snapshot().getBytes(UTF_8)); }
        assertEquals(204, put.getResponseCode());
        put.disconnect();
    }

    /** Lets the fetch in flight come back to the screen, where it changes what shown gives. */
    private static <T> T await(Supplier<T> shown, T before) throws InterruptedException {
        // Waits at most 200 × 25 ms, about five seconds, idling the main looper so that finished
        // fetches reach the screen. It returns whatever is shown then, changed or not.
        for (int i = 0; i < 200 && shown.get().equals(before); i++) { Thread.sleep(25); Screen.idle(); }
        return shown.get();
    }
    private static String awaitChange(Screen screen, String before) throws InterruptedException { return await(screen::score, before); }
    private static void connect(Screen screen, String link) { screen.linkField().setText(link); screen.tap("Connect scorecard"); }
    /**
     * Two seconds of main-looper time, enough for one poll.
     */
    private static void poll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); }

    @Test public void linkOrBareIdShowsTheScoreAndEachPollBringsTheLatest() throws Exception {
        Screen screen = new Screen(true);
        connect(screen, "https://lakeside-scores.example/?match=" + ID);
        // A further 6 from the third ball is published, and the next poll shows 11/0 at 0.3 ov.
        assertEquals("Lions 5/0 · 0.2 ov", awaitChange(screen, "Loading scorecard…"));
        assertEquals(1, screen.overlay().size());
        scorer.delivery("RUN", 6, "");
        publish();
        poll();
        assertEquals("Lions 11/0 · 0.3 ov", awaitChange(screen, "Lions 5/0 · 0.2 ov"));

        // Reconnecting by bare id first shows the loading text again.
        connect(screen, ID);
        assertEquals("Lions 11/0 · 0.3 ov", awaitChange(screen, "Loading scorecard…"));
    }

    @Test public void badLinkChangesNothingAndAnUnknownMatchIsReported() throws Exception {
        Screen screen = new Screen(true);
        screen.newMatch("20", "Ali, Ben", "Cal, Dev");
        // A link on another host is refused with a hint, and the manual match carries on as
        // before.
        connect(screen, "https://scoreboard.example/?match=" + ID);
        assertEquals("For paper scoring, choose New manual match. Website mode needs a Lakeside cloud match link.", screen.score());
        screen.tap("4");
        assertTrue(screen.score().startsWith("MANUAL · Lions 4/0 · 0.1 ov"));

        // An id that the site does not know is reported after the fetch fails.
        connect(screen, "1234567890abcdef1234567890abcdef");
        assertEquals("Cannot load match. Check the link and internet.", awaitChange(screen, "Loading scorecard…"));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void scoreOlderThanTenSecondsIsDrawnStaleAndBlocksTheFeed() throws Exception {
        Screen screen = new Screen(true);
        connect(screen, ID);
        awaitChange(screen, "Loading scorecard…");
        // Once the site closes, one poll shows the retry text. Five more polls, each waiting for a
        // new bitmap, take the last good score past ten seconds old.
        site.close();
        poll();
        assertEquals("Score connection interrupted · retrying", awaitChange(screen, "Lions 5/0 · 0.2 ov"));
        Supplier<Bitmap> overlay = () -> screen.overlay().get(0).getImage();
        for (int i = 0; i < 5; i++) { Bitmap drawn = overlay.get(); poll(); await(overlay, drawn); }
        screen.startFeed(Screen.KEY);
        assertEquals("Create a manual match or connect a current website scorecard first", screen.status());

        // The overlay must match a stale drawing of the last published score.
        Bitmap stale = ScoreArtwork.draw(ScoreSnapshot.parse(scorer.snapshot()), true);
        assertTrue(overlay.get().sameAs(stale));
        // A preview that comes back builds a new overlay: it too shows the score as stale.
        Launch.surface(screen.activity, false);
        Launch.surface(screen.activity, true);
        assertTrue(overlay.get().sameAs(stale));
    }
}
