/*
 * Checks manual entry. The launched screen must show its buttons and the empty-list text. Typed
 * values with a picked date and time must be saved, shown and still present after a fresh launch,
 * an empty form must be refused, and the list must keep only the newest five. Every check reads
 * state through the view tree and toasts via Host, so the tests depend on the button labels and
 * field hints exactly as they are.
 */
package com.lanbezo.app;

import static com.lanbezo.app.Host.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the main screen opens, and a new measurement is entered and kept. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    @Test
    public void mainScreenOpens() throws Exception {
        Activity a = launch().get();
        assertTrue(a instanceof MainActivity);
        String s = screen(a);
        for (String part : new String[] { "Pomiar Serca", "Wpisz", "Zdj\u0119cie", "Powiedz", "Podsumowanie AI", "Zapisz pomiar", "Brak zapisanych pomiar\u00f3w." }) assertTrue(part, s.contains(part));
    }

    @Test
    public void typedValuesWithPickedDateAndTimeAreSavedAndKept() throws Exception {
        Activity a = launch().get();
        click(a, "Data: ");
        DatePickerDialog date = (DatePickerDialog) dialog();
        // DatePicker months count from zero, so month 2 here shows as month 03 in the label
        // asserted below.
        date.updateDate(2026, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(a, "Godzina: ");
        // The time dialog holds two NumberPickers in tree order, hours first and minutes second,
        // which gives the 14:30 in the expected line.
        ArrayList<NumberPicker> pickers = views(root(dialog()), NumberPicker.class);
        pickers.get(0).setValue(14);
        pickers.get(1).setValue(30);
        click(dialog(), "Ustaw");
        assertEquals("Data: 05.03.2026", text(root(a), "Data: ").getText().toString());
        field(root(a), "T\u0119tno").setText("72");
        field(root(a), "Ci\u015bnienie skurczowe").setText("130");
        field(root(a), "Ci\u015bnienie rozkurczowe").setText("80");
        field(root(a), "Saturacja").setText("97");
        field(root(a), "Notatka").setText("po spacerze");
        click(a, "Zapisz pomiar");
        assertEquals("Zapisano pomiar.", toast());
        String line = "05.03.2026 14:30  72 BPM  130/80 mmHg  97%  - po spacerze";
        assertTrue(screen(a).contains("Ostatnie pomiary:\n" + line));
        // Saving clears the form. The second launch below reads the entry back from storage, which
        // shows it was persisted and not only displayed.
        assertEquals("", field(root(a), "T\u0119tno").getText().toString());
        assertTrue(screen(launch().get()).contains(line));
    }

    @Test
    public void emptyFormStoresNothing() throws Exception {
        Activity a = launch().get();
        field(root(a), "T\u0119tno").setText("72");
        // The "Wpisz" button resets the form, so the save that follows has nothing to store and
        // must be refused.
        click(a, "Wpisz");
        assertEquals("", field(root(a), "T\u0119tno").getText().toString());
        click(a, "Zapisz pomiar");
        assertEquals("Wpisz przynajmniej jedn\u0105 warto\u015b\u0107 albo notatk\u0119.", toast());
        assertTrue(screen(launch().get()).contains("Brak zapisanych pomiar\u00f3w."));
    }

    @Test
    public void listShowsFiveNewestNewestFirst() throws Exception {
        Activity a = launch().get();
        for (int pulse = 61; pulse <= 66; pulse++) {
            field(root(a), "T\u0119tno").setText(String.valueOf(pulse));
            click(a, "Zapisz pomiar");
            // The short sleep gives each save a distinct millisecond time, so newest-first order
            // is well defined.
            Thread.sleep(2);
        }
        String list = text(root(a), "Ostatnie pomiary").getText().toString();
        // Six lines means the heading plus five entries. With pulses 61 to 66 saved, 66 comes
        // before 62 and 61 has dropped out.
        assertEquals(6, list.split("\n").length);
        assertTrue(list.indexOf("66 BPM") < list.indexOf("62 BPM"));
        assertFalse(list.contains("61 BPM"));
    }
}
