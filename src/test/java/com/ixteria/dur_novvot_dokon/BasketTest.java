/*
 * Checks the basket tab of the order screen against the local zakaz table. Only the chosen shop's
 * lines are listed, each with its sum, and the edit and delete items of a line's menu change the
 * list, the total and the table together. Its basket, menu and total helpers are also used by
 * other tests.
 */
package com.ixteria.dur_novvot_dokon;

import static com.ixteria.dur_novvot_dokon.OrderScreenTest.line;
import static com.ixteria.dur_novvot_dokon.OrderScreenTest.one;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.DialogBuy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BasketTest {
    @Before
    public void setUp() {
        App.reset();
    }

    /** Main menu's order button with an order open, then the basket tab. */
    static RecyclerView basket(Activity a, int rows) {
        a.findViewById(R.id.btn_buyurtma).performClick();
        App.waitUntil(() -> App.screen(a) instanceof BuyurtmaFragment);
        ((TabLayout) a.findViewById(R.id.tab_B)).getTabAt(1).select();
        return OrderScreenTest.list(a, R.id.rec_korzina, rows);
    }

    /** Picks an item of the line's popup_menu. */
    static void menu(RecyclerView rv, int row, int item) {
        OrderScreenTest.tap(rv, row);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, item, 0);
        // An always-true condition makes waitUntil idle the main looper once, so the chosen item's
        // dialog or confirmation is up before the caller looks for it.
        App.waitUntil(() -> true);
    }

    static String total(Activity a) {
        return ((TextView) a.findViewById(R.id.txt_u_sum)).getText().toString();
    }

    @Test
    public void linesOfChosenShopWithTotalEditOneLineDeleteOne() {
        DatabaseHelper db = OrderScreenTest.seed("0", "0");
        line(db, "1", "101", "Минерал сув 1,5 л", "12.0", "6", "4500.0", "54000.0");
        line(db, "1", "102", "Шарбат олма 1 л", "24.0", "12", "18750.0", "450000.0");
        // This third line belongs to shop 2, so it stays out of the two listed rows and out of the
        // total: 54000.0 + 450000.0 gives 504000.
        line(db, "2", "101", "Минерал сув 1,5 л", "6.0", "6", "4500.0", "27000.0");
        Activity a = App.launch();
        RecyclerView rv = basket(a, 2);
        assertEquals("Минерал сув 1,5 л\nБлокдаги сони: 6\n12.0 x 4500.0\n54 000.0сўм\n10:15:00 01.05.2024\n"
                + "Шарбат олма 1 л\nБлокдаги сони: 12\n24.0 x 18750.0\n450 000.0сўм\n10:15:00 01.05.2024\n", App.texts(rv));
        assertEquals("504000.00 сум", total(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_savdo).getVisibility());

        menu(rv, 0, 0);
        DialogBuy d = (DialogBuy) ShadowDialog.getLatestDialog();
        EditText soni = d.findViewById(R.id.edt_soni);
        // The block field shows 12 / 6 = 2.0 blocks for 12 pieces at 6 to a block.
        assertEquals("12|2.0", soni.getText() + "|" + ((EditText) d.findViewById(R.id.edt_soni_blok)).getText());
        d.findViewById(R.id.btn_update).performClick(); // no server: the refresh is refused, the dialog stays
        Remote.toast(Remote.NO_LINK);
        soni.setText("18");
        d.findViewById(R.id.btn_saqlash).performClick();
        App.waitUntil(() -> App.texts(rv).startsWith("Минерал сув 1,5 л\nБлокдаги сони: 6\n18.0 x 4500.0\n81 000.0сўм\n"));
        // 18 x 4500 = 81000 replaces 54000, so the total becomes 81000 + 450000 = 531000.
        assertEquals("531000.00 сум", total(a));
        assertEquals("18.0|81000.0;24.0|450000.0;6.0|27000.0", one("SELECT soni, summa_sum FROM zakaz ORDER BY Id"));

        // Menu item 1 on row 1 asks to delete the second listed line.
        menu(rv, 1, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ушбу танланган маълумотни ўчирмоқчимисиз?", shadowOf(ask).getMessage());
        OrderScreenTest.yes();
        App.waitUntil(() -> rv.getChildCount() == 1);
        // Only the edited line and the shop 2 line remain, and the total drops to the 81000 of the
        // single listed row.
        assertEquals("81000.00 сум", total(a));
        assertEquals("101|1;101|2", one("SELECT tovar_id, dokon_id FROM zakaz ORDER BY Id"));
    }
}
