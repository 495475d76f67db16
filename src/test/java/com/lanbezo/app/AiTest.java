/*
 * Drives the AI helpers end to end. Each test calls useAi to start the local AI server and connect
 * the network, launches the activity and presses buttons by label. Input reaches the app as
 * Android would deliver it: a permission grant and a speech result, or a JPEG written by
 * takePicture. waitForLoading then lets the background answer post back before the form, list or
 * dialog is read. The last test leaves the network off instead and checks that the app stops
 * before asking for anything.
 */
package com.lanbezo.app;

import static com.lanbezo.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 7, 9, 10 and 11: the AI helpers, through the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiTest {
    @Test
    public void spokenMeasurementFillsTheFormAndIsSaved() throws Exception {
        useAi();
        Activity a = launch().get();
        click(a, "Powiedz");
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Pressing the speech button must request exactly the microphone permission, and nothing
        // more, before any recognizer starts.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        // Granting through the shadow makes a later permission check by the app pass. The explicit
        // onRequestPermissionsResult call delivers the answer the way the system would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent speech = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // One recognizer result is handed back. The app must split it into pulse 72, pressure 130
        // over 80 and the note after the last number, which the field checks below confirm.
        shadowOf(a).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("t\u0119tno 72, ci\u015bnienie 130 na 80, notatka po spacerze"))));
        waitForLoading();
        assertEquals("72", field(root(a), "T\u0119tno").getText().toString());
        assertEquals("130", field(root(a), "Ci\u015bnienie skurczowe").getText().toString());
        assertEquals("80", field(root(a), "Ci\u015bnienie rozkurczowe").getText().toString());
        assertEquals("po spacerze", field(root(a), "Notatka").getText().toString());
        click(a, "Zapisz pomiar");
        // The saved line joins pulse, then systolic/diastolic, then the note after a dash, with
        // double spaces between parts. No saturation part appears because none was given.
        assertTrue(screen(a).contains("72 BPM  130/80 mmHg  - po spacerze"));
    }

    @Test
    public void photoOfDisplayFillsTheForm() throws Exception {
        useAi();
        Activity a = launch().get();
        click(a, "Zdj\u0119cie");
        // Three printed lines labelled as on a pressure monitor. The asserts expect 128, 82 and 71
        // to land in the systolic, diastolic and pulse fields.
        takePicture(a, jpeg("SYS 128", "DIA 82", "PUL 71"));
        waitForLoading();
        assertEquals("128", field(root(a), "Ci\u015bnienie skurczowe").getText().toString());
        assertEquals("82", field(root(a), "Ci\u015bnienie rozkurczowe").getText().toString());
        assertEquals("71", field(root(a), "T\u0119tno").getText().toString());
    }

    @Test
    public void photoOfBookIsImportedAfterConfirmation() throws Exception {
        useAi();
        Activity a = launch().get();
        click(a, "Import / Eksport");
        // Item 1 of the import/export menu is the photo import. Item 0 (the file picker) and item
        // 2 (the export) are used in ImportExportTest.
        shadowOf(dialog()).clickOnItem(1);
        takePicture(a, jpeg("05.03.2026 08:15 130/85 70 rano", "06.03.2026 19:40 142/90 75"));
        waitForLoading();
        AlertDialog confirm = dialog();
        assertEquals("Zatwierd\u017a import", shadowOf(confirm).getTitle().toString());
        // The confirmation lists rows in the order they were read from the photo, while the saved
        // list below shows the later entry first.
        assertTrue(message(confirm).contains("05.03.2026 08:15  70 BPM  130/85 mmHg  - rano\n06.03.2026 19:40  75 BPM  142/90 mmHg"));
        click(confirm, "Zatwierd\u017a");
        assertTrue(screen(a), screen(a).contains("06.03.2026 19:40  75 BPM  142/90 mmHg  \n05.03.2026 08:15  70 BPM  130/85 mmHg  - rano"));
    }

    @Test
    public void summaryIsComputedFromTheEntries() throws Exception {
        useAi();
        // Worked numbers: pulses 70, 80 and 90 average 80.0, and systolic 120, 140 and 130 average
        // 130.0. Diastolic 80, 90 and 0 average 85.0, so a zero is left out rather than averaged
        // in.
        store("2026-03-05 08:00|70|120|80|0|", "2026-03-06 08:00|80|140|90|0|", "2026-03-07 08:00|90|130|0|0|");
        Activity a = launch().get();
        click(a, "Podsumowanie AI");
        waitForLoading();
        AlertDialog summary = dialog();
        assertEquals("Podsumowanie AI", shadowOf(summary).getTitle().toString());
        assertTrue(message(summary), message(summary).startsWith("Pomiar\u00f3w: 3, od 2026-03-05"));
        assertTrue(message(summary).contains("T\u0119tno: \u015brednio 80.0, najni\u017cej 70, najwy\u017cej 90 BPM."));
        assertTrue(message(summary).contains("Ci\u015bnienie rozkurczowe: \u015brednio 85.0"));
        assertTrue(message(summary).contains("Ci\u015bnienie skurczowe: \u015brednio 130.0, najni\u017cej 120, najwy\u017cej 140 mmHg."));
    }

    @Test
    public void summaryNeedsTwoEntries() throws Exception {
        useAi();
        store("2026-03-05 08:00|70|0|0|0|");
        click(launch().get(), "Podsumowanie AI");
        // With only one stored entry, the refusal comes as a toast right after the click and is
        // read without waiting for loading.
        assertEquals("Dodaj przynajmniej dwa pomiary.", toast());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        // No active network and no useAi leave the app offline. The asserts below check that it
        // neither asked for the microphone nor started any activity.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity a = launch().get();
        click(a, "Powiedz");
        assertTrue(toast().startsWith("Brak internetu"));
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
