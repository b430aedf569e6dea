/*
 * Shows the saved orders from tb_zakaz (rows with saqlandi = 1) as one list entry per order
 * number, loaded off the UI thread by Get_data into the list that the RecyclerView adapter shows.
 * Get_data clears the shared list in onPreExecute, get_data reads the rows in the background, and
 * onPostExecute adds them and refreshes the adapter. A tap stores the order's id, nomi, summa_sum
 * and turi in the "byt_tarix" preferences and then opens Fragment_buy_t_ichki. A long press offers
 * two actions: the first reopens the order by setting saqlandi back to 0, and the second deletes
 * it from tb_zakaz and tb_zakaz_jonatishga. Both actions reload the list.
 */
package com.ixteria.dur_novvot_dokon.Tarix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.DatabaseHelper;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Tarix.Adapter.BuyurtmaTovarTarixAdapter;
import com.ixteria.dur_novvot_dokon.Tarix.Notes.BuyurtmaTarixNote;

import java.util.ArrayList;
import java.util.List;

import static com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment.getAgentid;
import static com.ixteria.dur_novvot_dokon.Decimal_formatter.getDecimalFormattedString;
import static com.ixteria.dur_novvot_dokon.Splash.Mal_ulanish;
import static com.ixteria.dur_novvot_dokon.Splash.XATOLIK_YOZISH;
import static com.ixteria.dur_novvot_dokon.Splash.databaseHelper;
import static com.ixteria.dur_novvot_dokon.Splash.tb_zakaz;
import static com.ixteria.dur_novvot_dokon.Splash.tb_zakaz_jonatishga;

/**
 * Implements both adapter listener interfaces; onCreateView registers these handlers through
 * adapter.init.
 */
public class Fragment_buy_tarix extends Fragment implements BuyurtmaTovarTarixAdapter.ItemClickListener, BuyurtmaTovarTarixAdapter.OnItemLongClickListener {

