/*
 * Robolectric tests of order taking: the group grid, the product list with its search, the
 * quantity dialog DialogBuy, and the lines it writes to zakaz. The class also holds static helpers
 * shared with the other test classes. seed writes the local tables and the user preferences the
 * screens read, and line inserts an order line directly. one, list, tap, yes and text read or
 * drive the database and the views. A test calls seed first, then App.serve when a step needs the
 * server, then launches the app; products and buy walk from the main menu to the product list and
 * the quantity dialog.
 */
package com.ixteria.dur_novvot_dokon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.DialogBuy;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.Fragment_savdo;
import com.ixteria.dur_novvot_dokon.MainMenuWindow.MainMenuFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.ResultSet;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest {
    @Before
    public void setUp() {
        App.reset();
    }

    @After
    public void tearDown() throws Exception {
        StubServers.stop();
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Local data as MainMenuFragment.get_malumot and RegistrFragment.Check_user write it, and DialogBuyurtma's choices. */
    static DatabaseHelper seed(String valyuta, String savdo) {
        // The tables must exist before any insert. Mal_ulanish returns the helper used for every
        // later query.
        Splash.createTables(ctx());
        DatabaseHelper db = Splash.Mal_ulanish(ctx());
        db.queryData("1", "Ичимликлар", "INSERT INTO gruppa (Id, gruppa_id, gruppa_nomi) VALUES (NULL, ?, ?)");
        db.queryData("2", "Ширинликлар", "INSERT INTO gruppa (Id, gruppa_id, gruppa_nomi) VALUES (NULL, ?, ?)");
        db.queryData("1", "Чилонзор", "INSERT INTO region (Id, region_id, nomi) VALUES (NULL, ?, ?)");
        db.queryData("1", "1", "Нур дўкони", "1250000.00", "150.00", "2024-05-01 09:00:00.0",
                "INSERT INTO dokon (Id, region_id, dokon_id, nomi, qarzi_som, qarzi_val, vaqti) VALUES (NULL, ?, ?, ?, ?, ?, ?)");
        // The rate converts between sum and dollar prices. For example, 4500 / 12500 = 0.36 $ and
        // 1.50 x 12500 = 18750 sum, as the product list shows.
        db.queryData("12500.00", "INSERT INTO kurs (Id, kurs) VALUES (NULL, ?)");
        String tovar = "INSERT INTO tovar (Id, gruppa_id, tovar_id, nomi, valyuta_turi, sotish_narxi_optom_som, sotish_narxi_optom_val,"
                + " blokdagi_soni, qoldiq, time, sotish_narxi_chakana_som, sotish_narxi_chakana_val) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The columns are group, id, name, currency type, wholesale sum and dollar prices, block
        // size, stock, time, and retail sum and dollar prices. Product 102 is priced only in
        // dollars, has 12 per block and a local stock of 5.
        db.queryData("1", "101", "Минерал сув 1,5 л", "1", "4000.00", "0.00", "6", "120", "2024-05-01 09:00:00.0", "4500.00", "0.00", tovar);
        db.queryData("1", "102", "Шарбат олма 1 л", "0", "0.00", "1.25", "12", "5", "2024-05-01 09:00:00.0", "0.00", "1.50", tovar);
        db.queryData("2", "201", "Шоколад плиткаси", "1", "12000.00", "0.00", "20", "200", "2024-05-01 09:00:00.0", "13500.00", "0.00", tovar);
        db.queryData("1", "Алиев Жасур", "0", "+998901234567", "1234", "1", "A",
                "INSERT INTO agent (Id, agent_id, fio, boshagan, telefon, parol, zakaz_id, zakaz_letter) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?)");
        ctx().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("tan_dokon_id", "1").putString("tan_region_id", "1")
                .putString("tan_dokon_nomi", "Нур дўкони").putString("valyuta_turi", valyuta).putString("savdo_turi", savdo).commit();
        return db;
    }

    /** An order line as DialogBuy saves it. */
    static void line(DatabaseHelper db, String dokon, String tovar, String nomi, String soni, String blok, String narxi, String summa) {
        // Each line gets region 1, a fixed time, a zero dollar sum and type 0. The order number
        // comes from BuyurtmaFragment.getZakazRaqam at insert time, so lines inserted after the
        // agent's counter moves get the next number.
        db.queryData("1", dokon, "Нур дўкони", tovar, nomi, soni, blok, narxi, "10:15:00 01.05.2024", BuyurtmaFragment.getZakazRaqam(ctx()), summa, "0", "0",
                "INSERT INTO zakaz (region_id, dokon_id, dok_nomi, tovar_id, nomi, soni, blokdagi_soni, narxi, vaqti, zakaz_raqam, summa_sum, summa_val, turi)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    static String one(String sql) {
        try (Cursor c = Splash.Mal_ulanish(ctx()).getData(sql)) {
            StringBuilder s = new StringBuilder();
            while (c.moveToNext()) {
                // Joins every column of every row into one string, with '|' between columns and
                // ';' between rows. For example, two rows of two columns give "1_A|1;1_A|1". An
                // empty result gives "", and a null column is appended as "null".
                for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? "|" : s.length() > 0 ? ";" : "").append(c.getString(i));
            }
            return s.toString();
        }
    }

    static RecyclerView list(Activity a, int id, int rows) {
        // Keeps waiting until the view exists and holds exactly rows children, so a wrong count
        // never passes.
        App.waitUntil(() -> a.findViewById(id) != null && ((RecyclerView) a.findViewById(id)).getChildCount() == rows);
        return a.findViewById(id);
    }

    /** A tap on row i as RecyclerItemClickListener sees it. */
    static void tap(RecyclerView rv, int i) {
        View row = rv.getChildAt(i);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The touch lands 2 px inside the row's top-left corner, so it hits the row and not
            // its edge.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, row.getX() + 2, row.getY() + 2, 0));
        }
        App.waitUntil(() -> true);
    }

    /** "Ха" on the latest alert. */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitUntil(() -> true);
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Main menu -> order screen (as DialogBuyurtma's "Давом этиш" does) -> group 1 -> the product list. */
    static Activity products() {
        Activity a = App.launch();
        ((MainMenuFragment) App.screen(a)).nextPage();
        // nextPage goes straight to the order screen. Grid row 0 is group 1, which holds the two
        // products the list waits for.
        list(a, R.id.brend_recyclerview, 2).getChildAt(0).performClick();
        App.waitUntil(() -> App.screen(a) instanceof Fragment_savdo);
        list(a, R.id.rec_savdo, 2);
        return a;
    }

    /** Taps the product of row i; its stock comes from the stand-in server; returns the quantity dialog. */
    static DialogBuy buy(Activity a, int i) {
        ((RecyclerView) a.findViewById(R.id.rec_savdo)).getChildAt(i).performClick();
        // The dialog opens only after the stock request completes, so this waits instead of
        // reading it at once.
        App.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogBuy);
        return (DialogBuy) ShadowDialog.getLatestDialog();
    }

    @Test
    public void groupsProductsSearchQuantityLineAndBadge() throws Exception {
        seed("0", "0");
        App.serve(ctx(), 0);
        Activity a = App.launch();
        ((MainMenuFragment) App.screen(a)).nextPage();
        RecyclerView grid = list(a, R.id.brend_recyclerview, 2);
        // Each cell shows a group name and its product count: group 1 holds 101 and 102, group 2
        // holds 201.
        assertEquals("Ичимликлар\n2\nШиринликлар\n1\n", App.texts(grid));
        // The checkout button stays hidden while the basket is empty.
        assertEquals(View.GONE, a.findViewById(R.id.btn_savdo).getVisibility());
        grid.getChildAt(0).performClick();
        App.waitUntil(() -> App.screen(a) instanceof Fragment_savdo);
        RecyclerView rv = list(a, R.id.rec_savdo, 2);
        // With savdo "0" the retail prices show: 4500 sum is 4500 / 12500 = 0.36 $, and 1.50 $ is
        // 1.50 x 12500 = 18750 sum.
        assertEquals("Минерал сув 1,5 л\n4 500.00 сўм\n0.36 $\nШарбат олма 1 л\n18 750.0 сўм\n1.50 $\n", App.texts(rv));

        ((EditText) a.findViewById(R.id.edt_search_savdo)).setText("олма");
        // The search filters by name and leaves only product 102.
        App.waitUntil(() -> rv.getChildCount() == 1);
        DialogBuy d = buy(a, 0);
        // The dialog shows the server's stock of 48, and the local tovar row is overwritten from
        // the seeded 5 to 48.
        assertEquals("48 ", text(d, R.id.txt_qoldiq));
        assertEquals("48", one("SELECT qoldiq FROM tovar WHERE tovar_id = '102'"));
        // The stock check is recorded on the server's savollar table as request type 2, with the
        // product id as its detail.
        try (ResultSet rs = StubServers.db().createStatement().executeQuery("SELECT sorov_turi, sorov_izox FROM savollar")) {
            assertTrue(rs.next());
            assertEquals("2|102", rs.getString(1) + "|" + rs.getString(2));
        }
        assertEquals("18750.0 сўм", text(d, R.id.txt_s_narx_som));
        // One plus-block press adds a whole block of 12 units, so the sum is 12 x 18750 = 225000.
        d.findViewById(R.id.btn_plus_blok).performClick();
        assertEquals("12.0", text(d, R.id.edt_soni));
        assertEquals("225 000.0 сум", text(d, R.id.txt_summa));
        d.findViewById(R.id.btn_saqlash).performClick();

        // The saved line has quantity 12.0, block size 12, price 18750, sum 225000 and type 0 for
        // a sum-priced sale. It belongs to order 1_A and is not yet sent.
        assertEquals("1|1|102|12.0|12|18750.0|225000.0|0|1_A|0",
                one("SELECT region_id, dokon_id, tovar_id, soni, blokdagi_soni, narxi, summa_sum, turi, zakaz_raqam, saqlandi FROM zakaz"));
        // The badge counts basket lines, here exactly 1.
        assertTrue(BuyurtmaFragment.badgeDrawable.isVisible());
        assertEquals(1, BuyurtmaFragment.badgeDrawable.getNumber());
        // Clearing the search restores the full list, and the bought product's row now shows its
        // quantity.
        a.findViewById(R.id.btn_clear).performClick();
        App.waitUntil(() -> App.texts(rv).contains("Шарбат олма 1 л\n18 750.0 сўм\n1.50 $\nДона: 12"));
    }

    @Test
    public void groupGridListChangesOnlyOnTheMainThreadAfterTheLoad() throws Exception {
        seed("0", "0");
        Activity a = App.launch();
        // While this transaction is open, the grid's load cannot finish.
        Splash.Mal_ulanish(ctx()).getWritableDatabase().beginTransaction(); // the grid's load waits for the database
        ((MainMenuFragment) App.screen(a)).nextPage();
        App.waitUntil(() -> a.findViewById(R.id.brend_recyclerview) != null);
        RecyclerView grid = a.findViewById(R.id.brend_recyclerview);
        // Once the database is released, the adapter still holds zero items half a second later.
        // The two rows arrive only through App.waitUntil, which shows the loaded list is not
        // applied from the loading thread.
        Splash.Mal_ulanish(ctx()).getWritableDatabase().endTransaction();
        Thread.sleep(500);
        assertEquals(0, grid.getAdapter().getItemCount());
        App.waitUntil(() -> grid.getChildCount() == 2);
        assertEquals("Ичимликлар\n2\nШиринликлар\n1\n", App.texts(grid));
    }

    @Test
    public void quantityCappedByStockInUnitsAndBlocksZeroRefusedDollarLine() throws Exception {
        seed("1", "0");
        App.serve(ctx(), 0);
        DialogBuy d = buy(products(), 1);
        EditText soni = d.findViewById(R.id.edt_soni), blok = d.findViewById(R.id.edt_soni_blok);
        // With valyuta_turi 1, only the dollar price shows and the sum price view is hidden.
        assertEquals("1.50 $", text(d, R.id.txt_s_narx_val));
        assertEquals(View.GONE, d.findViewById(R.id.txt_s_narx_som).getVisibility());

        // Typing more than the stock of 48 clamps the quantity to 48.0 and shows a toast, and plus
        // then cannot go past it.
        soni.setText("50");
        assertEquals("48.0", soni.getText().toString());
        assertTrue(ShadowToast.showedToast("Товар қолдиғидан ортиқ сотиб бўлмайди"));
        d.findViewById(R.id.btn_plus).performClick();
        assertEquals("48.0", soni.getText().toString());
        // Blocks are capped too: 5 blocks of 12 is 60, more than 48, so blocks drop to 48 / 12 =
        // 4.0 and units stay at 48.0.
        blok.setText("5");
        assertEquals("48.0|4.0", soni.getText() + "|" + blok.getText());
        d.findViewById(R.id.btn_plus_blok).performClick();
        assertEquals("48.0|4.0", soni.getText() + "|" + blok.getText());
        // After the server stock changes to 30, the refresh button asks again and the dialog shows
        // 30.
        Remote.server("UPDATE tovar SET qoldigi = 30 WHERE tovar_id = 102");
        d.findViewById(R.id.btn_update).performClick();
        App.waitUntil(() -> text(d, R.id.txt_qoldiq).equals("30 "));
        // With a stock of 30, 3 blocks (36 units) clamp to the whole blocks that fit, 30 / 12
        // rounded down = 2, which is 24.0 units.
        blok.setText("3");
        assertEquals("24.0|2.0", soni.getText() + "|" + blok.getText());
        d.findViewById(R.id.btn_plus_blok).performClick();
        assertEquals("24.0|2.0", soni.getText() + "|" + blok.getText());
        // Zero blocks set the units to 1.0, not 0.
        blok.setText("0");
        assertEquals("1.0", soni.getText().toString());

        // Minus takes 1.0 down to zero. Saving a zero quantity is refused with a toast and writes
        // no zakaz row.
        d.findViewById(R.id.btn_minus).performClick();
        d.findViewById(R.id.btn_saqlash).performClick();
        assertTrue(ShadowToast.showedToast("Миқдорни киритинг!"));
        assertEquals("0", one("SELECT COUNT(*) FROM zakaz"));

        // 3 units at 1.50 $ make 4.5 $. The line stores the dollar price and sum in narxi and
        // summa_sum, with turi 1.
        soni.setText("3");
        assertEquals("4.5 $", text(d, R.id.txt_summa));
        d.findViewById(R.id.btn_saqlash).performClick();
        assertEquals("3.0|1.5|4.5|1", one("SELECT soni, narxi, summa_sum, turi FROM zakaz"));
    }

    @Test
    public void quantityCappedAtFractionalStockAndMinusStopsAtZeroInUnitsAndBlocks() throws Exception {
        seed("0", "0");
        App.serve(ctx(), 0);
        Remote.server("ALTER TABLE tovar ALTER COLUMN qoldigi DECIMAL(18, 2)"); // stock kept in fractions
        Remote.server("UPDATE tovar SET qoldigi = 30.5 WHERE tovar_id = 102");
        DialogBuy d = buy(products(), 1);
        EditText soni = d.findViewById(R.id.edt_soni), blok = d.findViewById(R.id.edt_soni_blok);
        assertEquals("30.5 ", text(d, R.id.txt_qoldiq));

        // Minus from 0.5 stops at 0.0 instead of going negative, and a zero quantity is again not
        // saved.
        soni.setText("0.5");
        d.findViewById(R.id.btn_minus).performClick();
        assertEquals("0.0", soni.getText().toString());
        d.findViewById(R.id.btn_saqlash).performClick();
        assertEquals("0", one("SELECT COUNT(*) FROM zakaz"));
        // Setting blocks to 0 sets the units to 1.0, and minus on zero blocks leaves blocks at
        // 0.0.
        blok.setText("0");
        d.findViewById(R.id.btn_minus_blok).performClick();
        assertEquals("1.0|0.0", soni.getText() + "|" + blok.getText());

        // Units above a fractional stock clamp to exactly 30.5, and that value is what gets saved.
        soni.setText("40");
        assertEquals("30.5", soni.getText().toString());
        d.findViewById(R.id.btn_saqlash).performClick();
        assertEquals("30.5", one("SELECT soni FROM zakaz"));
    }

    @Test
    public void wholesalePricesBothCurrencyTypesAndTapWithoutServerRefused() {
        // savdo "1" selects wholesale prices: 4000 / 12500 = 0.32 $ and 1.25 x 12500 = 15625 sum.
        seed("0", "1");
        Activity a = products();
        RecyclerView rv = a.findViewById(R.id.rec_savdo);
        assertEquals("Минерал сув 1,5 л\n4 000.00 сўм\n0.32 $\nШарбат олма 1 л\n15 625.0 сўм\n1.25 $\n", App.texts(rv));
        // No server was started, so the stock request fails: a toast asks to check the connection
        // and no quantity dialog opens.
        rv.getChildAt(0).performClick();
        App.waitUntil(() -> ShadowToast.showedToast("Илтимос алоқани қайтадан текширинг!"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogBuy);
    }
}
