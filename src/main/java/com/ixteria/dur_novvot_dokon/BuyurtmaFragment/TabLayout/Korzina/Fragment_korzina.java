/*
 * Shows the current shop's unsaved order rows as a cart list with a running total, and lets each
 * row be edited or deleted through a popup menu. onCreateView reads the shop id from the "user"
 * preferences and wires up the list. onResume then calls the static getKorzina, which reloads rows
 * from the order table into the shared static list and total. Because the list, adapter, total
 * view and shop id are static, other code can call getKorzina to refresh this cart, but it depends
 * on onCreateView having run first.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Korzina;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.DialogBuy;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.Fragment_savdo;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.SavdoNote;
import com.ixteria.dur_novvot_dokon.DatabaseHelper;
import com.ixteria.dur_novvot_dokon.MainActivity;
import com.ixteria.dur_novvot_dokon.MainMenuWindow.RecyclerItemClickListener;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;

import java.util.ArrayList;
import java.util.Objects;

public class Fragment_korzina extends Fragment implements KorzinaAdapter.ItemClickListener {

    RecyclerView recyclerView;
    private static KorzinaAdapter adapter;
    /**
     * The adapter is given this same list object, so getKorzina clears and refills it in place;
     * assigning a new list here would leave the adapter showing the old rows.
     */
    public static ArrayList<KorzinaNote> korzina_list = new ArrayList<>();
    private static TextView txt_u_sum;


    /**
     * jami_summa_sum holds the sum of the parsed row totals from the last getKorzina call and is
     * reset to 0 before each reload.
     */
    public static double jami_summa_sum = 0, jami_summa_val = 0;
    private static String user_idsi = "";
    /**
     * The shop id used to filter the cart query; it stays empty until onCreateView reads it from
     * preferences.
     */
    private static String dok_id = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_korzina, container, false);

        txt_u_sum = v.findViewById(R.id.txt_u_sum);

        recyclerView = v.findViewById(R.id.rec_korzina);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new KorzinaAdapter(getContext(), korzina_list);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(this);
        SharedPreferences sp = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // This has to run before onResume calls getKorzina, otherwise the query filters on an
        // empty shop id.
        dok_id = sp.getString("tan_dokon_id", "");

        // Row taps are handled by this touch listener, which opens the edit/delete popup; the
        // adapter's own click callback goes to the empty onItemClick below.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, final int position) {
                        PopupMenu popupMenu = new PopupMenu(getContext(), view, Gravity.RIGHT);
                        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The row is fetched from the shared list by the position captured
                                // at tap time, when the menu item is chosen.
                                final KorzinaNote get = korzina_list.get(position);
                                if (item.getItemId() == R.id.edit_item) {
                                    try {
                                        // Only id, product id, name, price and block count are
                                        // carried into the edit dialog; the other fields are
                                        // passed as empty strings.
                                        SavdoNote savdoNote = new SavdoNote(get.getId(), get.getTovar_id(), get.getTovar_nomi(), get.getNarxi(), "", "", get.getBlok_soni(), "", "", "");
                                        DialogBuy dialog = new DialogBuy(getContext(), false, savdoNote, get.getId());
                                        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(
                                                new ColorDrawable(Color.TRANSPARENT));
                                        dialog.show();
                                    } catch (Exception e) {
                                        Splash.XATOLIK_YOZISH(e, getContext());
                                    }
                                }
                                if (item.getItemId() == R.id.delete_item) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle("Ўчириш");
                                    builder.setMessage("Ушбу танланган маълумотни ўчирмоқчимисиз?");
                                    builder.setIcon(R.drawable.icon_delete_item);
                                    builder.setPositiveButton("Ха", (dialog, which) -> {
                                        String sql = "DELETE FROM " + Splash.tb_zakaz +
                                                " WHERE Id = '" + get.getId() + "'";
                                        Splash.Mal_ulanish(getContext()).queryData(sql);
                                        // After the delete, the order counter, the sales list and
                                        // this cart are reloaded in that order before the adapter
                                        // is notified, so the redraw sees the refilled list.
                                        BuyurtmaFragment.counter(getContext());
                                        Fragment_savdo.getSavdoList(getContext());
                                        getKorzina(getContext());
                                        try {
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            Splash.XATOLIK_YOZISH(e, getContext());
                                        }
                                        Snackbar.make(txt_u_sum, "Муваффаққиятли ўчирилди!", Snackbar.LENGTH_SHORT).show();
                                    });
                                    builder.setNegativeButton("Йўқ", null);
                                    builder.show();
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    }

                    @Override public void onLongItemClick(View view, int position) {

                    }
                })
        );


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getKorzina(getContext());
    }


    /**
     * Reloads the cart from the database and recomputes the total. Only rows with saqlandi = 0 for
     * the stored shop id are read. Each row's summa_sum text is parsed, added to jami_summa_sum
     * and stored back as text in the note. Errors are logged rather than thrown.
     */
    public static void getKorzina(Context context) {
        try {
            korzina_list.clear();
            DatabaseHelper dbh = Splash.Mal_ulanish(context);
            user_idsi = BuyurtmaFragment.getAgentid(context);

            String sql = "SELECT Id, " +
                    "tovar_id, " +
                    "nomi, " +
                    "blokdagi_soni," +
                    " soni, " +
                    "blok_soni, " +
                    "narxi, " +
                    "vaqti, " +
                    "summa_sum, " +
                    "turi FROM " + Splash.tb_zakaz + " WHERE saqlandi = 0 AND dokon_id = '" + dok_id + "'";

            Cursor cursor = dbh.getData(sql);
            jami_summa_sum = 0;
            jami_summa_val = 0;

            // With no matching rows the loop is skipped, leaving an empty list and a total of 0.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    String korzinaid = cursor.getString(0);
                    String tovar_id = cursor.getString(1);
                    String nomi = cursor.getString(2);
                    String tovar_blokdagi_soni = cursor.getString(3);
                    String soni = cursor.getString(4);
                    String tovar_blok_soni = cursor.getString(5);
                    String narxi = cursor.getString(6);
                    String vaqti = cursor.getString(7);
                    String summa = cursor.getString(8);
                    String turi = cursor.getString(9);

                    double summa_sum;

                    try {
                        // Spaces are removed before parsing, so "12 500.5" is read as 12500.5. An
                        // empty string, a null column or text that fails to parse counts as 0.
                        if (!summa.equals("")) {
                            summa_sum = Double.parseDouble(summa.replaceAll(" ", ""));
                        } else summa_sum = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        summa_sum = 0;
                    }

                    jami_summa_sum += summa_sum;

                    // Arguments follow the KorzinaNote constructor order, not the column order.
                    // The parsed total is passed as text, so 12500.5 becomes "12500.5", and a null
                    // turi becomes "null".
                    korzina_list.add(new KorzinaNote(korzinaid, tovar_id, nomi, tovar_blokdagi_soni, soni, tovar_blok_soni, narxi, summa_sum + "", turi + "", vaqti));

                } while (cursor.moveToNext());


            }
            if (cursor != null) cursor.close();

            // The total is also saved as text under "jamsum"; commit writes it synchronously, so
            // reads after this call see the new value.
            SharedPreferences.Editor editor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
            editor.putString("jamsum", jami_summa_sum+"");
            editor.commit();
            final String valyuta_turi = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("valyuta_turi", "0");
            // If the total view does not exist yet, the failure is caught here so the badge update
            // below still runs.
            try{
            // A valyuta_turi of "0", or no stored value, labels the total in сум, and any other
            // value uses $. Two decimals are kept and a comma separator is turned into a dot, so
            // 12500.5 shows as "12500.50 сум".
            if(valyuta_turi.equals("0")){
                txt_u_sum.setText(String.format("%.2f", jami_summa_sum).replaceAll(",", ".") + " сум");
            }else{
                txt_u_sum.setText(String.format("%.2f", jami_summa_sum).replaceAll(",", ".") + " $");
            }
            }catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, context);
            }
            // The badge is set only when at least one row exists; with an empty list it is left
            // unchanged.
            if (korzina_list.size() > 0) {
                BuyurtmaFragment.badgeDrawable.setNumber(korzina_list.size());
                BuyurtmaFragment.badgeDrawable.setVisible(true);
            }

        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, context);
        }

        // notifyDataSetChanged runs outside the main try, so the list redraws even after a load
        // error; if the adapter was never created, the failure is only logged.
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, context);
        }

    }

    @Override
    public void onItemClick(View view, int position) {

    }
}
