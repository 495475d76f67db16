package com.lanbezo.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The host's part, done as Android's launcher and the user would do it, for the start and the tests. */
final class Host {
    private Host() {}

    /** Starts the app's LAUNCHER activity, found through the linked manifest. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, intent).setup();
    }

    static void connect() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Views of the tree, depth first, whose class is of the given type. */
    static <T extends View> ArrayList<T> views(View root, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    static TextView text(View root, String start) {
        for (TextView v : views(root, TextView.class)) if (v.getText().toString().startsWith(start)) return v;
        fail("no view with text " + start);
        return null;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static void click(Activity a, String label) { text(a.getWindow().getDecorView(), label).performClick(); idle(); }

    static void click(Dialog d, String label) { text(d.getWindow().getDecorView(), label).performClick(); idle(); }

    static EditText field(View root, String hintStart) {
        for (EditText e : views(root, EditText.class)) if (e.getHint() != null && e.getHint().toString().startsWith(hintStart)) return e;
        fail("no field " + hintStart);
        return null;
    }

    static String screen(Activity a) {
        StringBuilder b = new StringBuilder();
        for (TextView v : views(a.getWindow().getDecorView(), TextView.class)) b.append(v.getText()).append('\n');
        return b.toString();
    }

    static AlertDialog dialog() { idle(); Dialog d = ShadowDialog.getLatestDialog(); assertNotNull(d); return (AlertDialog) d; }

    static String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }

    static String toast() { idle(); return ShadowToast.getTextOfLatestToast(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the app's background threads post back to the main thread until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            idle();
        }
    }
}
