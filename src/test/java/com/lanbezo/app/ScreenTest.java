/*
 * Tests the chart and the dialogs reached from it. Drawn subclasses Canvas to record every text
 * and circle the chart draws, so draw can count points by colour and give their centres. tap then
 * sends a down and an up at such a centre and returns the details dialog. Entries are stored
 * relative to now with ago, so range filters behave the same on any run day. Ranges and modes,
 * pinch and drag limits, editing, cancelling, deleting, and the profile's age and pressure unit
 * are all covered.
 */
package com.lanbezo.app;

import static com.lanbezo.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 3, 4 and 5: charts, editing and deleting a measurement, profile and pressure unit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {
    /**
     * Exact colours the chart must paint. Counts compare against these values, so any change to
     * the palette breaks the tests.
     */
    private static final int RED = Color.rgb(215, 31, 60), BLUE = Color.rgb(42, 111, 219), GREEN = Color.rgb(40, 150, 95), PURPLE = Color.rgb(134, 86, 210);

    /** One draw of the chart into a bitmap, with the texts and the points (centre and colour) that it drew. */
    static final class Drawn extends Canvas {
        final Bitmap bitmap;
        final ArrayList<String> texts = new ArrayList<>();
        final ArrayList<float[]> points = new ArrayList<>();
        final ArrayList<Integer> colors = new ArrayList<>();

        /**
         * The bitmap is kept so that pixels can be checked after drawing.
         */
        Drawn(Bitmap b) { super(b); bitmap = b; }

        @Override public void drawText(String text, float x, float y, Paint p) { texts.add(text); super.drawText(text, x, y, p); }

        /**
         * Records the centre and the paint colour before drawing, so each point's position and
         * colour stay paired by index.
         */
        @Override public void drawCircle(float x, float y, float r, Paint p) { points.add(new float[] { x, y }); colors.add(p.getColor()); super.drawCircle(x, y, r, p); }

        long count(int color) { return colors.stream().filter(c -> c == color).count(); }
    }

    private static View chart(Activity a) {
        // The chart is found by simple class name, so the test needs no reference to the app's
        // view class. It returns null if absent, and draw would then fail on that null.
        for (View v : views(root(a), View.class)) if (v.getClass().getSimpleName().equals("ChartView")) return v;
        return null;
    }

    static Drawn draw(Activity a) {
        // Idles first so that pending work from the last click runs before the chart is drawn.
        idle();
        View chart = chart(a);
        // The bitmap uses the chart's laid-out size, so recorded centres are in the chart's own
        // coordinates, which are what touch expects.
        Drawn d = new Drawn(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(d);
        return d;
    }

    private static void touch(View v, float y, int action, float... xs) {
        // Builds one event with a pointer per x value. All pointers share the same y, and each
        // pointer's id equals its index.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // Down time and event time are both zero. For pointer actions the caller shifts the
        // pointer index into the action, as the pinch test does.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static AlertDialog tap(Activity a, float[] point) {
        // A down and an up at the same spot count as a tap on that point.
        touch(chart(a), point[1], MotionEvent.ACTION_DOWN, point[0]);
        touch(chart(a), point[1], MotionEvent.ACTION_UP, point[0]);
        AlertDialog details = dialog();
        assertEquals("Szczeg\u00f3\u0142y pomiaru", shadowOf(details).getTitle().toString());
        return details;
    }

    /**
     * One extra minute is subtracted so that ago(0) is already in the past. For example, ago(5) is
     * five days and one minute back.
     */
    private static String ago(int days) { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L - 60000)); }

    @Test
    public void modesRangesAndBands() throws Exception {
        // The entries are 500, 200, 20, 5 and 2 days old. Week keeps 2, month 3, year 4 and all 5,
        // which is the i + 2 checked for each range.
        store(ago(500) + "|60|120|80|95|", ago(200) + "|70|125|80|96|", ago(20) + "|80|130|85|97|", ago(5) + "|90|135|85|98|", ago(2) + "|100|140|90|99|");
        Activity a = launch().get();
        String[] ranges = { "Tydzie\u0144", "Miesi\u0105c", "Rok", "Zawsze" };
        for (int i = 0; i < ranges.length; i++) {
            click(a, ranges[i]);
            Drawn d = draw(a);
            assertEquals(ranges[i], i + 2, d.count(RED));
            // The pixel at the first centre must be red, which proves the circle was actually
            // drawn and not only recorded.
            assertEquals(RED, d.bitmap.getPixel((int) d.points.get(0)[0], (int) d.points.get(0)[1]));
        }
        click(a, "Ci\u015bnienie");
        Drawn d = draw(a);
        // Pressure mode draws five circles of each of the two colours for the five entries. With
        // no age set, a hint text is drawn in place of the bands.
        assertEquals(5, d.count(BLUE));
        assertEquals(5, d.count(GREEN));
        assertTrue(d.texts.contains("Ustaw wiek w profilu, \u017ceby zobaczy\u0107 przedzia\u0142y."));
        click(a, "Saturacja");
        d = draw(a);
        assertEquals(5, d.count(BLUE));
        assertEquals(0, d.count(GREEN));
        assertTrue(d.texts.contains("Krzywa saturacji"));
        click(a, "Wszystko");
        d = draw(a);
        for (int color : new int[] { RED, BLUE, GREEN, PURPLE }) assertEquals(6, d.count(color));
        // The age is set after launch, and the next mode click redraws the chart with it, adding
        // the age text and the 60-100 pulse band.
        prefs().edit().putString("profile_age", "45").apply();
        click(a, "T\u0119tno");
        d = draw(a);
        assertTrue(d.texts.contains("Wiek: 45 lat, zakres doros\u0142y."));
        assertTrue(d.texts.contains("t\u0119tno 60-100"));
    }

    @Test
    public void tapOpensPointAndGesturesStayInsideData() throws Exception {
        // Pulses 60 to 100 stored 40, 30, 20, 10 and 0 days back, so drawn point 2 is the 80
        // entry.
        store(ago(40) + "|60|0|0|0|", ago(30) + "|70|0|0|0|", ago(20) + "|80|0|0|0|", ago(10) + "|90|0|0|0|", ago(0) + "|100|0|0|0|");
        Activity a = launch().get();
        click(a, "Zawsze");
        Drawn d = draw(a);
        assertTrue(message(tap(a, d.points.get(2))).contains("T\u0119tno: 80 BPM"));
        View chart = chart(a);
        // mid is the centre between x 50 and 18 pixels short of the right edge. The drag check
        // below expects the first point at x 50.
        float y = chart.getHeight() / 2f, mid = (50 + chart.getWidth() - 18) / 2f;
        touch(chart, y, MotionEvent.ACTION_DOWN, mid - 20);
        // The second finger goes down, with its pointer index 1 shifted into the action.
        touch(chart, y, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mid - 20, mid + 20);
        // The fingers spread from 40 to 80 pixels apart, doubling the distance. After this zoom
        // only three of the five points stay drawn, the first being pulse 70.
        touch(chart, y, MotionEvent.ACTION_MOVE, mid - 40, mid + 40);
        touch(chart, y, MotionEvent.ACTION_UP, mid - 40);
        d = draw(a);
        assertEquals(3, d.points.size());
        assertTrue(message(tap(a, d.points.get(0))).contains("T\u0119tno: 70 BPM"));
        // A one-finger drag of 200 pixels to the right moves toward older entries. It stops at the
        // oldest one, whose point sits at x 50 and not beyond.
        touch(chart, y, MotionEvent.ACTION_DOWN, 60);
        touch(chart, y, MotionEvent.ACTION_MOVE, 260);
        touch(chart, y, MotionEvent.ACTION_UP, 260);
        d = draw(a);
        assertEquals(3, d.points.size());
        assertEquals(50, d.points.get(0)[0], 0.5);
        assertTrue(message(tap(a, d.points.get(0))).contains("T\u0119tno: 60 BPM"));
    }

    @Test
    public void editCancelAndDelete() throws Exception {
        // Two entries. Drawn point 0 is the earlier one, which the edit below changes.
        store("2026-03-05 08:15|72|130|85|97|rano", "2026-03-06 19:40|80|0|0|0|");
        Activity a = launch().get();
        click(a, "Zawsze");
        click(tap(a, draw(a).points.get(0)), "Edytuj");
        AlertDialog edit = dialog();
        field(root(edit), "T\u0119tno").setText("75");
        field(root(edit), "Notatka").setText("po kawie");
        // The time dialog opens on top of the edit dialog, and its pickers set hour 9 and minute
        // 45.
        click(edit, "Godzina: ");
        ArrayList<NumberPicker> pickers = views(root(dialog()), NumberPicker.class);
        pickers.get(0).setValue(9);
        pickers.get(1).setValue(45);
        click(dialog(), "Ustaw");
        click(edit, "Zapisz");
        String changed = "Ostatnie pomiary:\n06.03.2026 19:40  80 BPM  \n05.03.2026 09:45  75 BPM  130/85 mmHg  97%  - po kawie\n";
        assertEquals(changed, text(root(a), "Ostatnie pomiary").getText().toString());

        // Editing and then pressing "Anuluj" must leave the list exactly as it was after the save.
        click(tap(a, draw(a).points.get(0)), "Edytuj");
        field(root(dialog()), "T\u0119tno").setText("99");
        click(dialog(), "Anuluj");
        assertEquals(changed, text(root(a), "Ostatnie pomiary").getText().toString());

        click(tap(a, draw(a).points.get(0)), "Edytuj");
        // Delete asks for confirmation with a button of the same label, and only the second click
        // removes the entry.
        click(dialog(), "Usu\u0144");
        AlertDialog confirm = dialog();
        assertEquals("Usun\u0105\u0107 pomiar?", shadowOf(confirm).getTitle().toString());
        click(confirm, "Usu\u0144");
        assertEquals("Usuni\u0119to pomiar.", toast());
        assertEquals("Ostatnie pomiary:\n06.03.2026 19:40  80 BPM  \n", text(root(a), "Ostatnie pomiary").getText().toString());
    }

    @Test
    public void profileAndKpa() throws Exception {
        Activity a = launch().get();
        click(a, "Profil");
        AlertDialog profile = dialog();
        field(root(profile), "Wiek").setText("45");
        field(root(profile), "Waga").setText("80");
        // Picking the unit shows a toast at once, before the profile is saved.
        click(profile, "kPa");
        assertEquals("Wybrano kPa", toast());
        click(profile, "Zapisz");
        assertEquals("Ci\u015bnienie skurczowe (kPa)", field(root(a), "Ci\u015bnienie skurczowe").getHint().toString());
        // Worked conversion: 16 kPa is stored as 120 mmHg, and "10,5" with a comma is stored as
        // 79. So a decimal comma is accepted and the conversion rounds to whole mmHg.
        field(root(a), "Ci\u015bnienie skurczowe").setText("16");
        field(root(a), "Ci\u015bnienie rozkurczowe").setText("10,5");
        click(a, "Zapisz pomiar");
        assertTrue(prefs().getString("entries", "").contains("\"sys\":120,\"dia\":79"));
        // Shown back in kPa with one decimal: 120 gives 16.0 and 79 gives 10.5.
        assertTrue(screen(a).contains("16.0/10.5 kPa"));
        click(a, "Ci\u015bnienie");
        Drawn d = draw(a);
        assertTrue(d.texts.contains("kPa"));
        assertTrue(d.texts.contains("24"));
        click(a, "Profil");
        assertEquals("45", field(root(dialog()), "Wiek").getText().toString());
        assertEquals("80", field(root(dialog()), "Waga").getText().toString());
        // After picking mmHg and then cancelling, the hint still shows mmHg, so the unit takes
        // effect on the click itself, while age and weight are the saved values.
        click(dialog(), "mmHg");
        click(dialog(), "Anuluj");
        assertEquals("Ci\u015bnienie skurczowe (mmHg)", field(root(a), "Ci\u015bnienie skurczowe").getHint().toString());
    }
}
