/*
 * Robolectric tests of the order screen's two server exchanges. The first is the stock check run
 * when a product is tapped or refreshed; the second is the checkout that sends the basket. setUp
 * uses Remote.menu and Remote.products, so each test starts on the first group's product list with
 * data downloaded from the stub server. Remote.server edits the server's tables so the back office
 * answers, stops answering or rejects a request. Remote.sessions and Remote.closed check that each
 * exchange, including a cancelled one, gives its connection back.
 */
package com.ixteria.dur_novvot_dokon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Korzina.Fragment_korzina;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.Fragment_savdo;
import com.ixteria.dur_novvot_dokon.MainMenuWindow.MainMenuFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OrderSendTest {
    /**
     * Local stock of product 101, read after each check to confirm the server's value was stored.
     */
    private static final String STOCK = "SELECT qoldiq FROM " + Splash.tb_tovar + " WHERE tovar_id = '101'";
    private Activity a;
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        App.reset();
        a = Remote.menu();
        rows = Remote.products(a).getView().findViewById(R.id.rec_savdo);
    }

    @After
    public void tearDown() throws Exception {
        StubServers.stop();
    }

    @Test
    public void stockIsAskedOnTapAndInQuantityDialog() throws Exception {
        Remote.server("UPDATE tovar SET qoldigi = 77 WHERE tovar_id = 101");
        // Counts the sessions open before any check. Each later Remote.closed(open) asserts the
        // count has dropped back to this level.
        int open = Remote.sessions();
        Dialog buy = buy();
        TextView qoldiq = buy.findViewById(R.id.txt_qoldiq);
        assertEquals("77 ", qoldiq.getText().toString());
        assertEquals("77", Remote.local(STOCK));
        Remote.closed(open);

        Remote.server("UPDATE tovar SET qoldigi = 55 WHERE tovar_id = 101");
        buy.findViewById(R.id.btn_update).performClick();
        App.waitUntil(() -> qoldiq.getText().toString().equals("55 "));
        assertEquals("55", Remote.local(STOCK));
        // The refresh goes out as request type 2, with the product id as its detail.
        assertEquals("101", Remote.request(2));
        Remote.closed(open);

        Remote.server("ALTER TABLE javoblar ADD CHECK (sorov_id < 0) NOCHECK"); // the back office's answers stop coming
        buy.findViewById(R.id.btn_update).performClick();
        // Cancelling the progress dialog mid-wait must still end with the no-link toast and a
        // closed connection, both after a refresh and after a tap.
        cancelWhileWaiting(open);
        Remote.toast(Remote.NO_LINK);
        Remote.closed(open);
        buy.findViewById(R.id.btn_chiqish).performClick();
        Remote.row(rows, 0).performClick();
        cancelWhileWaiting(open);
        Remote.closed(open);

        // With the server gone, a tap fails, shows the toast and switches the status icon to
        // ic_wifi_false.
        StubServers.stop();
        Remote.row(rows, 0).performClick();
        Remote.toast(Remote.NO_LINK);
        assertEquals(R.drawable.ic_wifi_false, Remote.icon(Fragment_savdo.btn_chek));
    }

    /** Cancels the progress dialog of a stock check while the check waits for the answer on its connection. */
    private static void cancelWhileWaiting(int open) {
        // Waits for the app's connection to open, so the cancel lands while the check waits and
        // not before it starts.
        App.waitUntil(() -> Remote.sessions() > open);
        ShadowDialog.getLatestDialog().cancel();
    }

    @Test
    public void checkoutSendsOrderEmptiesBasketAndReturnsToMenu() throws Exception {
        Dialog buy = buy();
        // Buys 3 units of product 101, then goes back to the basket tab, where exactly one line
        // must be listed.
        Remote.type(buy, R.id.edt_soni, "3");
        buy.findViewById(R.id.btn_saqlash).performClick();
        a.onBackPressed();
        App.waitUntil(() -> App.screen(a) instanceof BuyurtmaFragment);
        ((TabLayout) a.findViewById(R.id.tab_B)).getTabAt(1).select();
        App.waitUntil(() -> Fragment_korzina.korzina_list.size() == 1);

        // A send with no server leaves the app on the order screen, the line unsent and the
        // agent's counter at 1.
        StubServers.stop();
        send();
        Remote.toast(Remote.NO_LINK);
        assertTrue(App.screen(a) instanceof BuyurtmaFragment);
        assertEquals("1 1", Remote.local("SELECT COUNT(*) || ' ' || zakaz_id FROM " + Splash.tb_zakaz + ", " + Splash.tb_agent + " WHERE saqlandi = 0"));

        App.serve(Remote.ctx(), 0);
        // The constraint rejects only order requests (type 1), so this send connects but the
        // insert fails; the order again stays unsent.
        Remote.server("ALTER TABLE savollar ADD CONSTRAINT no_order CHECK (sorov_turi <> 1)");
        send();
        Remote.toast(Remote.NO_LINK);
        assertTrue(App.screen(a) instanceof BuyurtmaFragment);
        assertEquals("1 1", Remote.local("SELECT COUNT(*) || ' ' || zakaz_id FROM " + Splash.tb_zakaz + ", " + Splash.tb_agent + " WHERE saqlandi = 0"));

        Remote.server("ALTER TABLE savollar DROP CONSTRAINT no_order");
        send();
        App.waitUntil(() -> App.screen(a) instanceof MainMenuFragment);
        // The detail holds header fields separated by '^', among them the time and the typed
        // amounts 10000, 5 and 2000. After '~' comes the single line, product 101 with quantity
        // 3.0 at 4500.0, closed by '@'.
        assertTrue(Remote.request(1).matches("1\\^1\\^[\\d.]{10} [\\d:]{8}\\^0\\^0\\^10000\\^5\\^2000\\^12650.00~101\\^3.0\\^4500.0@"));
        // After the send, no line is unsent, one is marked sent, and the agent's counter has moved
        // to 2.
        assertEquals("0 1 2", Remote.local("SELECT SUM(saqlandi = 0) || ' ' || SUM(saqlandi = 1) || ' ' || zakaz_id FROM " + Splash.tb_zakaz + ", " + Splash.tb_agent));
    }

    /** Taps the first product; the quantity dialog opens after the stock check. */
    private Dialog buy() {
        Remote.row(rows, 0).performClick();
        App.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_qoldiq) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void send() {
        // Fills the sum, dollar and card amounts, then saves the payment, which starts the send.
        Remote.click(a, R.id.btn_savdo);
        Dialog pay = ShadowDialog.getLatestDialog();
        Remote.type(pay, R.id.edt_summa_sum, "10000");
        Remote.type(pay, R.id.edt_summa_val, "5");
        Remote.type(pay, R.id.edt_summa_palstik, "2000");
        pay.findViewById(R.id.btn_saqlash).performClick();
    }
}
