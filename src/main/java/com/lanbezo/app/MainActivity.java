/*
 * Runs a one-screen Android journal of pulse, blood pressure and oxygen saturation readings. The
 * readings are kept as a single JSON array string under the "entries" key in private
 * SharedPreferences, and each entry is identified by its millisecond time. Readings come in four
 * ways: typed into the form, read by the AI model from a camera photo or a speech transcript,
 * imported from CSV or Excel files, or read from a photo of a notebook. Imports pass through
 * mergeImportedEntries and a confirm dialog before anything is written. Network and file work runs
 * on plain threads and returns through runOnUiThread, and aiBusy blocks a second AI job. Stored
 * pressures are treated as mmHg and converted to kPa only for input, display and the pressure
 * chart.
 */
package com.lanbezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult branch on them, so each must stay distinct.
     */
    private static final int REQ_PHOTO = 41;
    private static final int REQ_SPEECH = 42;
    private static final int REQ_AUDIO_PERMISSION = 43;
    private static final int REQ_IMPORT_FILE = 44;
    private static final int REQ_IMPORT_PHOTO = 45;
    private static final int REQ_EXPORT_FILE = 46;
    /**
     * Sent as the Bearer token by callTextAi, postOpenAi and callOpenAi.
     */
    private static final String OPENAI_API_KEY = "YOUR_OPENAI_API_KEY";
    /**
     * Model name written into the request body by each of the three AI request builders.
     */
    private static final String MODEL = "gpt-5.4-mini";
    /**
     * Name of the private preferences file. It holds the entries array, the profile age and
     * weight, the pressure unit and an optional api_url that replaces the default endpoint.
     */
    private static final String PREFS = "pomiar_serca";

    private SharedPreferences prefs;
    private EditText pulseField, sysField, diaField, satField, noteField;
    private Button dateButton, timeButton;
    private TextView status;
    private ChartView chart;
    /**
     * Created by showLoading and cleared by hideLoading. It is non-cancelable, so it stays up
     * until the background job reports back.
     */
    private AlertDialog loadingDialog;
    private LinearLayout main;
    private ScrollView rootScroll;
    /**
     * Section title above the form. scrollToNewMeasurement scrolls to its top.
     */
    private View formAnchor;
    /**
     * Content URI handed to the camera as EXTRA_OUTPUT. onActivityResult decodes the full-size
     * image from it first and falls back to the small thumbnail in the result extras only if that
     * fails.
     */
    private Uri pendingPhotoUri;

    /**
     * Fixed palette shared by the form buttons and the chart. red, blue and green also mark the
     * pulse, systolic and diastolic series, so changing one changes both.
     */
    private final int red = Color.rgb(215, 31, 60);
    private final int ink = Color.rgb(24, 34, 48);
    private final int muted = Color.rgb(83, 96, 112);
    private final int blue = Color.rgb(42, 111, 219);
    private final int green = Color.rgb(40, 150, 95);
    private final int softBlue = Color.rgb(235, 242, 255);
    private final int softRed = Color.rgb(255, 238, 242);

    /**
     * Timestamp the form saves under. pickDate replaces only its year, month and day, pickTime
     * only its hour and minute, and clearForm(true) resets it to the current time.
     */
    private long selectedTimeMs;
    /**
     * One of "pulse", "pressure", "sat" or "all". It is compared by string in onDraw and the
     * ChartView helpers, so a new mode must be added in each of them.
     */
    private String chartMode = "pulse";
    /**
     * One of "week", "month", "year" or "all". rangeEntries turns the first three into cutoffs of
     * 7, 31 or 365 days before now.
     */
    private String chartRange = "week";
    private float chartZoomFactor = 1.0f;
    /**
     * When above zero, saveEntry removes the stored entry with this time before appending the new
     * one. clearForm, saveEntry and deleteEntry all set it back to -1.
     */
    private long editingTimeMs = -1;
    /**
     * Set by showLoading and cleared by hideLoading. importFile, importBookPhoto, parseWithAi and
     * startAiSummary refuse to start while it is true.
     */
    private boolean aiBusy = false;
    /**
     * Set by takeImportPhoto and cleared by takePhoto. onActivityResult uses it, together with the
     * request code, to send a photo to the notebook import instead of the single-reading parse.
     */
    private boolean importPhotoMode = false;
    /**
     * Visible time window of the chart in epoch milliseconds. Zero means unset, and ensureViewport
     * then widens the window to the full span of the range's entries. Saves, deletes, imports and
     * range changes all zero both fields so the chart refits.
     */
    private long chartViewportStartMs = 0;
    private long chartViewportEndMs = 0;

    /**
     * Preferences must be opened and selectedTimeMs set before buildUi, because building reads the
     * stored unit and entries and formats the date buttons from the selected time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        selectedTimeMs = System.currentTimeMillis();
        buildUi();
    }

    /**
     * Discards and recreates the whole view tree, including every field reference and the chart,
     * then sets it as the content view. Unsaved text in the form is lost on each call. chartMode,
     * chartRange, the viewport and selectedTimeMs survive because they live on the activity, not
     * on the views.
     */
    private void buildUi() {
        rootScroll = new ScrollView(this);
        main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(dp(18), dp(20), dp(18), dp(28));
        main.setBackgroundColor(Color.rgb(247, 249, 252));
        rootScroll.addView(main);

        LinearLayout topBar = row();
        topBar.addView(actionButton("Import / Eksport", Color.rgb(248, 244, 232), new View.OnClickListener() {
            public void onClick(View v) { showImportExport(); }
        }));
        topBar.addView(actionButton("Profil", softBlue, new View.OnClickListener() {
            public void onClick(View v) { showProfile(); }
        }));
        main.addView(topBar);

        TextView title = label("Pomiar Serca", 30, ink, true);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(red);
        main.addView(title);
        TextView subtitle = label("Dziennik pomiar\u00f3w dla prostego codziennego u\u017cycia", 16, muted, false);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(4), 0, dp(16));
        main.addView(subtitle);

        LinearLayout quick = row();
        quick.addView(actionButton("Wpisz", softBlue, new View.OnClickListener() {
            // Clearing with resetTime true also starts the new entry at the current time and drops
            // any pending edit key.
            public void onClick(View v) { clearForm(true); scrollToNewMeasurement(); }
        }));
        quick.addView(actionButton("Zdj\u0119cie", softRed, new View.OnClickListener() {
            public void onClick(View v) { takePhoto(); }
        }));
        quick.addView(actionButton("Powiedz", Color.rgb(237, 248, 241), new View.OnClickListener() {
            public void onClick(View v) { startSpeech(); }
        }));
        main.addView(quick);

        Button summaryButton = wideButton("Podsumowanie AI", Color.rgb(238, 241, 246), ink, new View.OnClickListener() {
            public void onClick(View v) { startAiSummary(); }
        });
        main.addView(summaryButton);

        // Kept in a field so the "Wpisz" button can scroll to this point after the layout is done.
        formAnchor = section("Nowy pomiar");
        main.addView(formAnchor);

        LinearLayout dateRow = row();
        dateButton = actionButton("", softBlue, new View.OnClickListener() {
            public void onClick(View v) { pickDate(); }
        });
        timeButton = actionButton("", softBlue, new View.OnClickListener() {
            public void onClick(View v) { pickTime(); }
        });
        dateRow.addView(dateButton);
        dateRow.addView(timeButton);
        main.addView(dateRow);
        // Runs only after both buttons exist; updateDateButtons returns early while either is
        // still null.
        updateDateButtons();

        pulseField = numberField("T\u0119tno (BPM)");
        // The hint includes the unit read at build time. This is why a unit change calls buildUi
        // again instead of only changing the stored preference.
        sysField = numberField("Ci\u015bnienie skurczowe (" + pressureUnit() + ")");
        diaField = numberField("Ci\u015bnienie rozkurczowe (" + pressureUnit() + ")");
        satField = numberField("Saturacja (%)");
        noteField = textField("Notatka");
        main.addView(pulseField);
        main.addView(sysField);
        main.addView(diaField);
        main.addView(satField);
        main.addView(noteField);

        // Built without a listener and given one on the next line; wideButton's four-argument form
        // would do the same.
        Button save = wideButton("Zapisz pomiar", red, Color.WHITE);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveEntry(); }
        });
        main.addView(save);

        // Status line reused for hints, AI progress titles and error messages from the background
        // jobs.
        status = label("Mo\u017cna zapisa\u0107 tylko wybrane pola.", 15, muted, false);
        status.setPadding(0, dp(8), 0, dp(8));
        main.addView(status);

        main.addView(section("Wykresy"));
        LinearLayout chartTabs = row();
        chartTabs.addView(chartButton("T\u0119tno", "pulse"));
        chartTabs.addView(chartButton("Ci\u015bnienie", "pressure"));
        chartTabs.addView(chartButton("Saturacja", "sat"));
        chartTabs.addView(chartButton("Wszystko", "all"));
        main.addView(chartTabs);
        LinearLayout rangeTabs = row();
        rangeTabs.addView(rangeButton("Tydzie\u0144", "week"));
        rangeTabs.addView(rangeButton("Miesi\u0105c", "month"));
        rangeTabs.addView(rangeButton("Rok", "year"));
        rangeTabs.addView(rangeButton("Zawsze", "all"));
        main.addView(rangeTabs);
        // The chart reads entries from preferences on every draw, so it reflects new data after
        // any invalidate, not only after a rebuild.
        chart = new ChartView(this);
        chart.setMinimumHeight(dp(285));
        chart.setPadding(0, dp(8), 0, dp(8));
        main.addView(chart);
        TextView last = label("", 15, ink, false);
        // Computed once per build, so this list updates only when buildUi runs again.
        last.setText(lastEntriesText());
        last.setPadding(0, dp(16), 0, 0);
        main.addView(last);

        setContentView(rootScroll);
    }

    private TextView section(String text) { TextView v = label(text, 22, ink, true); v.setPadding(0, dp(20), 0, dp(8)); return v; }
    private TextView label(String text, int sp, int color, boolean bold) { TextView v = new TextView(this); v.setText(text); v.setTextSize(sp); v.setTextColor(color); if (bold) v.setTypeface(Typeface.DEFAULT_BOLD); return v; }
    /**
     * Decimal input is allowed so kPa values such as 16.5 can be typed. The integer fields drop
     * the decimal part later in parseInt.
     */
    private EditText numberField(String hint) { EditText e = new EditText(this); e.setHint(hint); e.setTextSize(20); e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); e.setSingleLine(true); e.setPadding(dp(12), dp(10), dp(12), dp(10)); return e; }
    private EditText textField(String hint) { EditText e = new EditText(this); e.setHint(hint); e.setTextSize(18); e.setMinLines(2); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); e.setPadding(dp(12), dp(10), dp(12), dp(10)); return e; }
    private LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER); return r; }

    /**
     * Width 0 with weight 1 makes the buttons in a row share its width equally, whatever their
     * text length. For example, four tabs each get a quarter minus margins.
     */
    private Button actionButton(String text, int color, View.OnClickListener listener) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(17); b.setTextColor(ink); b.setBackgroundColor(color); b.setOnClickListener(listener); addPressAnimation(b); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(58), 1); p.setMargins(dp(3), dp(3), dp(3), dp(3)); b.setLayoutParams(p); return b;
    }

    private Button wideButton(String text, int bg, int fg) { return wideButton(text, bg, fg, null); }
    /**
     * A width of -1 is MATCH_PARENT, so wide buttons span the whole column at a fixed 60dp height.
     */
    private Button wideButton(String text, int bg, int fg, View.OnClickListener listener) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(20); b.setTextColor(fg); b.setBackgroundColor(bg); b.setOnClickListener(listener); addPressAnimation(b); b.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(60))); return b;
    }


    /**
     * The listener returns false, so the touch still reaches the view's own handling and the click
     * listener fires. Returning true would stop clicks on every animated button.
     */
    private void addPressAnimation(final View view) {
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Shrinks to 92% and fades to 82% on press; the next branch restores both on
                // release or cancel, so an aborted touch does not leave the button small.
                v.animate().scaleX(0.92f).scaleY(0.92f).alpha(0.82f).setDuration(105).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(150).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }
            return false;
        });
    }

    /**
     * Changing the mode keeps the current time window and only redraws.
     */
    private Button chartButton(String text, final String mode) { return actionButton(text, Color.rgb(238, 241, 246), new View.OnClickListener() { public void onClick(View v) { chartMode = mode; chart.invalidate(); } }); }
    /**
     * Changing the range zeroes the viewport so ensureViewport refits it to the new range on the
     * next draw.
     */
    private Button rangeButton(String text, final String range) { return actionButton(text, Color.rgb(248, 244, 232), new View.OnClickListener() { public void onClick(View v) { chartRange = range; chartViewportStartMs = 0; chartViewportEndMs = 0; chart.invalidate(); } }); }

    /**
     * Also resets editingTimeMs, so a later save always appends a new entry instead of replacing
     * one. The time is reset only when resetTime is true.
     */
    private void clearForm(boolean resetTime) { editingTimeMs = -1; pulseField.setText(""); sysField.setText(""); diaField.setText(""); satField.setText(""); noteField.setText(""); if (resetTime) { selectedTimeMs = System.currentTimeMillis(); updateDateButtons(); } status.setText("Wpisz tyle p\u00f3l, ile masz. Reszta mo\u017ce zosta\u0107 pusta."); }

    /**
     * Returns quietly before the UI exists, because both references are null until buildUi has
     * run.
     */
    private void scrollToNewMeasurement() {
        if (rootScroll == null || formAnchor == null) return;
        // Posted so it runs after the pending layout pass, when formAnchor.getTop() holds its real
        // position.
        rootScroll.post(new Runnable() { public void run() {
            // The target sits 8dp above the section title and is clamped at 0 so the scroll never
            // asks for a negative offset.
            rootScroll.smoothScrollTo(0, Math.max(0, formAnchor.getTop() - dp(8)));
            pulseField.requestFocus();
        }});
    }

    /**
     * Flips between the two units that pressureUnit can return and rebuilds so hints and the chart
     * axis follow. Stored values stay in mmHg, so no entry is rewritten.
     */
    private void togglePressureUnit() { String next = "kPa".equals(pressureUnit()) ? "mmHg" : "kPa"; prefs.edit().putString("pressure_unit", next).apply(); toast("Jednostka: " + next); buildUi(); }

    /**
     * Starts from selectedTimeMs and changes only year, month and day. DatePickerDialog reports a
     * zero-based month, which is exactly what Calendar.MONTH expects, so no adjustment is needed.
     */
    private void pickDate() {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(selectedTimeMs);
        new DatePickerDialog(this, (view, year, month, dayOfMonth) -> { Calendar nc = Calendar.getInstance(); nc.setTimeInMillis(selectedTimeMs); nc.set(Calendar.YEAR, year); nc.set(Calendar.MONTH, month); nc.set(Calendar.DAY_OF_MONTH, dayOfMonth); selectedTimeMs = nc.getTimeInMillis(); updateDateButtons(); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Builds a 24-hour picker from two NumberPickers. The formatter pads values to two digits, so
     * 7 shows as 07.
     */
    private void pickTime() {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(selectedTimeMs);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.HORIZONTAL); box.setGravity(Gravity.CENTER); box.setPadding(dp(18), dp(8), dp(18), 0);
        final NumberPicker hourPicker = new NumberPicker(this); hourPicker.setMinValue(0); hourPicker.setMaxValue(23); hourPicker.setValue(c.get(Calendar.HOUR_OF_DAY)); hourPicker.setWrapSelectorWheel(true); hourPicker.setFormatter(value -> String.format(Locale.US, "%02d", value));
        final NumberPicker minutePicker = new NumberPicker(this); minutePicker.setMinValue(0); minutePicker.setMaxValue(59); minutePicker.setValue(c.get(Calendar.MINUTE)); minutePicker.setWrapSelectorWheel(true); minutePicker.setFormatter(value -> String.format(Locale.US, "%02d", value));
        TextView colon = label(":", 30, ink, true); colon.setGravity(Gravity.CENTER); colon.setPadding(dp(10), 0, dp(10), 0);
        box.addView(hourPicker, new LinearLayout.LayoutParams(0, dp(170), 1));
        box.addView(colon, new LinearLayout.LayoutParams(dp(34), dp(170)));
        box.addView(minutePicker, new LinearLayout.LayoutParams(0, dp(170), 1));
        // Keeps the date part and replaces hour and minute, zeroing seconds. Cancel leaves
        // selectedTimeMs unchanged.
        new AlertDialog.Builder(this).setTitle("Wybierz godzin\u0119").setView(box).setPositiveButton("Ustaw", (dialog, which) -> { Calendar nc = Calendar.getInstance(); nc.setTimeInMillis(selectedTimeMs); nc.set(Calendar.HOUR_OF_DAY, hourPicker.getValue()); nc.set(Calendar.MINUTE, minutePicker.getValue()); nc.set(Calendar.SECOND, 0); selectedTimeMs = nc.getTimeInMillis(); updateDateButtons(); }).setNegativeButton("Anuluj", null).show();
    }

    /**
     * Both formats use the Polish locale; for example, the date shows as dd.MM.yyyy and the time
     * as a 24-hour HH:mm.
     */
    private void updateDateButtons() { if (dateButton == null || timeButton == null) return; Date d = new Date(selectedTimeMs); dateButton.setText("Data: " + new SimpleDateFormat("dd.MM.yyyy", new Locale("pl","PL")).format(d)); timeButton.setText("Godzina: " + new SimpleDateFormat("HH:mm", new Locale("pl","PL")).format(d)); }

    /**
     * Empty or unreadable fields become 0, and 0 means "not measured" everywhere else: lists, the
     * chart and the CSV export skip zeros. Pressures are converted to mmHg here, so 16 typed in
     * kPa mode is stored as 120.
     */
    private void saveEntry() {
        int pulse = parseInt(pulseField.getText().toString());
        int sys = parsePressureToMmHg(sysField.getText().toString());
        int dia = parsePressureToMmHg(diaField.getText().toString());
        int sat = parseInt(satField.getText().toString());
        String note = cleanNote(noteField.getText().toString());
        // A save needs at least one non-zero value or a note that survives cleanNote. A note such
        // as "brak saturacji" counts as empty.
        if (pulse == 0 && sys == 0 && dia == 0 && sat == 0 && note.isEmpty()) { toast("Wpisz przynajmniej jedn\u0105 warto\u015b\u0107 albo notatk\u0119."); return; }
        // The entry is appended to the stored array without sorting, because loadEntries sorts on
        // every read. The toast text is chosen before editingTimeMs is reset, since the reset
        // would hide whether this was an edit.
        try { JSONObject e = new JSONObject(); e.put("time", selectedTimeMs); e.put("pulse", pulse); e.put("sys", sys); e.put("dia", dia); e.put("sat", sat); e.put("note", cleanNote(note)); JSONArray old = loadEntriesJson(); if (editingTimeMs > 0) old = withoutEntry(old, editingTimeMs); old.put(e); prefs.edit().putString("entries", old.toString()).apply(); toast(editingTimeMs > 0 ? "Zmieniono pomiar." : "Zapisano pomiar."); editingTimeMs = -1; chartViewportStartMs = 0; chartViewportEndMs = 0; clearForm(true); buildUi(); } catch (Exception ex) { toast("Nie uda\u0142o si\u0119 zapisa\u0107."); }
    }

    /**
     * Never returns null. A missing key yields the "[]" default, and text that fails to parse also
     * becomes an empty array, so callers can iterate without checks.
     */
    private JSONArray loadEntriesJson() { try { return new JSONArray(prefs.getString("entries", "[]")); } catch (Exception e) { return new JSONArray(); } }

    /**
     * Keeps only entries whose time differs, so every entry sharing that time is removed. Items
     * that are not JSON objects are dropped as well.
     */
    private JSONArray withoutEntry(JSONArray old, long timeToRemove) { JSONArray clean = new JSONArray(); for (int i = 0; i < old.length(); i++) { JSONObject o = old.optJSONObject(i); if (o == null) continue; long t = o.optLong("time", 0); if (t != timeToRemove) clean.put(o); } return clean; }
    /**
     * Reads the current store instead of a cached list, then rebuilds so the last-entries list and
     * the chart drop the point.
     */
    private void deleteEntry(long timeToRemove) { JSONArray clean = withoutEntry(loadEntriesJson(), timeToRemove); prefs.edit().putString("entries", clean.toString()).apply(); toast("Usuni\u0119to pomiar."); editingTimeMs = -1; chartViewportStartMs = 0; chartViewportEndMs = 0; buildUi(); }

    /**
     * The old entry is removed by its original time and the new one appended with the possibly
     * changed time. Moving a reading to another moment therefore needs no separate delete.
     */
    private void saveEditedEntry(long oldTime, long newTime, int pulse, int sys, int dia, int sat, String note) {
        try { JSONObject e = new JSONObject(); e.put("time", newTime); e.put("pulse", pulse); e.put("sys", sys); e.put("dia", dia); e.put("sat", sat); e.put("note", cleanNote(note)); JSONArray next = withoutEntry(loadEntriesJson(), oldTime); next.put(e); prefs.edit().putString("entries", next.toString()).apply(); chartViewportStartMs = 0; chartViewportEndMs = 0; buildUi(); toast("Zmieniono pomiar."); } catch (Exception ex) { toast("Nie uda\u0142o si\u0119 zmieni\u0107."); }
    }

    /**
     * Shows a confirmation dialog and deletes by time only after the positive button.
     */
    private void confirmDelete(final long timeMs) { new AlertDialog.Builder(this).setTitle("Usun\u0105\u0107 pomiar?").setMessage("Tego nie da si\u0119 cofn\u0105\u0107.").setPositiveButton("Usu\u0144", (dialog, which) -> deleteEntry(timeMs)).setNegativeButton("Anuluj", null).show(); }

    /**
     * The new time is held in a one-element array because the lambdas and listeners below must
     * change it, and captured locals in Java are effectively final.
     */
    private void showEditDialog(final Measure m) {
        final long oldTime = m.time; final long[] newTime = new long[] { m.time }; LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), dp(8), dp(18), 0);
        final Button dateBtn = wideButton("", softBlue, ink); final Button timeBtn = wideButton("", softBlue, ink);
        Runnable updateBtns = () -> { Date d = new Date(newTime[0]); dateBtn.setText("Data: " + new SimpleDateFormat("dd.MM.yyyy", new Locale("pl","PL")).format(d)); timeBtn.setText("Godzina: " + new SimpleDateFormat("HH:mm", new Locale("pl","PL")).format(d)); }; updateBtns.run();
        dateBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(newTime[0]); new DatePickerDialog(MainActivity.this, (view, year, month, dayOfMonth) -> { Calendar nc = Calendar.getInstance(); nc.setTimeInMillis(newTime[0]); nc.set(Calendar.YEAR, year); nc.set(Calendar.MONTH, month); nc.set(Calendar.DAY_OF_MONTH, dayOfMonth); newTime[0] = nc.getTimeInMillis(); updateBtns.run(); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show(); }});
        timeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickDialogTime(newTime, updateBtns); }});
        final EditText pulse = numberField("T\u0119tno (BPM)"); final EditText sys = numberField("Ci\u015bnienie skurczowe (" + pressureUnit() + ")"); final EditText dia = numberField("Ci\u015bnienie rozkurczowe (" + pressureUnit() + ")"); final EditText sat = numberField("Saturacja (%)"); final EditText note = textField("Notatka");
        // Values are shown in the current unit, and zeros become empty fields. Saving an untouched
        // field therefore gives back 0, not the string "0".
        pulse.setText(valueText(m.pulse)); sys.setText(formatPressure(m.sys)); dia.setText(formatPressure(m.dia)); sat.setText(valueText(m.sat)); note.setText(m.note);
        box.addView(dateBtn); box.addView(timeBtn); box.addView(pulse); box.addView(sys); box.addView(dia); box.addView(sat); box.addView(note);
        // Buttons are created with null listeners, because AlertDialog.getButton returns them only
        // after show(). Real handlers are attached on the next lines.
        AlertDialog d = new AlertDialog.Builder(this).setTitle("Edytuj pomiar").setView(box).setPositiveButton("Zapisz", null).setNegativeButton("Anuluj", null).setNeutralButton("Usu\u0144", null).show();
        // Parses each field the same way saveEntry does, so kPa input is converted back to mmHg
        // before storing.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saveEditedEntry(oldTime, newTime[0], parseInt(pulse.getText().toString()), parsePressureToMmHg(sys.getText().toString()), parsePressureToMmHg(dia.getText().toString()), parseInt(sat.getText().toString()), cleanNote(note.getText().toString())); d.dismiss(); }});
        // Deletes by the time the dialog was opened with, not by any newly picked time, because
        // only the old time exists in the store.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { new AlertDialog.Builder(MainActivity.this).setTitle("Usun\u0105\u0107 pomiar?").setMessage("Tego nie da si\u0119 cofn\u0105\u0107.").setPositiveButton("Usu\u0144", (dialog, which) -> { deleteEntry(oldTime); d.dismiss(); }).setNegativeButton("Anuluj", null).show(); }});
    }

    /**
     * Same picker as pickTime, but it writes into target[0] and then runs the after callback, so
     * the edit dialog can refresh its own buttons without touching selectedTimeMs.
     */
    private void pickDialogTime(final long[] target, final Runnable after) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(target[0]); LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.HORIZONTAL); box.setGravity(Gravity.CENTER); box.setPadding(dp(18), dp(8), dp(18), 0); final NumberPicker hourPicker = new NumberPicker(this); hourPicker.setMinValue(0); hourPicker.setMaxValue(23); hourPicker.setValue(c.get(Calendar.HOUR_OF_DAY)); hourPicker.setFormatter(value -> String.format(Locale.US, "%02d", value)); final NumberPicker minutePicker = new NumberPicker(this); minutePicker.setMinValue(0); minutePicker.setMaxValue(59); minutePicker.setValue(c.get(Calendar.MINUTE)); minutePicker.setFormatter(value -> String.format(Locale.US, "%02d", value)); TextView colon = label(":", 30, ink, true); colon.setGravity(Gravity.CENTER); box.addView(hourPicker, new LinearLayout.LayoutParams(0, dp(170), 1)); box.addView(colon, new LinearLayout.LayoutParams(dp(34), dp(170))); box.addView(minutePicker, new LinearLayout.LayoutParams(0, dp(170), 1));
        new AlertDialog.Builder(this).setTitle("Wybierz godzin\u0119").setView(box).setPositiveButton("Ustaw", (dialog, which) -> { Calendar nc = Calendar.getInstance(); nc.setTimeInMillis(target[0]); nc.set(Calendar.HOUR_OF_DAY, hourPicker.getValue()); nc.set(Calendar.MINUTE, minutePicker.getValue()); nc.set(Calendar.SECOND, 0); target[0] = nc.getTimeInMillis(); after.run(); }).setNegativeButton("Anuluj", null).show();
    }

    /**
     * Turns the stored array into Measure objects sorted by ascending time. Missing fields default
     * to 0 and a missing note to "", so an entry without "time" sorts first at epoch 0.
     */
    private ArrayList<Measure> loadEntries() { ArrayList<Measure> list = new ArrayList<>(); JSONArray arr = loadEntriesJson(); for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) list.add(new Measure(o.optLong("time"), o.optInt("pulse"), o.optInt("sys"), o.optInt("dia"), o.optInt("sat"), o.optString("note", ""))); } Collections.sort(list, (a,b) -> Long.compare(a.time, b.time)); return list; }

    /**
     * Lists at most the five newest entries, newest first. With seven entries, start is 2 and i
     * runs from 6 down to 2. Zero values are left out, and pressures follow the current unit.
     */
    private String lastEntriesText() { ArrayList<Measure> list = loadEntries(); if (list.isEmpty()) return "Brak zapisanych pomiar\u00f3w."; StringBuilder b = new StringBuilder("Ostatnie pomiary:\n"); SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", new Locale("pl","PL")); int start = Math.max(0, list.size() - 5); for (int i = list.size() - 1; i >= start; i--) { Measure m = list.get(i); b.append(sdf.format(new Date(m.time))).append("  "); if (m.pulse > 0) b.append(m.pulse).append(" BPM  "); if (m.sys > 0 || m.dia > 0) b.append(formatPressure(m.sys)).append("/").append(formatPressure(m.dia)).append(" ").append(pressureUnit()).append("  "); if (m.sat > 0) b.append(m.sat).append("%  "); if (!m.note.isEmpty()) b.append("- ").append(m.note); b.append("\n"); } return b.toString(); }

    /**
     * The item index picks the action: 0 imports a file, 1 photographs a notebook and 2 exports.
     */
    private void showImportExport() { String[] items = new String[] { "Import CSV / Excel", "Import ze zdj\u0119cia ksi\u0105\u017ceczki", "Eksport CSV" }; new AlertDialog.Builder(this).setTitle("Import / Eksport").setItems(items, (d,w) -> { if (w == 0) openImportFile(); if (w == 1) takeImportPhoto(); if (w == 2) exportCsv(); }).show(); }

    private void openImportFile() { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "text/*", "text/csv", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" }); startActivityForResult(i, REQ_IMPORT_FILE); }
    /**
     * importPhotoMode is set before the camera check, so a missing camera app leaves it true until
     * takePhoto or a finished import photo clears it. The photo goes to its own cache file,
     * separate from the single-reading photo.
     */
    private void takeImportPhoto() { if (!hasInternet()) { toast("Brak internetu. Import zdj\u0119cia wymaga AI."); return; } importPhotoMode = true; Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); if (i.resolveActivity(getPackageManager()) == null) { toast("Nie znaleziono aplikacji aparatu."); return; } File f = new File(getCacheDir(), "pomiar-serca-import.jpg"); pendingPhotoUri = FileProvider.getUriForFile(this, "com.lanbezo.app.fileprovider", f); i.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); startActivityForResult(i, REQ_IMPORT_PHOTO); }
    /**
     * Only asks the user where to save. The file is written in onActivityResult through writeCsv.
     */
    private void exportCsv() { Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("text/csv"); i.putExtra(Intent.EXTRA_TITLE, "pomiar-serca-export.csv"); startActivityForResult(i, REQ_EXPORT_FILE); }

    /**
     * Columns are always in mmHg, whatever the display unit, and zeros become empty cells. The
     * note is always quoted, with inner quotes doubled, so a comma in a note stays in one column:
     * po "spacerze" becomes "po ""spacerze""". The header matches parseCsvLocally's keywords, so
     * an export can be imported again.
     */
    private void writeCsv(Uri uri) { try { OutputStream out = getContentResolver().openOutputStream(uri); if (out == null) throw new Exception("brak pliku"); StringBuilder b = new StringBuilder(); b.append("data,tetno_bpm,cisnienie_skurczowe_mmhg,cisnienie_rozkurczowe_mmhg,saturacja_proc,notatka\n"); SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("pl","PL")); for (Measure m : loadEntries()) { b.append(sdf.format(new Date(m.time))).append(","); b.append(m.pulse > 0 ? m.pulse : "").append(","); b.append(m.sys > 0 ? m.sys : "").append(","); b.append(m.dia > 0 ? m.dia : "").append(","); b.append(m.sat > 0 ? m.sat : "").append(","); b.append("\"").append(m.note.replace("\"", "\"\"")).append("\"").append("\n"); } out.write(b.toString().getBytes("UTF-8")); out.close(); toast("Eksport zapisany."); } catch (Exception e) { toast("Eksport nie zadzia\u0142a\u0142."); } }

    /**
     * Runs entirely off the UI thread, including the merge, which reads the store to find times
     * already in use. The AI is asked only when the local parsers find no rows. The confirm dialog
     * is shown back on the UI thread.
     */
    private void importFile(final Uri uri) { if (aiBusy) { toast("AI ju\u017c pracuje."); return; } showLoading("Importuj\u0119 dane..."); new Thread(() -> { try { String text = readImportText(uri); JSONArray imported = parseCsvLocally(text); if (imported.length() == 0) { if (!hasInternet()) throw new Exception("AI potrzebuje internetu"); imported = callImportAi(text, null); } ImportResult result = mergeImportedEntries(imported); runOnUiThread(() -> { hideLoading(); showImportConfirm(result); }); } catch (Exception e) { runOnUiThread(() -> { hideLoading(); status.setText("Import nie zadzia\u0142a\u0142: " + e.getMessage()); }); } }).start(); }

    /**
     * Reads up to about 240000 bytes; the loop stops after the chunk that crosses the limit. The
     * format is chosen in a fixed order: the legacy Excel signature, name or MIME type first, then
     * a ZIP-style "PK" start or spreadsheetml name or MIME for xlsx, and otherwise UTF-8 text
     * capped near 120000 characters. A ".xlsx" name does not end with ".xls", so the first test
     * does not catch it.
     */
    private String readImportText(Uri uri) throws Exception { InputStream in = getContentResolver().openInputStream(uri); if (in == null) throw new Exception("brak pliku"); ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int n; while ((n = in.read(chunk)) != -1 && byteBuffer.size() < 240000) byteBuffer.write(chunk, 0, n); in.close(); byte[] data = byteBuffer.toByteArray(); String uriText = uri.toString().toLowerCase(Locale.US); String name = getImportDisplayName(uri).toLowerCase(Locale.US); String mime = getContentResolver().getType(uri); boolean looksXls = data.length >= 4 && (data[0] & 0xff) == 0xd0 && (data[1] & 0xff) == 0xcf && (data[2] & 0xff) == 0x11 && (data[3] & 0xff) == 0xe0; boolean looksXlsx = data.length >= 2 && data[0] == 'P' && data[1] == 'K'; if (looksXls || uriText.endsWith(".xls") || name.endsWith(".xls") || (mime != null && mime.contains("ms-excel"))) return readXlsText(new ByteArrayInputStream(data)); if (uriText.endsWith(".xlsx") || name.endsWith(".xlsx") || uriText.contains("spreadsheetml") || looksXlsx || (mime != null && mime.contains("spreadsheetml"))) return readXlsxText(new ByteArrayInputStream(data)); BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8")); StringBuilder b = new StringBuilder(); String line; while ((line = br.readLine()) != null && b.length() < 120000) b.append(line).append("\n"); br.close(); return b.toString(); }

    /**
     * Returns "" when the provider gives no row, no display-name column or throws, so callers can
     * lower-case the result without a null check.
     */
    private String getImportDisplayName(Uri uri) { Cursor c = null; try { c = getContentResolver().query(uri, null, null, null, null); if (c != null && c.moveToFirst()) { int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (idx >= 0) return c.getString(idx); } } catch (Exception ignored) { } finally { if (c != null) c.close(); } return ""; }

    /**
     * Keeps only shared strings and worksheet XML and replaces every tag with a space. Cell values
     * therefore come out separated by spaces, not commas or semicolons. Lines without those
     * characters give the local parsers no columns, and importFile then falls back to the AI.
     */
    private String readXlsxText(InputStream in) throws Exception { ZipInputStream zip = new ZipInputStream(in); ZipEntry e; StringBuilder b = new StringBuilder(); while ((e = zip.getNextEntry()) != null && b.length() < 120000) { String name = e.getName(); if (name.contains("sharedStrings") || name.contains("worksheets/sheet")) { BufferedReader br = new BufferedReader(new InputStreamReader(zip, "UTF-8")); String line; while ((line = br.readLine()) != null && b.length() < 120000) b.append(line.replaceAll("<[^>]+>", " ")).append("\n"); } zip.closeEntry(); } zip.close(); return b.toString(); }

    /**
     * Writes each row as comma-joined cell text. Commas inside cells become dots, so a decimal
     * comma such as 16,5 cannot split into an extra column.
     */
    private String readXlsText(InputStream in) throws Exception { Workbook wb = Workbook.getWorkbook(in); StringBuilder b = new StringBuilder(); for (int s = 0; s < wb.getNumberOfSheets() && b.length() < 120000; s++) { Sheet sh = wb.getSheet(s); for (int r = 0; r < sh.getRows() && b.length() < 120000; r++) { for (int c = 0; c < sh.getColumns(); c++) { Cell cell = sh.getCell(c, r); if (c > 0) b.append(","); b.append(cell.getContents().replace(",", ".")); } b.append("\n"); } } wb.close(); return b.toString(); }

    /**
     * Maps columns by header keywords, checked in a fixed order so the first match wins. A header
     * containing "data" is always the date, even if it also names a value. The app's own export
     * header maps fully: "tetno" gives pulse, "skur" systolic, "rozkur" diastolic, "sat"
     * saturation and "not" the note. Rows with no values are dropped, failing rows are skipped,
     * and if no row survives the same lines are tried again without headers.
     */
    private JSONArray parseCsvLocally(String text) { JSONArray arr = new JSONArray(); String[] lines = text.split("\\r?\\n"); if (lines.length < 2) return arr; String[] header = splitCsvLine(lines[0]); for (int i = 1; i < lines.length; i++) { String[] cols = splitCsvLine(lines[i]); if (cols.length < 2) continue; try { JSONObject e = new JSONObject(); String date = "", time = ""; e.put("pulse", 0); e.put("sys", 0); e.put("dia", 0); e.put("sat", 0); e.put("note", ""); for (int c = 0; c < cols.length; c++) { String h = c < header.length ? header[c].toLowerCase(Locale.US) : ""; String v = cols[c].trim().replaceAll("^\"(.*)\"$", "$1").replace("\"\"", "\""); if (h.contains("data") || h.contains("date")) date = v; else if (h.contains("godz") || h.contains("czas") || h.contains("time")) time = v; else if (h.contains("tetno") || h.contains("t\u0119tno") || h.contains("pulse") || h.contains("bpm")) e.put("pulse", parseInt(v)); else if (h.contains("skur") || h.contains("sys")) e.put("sys", parseInt(v)); else if (h.contains("rozkur") || h.contains("dia")) e.put("dia", parseInt(v)); else if (h.contains("sat")) e.put("sat", parseInt(v)); else if (h.contains("not") || h.contains("note")) e.put("note", cleanNote(v)); } e.put("time", parseImportDate((date + " " + time).trim())); if (e.optLong("time") == 0) e.put("time", System.currentTimeMillis()); if (e.optInt("pulse") > 0 || e.optInt("sys") > 0 || e.optInt("dia") > 0 || e.optInt("sat") > 0 || !e.optString("note").isEmpty()) arr.put(e); } catch (Exception ignored) { } } if (arr.length() > 0) return arr; return parseTableRowsLocally(lines); }

    /**
     * Reads header-less table rows. The first cell that looks like a date anchors the row, and the
     * following cells are taken as time, systolic, diastolic, pulse and note, in that order.
     */
    private JSONArray parseTableRowsLocally(String[] lines) {
        JSONArray arr = new JSONArray();
        for (String line : lines) {
            String[] cols = splitCsvLine(line);
            int dateIdx = -1;
            for (int i = 0; i < cols.length; i++) {
                if (looksLikeDate(cols[i])) { dateIdx = i; break; }
            }
            if (dateIdx < 0) continue;
            try {
                JSONObject e = new JSONObject();
                String date = cols[dateIdx].trim();
                String time = dateIdx + 1 < cols.length ? cols[dateIdx + 1].trim() : "";
                int sys = dateIdx + 2 < cols.length ? parseInt(cols[dateIdx + 2]) : 0;
                int dia = dateIdx + 3 < cols.length ? parseInt(cols[dateIdx + 3]) : 0;
                int pulse = dateIdx + 4 < cols.length ? parseInt(cols[dateIdx + 4]) : 0;
                String note = dateIdx + 5 < cols.length ? cols[dateIdx + 5].trim() : "";
                // Both pressures must lie in plausible ranges or the whole row is skipped. This
                // also drops rows without any pressure, since their value parses to 0.
                if (sys < 40 || sys > 260 || dia < 30 || dia > 180) continue;
                // An implausible pulse clears only the pulse and keeps the row; for example 300
                // becomes 0 while the pressures stay.
                if (pulse > 0 && (pulse < 30 || pulse > 220)) pulse = 0;
                // Saturation is not read in this layout, and the time falls back to now when
                // parseImportDate cannot read the text.
                e.put("time", parseImportDate((date + " " + time).trim()));
                e.put("pulse", pulse);
                e.put("sys", sys);
                e.put("dia", dia);
                e.put("sat", 0);
                e.put("note", cleanNote(note));
                arr.put(e);
            } catch (Exception ignored) { }
        }
        return arr;
    }

    /**
     * Accepts only a whole cell of day, month and year joined by dots, slashes or dashes, with a
     * two- to four-digit year, so "05.03.24" matches but "2024-03-05" does not.
     */
    private boolean looksLikeDate(String value) {
        if (value == null) return false;
        String v = value.trim();
        return v.matches("\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}");
    }

    /**
     * Splits on a comma or semicolon only when an even number of quotes follows it to the end of
     * the line, i.e. outside quoted text. For example, a,"b,c",d gives three fields. The -1 limit
     * keeps trailing empty fields, and the quotes stay on the field for the caller to strip.
     */
    private String[] splitCsvLine(String line) { return line.split("[,;](?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1); }

    private long parseImportDate(String raw) {
        // Squeezes whitespace, then turns a time such as "14.30" or "14,30" that follows a space
        // into "14:30", so the dotted time is not read as part of a date.
        String s = raw.trim().replaceAll("\\s+", " ").replaceAll("(?<=\\s)(\\d{1,2})[.,](\\d{1,2})(?=$|\\s)", "$1:$2");
        // Day-first date with an optional hour, minute and second. The lookbehind blocks a match
        // that starts inside a longer number, so ISO text such as yyyy-MM-dd does not match here
        // and is handled by the format list below.
        Pattern p = Pattern.compile("(?<!\\d)(\\d{1,2})[./-](\\d{1,2})[./-](\\d{2,4})(?:\\s+(\\d{1,2})(?:[:.,\\s]+(\\d{1,2})(?::(\\d{1,2}))?)?)?");
        Matcher m = p.matcher(s);
        if (m.find()) {
            try {
                int day = parseInt(m.group(1));
                int month = parseInt(m.group(2));
                int year = parseInt(m.group(3));
                int hour = m.group(4) == null ? 0 : parseInt(m.group(4));
                String minuteText = m.group(5) == null ? "0" : m.group(5);
                // A one-digit minute gets a trailing zero, so "14:3" reads as 14:30, not 14:03.
                if (minuteText.length() == 1) minuteText += "0";
                int minute = parseInt(minuteText);
                int second = m.group(6) == null ? 0 : parseInt(m.group(6));
                // Two-digit years are placed in the 2000s, so 24 becomes 2024 and 99 becomes 2099.
                if (year < 100) year += 2000;
                // Day and month are checked only against 1-31 and 1-12, and Calendar's default
                // lenient mode then settles days that do not exist in the month. Failing values
                // fall through to the format list.
                if (day >= 1 && day <= 31 && month >= 1 && month <= 12 && hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
                    // getInstance starts from the current moment in the default time zone. Every
                    // field down to milliseconds is set, so nothing from now leaks into the
                    // result.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month - 1);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, second);
                    cal.set(Calendar.MILLISECOND, 0);
                    return cal.getTimeInMillis();
                }
            } catch (Exception ignored) { }
        }
        // Longer patterns come first because SimpleDateFormat.parse(String) accepts a matching
        // prefix and ignores the rest. If "yyyy-MM-dd" were tried first, it would succeed on
        // "yyyy-MM-dd HH:mm" text and drop the time.
        String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd H:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd H:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy H:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy H:mm", "dd.MM.yyyy", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy H:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy H:mm", "dd/MM/yyyy" };
        for (String f : formats) { try { return new SimpleDateFormat(f, new Locale("pl","PL")).parse(s.trim()).getTime(); } catch (Exception ignored) { } }
        // Unreadable text yields the current time, never 0, so such entries land at the moment of
        // import.
        return System.currentTimeMillis();
    }

    /**
     * Filled on the import thread and read on the UI thread. entries holds what commitImportResult
     * will append, and lines holds the preview text shown in the confirm and report dialogs.
     */
    private static class ImportResult { int added = 0; int skipped = 0; final JSONArray entries = new JSONArray(); final StringBuilder lines = new StringBuilder(); }

    /**
     * Local parsers give time as a number, while the AI schema gives it as text, so both forms are
     * accepted. Entries with no value and a blank note are counted as skipped. Time is the entry
     * key, so a time already taken by a stored or imported entry is moved on by a millisecond.
     */
    private ImportResult mergeImportedEntries(JSONArray imported) throws Exception { ImportResult r = new ImportResult(); HashSet<Long> used = new HashSet<>(); for (Measure m : loadEntries()) used.add(m.time); for (int i = 0; i < imported.length(); i++) { JSONObject o = imported.optJSONObject(i); if (o == null) continue; JSONObject e = new JSONObject(); long t = o.opt("time") instanceof Number ? o.optLong("time") : parseImportDate(o.optString("time", "")); if (t <= 0) t = System.currentTimeMillis(); while (!used.add(t)) t++; e.put("time", t); e.put("pulse", o.optInt("pulse")); e.put("sys", o.optInt("sys")); e.put("dia", o.optInt("dia")); e.put("sat", o.optInt("sat")); e.put("note", cleanNote(o.optString("note", ""))); if (e.optInt("pulse") == 0 && e.optInt("sys") == 0 && e.optInt("dia") == 0 && e.optInt("sat") == 0 && e.optString("note", "").trim().isEmpty()) { r.skipped++; continue; } r.entries.put(e); r.added++; r.lines.append(importLine(e)).append("\n"); } return r; }

    /**
     * Imported entries are appended as they are, without a check for duplicates of existing
     * entries. loadEntries sorts on read, so order here does not matter. Resetting the viewport lets
     * the chart refit to the new data.
     */
    private void commitImportResult(ImportResult r) throws Exception { JSONArray old = loadEntriesJson(); for (int i = 0; i < r.entries.length(); i++) { JSONObject e = r.entries.optJSONObject(i); if (e != null) old.put(e); } prefs.edit().putString("entries", old.toString()).apply(); chartViewportStartMs = 0; chartViewportEndMs = 0; }

    /**
     * Even with nothing to add the dialog offers to confirm. Committing then appends nothing but
     * still rewrites the store and rebuilds. Rejecting writes nothing, since merging only built
     * the result in memory.
     */
    private void showImportConfirm(final ImportResult result) { String msg; if (result.added == 0) msg = "Nie znaleziono \u017cadnych wpis\u00f3w do dodania.\n\nPomini\u0119to pustych/nieczytelnych: " + result.skipped; else msg = "Znaleziono wpis\u00f3w: " + result.added + "\nPomini\u0119to pustych/nieczytelnych: " + result.skipped + "\n\n" + result.lines.toString(); new AlertDialog.Builder(this).setTitle("Zatwierd\u017a import").setMessage(msg).setPositiveButton("Zatwierd\u017a", (dlg, w) -> { try { commitImportResult(result); buildUi(); showImportReport(result); } catch (Exception e) { status.setText("Nie uda\u0142o si\u0119 zapisa\u0107 importu: " + e.getMessage()); } }).setNegativeButton("Odrzu\u0107", (dlg, w) -> toast("Import odrzucony.")).show(); }

    /**
     * Always prints pressures in mmHg, unlike lastEntriesText, because it shows the stored values
     * directly from the JSON.
     */
    private String importLine(JSONObject e) { SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", new Locale("pl","PL")); StringBuilder b = new StringBuilder(); b.append(sdf.format(new Date(e.optLong("time")))).append("  "); if (e.optInt("pulse") > 0) b.append(e.optInt("pulse")).append(" BPM  "); if (e.optInt("sys") > 0 || e.optInt("dia") > 0) b.append(e.optInt("sys")).append("/").append(e.optInt("dia")).append(" mmHg  "); if (e.optInt("sat") > 0) b.append(e.optInt("sat")).append("%  "); if (!e.optString("note","").isEmpty()) b.append("- ").append(e.optString("note")); return b.toString(); }

    /**
     * Repeats the counts and lines from the confirm step, since commitImportResult does not change
     * the result.
     */
    private void showImportReport(ImportResult result) { String msg; if (result.added == 0) msg = "Nie dodano \u017cadnych wpis\u00f3w.\n\nPomini\u0119to pustych/nieczytelnych: " + result.skipped; else msg = "Dodano wpis\u00f3w: " + result.added + "\nPomini\u0119to pustych/nieczytelnych: " + result.skipped + "\n\n" + result.lines.toString(); new AlertDialog.Builder(this).setTitle("Raport importu").setMessage(msg).setPositiveButton("OK", null).show(); }

    /**
     * The unit buttons save the unit straight away, even if the dialog is cancelled, and rebuild
     * the UI so field hints and the chart use the new unit. Saving rebuilds it too.
     */
    private void showProfile() { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), dp(8), dp(18), 0); EditText age = numberField("Wiek (opcjonalnie)"); age.setText(prefs.getString("profile_age", "")); box.addView(age); EditText weight = numberField("Waga kg (opcjonalnie)"); weight.setText(prefs.getString("profile_weight", "")); box.addView(weight); TextView u = label("Jednostka ci\u015bnienia", 16, ink, true); u.setPadding(0, dp(12), 0, dp(4)); box.addView(u); LinearLayout units = row(); Button mm = actionButton("mmHg", softBlue, null); Button kpa = actionButton("kPa", softBlue, null); mm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { prefs.edit().putString("pressure_unit", "mmHg").apply(); buildUi(); toast("Wybrano mmHg"); }}); kpa.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { prefs.edit().putString("pressure_unit", "kPa").apply(); buildUi(); toast("Wybrano kPa"); }}); units.addView(mm); units.addView(kpa); box.addView(units); new AlertDialog.Builder(this).setTitle("Profil").setView(box).setPositiveButton("Zapisz", (d,w) -> { prefs.edit().putString("profile_age", age.getText().toString().trim()).putString("profile_weight", weight.getText().toString().trim()).apply(); buildUi(); }).setNegativeButton("Anuluj", null).show(); }

    /**
     * Needs a network connection and at least two entries. The reply is stripped of bold markers
     * before display, and an error message goes to the status line instead of a dialog.
     */
    private void startAiSummary() { if (aiBusy) { toast("AI ju\u017c pracuje."); return; } if (!hasInternet()) { toast("Brak internetu. Podsumowanie AI wymaga po\u0142\u0105czenia."); return; } ArrayList<Measure> data = loadEntries(); if (data.size() < 2) { toast("Dodaj przynajmniej dwa pomiary."); return; } showLoading("AI tworzy podsumowanie..."); new Thread(() -> { try { String summary = cleanAiText(callSummaryAi(data)); runOnUiThread(() -> { hideLoading(); new AlertDialog.Builder(this).setTitle("Podsumowanie AI").setMessage(summary).setPositiveButton("OK", null).show(); }); } catch (Exception e) { runOnUiThread(() -> { hideLoading(); status.setText("Podsumowanie nie zadzia\u0142a\u0142o: " + e.getMessage()); }); } }).start(); }

    /**
     * Sends every stored entry with Polish keys and pressures in mmHg; zeros are sent as 0. The
     * profile age and weight go as the raw stored strings, which may be empty. The display unit is
     * sent separately so the reply can refer to it. The output is limited to 900 tokens.
     */
    private String callSummaryAi(ArrayList<Measure> data) throws Exception { JSONObject payload = new JSONObject(); payload.put("wiek", prefs.getString("profile_age", "")); payload.put("waga_kg", prefs.getString("profile_weight", "")); payload.put("jednostka_cisnienia_w_aplikacji", pressureUnit()); JSONArray arr = new JSONArray(); SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("pl","PL")); for (Measure m : data) { JSONObject o = new JSONObject(); o.put("data", sdf.format(new Date(m.time))); o.put("tetno_bpm", m.pulse); o.put("cisnienie_skurczowe_mmhg", m.sys); o.put("cisnienie_rozkurczowe_mmhg", m.dia); o.put("saturacja_proc", m.sat); o.put("notatka", m.note); arr.put(o); } payload.put("pomiary", arr); String prompt = "Przeanalizuj dziennik pomiar\u00f3w. Odpowiedz po polsku zwyk\u0142ym tekstem, bez markdown, bez gwiazdek, bez pogrubie\u0144. Nie dawaj wniosku do ka\u017cdego pomiaru. Wybierz tylko kilka konkretnych obserwacji, je\u015bli naprawd\u0119 s\u0105 poparte danymi. Nie twierd\u017a, \u017ce dany dzie\u0144 tygodnia lub godzina jest najlepsza, je\u015bli danych jest ma\u0142o. Przy s\u0142abych sygna\u0142ach napisz wprost, \u017ce to tylko s\u0142aba obserwacja. Struktura odpowiedzi: najpierw 3-6 konkretnych punkt\u00f3w z datami albo zakresami dat, potem jedno d\u0142u\u017csze ko\u0144cowe podsumowanie. Nie diagnozuj. Dane: " + payload.toString(); return callTextAi(prompt, 900); }

    /**
     * Sends a plain string input and reads the whole response with a "\A" delimiter. On a status
     * of 400 or more it drains the error stream before throwing. The reply text comes from
     * "output_text" if present, otherwise from all "content" parts joined in order, and an empty
     * result throws.
     */
    private String callTextAi(String prompt, int maxTokens) throws Exception { JSONObject body = new JSONObject().put("model", MODEL).put("max_output_tokens", maxTokens).put("input", prompt); URL url = new URL(prefs.getString("api_url", "https://api.openai.com/v1/responses")); HttpURLConnection conn = (HttpURLConnection) url.openConnection(); conn.setRequestMethod("POST"); conn.setRequestProperty("Authorization", "Bearer " + OPENAI_API_KEY); conn.setRequestProperty("Content-Type", "application/json"); conn.setConnectTimeout(20000); conn.setReadTimeout(60000); conn.setDoOutput(true); OutputStream os = conn.getOutputStream(); os.write(body.toString().getBytes("UTF-8")); os.close(); Scanner s = new Scanner(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream(), "UTF-8"); String resp = s.useDelimiter("\\A").hasNext() ? s.next() : ""; s.close(); if (conn.getResponseCode() >= 400) throw new Exception("b\u0142\u0105d API " + conn.getResponseCode()); JSONObject json = new JSONObject(resp); String direct = json.optString("output_text", ""); if (!direct.isEmpty()) return direct; JSONArray output = json.optJSONArray("output"); if (output != null) { StringBuilder out = new StringBuilder(); for (int i = 0; i < output.length(); i++) { JSONObject item = output.optJSONObject(i); if (item == null) continue; JSONArray content = item.optJSONArray("content"); if (content == null) continue; for (int j = 0; j < content.length(); j++) { JSONObject c = content.optJSONObject(j); if (c != null) out.append(c.optString("text", "")); } } if (out.length() > 0) return out.toString(); } throw new Exception("brak tekstu w odpowiedzi"); }

    /**
     * Checks only that an active network reports itself connected; a connected network that cannot
     * reach the endpoint still passes, and that failure surfaces later as an exception.
     */
    private boolean hasInternet() { ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); if (cm == null) return false; NetworkInfo info = cm.getActiveNetworkInfo(); return info != null && info.isConnected(); }
    /**
     * Defaults to "mmHg" when no unit is stored. Callers compare against "kPa" only, so any other
     * stored value behaves as mmHg.
     */
    private String pressureUnit() { return prefs.getString("pressure_unit", "mmHg"); }
    /**
     * Returns 0 when no age is stored, which drawReferenceRanges treats as "no age set".
     */
    private int profileAge() { return parseInt(prefs.getString("profile_age", "")); }

    /**
     * Keeps decimals, unlike parseInt. In kPa mode, 16.5 becomes 123.76 and rounds to 124 mmHg. In
     * mmHg mode, 120 stays 120. Empty or non-positive input gives 0, meaning not measured.
     */
    private int parsePressureToMmHg(String s) { double v = parseDouble(s); if (v <= 0) return 0; if ("kPa".equals(pressureUnit())) return (int) Math.round(v * 7.50062); return (int) Math.round(v); }
    /**
     * Returns "" for 0 so empty readings stay blank. kPa is shown with one decimal and a dot,
     * because Locale.US fixes the separator, so parseDouble reads it back: 120 mmHg shows as 16.0
     * and saves again as 120.
     */
    private String formatPressure(int mmHg) { if (mmHg <= 0) return ""; if ("kPa".equals(pressureUnit())) return String.format(Locale.US, "%.1f", mmHg / 7.50062); return String.valueOf(mmHg); }

    /**
     * The network check comes before the camera because the photo is useless without the AI call
     * that follows.
     */
    private void takePhoto() { importPhotoMode = false; if (!hasInternet()) { toast("Brak internetu. Zdj\u0119cie z AI wymaga po\u0142\u0105czenia."); return; } Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); if (i.resolveActivity(getPackageManager()) == null) { toast("Nie znaleziono aplikacji aparatu."); return; } File f = new File(getCacheDir(), "pomiar-serca-foto.jpg"); pendingPhotoUri = FileProvider.getUriForFile(this, "com.lanbezo.app.fileprovider", f); i.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); startActivityForResult(i, REQ_PHOTO); }

    /**
     * Without the microphone permission it only asks for it. onRequestPermissionsResult calls this
     * method again once the permission is granted. The recognizer is set to Polish free-form
     * speech.
     */
    private void startSpeech() { if (!hasInternet()) { toast("Brak internetu. M\u00f3wienie z AI wymaga po\u0142\u0105czenia."); return; } if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_AUDIO_PERMISSION); return; } Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pl-PL"); i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Powiedz pomiar, na przyk\u0142ad: t\u0119tno 72, ci\u015bnienie 130 na 80, notatka po spacerze"); try { startActivityForResult(i, REQ_SPEECH); } catch (Exception e) { toast("Rozpoznawanie mowy nie jest dost\u0119pne."); } }

    /**
     * Only RESULT_OK results are handled. Photos are read from the pendingPhotoUri file first and
     * from the thumbnail extra only if that fails. The import-photo request or importPhotoMode
     * sends the image to the notebook import; otherwise it is parsed as one device display. Only
     * the first speech transcript is used.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (result != RESULT_OK) return; if (request == REQ_IMPORT_FILE && data != null && data.getData() != null) { importFile(data.getData()); return; } if (request == REQ_EXPORT_FILE && data != null && data.getData() != null) { writeCsv(data.getData()); return; } if (request == REQ_SPEECH && data != null) { ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); if (res != null && !res.isEmpty()) parseWithAi("G\u0142os: " + res.get(0), null); } if (request == REQ_PHOTO || request == REQ_IMPORT_PHOTO) { Bitmap bitmap = null; try { if (pendingPhotoUri != null) { InputStream in = getContentResolver().openInputStream(pendingPhotoUri); bitmap = BitmapFactory.decodeStream(in); in.close(); } } catch (Exception ignored) { } if (bitmap == null && data != null) { Bundle e = data.getExtras(); bitmap = e == null ? null : (Bitmap) e.get("data"); } if (bitmap == null) { toast("Nie uda\u0142o si\u0119 odczyta\u0107 zdj\u0119cia."); return; } if (request == REQ_IMPORT_PHOTO || importPhotoMode) { importPhotoMode = false; importBookPhoto(bitmap); } else parseWithAi("Odczytaj warto\u015bci z wy\u015bwietlacza urz\u0105dzenia medycznego.", bitmap); } }

    /**
     * Restarts speech input only for the audio request and only when the first result is granted;
     * a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] perms, int[] results) { super.onRequestPermissionsResult(request, perms, results); if (request == REQ_AUDIO_PERMISSION && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startSpeech(); }

    /**
     * Only fills the form through applyAiResult; nothing is stored until the user presses save.
     * Errors go to the status line.
     */
    private void parseWithAi(final String text, final Bitmap bitmap) { if (aiBusy) { toast("AI ju\u017c pracuje."); return; } showLoading(bitmap == null ? "AI analizuje mow\u0119..." : "AI analizuje zdj\u0119cie..."); new Thread(new Runnable() { public void run() { try { JSONObject result = callOpenAi(text, bitmap); runOnUiThread(new Runnable() { public void run() { hideLoading(); applyAiResult(result); } }); } catch (final Exception e) { runOnUiThread(new Runnable() { public void run() { hideLoading(); status.setText("AI nie zadzia\u0142a\u0142o: " + e.getMessage()); } }); } } }).start(); }

    /**
     * The photo goes straight to callImportAi without local parsing, and the merged result waits
     * for confirmation like a file import.
     */
    private void importBookPhoto(final Bitmap bitmap) { if (aiBusy) { toast("AI ju\u017c pracuje."); return; } showLoading("AI czyta ksi\u0105\u017ceczk\u0119..."); new Thread(() -> { try { JSONArray arr = callImportAi("Odczytaj wszystkie widoczne pomiary z ksi\u0105\u017ceczki / tabeli. Zachowaj daty, godziny i notatki, je\u015bli s\u0105 widoczne.", bitmap); ImportResult result = mergeImportedEntries(arr); runOnUiThread(() -> { hideLoading(); showImportConfirm(result); }); } catch (Exception e) { runOnUiThread(() -> { hideLoading(); status.setText("Import zdj\u0119cia nie zadzia\u0142a\u0142: " + e.getMessage()); }); } }).start(); }

    /**
     * Uses a strict JSON schema with an "entries" array in which every field is required. Time is
     * requested as "yyyy-MM-dd HH:mm" text, which mergeImportedEntries reads with parseImportDate,
     * and pressures are requested in mmHg. Serves both the file fallback, with a null bitmap, and
     * notebook photos. Output that does not start with "{" or lacks "entries" throws.
     */
    private JSONArray callImportAi(String text, Bitmap bitmap) throws Exception { JSONObject entry = new JSONObject().put("type", "object").put("additionalProperties", false).put("properties", new JSONObject().put("time", new JSONObject().put("type", "string").put("description", "Data i godzina w formacie yyyy-MM-dd HH:mm. Szukaj godziny w tej samej linii, s\u0105siedniej kolumnie albo obok daty, np. godz, czas, 14:30, 14.30. Je\u015bli godzina jest widoczna, musisz j\u0105 przepisa\u0107. U\u017cyj 00:00 tylko gdy masz pewno\u015b\u0107, \u017ce dla tego wpisu w \u017ar\u00f3dle nie ma \u017cadnej godziny.")).put("pulse", new JSONObject().put("type", "integer").put("description", "T\u0119tno BPM albo 0")).put("sys", new JSONObject().put("type", "integer").put("description", "Ci\u015bnienie skurczowe w mmHg albo 0")).put("dia", new JSONObject().put("type", "integer").put("description", "Ci\u015bnienie rozkurczowe w mmHg albo 0")).put("sat", new JSONObject().put("type", "integer").put("description", "Saturacja procent albo 0")).put("note", new JSONObject().put("type", "string").put("description", "Notatka po polsku albo pusty tekst"))).put("required", new JSONArray().put("time").put("pulse").put("sys").put("dia").put("sat").put("note")); JSONObject schema = new JSONObject().put("type", "object").put("additionalProperties", false).put("properties", new JSONObject().put("entries", new JSONObject().put("type", "array").put("items", entry))).put("required", new JSONArray().put("entries")); JSONArray content = new JSONArray(); content.put(new JSONObject().put("type", "input_text").put("text", "Wyci\u0105gnij stare pomiary medyczne. Zwr\u00f3\u0107 tylko realne pomiary, bez pustych wierszy. Ci\u015bnienie zawsze przelicz do mmHg. Bardzo uwa\u017cnie szukaj godziny dla ka\u017cdego wpisu: mo\u017ce by\u0107 w osobnej kolumnie 'godz' albo 'czas', obok daty, w tej samej linii, albo zapisana jako 14:30 / 14.30. Je\u015bli godzina jest widoczna, MUSISZ j\u0105 wpisa\u0107 przy tym pomiarze. Wpisz 00:00 tylko wtedy, gdy dla danego wpisu naprawd\u0119 nie ma \u017cadnej godziny w \u017ar\u00f3dle. " + text)); if (bitmap != null) content.put(new JSONObject().put("type", "input_image").put("image_url", "data:image/jpeg;base64," + bitmapToBase64(bitmap))); JSONObject body = new JSONObject().put("model", MODEL).put("max_output_tokens", 1800).put("input", new JSONArray().put(new JSONObject().put("role", "user").put("content", content))).put("text", new JSONObject().put("format", new JSONObject().put("type", "json_schema").put("name", "import_pomiarow").put("strict", true).put("schema", schema))); JSONObject json = postOpenAi(body, 70000); String parsed = extractOutputText(json); if (!parsed.startsWith("{")) throw new Exception("brak danych importu"); JSONArray arr = new JSONObject(parsed).optJSONArray("entries"); if (arr == null) throw new Exception("brak wpis\u00f3w"); return arr; }

    /**
     * Shared POST helper for callImportAi. It reads the full body, throws on a status of 400 or
     * more after draining the error stream, and otherwise returns the parsed JSON object.
     */
    private JSONObject postOpenAi(JSONObject body, int readTimeoutMs) throws Exception { URL url = new URL(prefs.getString("api_url", "https://api.openai.com/v1/responses")); HttpURLConnection conn = (HttpURLConnection) url.openConnection(); conn.setRequestMethod("POST"); conn.setRequestProperty("Authorization", "Bearer " + OPENAI_API_KEY); conn.setRequestProperty("Content-Type", "application/json"); conn.setConnectTimeout(20000); conn.setReadTimeout(readTimeoutMs); conn.setDoOutput(true); OutputStream os = conn.getOutputStream(); os.write(body.toString().getBytes("UTF-8")); os.close(); Scanner s = new Scanner(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream(), "UTF-8"); String resp = s.useDelimiter("\\A").hasNext() ? s.next() : ""; s.close(); if (conn.getResponseCode() >= 400) throw new Exception("b\u0142\u0105d API " + conn.getResponseCode()); return new JSONObject(resp); }

    /**
     * Prefers "output_text", otherwise joins all content texts in order. It returns "" when there
     * is none and leaves the check to the caller.
     */
    private String extractOutputText(JSONObject json) { String direct = json.optString("output_text", ""); if (!direct.isEmpty()) return direct; JSONArray output = json.optJSONArray("output"); if (output == null) return ""; StringBuilder out = new StringBuilder(); for (int i = 0; i < output.length(); i++) { JSONObject item = output.optJSONObject(i); if (item == null) continue; JSONArray content = item.optJSONArray("content"); if (content == null) continue; for (int j = 0; j < content.length(); j++) { JSONObject c = content.optJSONObject(j); if (c != null) out.append(c.optString("text", "")); } } return out.toString(); }

    /**
     * Returns without showing anything while busy. This is why each starter checks aiBusy itself
     * and refuses with a toast instead of running a job with no dialog.
     */
    private void showLoading(String title) { if (aiBusy) return; aiBusy = true; LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); box.setPadding(dp(24), dp(20), dp(24), dp(20)); TextView msg = label(title, 20, ink, true); msg.setGravity(Gravity.CENTER); box.addView(msg); TextView sub = label("Prosz\u0119 chwil\u0119 poczeka\u0107.", 16, muted, false); sub.setGravity(Gravity.CENTER); sub.setPadding(0, dp(10), 0, 0); box.addView(sub); loadingDialog = new AlertDialog.Builder(this).setView(box).setCancelable(false).show(); status.setText(title); }
    /**
     * Clears aiBusy even when the dialog is already gone, so a failed job never leaves later AI
     * actions blocked.
     */
    private void hideLoading() { aiBusy = false; if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss(); loadingDialog = null; }

    private String cleanAiText(String text) { return text.replace("**", "").replace("__", "").trim(); }
    /**
     * Drops a note that merely says saturation is missing, with the phrase anywhere in the text,
     * and literal placeholders such as "null" or "brak danych". For example, "po spacerze, brak
     * saturacji" becomes "". Bold markers are removed as well.
     */
    private String cleanNote(String value) { if (value == null) return ""; String v = value.replace("**", "").replace("__", "").trim(); String lower = v.toLowerCase(new Locale("pl","PL")); if (lower.matches(".*(nie podano|brak|brakuje|bez)\\s+(saturacji|saturacja|spo2|sat).*")) return ""; if (lower.matches(".*(saturacji|saturacja|spo2|sat)\\s+(nie podano|brak|brakuje).*")) return ""; if (lower.equals("null") || lower.equals("brak danych") || lower.equals("brak notatki")) return ""; return v; }

    /**
     * Requests a single reading under a strict five-field schema, limited to 180 tokens with a
     * 45-second read timeout. It takes the first content text that starts with "{" and tries
     * "output_text" only if none does. applyAiResult treats the returned pressures as mmHg.
     */
    private JSONObject callOpenAi(String text, Bitmap bitmap) throws Exception { JSONObject schema = new JSONObject().put("type", "object").put("additionalProperties", false).put("properties", new JSONObject().put("pulse", new JSONObject().put("type", "integer").put("description", "T\u0119tno BPM albo 0")).put("sys", new JSONObject().put("type", "integer").put("description", "Ci\u015bnienie skurczowe albo 0")).put("dia", new JSONObject().put("type", "integer").put("description", "Ci\u015bnienie rozkurczowe albo 0")).put("sat", new JSONObject().put("type", "integer").put("description", "Saturacja procent albo 0")).put("note", new JSONObject().put("type", "string").put("description", "Kr\u00f3tka notatka po polsku. Nie wpisuj informacji o brakuj\u0105cych polach. Je\u015bli u\u017cytkownik nie poda\u0142 notatki, wpisz pusty tekst."))).put("required", new JSONArray().put("pulse").put("sys").put("dia").put("sat").put("note")); JSONArray content = new JSONArray(); content.put(new JSONObject().put("type", "input_text").put("text", "Wyci\u0105gnij dane medyczne z wypowiedzi lub zdj\u0119cia. Je\u015bli jakiej\u015b warto\u015bci nie ma, wpisz 0 w jej polu. Nie dopisuj do notatki tekst\u00f3w typu 'nie podano saturacji', 'brak saturacji' ani innych informacji o brakuj\u0105cych polach. Notatka ma zawiera\u0107 tylko realn\u0105 notatk\u0119 u\u017cytkownika; je\u015bli jej nie ma, wpisz pusty tekst. Zwr\u00f3\u0107 tylko dane zgodne ze schematem. " + text)); if (bitmap != null) content.put(new JSONObject().put("type", "input_image").put("image_url", "data:image/jpeg;base64," + bitmapToBase64(bitmap))); JSONObject body = new JSONObject().put("model", MODEL).put("max_output_tokens", 180).put("input", new JSONArray().put(new JSONObject().put("role", "user").put("content", content))).put("text", new JSONObject().put("format", new JSONObject().put("type", "json_schema").put("name", "pomiar_serca").put("strict", true).put("schema", schema))); URL url = new URL(prefs.getString("api_url", "https://api.openai.com/v1/responses")); HttpURLConnection conn = (HttpURLConnection) url.openConnection(); conn.setRequestMethod("POST"); conn.setRequestProperty("Authorization", "Bearer " + OPENAI_API_KEY); conn.setRequestProperty("Content-Type", "application/json"); conn.setConnectTimeout(20000); conn.setReadTimeout(45000); conn.setDoOutput(true); OutputStream os = conn.getOutputStream(); os.write(body.toString().getBytes("UTF-8")); os.close(); Scanner s = new Scanner(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream(), "UTF-8"); String resp = s.useDelimiter("\\A").hasNext() ? s.next() : ""; s.close(); if (conn.getResponseCode() >= 400) throw new Exception("b\u0142\u0105d API " + conn.getResponseCode()); JSONObject json = new JSONObject(resp); JSONArray output = json.optJSONArray("output"); if (output != null) for (int i = 0; i < output.length(); i++) { JSONObject item = output.optJSONObject(i); if (item == null) continue; JSONArray c = item.optJSONArray("content"); if (c == null) continue; for (int j = 0; j < c.length(); j++) { JSONObject p = c.optJSONObject(j); if (p != null) { String parsed = p.optString("text", ""); if (parsed.startsWith("{")) return new JSONObject(parsed); } } } String direct = json.optString("output_text", ""); if (!direct.startsWith("{")) throw new Exception("brak danych w odpowiedzi"); return new JSONObject(direct); }
    /**
     * Scales the longer side down to at most 1100 pixels and never enlarges: 4000×3000 gives scale
     * 0.275 and 1100×825, while 800×600 stays as it is. The image is sent as quality-80 JPEG with
     * NO_WRAP, since line breaks would break the data URL.
     */
    private String bitmapToBase64(Bitmap bitmap) { int max = 1100; int w = bitmap.getWidth(); int h = bitmap.getHeight(); float scale = Math.min(1f, (float) max / Math.max(w, h)); bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int)(w * scale)), Math.max(1, (int)(h * scale)), true); ByteArrayOutputStream out = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out); return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP); }
    /**
     * Writes values in the current unit and clears fields the model returned as 0, overwriting
     * whatever the form held.
     */
    private void applyAiResult(JSONObject o) { pulseField.setText(valueText(o.optInt("pulse"))); sysField.setText(formatPressure(o.optInt("sys"))); diaField.setText(formatPressure(o.optInt("dia"))); satField.setText(valueText(o.optInt("sat"))); noteField.setText(cleanNote(o.optString("note", ""))); status.setText("AI uzupe\u0142ni\u0142o pola. Sprawd\u017a i naci\u015bnij \u201eZapisz pomiar\u201d."); }
    /**
     * Maps 0 or less to an empty field, keeping "not measured" blank instead of showing a zero.
     */
    private String valueText(int v) { return v > 0 ? String.valueOf(v) : ""; }
    /**
     * A decimal part is dropped and every other non-digit removed before parsing, so "72 BPM"
     * gives 72, "98.5" gives 98 and "-5" gives 5. Empty or overflowing input gives 0.
     */
    private int parseInt(String s) { try { String c = s.replaceAll("[.,]\\d*", "").replaceAll("[^0-9]", ""); if (c.isEmpty()) return 0; return Integer.parseInt(c); } catch (Exception e) { return 0; } }
    /**
     * Accepts a decimal comma: "16,5 kPa" gives 16.5. Text with two dots, such as "1.2.3", fails
     * to parse and gives 0.
     */
    private double parseDouble(String s) { try { String c = s.replace(',', '.').replaceAll("[^0-9.]", ""); if (c.isEmpty()) return 0; return Double.parseDouble(c); } catch (Exception e) { return 0; } }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(18) is 49.5 + 0.5,
     * giving 50 pixels.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Read-only snapshot of one stored entry. Zero in a value field means "not measured", and sys
     * and dia are always in mmHg.
     */
    private static class Measure { final long time; final int pulse, sys, dia, sat; final String note; Measure(long t,int p,int s,int d,int sa,String n){time=t;pulse=p;sys=s;dia=d;sat=sa;note=n;} }

    /**
     * Age-dependent bounds in BPM, mmHg and percent, plus the caption drawn above the chart.
     */
    private static class ReferenceRange {
        final int pulseLow, pulseHigh, sysLow, sysHigh, diaLow, diaHigh, satLow, satHigh;
        final String caption;
        ReferenceRange(int pl, int ph, int sl, int sh, int dl, int dh, int satl, int sath, String c) { pulseLow=pl; pulseHigh=ph; sysLow=sl; sysHigh=sh; diaLow=dl; diaHigh=dh; satLow=satl; satHigh=sath; caption=c; }
    }

    /**
     * Draws the selected series for the current range and time window, and records each drawn dot
     * so a tap can open its details. Pinch and drag write the activity's viewport fields, which
     * onDraw, rangeButton and the data-changing methods share.
     */
    private class ChartView extends View {
        /**
         * points is cleared and refilled on every draw, so taps always match the last frame.
         * lastPinchDistance and lastPanX use 0 for "no gesture in progress", and movedTouch
         * separates a drag from a tap.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private final ArrayList<ChartPoint> points = new ArrayList<>(); private float lastPinchDistance = 0; private float lastPanX = 0; private boolean movedTouch = false;
        ChartView(Activity a) { super(a); }
        /**
         * The plot is inset 50dp left, 18dp right, 46dp top and 60dp bottom, with the height kept
         * at least 270dp. ensureViewport must run before visibleEntries, which filters by the
         * window. The y axis is 40–180 by default, 80–100 for saturation and 5–24 for pressure in
         * kPa. "all" always uses 40–180, because its pressures are not converted.
         */
        @Override
        protected void onDraw(Canvas c) { super.onDraw(c); points.clear(); ArrayList<Measure> rangeList = rangeEntries(); int w=getWidth(), h=Math.max(getHeight(), dp(270)); c.drawColor(Color.WHITE); float left=dp(50), top=dp(46), right=w-dp(18), bottom=h-dp(60); ensureViewport(rangeList); ArrayList<Measure> list = visibleEntries(rangeList); p.setColor(Color.rgb(220,226,234)); p.setStrokeWidth(2); c.drawLine(left, top, left, bottom, p); c.drawLine(left, bottom, right, bottom, p); if(list.isEmpty()){ p.setColor(muted); p.setTextSize(dp(16)); c.drawText("Brak danych w tym zakresie", dp(50), h/2f, p); return; } int max = chartMode.equals("sat") ? 100 : 180; int min = chartMode.equals("sat") ? 80 : 40; if ("pressure".equals(chartMode) && "kPa".equals(pressureUnit())) { max = 24; min = 5; } if ("all".equals(chartMode)) { max=180; min=40; }
            // Reference bands are drawn before the grid and the series, so lines stay on top.
            // "all" draws four series with a legend. "pressure" adds a diastolic series over the
            // systolic one, and the other modes draw one series.
            p.setTextSize(dp(13)); p.setColor(muted); c.drawText(titleForChart(), left, dp(18), p); drawReferenceRanges(c,min,max,left,top,right,bottom); drawAxisLabels(c,min,max,left,top,right,bottom); if("all".equals(chartMode)){ drawSeries(c,list,max,min,red,"T\u0119tno",0,left,top,right,bottom); drawSeries(c,list,max,min,blue,"Skurczowe",1,left,top,right,bottom); drawSeries(c,list,max,min,green,"Rozkurczowe",2,left,top,right,bottom); drawSeries(c,list,max,min,Color.rgb(134,86,210),"Saturacja",3,left,top,right,bottom); drawLegend(c,top,right); } else { drawSeries(c,list,max,min,"pulse".equals(chartMode)?red:blue,seriesName(),primaryKind(),left,top,right,bottom); if("pressure".equals(chartMode)) drawSeries(c,list,max,min,green,"Rozkurczowe",2,left,top,right,bottom); } }
        /**
         * Keeps the parent ScrollView from taking over during multi-touch or any move, so vertical
         * scrolling does not swallow horizontal pans. The first two-finger sample only records the
         * spacing; later moves zoom by the ratio of the new spacing to the old around the fingers'
         * midpoint.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) { getParent().requestDisallowInterceptTouchEvent(e.getPointerCount() > 1 || e.getActionMasked() == MotionEvent.ACTION_MOVE); if (e.getPointerCount() >= 2) { float dx = e.getX(0) - e.getX(1); float dy = e.getY(0) - e.getY(1); float distance = (float)Math.sqrt(dx*dx + dy*dy); if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || lastPinchDistance == 0) { lastPinchDistance = distance; movedTouch = true; return true; } if (e.getActionMasked() == MotionEvent.ACTION_MOVE && distance > 0 && lastPinchDistance > 0) { float centerX = (e.getX(0) + e.getX(1)) / 2f; zoomAround(centerX, distance / lastPinchDistance); lastPinchDistance = distance; invalidate(); return true; } return true; }
            // Ending the gesture clears both anchors and lets the parent intercept touches again.
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) { lastPinchDistance = 0; lastPanX = 0; getParent().requestDisallowInterceptTouchEvent(false); }
            // Records where the drag starts, so the first move has a reference point, and assumes
            // a tap until movement shows otherwise.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { lastPanX = e.getX(); movedTouch = false; return true; }
            // More than 1dp of horizontal movement marks the touch as a drag, which suppresses the
            // tap handling below on release.
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE) { if (lastPanX != 0) { float dx = e.getX() - lastPanX; if (Math.abs(dx) > dp(1)) movedTouch = true; panBy(dx); lastPanX = e.getX(); invalidate(); } return true; }
            // A tap selects the nearest drawn dot within 24dp. When series share a time, any of
            // their dots opens the same measurement.
            if (e.getAction()==MotionEvent.ACTION_UP && !movedTouch){ float best=dp(24); ChartPoint found=null; for(ChartPoint cp:points){ float dx=e.getX()-cp.x; float dy=e.getY()-cp.y; float dist=(float)Math.sqrt(dx*dx+dy*dy); if(dist<best){best=dist;found=cp;} } if(found!=null) showPoint(found.measure); return true; }
            return true; }

        /**
         * The cutoff is measured from now, so a week view covers the last 7×24 hours, not a
         * calendar week. Entries dated in the future are always included.
         */
        private ArrayList<Measure> rangeEntries(){ ArrayList<Measure> all=loadEntries(); if("all".equals(chartRange)) return all; long days = "month".equals(chartRange) ? 31 : ("year".equals(chartRange) ? 365 : 7); long start = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L; ArrayList<Measure> out=new ArrayList<>(); for(Measure m:all) if(m.time>=start) out.add(m); return out; }
        /**
         * Resets to the full data span when the window is unset, reaches outside the entries or is
         * inverted. With a single entry, the span becomes one millisecond so later divisions never
         * hit zero.
         */
        private void ensureViewport(ArrayList<Measure> all){ if(all.isEmpty()) return; long minAll=all.get(0).time; long maxAll=all.get(all.size()-1).time; if(maxAll<=minAll) maxAll=minAll+1; if(chartViewportStartMs==0||chartViewportEndMs==0||chartViewportStartMs<minAll||chartViewportEndMs>maxAll||chartViewportStartMs>=chartViewportEndMs){ chartViewportStartMs=minAll; chartViewportEndMs=maxAll; } }
        /**
         * Falls back to the whole range list when fewer than two entries lie in the window.
         */
        private ArrayList<Measure> visibleEntries(ArrayList<Measure> base){ ArrayList<Measure> out=new ArrayList<>(); for(Measure m:base) if(m.time>=chartViewportStartMs && m.time<=chartViewportEndMs) out.add(m); if(out.size()<2) return base; return out; }
        /**
         * Each step is limited to halving or doubling, and the span stays between 5 minutes and
         * the full data span. The time under the fingers keeps its screen position: with a 7-day
         * span, a factor of 2 and the fingers at 25% of the width, the center is start plus 1.75
         * days and the new start is that center minus 0.875 days. The result is then clamped
         * inside the data.
         */
        private void zoomAround(float centerX, float factor){ ArrayList<Measure> all=rangeEntries(); if(all.size()<2) return; ensureViewport(all); long minAll=all.get(0).time; long maxAll=all.get(all.size()-1).time; if(maxAll<=minAll) maxAll=minAll+1; long fullSpan=Math.max(1,maxAll-minAll); long span=Math.max(1,chartViewportEndMs-chartViewportStartMs); float boundedFactor=Math.max(0.5f, Math.min(2.0f, factor)); long newSpan=(long)(span / boundedFactor); newSpan=Math.max(5*60*1000L, Math.min(fullSpan,newSpan)); float left=dp(50), right=getWidth()-dp(18); float ratio=Math.max(0f, Math.min(1f,(centerX-left)/Math.max(1,right-left))); long center=chartViewportStartMs + (long)(span*ratio); long newStart=center - (long)(newSpan*ratio); newStart=Math.max(minAll, Math.min(maxAll-newSpan, newStart)); chartViewportStartMs=newStart; chartViewportEndMs=newStart+newSpan; }
        /**
         * Converts pixels to time over the plot width, which is the view width minus the 68dp of
         * side margins. Dragging right shows earlier data: a 100px drag on a 1000px plot with a
         * 10-hour span moves the window 1 hour back, clamped to the data bounds.
         */
        private void panBy(float deltaX){ ArrayList<Measure> all=rangeEntries(); if(all.size()<2) return; ensureViewport(all); long minAll=all.get(0).time; long maxAll=all.get(all.size()-1).time; if(maxAll<=minAll) maxAll=minAll+1; long span=Math.max(1,chartViewportEndMs-chartViewportStartMs); float width=Math.max(1,getWidth()-dp(68)); long delta=(long)(-deltaX / width * span); long newStart=chartViewportStartMs+delta; newStart=Math.max(minAll, Math.min(maxAll-span,newStart)); chartViewportStartMs=newStart; chartViewportEndMs=newStart+span; }
        /**
         * Bands need a stored age; without one only a hint is drawn. "all" mode gets the caption
         * but no bands. Pressure bands are converted to kPa when that unit is shown, so they line
         * up with the converted series.
         */
        private void drawReferenceRanges(Canvas c,int min,int max,float left,float top,float right,float bottom){ int age=profileAge(); p.setTextSize(dp(10)); p.setColor(muted); if(age <= 0){ c.drawText("Ustaw wiek w profilu, \u017ceby zobaczy\u0107 przedzia\u0142y.", left, dp(34), p); return; } ReferenceRange r=rangeForAge(age); c.drawText(r.caption, left, dp(34), p); if("pulse".equals(chartMode)) { drawBand(c,r.pulseLow,r.pulseHigh,min,max,left,top,right,bottom,red,"t\u0119tno " + r.pulseLow + "-" + r.pulseHigh); } else if("sat".equals(chartMode)) { drawBand(c,r.satLow,r.satHigh,min,max,left,top,right,bottom,Color.rgb(134,86,210),"sat. " + r.satLow + "-" + r.satHigh + "%"); } else if("pressure".equals(chartMode)) { int sysLow=pressureReferenceValue(r.sysLow), sysHigh=pressureReferenceValue(r.sysHigh), diaLow=pressureReferenceValue(r.diaLow), diaHigh=pressureReferenceValue(r.diaHigh); drawBand(c,sysLow,sysHigh,min,max,left,top,right,bottom,blue,"skur. " + r.sysLow + "-" + r.sysHigh); drawBand(c,diaLow,diaHigh,min,max,left,top,right,bottom,green,"rozkur. " + r.diaLow + "-" + r.diaHigh); } }
        /**
         * Age buckets are checked in order and the first match wins: under 1, up to 2, up to 5, up
         * to 11, up to 17, under 60, under 80, and 80 or more. The last three captions include the
         * actual age.
         */
        private ReferenceRange rangeForAge(int age){
            // Orientacyjne przedziały odniesienia rysowane na wykresie, zależne od wieku.
            if(age < 1) return new ReferenceRange(100,160,67,84,35,53,95,100,"Wiek: <1 roku, orientacyjne przedzia\u0142y.");
            if(age <= 2) return new ReferenceRange(90,150,72,104,37,56,95,100,"Wiek: 1-2 lata, orientacyjne przedzia\u0142y.");
            if(age <= 5) return new ReferenceRange(80,140,86,106,42,63,95,100,"Wiek: 3-5 lat, orientacyjne przedzia\u0142y.");
            if(age <= 11) return new ReferenceRange(70,120,89,112,46,72,95,100,"Wiek: 6-11 lat, orientacyjne przedzia\u0142y.");
            if(age <= 17) return new ReferenceRange(60,100,110,131,64,83,95,100,"Wiek: 12-17 lat, orientacyjne przedzia\u0142y.");
            if(age < 60) return new ReferenceRange(60,100,90,120,60,80,95,100,"Wiek: " + age + " lat, zakres doros\u0142y.");
            if(age < 80) return new ReferenceRange(60,100,130,140,70,90,95,100,"Wiek: " + age + " lat, cel seniora.");
            return new ReferenceRange(60,100,130,150,70,90,95,100,"Wiek: " + age + " lat, cel 80+.");
        }
        /**
         * Both bounds are clamped into the axis range, and a band that collapses after clamping is
         * skipped. With axis 40–180 on a 700px plot, the band 60–100 runs from 300px to 100px
         * above the bottom. The label stays at least 12dp below the top.
         */
        private void drawBand(Canvas c,int low,int high,int min,int max,float left,float top,float right,float bottom,int color,String label){ int lo=Math.max(min,Math.min(max,low)); int hi=Math.max(min,Math.min(max,high)); if(hi<=lo) return; float yHigh=bottom-(bottom-top)*(hi-min)/(max-min); float yLow=bottom-(bottom-top)*(lo-min)/(max-min); p.setStyle(Paint.Style.FILL); p.setColor(Color.argb(28, Color.red(color), Color.green(color), Color.blue(color))); c.drawRect(left, yHigh, right, yLow, p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1); p.setColor(Color.argb(75, Color.red(color), Color.green(color), Color.blue(color))); c.drawRect(left, yHigh, right, yLow, p); p.setStyle(Paint.Style.FILL); p.setTextSize(dp(10)); p.setColor(Color.argb(165, Color.red(color), Color.green(color), Color.blue(color))); c.drawText(label, left + dp(6), Math.max(top + dp(12), yHigh + dp(12)), p); }
        /**
         * Rounds to whole kPa, so 120 mmHg becomes 16. Like pressureChartValue, it converts only
         * in pressure mode, matching the 5–24 kPa axis.
         */
        private int pressureReferenceValue(int mmHg){ if("pressure".equals(chartMode) && "kPa".equals(pressureUnit())) return (int)Math.round(mmHg / 7.50062); return mmHg; }
        /**
         * Draws six horizontal grid lines labelled from max down to min; for 40–180 they read 180,
         * 152, 124, 96, 68 and 40. Three vertical lines split the width into quarters.
         */
        private void drawAxisLabels(Canvas c,int min,int max,float left,float top,float right,float bottom){ p.setTextSize(dp(11)); p.setColor(muted); c.drawText(unitLabel(), dp(5), top-dp(8), p); p.setColor(Color.rgb(235,238,243)); p.setStrokeWidth(1); int lines=5; for(int i=0;i<=lines;i++){ float ratio=(float)i/lines; float y=top+(bottom-top)*ratio; c.drawLine(left,y,right,y,p);} int vertical=4; for(int i=1;i<vertical;i++){ float x=left+(right-left)*i/vertical; c.drawLine(x,top,x,bottom,p); } p.setColor(muted); for(int i=0;i<=lines;i++){ float ratio=(float)i/lines; int val=Math.round(max-(max-min)*ratio); float y=top+(bottom-top)*ratio+dp(4); c.drawText(String.valueOf(val), dp(8), y, p); }
            // A window of up to 36 hours is labelled with clock times, a longer one with day and
            // month. The start, middle and end of the window are labelled, with the end label
            // right-aligned but never left of the plot.
            long span=Math.max(1,chartViewportEndMs-chartViewportStartMs); String pattern = span <= 36L*60L*60L*1000L ? "HH:mm" : "dd.MM"; SimpleDateFormat sdf=new SimpleDateFormat(pattern,new Locale("pl","PL")); c.drawText(sdf.format(new Date(chartViewportStartMs)), left, bottom+dp(22), p); String vmax=sdf.format(new Date(chartViewportEndMs)); float rw=p.measureText(vmax); c.drawText(vmax, Math.max(left, right-rw), bottom+dp(22), p); String mid=sdf.format(new Date(chartViewportStartMs + (chartViewportEndMs-chartViewportStartMs)/2)); float mw=p.measureText(mid); c.drawText(mid, (left+right)/2f-mw/2f, bottom+dp(22), p); c.drawText(span <= 36L*60L*60L*1000L ? "godzina" : "data", (left+right)/2f-dp(18), bottom+dp(42), p); }
        /**
         * Lays out two rows of two legend items near the top right, kept at least 144dp from the
         * left edge on narrow views.
         */
        private void drawLegend(Canvas c,float top,float right){ p.setTextSize(dp(10)); float x=Math.max(dp(144), right-dp(142)); float y=top-dp(4); legendItem(c,x,y,red,"t\u0119tno"); legendItem(c,x+dp(52),y,blue,"skur."); legendItem(c,x,y+dp(14),green,"rozkur."); legendItem(c,x+dp(68),y+dp(14),Color.rgb(134,86,210),"sat."); }
        private void legendItem(Canvas c,float x,float y,int color,String text){ p.setColor(color); c.drawCircle(x,y-dp(3),dp(3),p); p.setColor(muted); c.drawText(text,x+dp(7),y,p); }

        /**
         * Values of 0 or less are skipped, so the line joins the neighbouring readings across
         * gaps. Values outside the axis are clamped onto its edge. x follows the viewport: an
         * entry halfway through the window lands halfway across the plot, and entries outside it
         * fall beyond the plot edges. Every drawn dot is recorded for tap lookup.
         */
        private void drawSeries(Canvas c, ArrayList<Measure> list, int max, int min, int color, String seriesTitle, int kind,float left,float top,float right,float bottom){ int n=list.size(); float lx=0,ly=0; boolean has=false; p.setColor(color); p.setStrokeWidth(Math.max(1f,dp(1))); for(int i=0;i<n;i++){ Measure m=list.get(i); int v=valueFor(m,kind); if(v<=0) continue; float x=left+(right-left)*(m.time-chartViewportStartMs)/Math.max(1,chartViewportEndMs-chartViewportStartMs); float y=bottom-(bottom-top)*(Math.min(max,Math.max(min,v))-min)/(max-min); if(has) c.drawLine(lx,ly,x,y,p); c.drawCircle(x,y,dp(3),p); points.add(new ChartPoint(x,y,m,seriesTitle)); lx=x;ly=y;has=true; } }
        /**
         * Shows the stored values with pressures in the current unit. "Edytuj" opens the same edit
         * dialog used elsewhere, which saves by replacing the entry's time key.
         */
        private void showPoint(Measure m){ SimpleDateFormat sdf=new SimpleDateFormat("dd.MM.yyyy HH:mm",new Locale("pl","PL")); StringBuilder b=new StringBuilder(); b.append("Data: ").append(sdf.format(new Date(m.time))).append("\n\n"); if(m.pulse>0) b.append("T\u0119tno: ").append(m.pulse).append(" BPM\n"); if(m.sys>0) b.append("Skurczowe: ").append(formatPressure(m.sys)).append(" ").append(pressureUnit()).append("\n"); if(m.dia>0) b.append("Rozkurczowe: ").append(formatPressure(m.dia)).append(" ").append(pressureUnit()).append("\n"); if(m.sat>0) b.append("Saturacja: ").append(m.sat).append("%\n"); if(!m.note.isEmpty()) b.append("\nNotatka: ").append(m.note); new AlertDialog.Builder(MainActivity.this).setTitle("Szczeg\u00f3\u0142y pomiaru").setMessage(b.toString()).setPositiveButton("OK", null).setNeutralButton("Edytuj", (d,w)->showEditDialog(m)).show(); }
        /**
         * Kind codes: 0 is pulse, 1 systolic, 2 diastolic and anything else saturation.
         */
        private int valueFor(Measure m,int kind){ if(kind==0)return m.pulse; if(kind==1)return pressureChartValue(m.sys); if(kind==2)return pressureChartValue(m.dia); return m.sat; }
        /**
         * Converts only when the pressure chart is shown in kPa. In "all" mode, pressures stay in
         * mmHg to fit the shared 40–180 axis.
         */
        private int pressureChartValue(int mmHg){ if("pressure".equals(chartMode) && "kPa".equals(pressureUnit())) return (int)Math.round(mmHg / 7.50062); return mmHg; }
        /**
         * Picks the main series: pulse, saturation, or systolic for "pressure" and "all".
         */
        private int primaryKind(){ return "pulse".equals(chartMode)?0:("sat".equals(chartMode)?3:1); }
        private String seriesName(){ return "pulse".equals(chartMode)?"T\u0119tno":("sat".equals(chartMode)?"Saturacja":"Skurczowe"); }
        /**
         * Axis unit text: "all" mixes three units on one scale, so it names them all.
         */
        private String unitLabel(){ return "sat".equals(chartMode) ? "%" : ("pulse".equals(chartMode) ? "BPM" : ("pressure".equals(chartMode) ? pressureUnit() : "BPM/mmHg/%")); }
        private String titleForChart(){ return "pulse".equals(chartMode)?"Krzywa t\u0119tna":("sat".equals(chartMode)?"Krzywa saturacji":("all".equals(chartMode)?"Wszystkie parametry naraz":"Krzywe ci\u015bnienia: skurczowe i rozkurczowe")); }
    }

    /**
     * Screen position of one drawn dot together with its measurement, collected by drawSeries for
     * the tap lookup in onTouchEvent.
     */
    private static class ChartPoint { final float x,y; final Measure measure; final String name; ChartPoint(float px,float py,Measure m,String n){x=px;y=py;measure=m;name=n;} }
}
