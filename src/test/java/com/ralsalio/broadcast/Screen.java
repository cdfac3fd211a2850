package com.ralsalio.broadcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;
import com.pedro.library.rtmp.RtmpCamera2;
import com.pedro.library.view.OpenGlView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app as a user sees it, started by {@link Launch}: taps, dialogs and the lines it shows. */
final class Screen {
    static final String KEY = "live_KEY-0123456789";
    final ActivityController<? extends Activity> controller;
    final BroadcastActivity activity;

    Screen(boolean allow) throws Exception {
        controller = Launch.start(allow);
        activity = (BroadcastActivity) controller.get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The first text view on the screen whose text is label, e.g. a button. */
    TextView view(String label) {
        return (TextView) Launch.views(activity.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof TextView && label.contentEquals(((TextView) view).getText())).findFirst().orElse(null);
    }
    void tap(String label) { view(label).performClick(); idle(); }

    /** The view that follows the one labelled label on the screen. */
    View after(String label) {
        View view = view(label);
        ViewGroup parent = (ViewGroup) view.getParent();
        return parent.getChildAt(parent.indexOfChild(view) + 1);
    }
    String status() { return ((TextView) after("Switch camera")).getText().toString(); }
    String score() { return ((TextView) after("Connect scorecard")).getText().toString(); }
    EditText keyField() { return (EditText) after("2. YouTube stream key (private)"); }
    EditText linkField() { return (EditText) after("Or connect a Lakeside website match"); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    /** Types the values into the open dialog's fields, in order, and taps Save. */
    static void fill(String... values) {
        List<EditText> fields = Launch.views(dialog().getWindow().getDecorView()).stream()
                .filter(EditText.class::isInstance).map(EditText.class::cast).collect(Collectors.toList());
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        confirm();
    }
    static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }
    /** Taps the item of the open list dialog. */
    static void pick(String item) {
        AlertDialog dialog = dialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        idle();
    }

    /** Lions bat first against Tigers. */
    void newMatch(String overs, String lions, String tigers) {
        tap("New manual match · no link needed");
        fill("Lions", "Tigers", overs, lions, tigers);
    }
    void startFeed(String key) {
        keyField().setText(key);
        tap("Start YouTube feed");
        confirm();
    }

    /** The camera and stream stand-in, which alone holds what leaves the phone. */
    RtmpCamera2 camera() throws ReflectiveOperationException {
        Field camera = BroadcastActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (RtmpCamera2) camera.get(activity);
    }
    List<ImageObjectFilterRender> overlay() { return Launch.find(activity.getWindow().getDecorView(), OpenGlView.class).getFilters(); }
}
