/*
 * Helpers every test uses to play launcher, camera, network and user under Robolectric. useAi,
 * store and connect prepare state before launch, which finds the activity through the manifest's
 * launcher intent. click, field, text, screen, dialog and toast find views by label, hint or tree
 * position and drain the main looper so that posted work runs. Lookups walk the decor view depth
 * first and take the first match, so labels that share a prefix pick the earlier view. The finders
 * fail the test instead of returning null.
 */
package com.lanbezo.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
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
        // Class.forName on the component name avoids naming the activity here. asSubclass fails at
        // once if the launcher target is not an Activity, and setup runs it through create, start,
        // resume and visible.
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, intent).setup();
    }

    /**
     * Zero means no server has been started in this JVM yet. Because the field is static, one
     * server is shared by every test class run in the same process.
     */
    private static int aiPort;

    /** Starts the AI stand-in of stubs/ once, points the app's API address at it, connects the network and adds a camera. */
    static void useAi() throws Exception {
        if (aiPort == 0) {
            // Binding port 0 lets the system choose a free port. The socket is closed right away
            // so the child process can bind that port.
            try (ServerSocket free = new ServerSocket(0)) { aiPort = free.getLocalPort(); }
            // Runs the single-file source with the same JDK as the tests. Error output is merged
            // into standard output so one reader sees everything.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AiServer.java", String.valueOf(aiPort)).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Blocks until the server prints its first line, so requests are only sent after the
            // server has started.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        }
        // FileProvider keeps its roots in a static map, which outlives the data folder of an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The app reads its endpoint from the "api_url" preference, so this sends every AI request
        // to the local server on the chosen port.
        prefs().edit().putString("api_url", "http://127.0.0.1:" + aiPort + "/v1/responses").apply();
        connect();
        // A resolvable activity for the image-capture intent, so the app finds a camera to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** A local time written as yyyy-MM-dd HH:mm, in milliseconds. */
    static long at(String when) throws Exception { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(when).getTime(); }

    /** Stores entries in the app's own form, as earlier runs of the app left them. */
    static void store(String... entries) throws Exception {
        JSONArray all = new JSONArray();
        for (String e : entries) {
            // The -1 limit keeps trailing empty fields. A line ending in a pipe, such as one with
            // six fields and no note, still yields f[5] as an empty note instead of throwing.
            String[] f = e.split("\\|", -1);
            all.put(new JSONObject().put("time", at(f[0])).put("pulse", Integer.parseInt(f[1])).put("sys", Integer.parseInt(f[2]))
                    .put("dia", Integer.parseInt(f[3])).put("sat", Integer.parseInt(f[4])).put("note", f[5]));
        }
        // This replaces the whole "entries" value, so it must run before launch for the activity
        // to load it.
        prefs().edit().putString("entries", all.toString()).apply();
    }

    /**
     * Mode 0 is MODE_PRIVATE. The name must match the app's own preferences file, or the tests
     * would write to a different store.
     */
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("pomiar_serca", 0); }

    /** The camera's part: writes the picture to the uri that the app handed over and returns RESULT_OK. */
    static void takePicture(Activity a, byte[] jpeg) throws Exception {
        // Takes the next intent started for a result, which must be the camera launch, and writes
        // into the EXTRA_OUTPUT uri the app prepared. The result intent is empty because the
        // picture is already in the file.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        try (OutputStream out = a.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) { out.write(jpeg); }
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /** A photo of lines of black text on white. */
    static byte[] jpeg(String... lines) {
        // Each line gets 80 pixels plus 60 of margin. For example, three lines make a 1000 by 300
        // image with baselines at 90, 170 and 250.
        Bitmap b = Bitmap.createBitmap(1000, 80 * lines.length + 60, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(48);
        for (int i = 0; i < lines.length; i++) c.drawText(lines[i], 40, 90 + 80 * i, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Lets the app's background thread post back to the main thread until its loading dialog, the one that can't be cancelled, is gone. */
    static void waitForLoading() throws InterruptedException {
        // Bounds the wait on the AI server's answer at 90 seconds of wall time.
        long end = System.currentTimeMillis() + 90000;
        // Only a showing dialog that can't be cancelled counts as loading. Each pass sleeps so the
        // background thread can progress, then idles the looper to run what it posted.
        while (ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && !shadowOf(d).isCancelable())) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    static void connect() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A Wi-Fi network that is both available and connected, which is the state the AI actions
        // need before they proceed.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Views of the tree, depth first, whose class is of the given type. */
    static <T extends View> ArrayList<T> views(View root, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        // The root is checked before its children, so the result is in pre-order, and the first
        // match is the one highest and earliest in the tree.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    static TextView text(View root, String start) {
        // Returns the first TextView whose text starts with the prefix. Otherwise fail throws, and
        // the null return is never reached.
        for (TextView v : views(root, TextView.class)) if (v.getText().toString().startsWith(start)) return v;
        fail("no view with text " + start);
        return null;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static void click(Activity a, String label) { click(root(a), label); }

    static View root(Dialog d) { return d.getWindow().getDecorView(); }

    static void click(Dialog d, String label) { click(root(d), label); }

    static void click(View root, String label) {
        // Buttons are TextViews, and matching is by prefix, so a short label also hits a longer
        // one that comes first. idle runs what the click posted before the caller checks the
        // result.
        for (Button b : views(root, Button.class)) if (b.getText().toString().startsWith(label)) { b.performClick(); idle(); return; }
        fail("no button " + label);
    }

    static EditText field(View root, String hintStart) {
        // Fields are found by hint prefix because their text may be empty. Fields without a hint
        // are skipped.
        for (EditText e : views(root, EditText.class)) if (e.getHint() != null && e.getHint().toString().startsWith(hintStart)) return e;
        fail("no field " + hintStart);
        return null;
    }

    static String screen(Activity a) {
        StringBuilder b = new StringBuilder();
        // Joins the text of every TextView, buttons and edit fields included, one per line, so
        // tests can check the screen with contains.
        for (TextView v : views(root(a), TextView.class)) b.append(v.getText()).append('\n');
        return b.toString();
    }

    /**
     * Idles first so that a dialog posted by the last action is the latest one. The cast fails if
     * that dialog is not an AlertDialog.
     */
    static AlertDialog dialog() { idle(); Dialog d = ShadowDialog.getLatestDialog(); assertNotNull(d); return (AlertDialog) d; }

    static String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }

    /**
     * Idles first so that a toast posted by the last action is already recorded before its text is
     * read.
     */
    static String toast() { idle(); return ShadowToast.getTextOfLatestToast(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

}