    private RecyclerView recycer_buy_history;
    private BuyurtmaTovarTarixAdapter adapter;
    /**
     * The adapter is built with this same list instance, so the list is only changed in place
     * (clear, addAll) and each change is followed by notifyDataSetChanged; assigning a new list
     * would leave the adapter showing the old one.
     */
    private List<BuyurtmaTarixNote> list;
    private CardView btn_exit_buy_tarix;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_tarix, container, false);

        list = new ArrayList<>();
        recycer_buy_history = view.findViewById(R.id.recycer_buy_history);
        btn_exit_buy_tarix = view.findViewById(R.id.btn_exit_buy_tarix);
        btn_exit_buy_tarix.setOnClickListener(v -> getActivity().onBackPressed());
        recycer_buy_history.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BuyurtmaTovarTarixAdapter(getContext(), list);
        recycer_buy_history.setAdapter(adapter);
        adapter.init(this::onItemClick, this::onItemLongClicked);
        // Runs each time the view is created, so coming back to this screen from the back stack
        // reloads the orders.
        new Get_data(getContext()).execute();

        return view;
    }

    @Override
    public void onItemClick(View view, int position) {
        BuyurtmaTarixNote note = list.get(position);

        // The values go in with commit, which writes at once, so they are stored before the next
        // fragment is created.
        SharedPreferences.Editor editor = getContext().getSharedPreferences("byt_tarix", Context.MODE_PRIVATE).edit();
        editor.putString("id", note.getId());
        editor.putString("nomi", note.getNomi());
        editor.putString("summa_sum", note.getSumma_sum());
        editor.putString("turi", note.getTuri());
        editor.commit();
        Fragment fragment = new Fragment_buy_t_ichki();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.right_enter, R.anim.left_exit, R.anim.left_enter, R.anim.right_exit);
        // Adding the transaction to the back stack lets Back return to this list.
        ft.addToBackStack("tag");
        ft.replace(R.id.framelayout_main, fragment).commit();
    }

    @Override
    public void onItemLongClicked(View view, int position) {
        BuyurtmaTarixNote note = list.get(position);
        Toast.makeText(getContext(), list.get(position).getNomi(), Toast.LENGTH_SHORT).show();

        // A row with an empty id only gets the toast and no action menu.
        if (!note.getId().equals("")) {
            AlertDialog.Builder sBuilder = new AlertDialog.Builder(getContext());
            String[] sAdapter = new String[]{"Ўзгартириш", "Ўчириш"};
            sBuilder.setTitle("");
            sBuilder.setItems(sAdapter, (dialog, i) -> {
                // i is the index of the chosen item in sAdapter: 0 is the first entry, and any
                // other value takes the delete branch.
                if (i == 0) {
                    // Editing is only allowed when there is no open (unsaved) order
                    Cursor cursor = Mal_ulanish(getContext()).getData("SELECT * FROM "+tb_zakaz+" WHERE saqlandi = 0");
                    if (cursor != null && cursor.getCount()>0){
                        Toast.makeText(getContext(), "Хозирда ёпилмаган заказ мавжуд. Илтимос ўзгартириш учун аввал заказни тугатинг!", Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog.Builder sBuilder1 = new AlertDialog.Builder(getContext());
                        sBuilder1.setTitle("Ўзгартириш")
                                .setMessage("Ушбу танланган маълумотни ўзгартирмоқчимисиз?")
                                .setIcon(R.drawable.icon_refresh)
                                .setPositiveButton("Ха", (dialogInterface, i1) -> {

                                    String zakaz_raqam = note.getId();

                                    // Setting saqlandi to 0 on every row of the order makes it the
                                    // open order again. get_data reads only saqlandi = 1, so the
                                    // order drops out of this list.
                                    String sql = "UPDATE " + tb_zakaz + " SET saqlandi = 0 WHERE zakaz_raqam = '" + zakaz_raqam + "'";
                                    try {
                                        Mal_ulanish(getContext());
                                        databaseHelper.queryData(sql);
                                        Toast.makeText(getContext(), "Муваффаққиятли ўзгартирилди!", Toast.LENGTH_SHORT).show();
                                        new Get_data(getContext()).execute();
                                        // After the reload is started, the screen is left at once.
                                        getActivity().onBackPressed();
                                    } catch (Exception e) {
                                        XATOLIK_YOZISH(e, getContext());
                                    }
                                })
                                .setNegativeButton("Йўқ", null);
                        sBuilder1.show();
                    }
                    // The cursor is closed after either branch, whether or not the confirmation
                    // dialog was shown.
                    cursor.close();

                } else {
                    AlertDialog.Builder sBuilder1 = new AlertDialog.Builder(getContext());
                    sBuilder1.setTitle("Ўчириш")
                            .setMessage("Ушбу танланган маълумотни ўчирмоқчимисиз?")
                            .setIcon(R.drawable.icon_delete_item)
                            .setPositiveButton("Ха", (dialogInterface, i1) -> {

                                String zakaz_raqam = note.getId();

                                String sql = "DELETE FROM " + tb_zakaz + " WHERE zakaz_raqam = '" + zakaz_raqam + "'";
                                // The same order number is matched against zakaz_id in
                                // tb_zakaz_jonatishga, so the order's rows in both tables are
                                // removed.
                                String sql_1 = "DELETE FROM " + tb_zakaz_jonatishga + " WHERE zakaz_id = '" + zakaz_raqam + "'";
                                try {
                                    DatabaseHelper database = Mal_ulanish(getContext());
                                    database.queryData(sql);
                                    database.queryData(sql_1);
                                    Toast.makeText(getContext(), "Муваффаққиятли ўчирилди!", Toast.LENGTH_SHORT).show();
                                    // Unlike the edit branch, the user stays on this screen and
                                    // sees the refreshed list.
                                    new Get_data(getContext()).execute();
                                } catch (Exception e) {
                                    XATOLIK_YOZISH(e, getContext());
                                }
                            })
                            .setNegativeButton("Йўқ", null);
                    sBuilder1.show();
                }
            });
            sBuilder.show();
        }
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
     * worker thread. rows is kept separate so that the worker thread never touches the list shown
     * by the adapter.
     */
    private class Get_data extends AsyncTask<String, String, String> {
        Context context;
        ProgressDialog dialog;
        List<BuyurtmaTarixNote> rows = new ArrayList<>();

        Get_data(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            try {
                // The list is emptied on the UI thread, and the adapter is told at once. The
                // background fill reads into its own list, which onPostExecute adds.
                list.clear();
                adapter.notifyDataSetChanged();
                dialog = new ProgressDialog(context);
                dialog.setTitle("");
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("Маълумот юкланмоқда...");
                dialog.show();
            } catch (Exception e) {
                XATOLIK_YOZISH(e, context);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Mal_ulanish is called before get_data(), which reads the static databaseHelper
                // connection directly.
                Mal_ulanish(context);
                rows = get_data();
            } catch (Exception e) {
                XATOLIK_YOZISH(e, context);
            }
            // The returned string is not read by onPostExecute.
            return "no";
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // dialog is null if onPreExecute failed before it created the dialog.
                if (dialog != null) {
                    dialog.dismiss();
                }

            } catch (Exception e) {
                XATOLIK_YOZISH(e, context);
            }
            try {
                list.addAll(rows);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                XATOLIK_YOZISH(e, context);
            }
        }
    }

    /**
     * Called on the worker thread. It reads through the static databaseHelper and returns the rows
     * read so far, or an empty list if the query itself fails.
     */
    private List<BuyurtmaTarixNote> get_data() {
        List<BuyurtmaTarixNote> rows = new ArrayList<>();
        try {

            // The result of getAgentid is not used here.
            getAgentid(getContext());

            // GROUP BY gives one row per order. Spaces are stripped from each summa_sum before
            // SUM, so "1 500" and "2 000" add up to 3500. The total is cast to TEXT so that it can
            // be read with getString. In SQLite, dok_nomi, vaqti and turi come from one row of the
            // group.
            String sql = "SELECT zakaz_raqam, dok_nomi, vaqti, CAST(SUM(REPLACE(summa_sum, ' ', '')) AS TEXT), turi  FROM " + tb_zakaz + " WHERE saqlandi = 1 " +
                    "GROUP BY zakaz_raqam";

            Cursor cursor = databaseHelper.getData(sql);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // A NULL column makes trim throw. The outer catch then ends the loop and
                    // returns the orders already added.
                    String id = cursor.getString(0).trim();
                    String nomi = cursor.getString(1).trim();
                    String vaqti = cursor.getString(2).trim();
                    String summa_sum = cursor.getString(3).trim();
                    String turi = cursor.getString(4).trim();

                    // An empty total is shown as "0". If formatting throws, the unformatted total
                    // is kept.
                    if (summa_sum.equals("")) summa_sum = "0";
                    else {
                        try {
                            summa_sum = getDecimalFormattedString(summa_sum);
                        } catch (Exception d) {
                            XATOLIK_YOZISH(d, getContext());
                        }
                    }

                    // The constructor takes its arguments in the order id, nomi, summa_sum, turi,
                    // vaqti.
                    rows.add(new BuyurtmaTarixNote(id, nomi, summa_sum, turi, vaqti));

                } while (cursor.moveToNext());

            }
            cursor.close();
        } catch (Exception e) {
            XATOLIK_YOZISH(e, getContext());
        }
        return rows;
    }

}
