/*
 * Runs a phone-based live cricket broadcast: a camera preview with a score overlay drawn into the
 * video, sent over RTMPS to YouTube through RtmpCamera2. The score comes from one of two sources:
 * a manual scorer driven by the buttons here through ManualMatch, or a website match polled every
 * two seconds on one background thread. Both sources end in a ScoreSnapshot held in score, which
 * drawScore turns into an image filter on the GL preview. The preview needs the activity resumed,
 * the surface created and both permissions granted. Broadcasting also needs a drawn, current score
 * and a valid key. The generation counter ties each fetch to the state it began in, so late
 * responses are dropped.
 */
package com.ralsalio.broadcast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.rtmp.RtmpCamera2;
import com.pedro.library.view.OpenGlView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own RtmpCamera2 connection listener and preview surface callback, so stream and
 * surface events arrive here and are turned into UI status and state changes.
 */
public final class BroadcastActivity extends Activity implements ConnectChecker, SurfaceHolder.Callback {
    /**
     * Lets score-changing lambdas throw checked exceptions; changeManual and saveDialog catch them
     * and show the message as a toast.
     */
    private interface Change { void run() throws Exception; }
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs score fetches one at a time in submission order, and onDestroy shuts it
     * down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance so that removeCallbacks(poll) cancels the pending delayed poll before a
     * fresh fetch starts; a new lambda each time could not be removed.
     */
    private final Runnable poll = this::fetchScore;
    private OpenGlView preview;
    private RtmpCamera2 camera;
    private ImageObjectFilterRender graphic;
    private TextView connection, scoreStatus;
    private Button manualSetup, connect, live;
    private EditText matchInput, keyInput;
    private LinearLayout scoring;
    /**
     * Latest score to show, from either a website fetch or the manual match; null until one
     * arrives.
     */
    private ScoreSnapshot score;
    private ManualMatch manual;
    private String matchId;
    private boolean active, surfaceReady, broadcasting;
    /**
     * Elapsed-realtime timestamp of the last good score, used to judge staleness; reset to zero
     * when a new website match is connected.
     */
    private long lastScore;
    /**
     * Bumped on pause, on connecting a match and on creating a manual match; a fetch result is
     * applied only if this still equals the value captured when the fetch began.
     */
    private int generation;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the display on during a broadcast and sets FLAG_SECURE, which blocks screenshots
        // of a screen that shows the stream key field.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(0xff0a2827); root.setPadding(12, 12, 12, 12);
        root.setFitsSystemWindows(true);
        preview = new OpenGlView(this); preview.getHolder().addCallback(this);
        root.addView(preview, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2.2f));
        ScrollView scroll = new ScrollView(this);
        final LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(18, 0, 8, 0);
        scroll.addView(panel); root.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        panel.addView(label("LAKESIDE · BROADCAST", 21));
        panel.addView(label("720p · 30 fps · Keep this app open", 14));
        panel.addView(label("1. Choose how to score", 16));
        manualSetup = button("New manual match · no link needed"); panel.addView(manualSetup);
        manualSetup.setOnClickListener(v -> setupManual());
        panel.addView(label("Or connect a Lakeside website match", 14));
        matchInput = field("https://lakeside-scores.example/?match=…", false); panel.addView(matchInput);
        connect = button("Connect scorecard"); panel.addView(connect); connect.setOnClickListener(v -> connectMatch());
        scoreStatus = label("No match connected", 16); panel.addView(scoreStatus);
        scoring = new LinearLayout(this); scoring.setOrientation(LinearLayout.VERTICAL); scoring.setVisibility(View.GONE); panel.addView(scoring);
        scoring.addView(label("SCORE THIS BALL", 16));
        // A new row is started at 0 and at 3, giving two rows of three buttons (0 1 2 and 3 4 6).
        // The first value is 0, so row is never null when a button is added.
        LinearLayout row = null; int[] runButtons = {0, 1, 2, 3, 4, 6};
        for (int i = 0; i < runButtons.length; i++) {
            int runs = runButtons[i];
            if (runs == 0 || runs == 3) { row = new LinearLayout(this); scoring.addView(row); }
            Button b = button(Integer.toString(runs)); row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            b.setOnClickListener(v -> manualDelivery("RUN", runs, ""));
        }
        Button wicket = button("Wicket · striker out"); scoring.addView(wicket); wicket.setOnClickListener(v -> wicket());
        LinearLayout extras = new LinearLayout(this); scoring.addView(extras);
        Button wide = button("Wide +1"), nb = button("No-ball +1");
        extras.addView(wide, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        extras.addView(nb, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wide.setOnClickListener(v -> manualDelivery("WIDE", 0, "")); nb.setOnClickListener(v -> manualDelivery("NB", 0, ""));
        String[] extraKinds = {"BYE", "LB"};
        for (String kind : extraKinds) {
            Button b = button(kind.equals("BYE") ? "Byes" : "Leg byes"); scoring.addView(b);
            // The dialog item index w is zero-based, so picking "3" (index 2) records 2 + 1 = 3
            // byes or leg byes.
            b.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(((Button) v).getText())
                    .setItems(new String[]{"1", "2", "3", "4"}, (d, w) -> manualDelivery(kind, w + 1, "")).show());
        }
        // Undo, swap strike and second innings all go through changeManual, which does nothing
        // without a manual match and re-renders after each change.
        Button undo = button("Undo last action"); scoring.addView(undo); undo.setOnClickListener(v -> changeManual(() -> manual.undo()));
        Button bowler = button("Choose bowler"); scoring.addView(bowler); bowler.setOnClickListener(v -> chooseBowler());
        Button strike = button("Swap strike"); scoring.addView(strike); strike.setOnClickListener(v -> changeManual(() -> manual.swapStrike()));
        Button correct = button("Correct paper score totals"); scoring.addView(correct); correct.setOnClickListener(v -> correctScore());
        Button interval = button("End first innings / start chase"); scoring.addView(interval);
        interval.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("Save the first-innings total, switch teams and start the chase? This can be undone.")
                .setPositiveButton("Start chase", (d, w) -> changeManual(() -> { manual.secondInnings(); chooseBowler(); }))
                .setNegativeButton("Cancel", null).show());
        panel.addView(label("2. YouTube stream key (private)", 16));
        keyInput = field("Enter stream key", true); panel.addView(keyInput);
        live = button("Start YouTube feed"); panel.addView(live); live.setOnClickListener(v -> {
            if (broadcasting) new AlertDialog.Builder(this).setMessage("Stop sending video to YouTube?").setPositiveButton("Stop", (d, w) -> stopBroadcast("Stopped")).setNegativeButton("Keep streaming", null).show();
            else new AlertDialog.Builder(this).setMessage("Send this camera, microphone and scorecard to the YouTube stream linked to your key? Test with an unlisted stream first.").setPositiveButton("Start feed", (d, w) -> startBroadcast()).setNegativeButton("Cancel", null).show();
        });
        Button switchCamera = button("Switch camera"); panel.addView(switchCamera);
        // Switching is only tried while previewing, and any camera error becomes a status message
        // instead of a crash.
        switchCamera.setOnClickListener(v -> { try { if (camera != null && camera.isOnPreview()) camera.switchCamera(); } catch (Exception e) { status("Camera switch unavailable"); } });
        connection = label("Allow camera and microphone to preview", 16); panel.addView(connection);
        panel.addView(label("Create the YouTube event in YouTube Studio first. In manual mode, tap deliveries here while broadcasting. Website mode uses a second scoring phone. Leaving this app stops the feed.", 14));
        setContentView(root);
        // The camera is built only after the content view is set, because it renders into the
        // OpenGlView that is now attached.
        camera = new RtmpCamera2(preview, this);
        camera.getStreamClient().setLogs(false);
        // Gives the stream client five reconnect attempts, which onConnectionFailed uses up
        // through reTry.
        camera.getStreamClient().setReTries(5);
        try {
            String saved = getPreferences(MODE_PRIVATE).getString("manualMatch", null);
            // A saved match is restored only while the manualMode flag is true; connecting a
            // website match clears that flag but leaves the saved text in place.
            if (saved != null && getPreferences(MODE_PRIVATE).getBoolean("manualMode", false)) {
                manual = ManualMatch.restore(saved); renderManual();
            }
        } catch (Exception e) { scoreStatus.setText("Saved match could not be restored. Create a new manual match."); }
        // Results come back to onRequestPermissionsResult, which starts the preview once both
        // permissions are granted.
        if (!permitted()) requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
    }
    private TextView label(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(Color.WHITE); t.setPadding(0, 8, 0, 8); return t; }
    /**
     * Converts dp to pixels with rounding, e.g. 52 dp at density 2.75 gives 143 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Password fields hide the key. Turning off view-state saving and autofill keeps the typed
     * text out of restored instance state and autofill services.
     */
    private EditText field(String hint, boolean password) { EditText e = new EditText(this); e.setSingleLine(true); e.setTextSize(15); e.setTextColor(Color.WHITE); e.setHintTextColor(0xffbdcecb); e.setHint(hint); e.setMinHeight(dp(52)); e.setSaveEnabled(false); e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); e.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); return e; }
    private Button button(String s) { Button b = new Button(this); b.setText(s); b.setTextColor(0xff0a2827); b.setBackgroundTintList(ColorStateList.valueOf(0xffcef45c)); b.setMinHeight(dp(56)); return b; }
    private boolean permitted() { return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }
    private void status(String s) { connection.setText(s); }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { super.onRequestPermissionsResult(request, permissions, results); if (permitted()) startPreview(); else status("Camera and microphone permission required. Enable them in Android app settings."); }
    /**
     * Called from onResume, surfaceCreated and the permission result; whichever of these comes
     * last finds every condition met and starts the preview.
     */
    private void startPreview() {
        if (!active || !surfaceReady || !permitted() || camera == null || camera.isOnPreview()) return;
        // Old filters are cleared and graphic dropped so drawScore builds a new overlay on the
        // fresh preview; any known score is redrawn at once.
        try { camera.startPreview(CameraHelper.Facing.BACK, 1280, 720, 0); camera.getGlInterface().clearFilters(); graphic = null; status("Camera ready · not broadcasting"); if (score != null) drawScore(); }
        catch (Exception e) { status("Unable to start camera. Close other camera apps and retry."); }
    }
    private void connectMatch() {
        if (broadcasting) return;
        try {
            // An unusable link makes MatchLink.id throw, and the catch shows guidance instead of
            // switching mode.
            matchId = MatchLink.id(matchInput.getText().toString());
            manual = null; scoring.setVisibility(View.GONE); getPreferences(MODE_PRIVATE).edit().putBoolean("manualMode", false).apply();
            // Bumping generation makes any fetch still in flight for the previous match get
            // discarded. lastScore of zero keeps the new match counted as stale until its first
            // good response.
            generation += 1; score = null; lastScore = 0; graphic = null; camera.getGlInterface().clearFilters(); scoreStatus.setText("Loading scorecard…");
            // Cancels any queued poll before fetching directly, so only one polling chain exists.
            ui.removeCallbacks(poll); fetchScore();
        } catch (Exception e) { scoreStatus.setText("For paper scoring, choose New manual match. Website mode needs a Lakeside cloud match link."); }
    }
    private void fetchScore() {
        // Stops polling while paused or in manual mode, since both leave active false or matchId
        // null.
        if (!active || matchId == null) return;
        // The ticket discards responses that arrive after the match or activity state changed
        String id = matchId; final int ticket = generation;
        network.execute(() -> {
            ScoreSnapshot next = null; HttpURLConnection conn = null;
            try { conn = (HttpURLConnection) new URL("https://lakeside-scores.example/api/matches/" + id).openConnection();
                // Redirects are not followed, so a redirect response is not 200 and counts as a
                // failed fetch.
                conn.setConnectTimeout(6000); conn.setReadTimeout(6000); conn.setInstanceFollowRedirects(false);
                if (conn.getResponseCode() != 200) throw new Exception();
                try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] part = new byte[8192]; int count;
                    // Reads in 8 KB chunks and gives up once the body would exceed 160,000 bytes;
                    // e.g. after 19 full chunks (155,648 bytes) another 8,192 would reach 163,840,
                    // so the read throws.
                    while ((count = in.read(part)) != -1) { if (out.size() + count > 160_000) throw new Exception(); out.write(part, 0, count); }
                    next = ScoreSnapshot.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {} finally { if (conn != null) conn.disconnect(); }
            final ScoreSnapshot fetched = next;
            ui.post(() -> {
                if (!active || ticket != generation) return;
                // A good fetch replaces the score and refreshes lastScore. A failed one keeps the
                // previous score, so the overlay goes stale instead of vanishing.
                if (fetched != null) { score = fetched; lastScore = SystemClock.elapsedRealtime(); scoreStatus.setText(score.team + " " + score.runs + "/" + score.wickets + " · " + score.overs() + " ov"); }
                else scoreStatus.setText(score == null ? "Cannot load match. Check the link and internet." : "Score connection interrupted · retrying");
                // Each response schedules exactly one follow-up poll two seconds later, whether
                // the fetch succeeded or not.
                drawScore(); ui.postDelayed(poll, 2000);
            });
        });
    }
    private void drawScore() {
        // Without a live preview there is no GL surface to add the filter to, so drawing waits
        // until startPreview calls back here.
        if (score == null || !surfaceReady || !camera.isOnPreview()) return;
        try {
            // Website scores older than 10 seconds are drawn as stale
            boolean stale = manual == null && SystemClock.elapsedRealtime() - lastScore > 10_000;
            if (graphic == null) { graphic = new ImageObjectFilterRender(); graphic.setImage(ScoreArtwork.draw(score, stale)); camera.getGlInterface().addFilter(graphic); graphic.setScale(100,100); graphic.setPosition(0, 0); }
            else graphic.setImage(ScoreArtwork.draw(score, stale));
        } catch (Exception e) { status("Scorecard rendering failed. Stop and restart the app."); }
    }
    private void startBroadcast() {
        if (!permitted() || !surfaceReady || !camera.isOnPreview()) { status("Camera is not ready"); return; }
        // && binds tighter than ||, so this refuses when there is no score, when a website score
        // is more than 10 s old (e.g. last fetched 12 s ago), or when no overlay has been drawn.
        if (score == null || manual == null && SystemClock.elapsedRealtime() - lastScore > 10_000 || graphic == null) { status("Create a manual match or connect a current website scorecard first"); return; }
        // The trimmed key must be 10 to 200 letters, digits, underscores or hyphens, and is then
        // added to the RTMPS ingest path.
        String key = keyInput.getText().toString().trim(); if (!key.matches("[A-Za-z0-9_-]{10,200}")) { status("Enter a valid YouTube stream key"); return; }
        try {
            // Asks for 128 kbps audio at 44.1 kHz and 720p video at 30 fps and 4,000,000 bit/s. If
            // either prepare call returns false, nothing is streamed.
            if (!camera.prepareAudio(128000, 44100, true) || !camera.prepareVideo(1280, 720, 30, 4_000_000, 2, 0)) { status("This phone cannot prepare the selected audio/video settings"); return; }
            // Locks the match and key controls while live; connectMatch and setupManual also
            // return early when broadcasting.
            broadcasting = true; manualSetup.setEnabled(false); matchInput.setEnabled(false); keyInput.setEnabled(false); connect.setEnabled(false); live.setText("Stop broadcast");
            status("Connecting to YouTube…"); camera.startStream("rtmps://a.rtmps.youtube.com:443/live2/" + key);
        } catch (Exception e) { stopBroadcast("Could not start broadcast. Check permissions and stream settings."); }
    }
    private void stopBroadcast(String message) {
        // Also called when nothing is streaming (pause, surface loss). Each call clears the key
        // field, so the key must be typed again before the next start.
        broadcasting = false; if (camera != null && camera.isStreaming()) camera.stopStream(); keyInput.setText("");
        manualSetup.setEnabled(true); matchInput.setEnabled(true); keyInput.setEnabled(true); connect.setEnabled(true); live.setText("Start YouTube feed"); status(message);
    }
    @Override public void onConnectionStarted(String url) {}
    /**
     * Stream callbacks are posted to the main thread before touching views or broadcasting.
     */
    @Override public void onConnectionSuccess() { ui.post(() -> { if (broadcasting) status("Sending to YouTube · check YouTube Studio preview"); }); }
    @Override public void onConnectionFailed(String reason) {
        // reTry waits 3000 ms before reconnecting. Once it returns false the retries are spent and
        // the broadcast is stopped.
        ui.post(() -> { if (!broadcasting) return; if (camera.getStreamClient().reTry(3000, reason, null)) status("Connection lost · reconnecting…");
        else stopBroadcast("Connection failed. Check internet and YouTube stream key, then retry."); });
    }
    @Override public void onDisconnect() { ui.post(() -> { if (!broadcasting) status("Not broadcasting"); }); }
    @Override public void onAuthError() { ui.post(() -> stopBroadcast("YouTube rejected authentication. Check the stream key.")); }
    @Override public void onAuthSuccess() {}
    @Override public void onNewBitrate(long bitrate) {}
    /**
     * Restarts the preview and, for a website match, polls at once instead of waiting for the
     * cancelled delayed poll.
     */
    @Override protected void onResume() { super.onResume(); active = true; startPreview(); if (matchId != null) { ui.removeCallbacks(poll); fetchScore(); } }
    /**
     * Bumping generation and removing poll stop website updates. Stopping the preview and dropping
     * graphic means the next resume builds a fresh overlay.
     */
    @Override protected void onPause() { active = false; generation += 1; ui.removeCallbacks(poll); stopBroadcast("Broadcast stopped because the app left the foreground"); if (camera != null && camera.isOnPreview()) camera.stopPreview(); graphic = null; super.onPause(); }
    /**
     * shutdownNow interrupts a running fetch; its late main-thread post, if any, is ignored
     * because active is false after onPause.
     */
    @Override protected void onDestroy() { ui.removeCallbacksAndMessages(null); network.shutdownNow(); super.onDestroy(); }
    @Override public void surfaceCreated(SurfaceHolder holder) { surfaceReady = true; startPreview(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    /**
     * Losing the surface ends both the stream and the preview; surfaceCreated later restarts only
     * the preview.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; stopBroadcast("Camera preview closed"); if (camera != null && camera.isOnPreview()) camera.stopPreview(); graphic = null; }

    private void changeManual(Change change) {
        if (manual == null) return;
        // If the change throws, renderManual is skipped, so the shown score and the saved match
        // stay as they were.
        try { change.run(); renderManual(); } catch (Exception e) { error(e); }
    }
    private void renderManual() throws Exception {
        // The manual match is turned into the same snapshot text that ScoreSnapshot.parse reads
        // from the website, so both modes share one display and overlay path.
        score = ScoreSnapshot.parse(manual.snapshot()); lastScore = SystemClock.elapsedRealtime(); scoring.setVisibility(View.VISIBLE);
        scoreStatus.setText("MANUAL · " + score.team + " " + score.runs + "/" + score.wickets + " · " + score.overs() + " ov\n" + score.batters + "\n" + score.bowler + "\n" + score.chase + " · " + score.status);
        // Saves after every change and marks manual mode, so onCreate can restore the match after
        // the app is closed.
        getPreferences(MODE_PRIVATE).edit().putString("manualMatch", manual.save()).putBoolean("manualMode", true).apply(); drawScore();
    }
    private LinearLayout form() { LinearLayout f = new LinearLayout(this); f.setOrientation(LinearLayout.VERTICAL); f.setPadding(dp(20), dp(8), dp(20), dp(8)); return f; }
    /**
     * Adds a label plus field with the same hint. Numeric fields take digits only; text fields
     * either allow several lines or capitalise words.
     */
    private EditText entry(LinearLayout parent, String hint, String value, boolean numeric, boolean multiline) { parent.addView(label(hint, 16)); EditText e = field(hint, false); e.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_WORDS)); if (multiline) { e.setSingleLine(false); e.setMinLines(3); } e.setText(value); parent.addView(e); return e; }
    /**
     * The Save listener is set after the dialog is shown, so a thrown exception shows a toast and
     * keeps the dialog open; only a successful save dismisses it.
     */
    private void saveDialog(String title, LinearLayout content, Change save) { ScrollView s = new ScrollView(this); s.addView(content); AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(s).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create(); dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { try { save.run(); dialog.dismiss(); } catch (Exception e) { error(e); } })); dialog.show(); }
    private void error(Exception e) { Toast.makeText(this, e.getMessage() == null ? "Check the score details." : e.getMessage(), Toast.LENGTH_LONG).show(); }
    private void setupManual() {
        if (broadcasting) return; LinearLayout form = form(); form.addView(label("Enter the batting team first. List its opening batters first; list the opening bowler first for the other team. You can enter all 11 names per team.", 14));
        EditText battingTeam = entry(form, "Batting team", "", false, false); EditText bowlingTeam = entry(form, "Bowling team", "", false, false); EditText overs = entry(form, "Overs", "20", true, false);
        EditText battingPlayers = entry(form, "Batting XI · one name per line or comma", "", false, true); EditText bowlingPlayers = entry(form, "Bowling XI · one name per line or comma", "", false, true);
        // Names split on commas or newlines. An empty or non-numeric overs value makes parseInt
        // throw, keeping the dialog open. Clearing matchId stops website polling, and the old
        // overlay is removed before the first manual render.
        saveDialog("New manual match · replaces saved score", form, () -> { manual = new ManualMatch(battingTeam.getText().toString(), bowlingTeam.getText().toString(), Integer.parseInt(overs.getText().toString()), battingPlayers.getText().toString().split("[,\\n]"), bowlingPlayers.getText().toString().split("[,\\n]")); matchId = null; generation += 1; ui.removeCallbacks(poll); graphic = null; camera.getGlInterface().clearFilters(); renderManual(); });
    }
    private void manualDelivery(String kind, int runs, String incoming) {
        // The legal-ball count is compared before and after the delivery. A wide that leaves the
        // count unchanged asks for no bowler.
        if (manual == null) return; int old = score.balls; changeManual(() -> manual.delivery(kind, runs, incoming));
        // Asks for a new bowler only when a ball is added and the total lands on a multiple of six
        // while the innings is Live, e.g. going from 11 to 12 balls.
        if (score.balls > old && score.balls % 6 == 0 && score.status.equals("Live")) chooseBowler();
    }
    private void wicket() {
        // At nine or more wickets no incoming batter is asked for, and the wicket is recorded with
        // an empty name.
        if (manual == null) return; if (score.wickets >= 9) { manualDelivery("WICKET", 0, ""); return; }
        try { String[] choices = manual.availableBatters(); LinearLayout form = form(); EditText next = entry(form, "Incoming batter · striker is dismissed", "", false, false);
            if (choices.length > 0) { Spinner list = new Spinner(this); String[] options = new String[choices.length + 1]; options[0] = "Choose from your XI…"; System.arraycopy(choices, 0, options, 1, choices.length); list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options));
                // Position 0 is the prompt entry and is ignored; choosing a name copies it into
                // the text field, which can still be edited.
                list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (position > 0) next.setText(options[position]); } @Override public void onNothingSelected(AdapterView<?> parent) {} });
                form.addView(list); }
            // Unlike manualDelivery, this always checks the over boundary after the wicket, so a
            // wicket on a multiple of six while Live prompts for the bowler.
            saveDialog("Wicket", form, () -> { manual.delivery("WICKET", 0, next.getText().toString()); renderManual(); if (score.balls % 6 == 0 && score.status.equals("Live")) chooseBowler(); });
        } catch (Exception e) { error(e); }
    }
    /**
     * The list index w maps straight back into names, so the chosen bowler name is passed to the
     * match unchanged.
     */
    private void chooseBowler() { if (manual == null) return; try { String[] names = manual.bowlers(); new AlertDialog.Builder(this).setTitle("Choose bowler").setItems(names, (d, w) -> changeManual(() -> manual.bowler(names[w]))).setNegativeButton("Cancel", null).show(); } catch (Exception e) { error(e); } }
    private void correctScore() { if (manual == null) return; LinearLayout form = form(); form.addView(label("Correct team totals to match the paper score. Batter figures stay unchanged; use Undo for a mistaken delivery.", 14));
        // Fields start from the current totals, so changing only one value leaves the others as
        // they were.
        EditText runs = entry(form, "Total runs", Integer.toString(score.runs), true, false), wickets = entry(form, "Wickets", Integer.toString(score.wickets), true, false), balls = entry(form, "Legal balls (6 per over)", Integer.toString(score.balls), true, false);
        // A blank or non-numeric field makes parseInt throw, and the dialog stays open with a
        // toast.
        saveDialog("Correct team totals", form, () -> { manual.correct(Integer.parseInt(runs.getText().toString()), Integer.parseInt(wickets.getText().toString()), Integer.parseInt(balls.getText().toString())); renderManual(); }); }
}
