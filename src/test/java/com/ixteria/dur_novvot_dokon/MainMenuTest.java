/*
 * Tests the main menu's server actions: refreshing the reference data, the debt view of the order
 * dialog, sending a payment and requesting a shop report. Each test starts from the main menu with
 * servers running, changes server data through Remote.server, and checks three places: toasts and
 * dialog fields, the payload sent for a request kind, and the local tables. Stopping the servers,
 * or adding a constraint that blocks answers or requests, drives the refused and unanswered paths.
 */
package com.ixteria.dur_novvot_dokon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixteria.dur_novvot_dokon.XisobotWindow.XisobotFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Matches a timestamp in the form dd.MM.yyyy HH:mm:ss inside a sent payment record.
     */
    private static final String DATE = "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d";
    private Activity a;

    @Before
    public void setUp() throws Exception {
        App.reset();
        a = Remote.menu();
    }

    @After
    public void tearDown() throws Exception {
        StubServers.stop();
    }

    @Test
    public void promptAndRefreshButtonDownloadServerData() throws Exception {
        // Before any change there are five goods; the server insert below makes six.
        assertEquals("3 2 3 5 1", counts());
        assertEquals("12650.00 Минерал сув 1,5 л 120 Нур дўкони 1250000.00", Remote.local("SELECT k.kurs || ' ' || t.nomi || ' ' || t.qoldiq || ' ' || d.nomi || ' ' || d.qarzi_som"
                + " FROM kurs k, tovar t, dokon d WHERE t.tovar_id = '101' AND d.dokon_id = '1'"));

        Remote.server("UPDATE xozirgi_kurs SET xozirgi_kurs = 13000; UPDATE agentlar SET fio = N'Алиев Ж.';"
                + "INSERT INTO tovar VALUES (302, 3, N'Совун', 1, 5000, 0, 6000, 0, 10, 30, '2024-05-01 09:00:00')");
        Remote.click(a, R.id.btn_yangilash);
        Remote.toast(Remote.OK);
        assertEquals("3 2 3 6 1", counts());
        assertEquals("13000.00 Алиев Ж.", Remote.local("SELECT kurs || ' ' || fio FROM kurs, agent"));

        StubServers.stop();
        Remote.click(a, R.id.btn_yangilash);
        // With the servers stopped, the refresh is refused and the data downloaded earlier stays
        // as it was.
        Remote.toast(Remote.NO_LINK);
        assertEquals("3 2 3 6 1", counts());
    }

    @Test
    public void newOrderDebtRefreshShowsServerDebt() throws Exception {
        Remote.click(a, R.id.btn_buyurtma);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_update).performClick();
        Remote.toast("Дўконни танланг");
        d.findViewById(R.id.combo_dokon).performClick();
        Remote.pick(0);
        TextView som = d.findViewById(R.id.txt_qarzi_naqd), val = d.findViewById(R.id.txt_qarzi_val);
        // The first shop's debt is read from the local table at first, shown with two decimals and
        // grouped digits.
        assertEquals("1 250 000.00 сум 150.00 $", som.getText() + " " + val.getText());

        Remote.server("UPDATE kontragentlar SET qarzi_som = 2000000, qarzi_val = 10.5 WHERE kontr_id = 1");
        int open = Remote.sessions();
        d.findViewById(R.id.btn_update).performClick();
        App.waitUntil(() -> val.getText().toString().equals("10.5 $"));
        // Server values come back without the two decimals the local ones had, and request kind 3
        // carried shop id 1.
        assertEquals("2 000 000 сум", som.getText().toString());
        assertEquals("1", Remote.request(3));
        assertEquals("2000000 10.5", Remote.local("SELECT qarzi_som || ' ' || qarzi_val FROM dokon WHERE dokon_id = '1'"));
        Remote.closed(open);

        // no answer comes; cancelling the wait ends it
        Remote.server("ALTER TABLE javoblar ADD CONSTRAINT javobsiz CHECK (javob IS NULL) NOCHECK");
        d.findViewById(R.id.btn_update).performClick();
        ShadowDialog.getLatestDialog().cancel();
        Remote.toast(Remote.NO_LINK);
    }

    @Test
    public void paymentIsSentAndRecordedOnlyWhenShopAmountAndServerAreThere() throws Exception {
        Remote.click(a, R.id.btn_tolov);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_saqlash).performClick();
        Remote.toast("Дўконни танланг!");
        d.findViewById(R.id.combo_dokon).performClick();
        // Index 2 is the third shop, the one with kontr_id 3 on the server.
        Remote.pick(2);
        Remote.server("UPDATE kontragentlar SET qarzi_som = 500000, qarzi_val = 30 WHERE kontr_id = 3");
        d.findViewById(R.id.btn_update).performClick();
        TextView som = d.findViewById(R.id.txt_qarzi_naqd), val = d.findViewById(R.id.txt_qarzi_val);
        App.waitUntil(() -> som.getText().toString().equals("500 000 сум"));
        assertEquals("30 $", val.getText().toString());
        Remote.server("ALTER TABLE javoblar ADD CONSTRAINT javobsiz CHECK (javob IS NULL) NOCHECK");
        d.findViewById(R.id.btn_update).performClick();
        ShadowDialog.getLatestDialog().cancel();
        Remote.toast(Remote.NO_LINK);
        d.findViewById(R.id.btn_saqlash).performClick();
        Remote.toast("Суммани киритинг!");

        // Choosing the dollar option records the amount with type 1, as both the payload and the
        // table show below.
        d.findViewById(R.id.radio_val).performClick();
        Remote.type(d, R.id.edt_summa_dullar, "25");
        Remote.type(d, R.id.edt_izox, "Қисман тўлов");
        d.findViewById(R.id.btn_saqlash).performClick();
        Remote.toast("Толов амалга оширилди");
        assertFalse(d.isShowing());
        // The record carries shop 3, amount 25, type 1, a timestamp, the current rate 12650.00 and
        // the note, separated by ^ and closed by ~.
        assertTrue(Remote.request(4).matches("1\\^3\\^25\\^1\\^" + DATE + "\\^12650.00\\^Қисман тўлов~"));
        String tolov = "SELECT COUNT(*) || ' ' || dokon_id || ' ' || summa_sum || summa_val || summa_plastik || ' ' || tur || ' ' || izox || ' ' || yuklandi FROM " + Splash.tb_tolov;
        // The three amount columns read together as just 25, and yuklandi is 1 for this payment
        // the server accepted.
        assertEquals("1 3 25 1 Қисман тўлов 1", Remote.local(tolov));

        StubServers.stop();
        Remote.click(a, R.id.btn_tolov);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.combo_dokon).performClick();
        Remote.pick(0);
        Remote.type(d, R.id.edt_summa_sumda, "1000");
        d.findViewById(R.id.btn_saqlash).performClick();
        Remote.toast(Remote.NO_LINK);
        // Without a server, the payment is neither closed nor stored: the dialog stays open and
        // the table still holds only the first payment.
        assertTrue(d.isShowing());
        assertEquals("1 3 25 1 Қисман тўлов 1", Remote.local(tolov));
    }

    @Test
    public void paymentRefusedByServerIsNotShownAsDoneAndItsRetrySendsItOnce() throws Exception {
        Remote.click(a, R.id.btn_tolov);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.combo_dokon).performClick();
        Remote.pick(0);
        Remote.type(d, R.id.edt_summa_sumda, "1000");
        // The constraint makes the server reject any request of kind 4, so the payment is refused
        // and no local row is written.
        Remote.server("ALTER TABLE savollar ADD CONSTRAINT tolovsiz CHECK (sorov_turi <> 4)");
        d.findViewById(R.id.btn_saqlash).performClick();
        Remote.toast(Remote.NO_LINK);
        assertTrue(d.isShowing());
        assertEquals("0", Remote.local("SELECT COUNT(*) FROM " + Splash.tb_tolov));

        Remote.server("ALTER TABLE savollar DROP CONSTRAINT tolovsiz");
        d.findViewById(R.id.btn_saqlash).performClick();
        Remote.toast("Толов амалга оширилди");
        // The whole payload matches exactly one record, so the refused first attempt is not sent
        // again alongside the retry.
        assertTrue(Remote.request(4).matches("1\\^1\\^1000\\^0\\^" + DATE + "\\^12650.00\\^~"));
    }

    @Test
    public void reportForShopAndRangeShowsServerAnswer() throws Exception {
        Remote.click(a, R.id.btn_xisobot);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_next).performClick();
        Remote.toast("Дўконни танланг!");
        d.findViewById(R.id.btn_dokon).performClick();
        Remote.pick(0);
        String to = date(d, R.id.txt_calendar2, -1);
        // With the end date set to yesterday and the start still at its default, the range runs
        // backwards and is refused.
        d.findViewById(R.id.btn_next).performClick();
        Remote.toast("Илтимос саналарни тўғри танланг!");
        String from = date(d, R.id.txt_calendar1, -3);

        int open = Remote.sessions();
        // A start three days back and an end of yesterday form a valid range. The report screen
        // opens, and its web view loads the server's answer unchanged.
        d.findViewById(R.id.btn_next).performClick();
        App.waitUntil(() -> App.screen(a) instanceof XisobotFragment);
        WebView web = a.findViewById(R.id.webview);
        App.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The request of kind 5 carries start#end#shop id.
        assertEquals(from + "#" + to + "#1", Remote.request(5));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Ҳисобот " + from + " - " + to));
        assertEquals(Remote.answer(5), html);
        Remote.closed(open);
    }

    @Test
    public void reportFromTodayPickedAfterOpeningToDefaultTodayIsAccepted() throws Exception {
        Dialog d = report();
        String today = date(d, R.id.txt_calendar1, 0);

        // A start picked equal to its default of today is accepted, and the request sends today as
        // both ends.
        d.findViewById(R.id.btn_next).performClick();
        App.waitUntil(() -> App.screen(a) instanceof XisobotFragment);
        WebView web = a.findViewById(R.id.webview);
        App.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals(today + "#" + today + "#1", Remote.request(5));
    }

    @Test
    public void reportWithoutAnswerStopsWaitingWhenItsProgressIsCancelled() throws Exception {
        Remote.server("ALTER TABLE javoblar ADD CHECK (javob IS NULL)"); // the back office can write no answer
        int open = Remote.sessions();
        Dialog d = report();

        d.findViewById(R.id.btn_next).performClick();
        App.waitUntil(() -> App.screen(a) instanceof XisobotFragment);
        ShadowDialog.getLatestDialog().cancel();
        // Cancelling the progress leaves the report screen showing its retry message instead of an
        // answer.
        App.waitUntil(() -> App.texts(a.getWindow().getDecorView()).contains("Илтимос қайтадан харакат қилинг!"));
        Remote.closed(open);
    }

    /** From the main menu: the report dialog with the first shop picked. */
    private Dialog report() {
        Remote.click(a, R.id.btn_xisobot);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_dokon).performClick();
        Remote.pick(0);
        return d;
    }

    /** Picks today plus days in the date field's picker; returns the date as the field shows it. */
    private static String date(Dialog d, int field, int days) {
        d.findViewById(field).performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as updateDate expects, so the value goes in unchanged.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The expected text uses the dd.MM.yyyy pattern, and the wait covers the field being set
        // after the picker closes.
        String shown = new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
        App.waitUntil(() -> shown.equals(((TextView) d.findViewById(field)).getText().toString()));
        return shown;
    }

    /**
     * Joins the row counts of groups, regions, shops, goods and agents into one line, such as "3 2
     * 3 5 1" at the start.
     */
    private static String counts() {
        return Remote.local("SELECT (SELECT COUNT(*) FROM gruppa) || ' ' || (SELECT COUNT(*) FROM region) || ' ' || (SELECT COUNT(*) FROM dokon)"
                + " || ' ' || (SELECT COUNT(*) FROM tovar) || ' ' || (SELECT COUNT(*) FROM agent)");
    }
}
