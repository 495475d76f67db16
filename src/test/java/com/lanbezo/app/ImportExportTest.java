/*
 * Covers import from CSV, XLS and XLSX files and export to CSV, passing files through the document
 * intents as a picker would. importFile opens the import item of the import/export menu, returns a
 * file uri, waits for parsing and hands back the confirmation dialog. That dialog's message lists
 * what was found, and the tests then accept or reject it and read the list. Tests whose input the
 * app is not expected to parse itself call useAi first.
 */
package com.lanbezo.app;

import static com.lanbezo.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6 and 8: import of CSV and Excel files, export of CSV. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * Each file goes into its own new temporary directory, so names never clash between tests.
     */
    private static File file(String name, String text) throws Exception {
        File f = new File(Files.createTempDirectory("import").toFile(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** "Import CSV / Excel", the picker returns the file, and the app shows what it found. */
    private static AlertDialog importFile(Activity a, File f) throws Exception {
        click(a, "Import / Eksport");
        // Item 0 of the menu is the file import, and the activity it starts must be an
        // open-document request.
        shadowOf(dialog()).clickOnItem(0);
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitForLoading();
        AlertDialog confirm = dialog();
        assertEquals("Zatwierd\u017a import", shadowOf(confirm).getTitle().toString());
        return confirm;
    }

    @Test
    public void exportWritesMmHgRowsThatImportReadsBack() throws Exception {
        store("2026-03-05 08:15|72|120|80|0|po \"spacerze\", zm\u0119czony", "2026-03-06 19:40|0|130|85|97|");
        // The unit is set to kPa before export, yet the expected CSV holds mmHg values, so export
        // writes stored values rather than displayed ones.
        prefs().edit().putString("pressure_unit", "kPa").apply();
        Activity a = launch().get();
        click(a, "Import / Eksport");
        shadowOf(dialog()).clickOnItem(2);
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File out = file("export.csv", "");
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals("Eksport zapisany.", toast());
        // Worked against the stored rows: a zero pulse and a zero saturation become empty cells.
        // The note is quoted with its inner quotes doubled, and an empty note is still written as
        // two quotes.
        assertEquals("data,tetno_bpm,cisnienie_skurczowe_mmhg,cisnienie_rozkurczowe_mmhg,saturacja_proc,notatka\n"
                + "2026-03-05 08:15,72,120,80,,\"po \"\"spacerze\"\", zm\u0119czony\"\n2026-03-06 19:40,,130,85,97,\"\"\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        prefs().edit().putString("pressure_unit", "mmHg").apply();
        AlertDialog confirm = importFile(a, out);
        assertTrue(message(confirm), message(confirm).endsWith("05.03.2026 08:15  72 BPM  120/80 mmHg  - po \"spacerze\", zm\u0119czony\n06.03.2026 19:40  130/85 mmHg  97%  \n"));
        click(confirm, "Zatwierd\u017a");
        AlertDialog report = dialog();
        assertEquals("Raport importu", shadowOf(report).getTitle().toString());
        assertTrue(message(report).startsWith("Dodano wpis\u00f3w: 2\n"));
        String first = "05.03.2026 08:15  72 BPM  120/80 mmHg  - po \"spacerze\", zm\u0119czony\n", second = "06.03.2026 19:40  130/85 mmHg  97%  \n";
        // Importing the exported rows adds both again, so each appears twice: the later entry
        // twice, then the earlier twice. Import does not skip duplicates.
        assertEquals("Ostatnie pomiary:\n" + second + second + first + first, text(root(a), "Ostatnie pomiary").getText().toString());
    }

    @Test
    public void csvWithHeaderAndHeaderlessTable() throws Exception {
        Activity a = launch().get();
        // A semicolon-separated file whose first line names the columns. The separate date and
        // time columns are combined into one timestamp.
        AlertDialog confirm = importFile(a, file("dziennik.csv", "data;godz;t\u0119tno;skurczowe;rozkurczowe;saturacja;notatka\n05.03.2026;08:15;72;130;85;97;rano\n"));
        assertTrue(message(confirm).endsWith("\n05.03.2026 08:15  72 BPM  130/85 mmHg  97%  - rano\n"));
        // Rejecting gives a toast and stores nothing, which is why the list is still empty
        // afterwards.
        click(confirm, "Odrzu\u0107");
        assertEquals("Import odrzucony.", toast());
        assertTrue(screen(a).contains("Brak zapisanych pomiar\u00f3w."));

        // Without a header, columns are read as date, time, systolic, diastolic, pulse and note.
        // Systolic 300 drops the whole second row, pulse 250 drops only the pulse of the third
        // row, and its time 7.30 reads as 07:30.
        confirm = importFile(a, file("tabela.csv", "05.03.2026,08:15,130,85,72,rano\n06.03.2026,19:40,300,85,72,za wysokie\n07.03.2026,7.30,125,80,250,puls poza\n"));
        assertEquals("Znaleziono wpis\u00f3w: 2\nPomini\u0119to pustych/nieczytelnych: 0\n\n05.03.2026 08:15  72 BPM  130/85 mmHg  - rano\n"
                + "07.03.2026 07:30  125/80 mmHg  - puls poza\n", message(confirm));
        click(confirm, "Zatwierd\u017a");
        assertTrue(screen(a).contains("07.03.2026 07:30  125/80 mmHg  - puls poza\n05.03.2026 08:15  72 BPM  130/85 mmHg  - rano"));
    }

    @Test
    public void rowsOfOneDayWithoutTimeAreDeletedOneByOne() throws Exception {
        Activity a = launch().get();
        // Rows with only a date get 00:00. Both entries share the same minute, so deleting must
        // remove exactly one of them.
        click(importFile(a, file("dzien.csv", "data;t\u0119tno\n05.03.2026;72\n05.03.2026;80\n")), "Zatwierd\u017a");
        // The widest range is picked so both imported points are drawn. The first drawn point is
        // then tapped to open editing.
        click(a, "Zawsze");
        click(ScreenTest.tap(a, ScreenTest.draw(a).points.get(0)), "Edytuj");
        // The first delete opens a confirmation whose button has the same label, so two clicks
        // delete one entry and the 80 BPM entry remains.
        click(dialog(), "Usu\u0144");
        click(dialog(), "Usu\u0144");
        assertEquals("Ostatnie pomiary:\n05.03.2026 00:00  80 BPM  \n", text(root(a), "Ostatnie pomiary").getText().toString());
    }

    @Test
    public void xlsIsReadWithJxl() throws Exception {
        File f = new File(Files.createTempDirectory("import").toFile(), "pomiary.xls");
        WritableWorkbook wb = Workbook.createWorkbook(f);
        WritableSheet sheet = wb.createSheet("Pomiary", 0);
        // The comma in the note comes back as a period in the confirmation, as asserted below.
        String[][] rows = { { "data", "godz", "tetno", "skurczowe", "rozkurczowe", "notatka" }, { "05.03.2026", "08:15", "72", "130", "85", "rano, spokojnie" } };
        for (int r = 0; r < rows.length; r++) for (int c = 0; c < rows[r].length; c++) sheet.addCell(new Label(c, r, rows[r][c]));
        wb.write();
        wb.close();
        assertTrue(message(importFile(launch().get(), f)).endsWith("\n05.03.2026 08:15  72 BPM  130/85 mmHg  - rano. spokojnie\n"));
    }

    @Test
    public void xlsxGoesToTheAi() throws Exception {
        useAi();
        File f = new File(Files.createTempDirectory("import").toFile(), "pomiary.xlsx");
        // A minimal XLSX: a zip holding one worksheet, with text cells inline and numbers as plain
        // values, in the columns date, time, systolic, diastolic and pulse. The test calls useAi
        // first, so the expected rows are the ones the AI server returns.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            String row = "<row><c t=\"inlineStr\"><is><t>%s</t></is></c><c t=\"inlineStr\"><is><t>%s</t></is></c><c><v>%s</v></c><c><v>%s</v></c><c><v>%s</v></c></row>";
            zip.write(("<worksheet><sheetData>" + String.format(row, "05.03.2026", "08:15", 130, 85, 72) + String.format(row, "06.03.2026", "19:40", 142, 90, 75) + "</sheetData></worksheet>").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(message(importFile(launch().get(), f)).endsWith("\n05.03.2026 08:15  72 BPM  130/85 mmHg  \n06.03.2026 19:40  75 BPM  142/90 mmHg  \n"));
    }

    @Test
    public void fileWithNothingUsable() throws Exception {
        useAi();
        // Plain text with no measurements must give the message for an empty result rather than a
        // list.
        assertTrue(message(importFile(launch().get(), file("notatki.txt", "zwykly tekst\nbez pomiarow\n"))).startsWith("Nie znaleziono \u017cadnych wpis\u00f3w do dodania"));
    }
}
