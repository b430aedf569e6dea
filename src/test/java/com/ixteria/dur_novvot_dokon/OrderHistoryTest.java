/*
 * Robolectric tests of the order history screen. sendOrder puts two basket lines in, pays the full
 * total and returns once checkout is back on the main menu. history opens the history list, and
 * choose long-presses the first order and picks an item from its alert. App.reset runs before each
 * test and the stub servers stop after it, so no database or server state carries over between
 * tests. The assertions read zakaz through one: lines that share a zakaz_raqam belong to one
 * order, and saqlandi goes from 0 to 1 when the order is sent and back to 0 when it is reopened.
 */
package com.ixteria.dur_novvot_dokon;

import static com.ixteria.dur_novvot_dokon.OrderScreenTest.ctx;
import static com.ixteria.dur_novvot_dokon.OrderScreenTest.line;
import static com.ixteria.dur_novvot_dokon.OrderScreenTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.MainMenuWindow.MainMenuFragment;
import com.ixteria.dur_novvot_dokon.Tarix.Fragment_buy_t_ichki;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {
    @Before
    public void setUp() {
        App.reset();
    }

    @After
    public void tearDown() throws Exception {
        StubServers.stop();
    }

    /** Two lines in the basket sent through the checkout (btn_savdo, Dialog_tolov) to the stand-in server. */
    static Activity sendOrder(DatabaseHelper db) throws Exception {
        // Line sums are quantity times price: 60 x 4500 = 270000 and 48 x 18750 = 900000. The
        // order total is therefore 1170000, the amount typed into the payment dialog below.
        line(db, "1", "101", "Минерал сув 1,5 л", "60.0", "6", "4500.0", "270000.0");
        line(db, "1", "102", "Шарбат олма 1 л", "48.0", "12", "18750.0", "900000.0");
        // The server is started before the activity, so the checkout has somewhere to send the
        // order.
        App.serve(ctx(), 0);
        Activity a = App.launch();
        BasketTest.basket(a, 2);
        a.findViewById(R.id.btn_savdo).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        ((EditText) pay.findViewById(R.id.edt_summa_sum)).setText("1170000");
        // Saving the payment sends the order. The helper returns only after the app is back on the
        // main menu, so callers see the database as it is after the send.
        pay.findViewById(R.id.btn_saqlash).performClick();
        App.waitUntil(() -> App.screen(a) instanceof MainMenuFragment);
        return a;
    }

    /**
     * Must be called from the screen that holds tarix_buyurtma. It waits until the history list
     * has exactly rows children.
     */
    static RecyclerView history(Activity a, int rows) {
        a.findViewById(R.id.tarix_buyurtma).performClick();
        return OrderScreenTest.list(a, R.id.recycer_buy_history, rows);
    }

    /** Long press on the order, then "Ўзгартириш" (0) or "Ўчириш" (1). */
    static void choose(RecyclerView rv, int item) {
        // Only the first row is long-pressed, so callers keep a single order in the history.
        rv.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        App.waitUntil(() -> true);
    }

    @Test
    public void sentOrderListedWithTotalLinesWithDatesReopenedForEditing() throws Exception {
        Activity a = sendOrder(OrderScreenTest.seed("0", "0"));
        // Both lines carry order number 1_A, built from the seeded agent's zakaz_id 1 and letter
        // A, and both are marked sent. The agent's counter has moved on to 2 for the next order.
        assertEquals("1_A|1;1_A|1", one("SELECT zakaz_raqam, saqlandi FROM zakaz"));
        assertEquals("2", one("SELECT zakaz_id FROM agent"));

        RecyclerView rv = history(a, 1);
        // The row shows the shop, the lines' time and the total 270000 + 900000 = 1170000, grouped
        // in thousands.
        assertEquals("Нур дўкони\n10:15:00 01.05.2024\n1 170 000.0 сўм\n", App.texts(rv));
        rv.getChildAt(0).performClick();
        App.waitUntil(() -> App.screen(a) instanceof Fragment_buy_t_ichki);
        OrderScreenTest.list(a, R.id.recycer_icki, 2);
        assertEquals("‹ Ортга\nНур дўкони\nЖами: \n1 170 000.0 сўм\nМинерал сув 1,5 л\n60.0 x 4 500.0\n270000.0 сўм \n10:15:00 01.05.2024\n"
                + "Шарбат олма 1 л\n48.0 x 18 750.0\n900000.0 сўм \n10:15:00 01.05.2024\n", App.texts(App.screen(a).getView()));

        // Closing the detail screen returns to the history list. Item 0 with confirmation reopens
        // the order: both lines become unsent again and go back into the basket.
        a.findViewById(R.id.btn_exit_buy_t_ichki).performClick();
        choose(OrderScreenTest.list(a, R.id.recycer_buy_history, 1), 0);
        OrderScreenTest.yes();
        App.waitUntil(() -> App.screen(a) instanceof MainMenuFragment);
        assertEquals("1_A|0;1_A|0", one("SELECT zakaz_raqam, saqlandi FROM zakaz"));
        BasketTest.basket(a, 2);
    }

    @Test
    public void reopenRefusedWhileAnotherOrderIsOpenThenDeleted() throws Exception {
        DatabaseHelper db = OrderScreenTest.seed("0", "0");
        Activity a = sendOrder(db);
        // This new unsent line is numbered 2_A because the agent's counter advanced when the first
        // order was sent.
        line(db, "1", "101", "Минерал сув 1,5 л", "6.0", "6", "4500.0", "27000.0");
        RecyclerView rv = history(a, 1);
        choose(rv, 0);
        // Reopening is refused with a toast while another unsent order exists, and the zakaz table
        // is left as it was.
        assertTrue(ShadowToast.showedToast("Хозирда ёпилмаган заказ мавжуд. Илтимос ўзгартириш учун аввал заказни тугатинг!"));
        assertEquals("1_A|1;1_A|1;2_A|0", one("SELECT zakaz_raqam, saqlandi FROM zakaz"));

        // Item 1 with confirmation deletes the sent order's lines, and only the open 2_A line
        // remains.
        choose(rv, 1);
        OrderScreenTest.yes();
        App.waitUntil(() -> rv.getChildCount() == 0);
        assertEquals("2_A|0", one("SELECT zakaz_raqam, saqlandi FROM zakaz"));
    }
}
