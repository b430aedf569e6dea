/*
 * Robolectric tests of payments made from the main menu and of the payment history screen. Tests
 * run with a screen height of 800dp. pay drives the payment dialog: it opens the dialog, picks the
 * single seeded shop from the shop list, chooses a payment type and fills its amount field, saves,
 * and waits for the dialog to close. The history screen shows cash, currency and card totals above
 * one row per payment, and the tests compare its whole text.
 */
package com.ixteria.dur_novvot_dokon;

import static com.ixteria.dur_novvot_dokon.OrderScreenTest.ctx;
import static com.ixteria.dur_novvot_dokon.OrderScreenTest.one;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PaymentHistoryTest {
    @Before
    public void setUp() {
        App.reset();
    }

    @After
    public void tearDown() throws Exception {
        StubServers.stop();
    }

    /** A payment sent from the main menu's payment dialog: shop, type, amount, "Юбориш". */
    static void pay(Activity a, int type, int field, String amount) {
        a.findViewById(R.id.btn_tolov).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.combo_dokon).performClick();
        RecyclerView shops = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The shop list must show its one seeded shop before it is tapped. Its rows answer touch
        // events, so tap is used instead of performClick.
        App.waitUntil(() -> shops.getChildCount() == 1);
        OrderScreenTest.tap(shops, 0);
        d.findViewById(type).performClick();
        ((EditText) d.findViewById(field)).setText(amount);
        d.findViewById(R.id.btn_saqlash).performClick();
        // Returns only after the dialog has closed, so the next payment opens a fresh dialog.
        App.waitUntil(() -> !d.isShowing());
    }

    @Test
    public void eachSentPaymentOnceWithCashCurrencyAndCardTotals() throws Exception {
        OrderScreenTest.seed("0", "0");
        App.serve(ctx(), 0);
        Activity a = App.launch();
        pay(a, R.id.radio_naqt, R.id.edt_summa_sumda, "150000");
        pay(a, R.id.radio_val, R.id.edt_summa_dullar, "25");
        pay(a, R.id.radio_plastik, R.id.edt_summa_palstik, "30000");
        // Each payment is stored once, with only its own amount column filled, its type (0 cash, 1
        // currency, 2 card) and yuklandi 1.
        assertEquals("1|1|150000|||0|1;1|1||25||1|1;1|1|||30000|2|1",
                one("SELECT region_id, dokon_id, summa_sum, summa_val, summa_plastik, tur, yuklandi FROM tolov ORDER BY Id"));

        // Opening the history twice must show the same three rows and totals, so reopening adds no
        // duplicates.
        for (int open = 0; open < 2; open++) {
            a.findViewById(R.id.tarix_tolov).performClick();
            RecyclerView rv = OrderScreenTest.list(a, R.id.recycer_tolov_tarix, 3);
            assertEquals("‹ Ортга\nТўловлар тарихи\nНақд: \n150 000 сум\nВалюта: \n25 $\nПластик: \n30 000 сум\n"
                    + "Нур дўкони\n150 000 сум + 0 $ + 0 сум + \nD\nНур дўкони\n0 сум + 25 $ + 0 сум + \nD\nНур дўкони\n0 сум + 0 $ + 30 000 сум + \nD\n",
                    App.texts(rv.getRootView()).replaceAll("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d", "D"));
            a.findViewById(R.id.btn_exit_tolov_tarix).performClick();
        }
    }

    @Test
    public void paymentWithMissingCurrencyAndCardColumnsListedWithThePaymentAfterIt() throws Exception {
        DatabaseHelper db = OrderScreenTest.seed("0", "0");
        App.serve(ctx(), 0);
        // The first row has no currency or card columns at all, and the second has empty strings.
        // Both show as 0, and the totals still count both payments.
        db.queryData("INSERT INTO tolov (dokon_id, summa_sum, vaqti, tur) VALUES ('1', '150000', '01.05.2024 10:15:00', '0')");
        db.queryData("INSERT INTO tolov (dokon_id, summa_sum, summa_val, summa_plastik, vaqti, tur) VALUES ('1', '', '25', '', '01.05.2024 10:20:00', '1')");
        Activity a = App.launch();
        a.findViewById(R.id.tarix_tolov).performClick();
        RecyclerView rv = OrderScreenTest.list(a, R.id.recycer_tolov_tarix, 2);
        assertEquals("‹ Ортга\nТўловлар тарихи\nНақд: \n150 000 сум\nВалюта: \n25 $\nПластик: \n0 сум\n"
                + "Нур дўкони\n150 000 сум + 0 $ + 0 сум + \n01.05.2024 10:15:00\nНур дўкони\n0 сум + 25 $ + 0 сум + \n01.05.2024 10:20:00\n", App.texts(rv.getRootView()));
    }
}
