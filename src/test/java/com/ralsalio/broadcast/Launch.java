package com.ralsalio.broadcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: launches the app as the phone's launcher does, taps Allow on the permission request,
 * lets the preview surface appear and prints every text on the screen. Run with
 * {@code mvn -B test -Dtest=Launch}; the normal test run skips it by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void launch() throws ClassNotFoundException {
        for (View view : views(start(true).get().getWindow().getDecorView())) {
            if (view instanceof TextView) System.out.println(((TextView) view).getText());
        }
    }

    /**
     * Starts the launcher activity, answers its permission request (Allow or Deny) and creates its
     * preview surface, as the phone does.
     */
    static ActivityController<? extends Activity> start(boolean allow) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        // A permission granted at an earlier launch is not asked for again.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            if (allow) shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        surface(activity, true);
        return controller;
    }

    /** Tells the preview's surface callbacks that the surface appeared or went away, as Android does. */
    static void surface(Activity activity, boolean created) {
        SurfaceView preview = find(activity.getWindow().getDecorView(), SurfaceView.class);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            if (created) callback.surfaceCreated(preview.getHolder()); else callback.surfaceDestroyed(preview.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view below root, root first, in screen order. */
    static List<View> views(View root) {
        List<View> all = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    static <T extends View> T find(View root, Class<T> type) {
        return views(root).stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
