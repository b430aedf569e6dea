/*
 * Lists every payment in tb_tolov together with the shop name joined from tb_dokon, and shows
 * three running totals: sum, val and plastik. Each onResume starts Get_data. Its onPreExecute
 * resets the totals and empties the shared list on the UI thread. get_data then reads the rows on
 * a worker thread and adds each amount into the jami_* fields. Finally onPostExecute adds the rows
 * to the adapter list and writes the totals into the three text views with " сум" or " $"
 * appended. The jami_* fields are shared between the threads, but they are written only between
 * onPreExecute and onPostExecute of one load.
 */
package com.ixteria.dur_novvot_dokon.Tarix;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.DatabaseHelper;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Tarix.Adapter.TolovTarixAdapter;
import com.ixteria.dur_novvot_dokon.Tarix.Notes.TolovTarixNote;

import java.text.DecimalFormat;
import java.util.ArrayList;

import static com.ixteria.dur_novvot_dokon.Decimal_formatter.getDecimalFormattedString;
import static com.ixteria.dur_novvot_dokon.Splash.Mal_ulanish;
import static com.ixteria.dur_novvot_dokon.Splash.XATOLIK_YOZISH;
import static com.ixteria.dur_novvot_dokon.Splash.tb_dokon;
import static com.ixteria.dur_novvot_dokon.Splash.tb_tolov;

public class Fragment_tolov_tarix extends Fragment {

    private RecyclerView recyclerView;
    private TolovTarixAdapter adapter;

    private TextView txt_jami, txt_jami_val, txt_jami_plastik;
    private CardView btn_exit_tolov_tarix;
    /**
     * The adapter holds this same instance, so the list is only cleared or appended to in place,
     * each time followed by notifyDataSetChanged.
     */
    ArrayList<TolovTarixNote> list = new ArrayList<>();
    /**
     * Used only on the long totals. "#.##" prints them as plain digits without grouping, for
     * example 1250000 becomes "1250000", before getDecimalFormattedString is applied.
     */
    final DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * Holds the tur of the last row read.
     */
    String tur;

    /**
     * Running totals of the three amount columns. get_data adds to them row by row, and
     * onPreExecute resets them before each load.
     */
    long jami_summa_sum = 0, jami_summa_val = 0, jami_summa_plastik = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tolov_tarix, container, false);

        txt_jami = view.findViewById(R.id.txt_jami);
        txt_jami_val = view.findViewById(R.id.txt_jami_val);
        txt_jami_plastik = view.findViewById(R.id.txt_jami_plastik);
        recyclerView = view.findViewById(R.id.recycer_tolov_tarix);
        btn_exit_tolov_tarix = view.findViewById(R.id.btn_exit_tolov_tarix);
        btn_exit_tolov_tarix.setOnClickListener(v -> getActivity().onBackPressed());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TolovTarixAdapter(getContext(), list);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The load runs in onResume rather than onCreateView, so the list and totals are rebuilt
        // whenever the fragment comes back to the foreground.
        new Get_data(getContext()).execute();
    }

    /**
     * Same three steps as the order list: clear on the UI thread, read on a worker thread, publish
     * on the UI thread.
     */
    private class Get_data extends AsyncTask<String, String, String> {
        Context context;
        ProgressDialog dialog;
        ArrayList<TolovTarixNote> rows = new ArrayList<>();

        Get_data(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            try {
                // The totals must be cleared together with the list. Otherwise a second load would
                // double both. The adapter is told of the cleared list at once; the rows read in
                // the background are added in onPostExecute.
                jami_summa_sum = 0;
                jami_summa_val = 0;
                jami_summa_plastik = 0;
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
                rows = get_data();
            } catch (Exception e) {
                XATOLIK_YOZISH(e, context);
            }
            // The returned string is not used by onPostExecute.
            return "no";
        }

        @Override
        protected void onPostExecute(String s) {
            try {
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

            try {
                // All three totals are written, whatever the tur of the last row.
                txt_jami.setText(getDecimalFormattedString(String.format("%s", decimalFormat.format(jami_summa_sum))) + " сум");
                txt_jami_val.setText(getDecimalFormattedString(String.format("%s", decimalFormat.format(jami_summa_val))) + " $");
                txt_jami_plastik.setText(getDecimalFormattedString(String.format("%s", decimalFormat.format(jami_summa_plastik))) + " сум");
            } catch (Exception e) {
                XATOLIK_YOZISH(e, context);
                // If formatting fails, only the sum total is rewritten, as plain digits. The val
                // and plastik views keep the text they had before.
                txt_jami.setText(String.format("%s", decimalFormat.format(jami_summa_sum)));
            }
        }
    }

    private ArrayList<TolovTarixNote> get_data() {
        ArrayList<TolovTarixNote> rows = new ArrayList<>();
        try {

            DatabaseHelper database = Mal_ulanish(getContext());
            // The LEFT JOIN keeps payments whose dokon_id has no match in tb_dokon, and those rows
            // get a null shop name. Ordering by Id lists the payments in ascending Id order.
            String sql = "SELECT tolov.Id, dok.nomi, tolov.vaqti, tolov.summa_sum, tolov.summa_val, tolov.summa_plastik, tur  FROM " + tb_tolov + " AS tolov " +
                    "LEFT JOIN " + tb_dokon + " AS dok ON tolov.dokon_id = dok.dokon_id " +
                    "ORDER BY tolov.Id ASC";
            Cursor cursor = database.getData(sql);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String _id = cursor.getString(0);
                    String dokon_name = cursor.getString(1);
                    String vaqt = cursor.getString(2);
                    String summa_sum = cursor.getString(3);
                    String summa_val = cursor.getString(4);
                    String summa_plastik = cursor.getString(5);
                    // Each row overwrites this field. The value is not passed into the row note.
                    tur = cursor.getString(6);

                    //summa jamini xisoblash
                    long st = 0;
                    if (summa_sum != null) {
                        try {
                            if (!summa_sum.equals("")) {
                                try {
                                    st = Long.parseLong(summa_sum.replace(" ", "")
                                            .replaceAll(" ", "")
                                            .replaceAll("\\s+", ""));
                                } catch (Exception x) {
                                    XATOLIK_YOZISH(x, getContext());
                                }
                            }
                        } catch (Exception d) {
                            XATOLIK_YOZISH(d, getContext());
                        }
                    }

                    //val summa jamini xisoblash
                    long st_val = 0;
                    if (summa_val != null) {
                        try {
                            if (!summa_val.equals("")) {
                                try {
                                    st_val = Long.parseLong(summa_val.replace(" ", "")
                                            .replaceAll(" ", "")
                                            .replaceAll("\\s+", ""));
                                } catch (Exception x) {
                                    XATOLIK_YOZISH(x, getContext());
                                }
                            }
                        } catch (Exception d) {
                            XATOLIK_YOZISH(d, getContext());
                        }
                    }

                    //Plastik summa jamini xisoblash
                    long st_plastik = 0;
                    if (summa_plastik != null) {
                        try {
                            if (!summa_plastik.equals("")) {
                                try {
                                    st_plastik = Long.parseLong(summa_plastik.replace(" ", "")
                                            .replaceAll(" ", "")
                                            .replaceAll("\\s+", ""));
                                } catch (Exception x) {
                                    XATOLIK_YOZISH(x, getContext());
                                }
                            }
                        } catch (Exception d) {
                            XATOLIK_YOZISH(d, getContext());
                        }
                    }

                    // The totals are updated once per row, after all three amounts have been
                    // parsed.
                    jami_summa_sum += st;
                    jami_summa_val += st_val;
                    jami_summa_plastik += st_plastik;

                    // Starts from the raw text, so if formatting throws, the unformatted amount is
                    // shown.
                    String summa_sum_f = summa_sum;
                    // An empty or missing amount is displayed as "0" rather than left blank.
                    if (summa_sum == null || summa_sum.equals("")) summa_sum_f = "0";
                    else {
                        try {
                            summa_sum_f = getDecimalFormattedString(summa_sum);
                        } catch (Exception d) {
                            XATOLIK_YOZISH(d, getContext());
                        }
                    }

                    String summa_val_f = summa_val;
                    if (summa_val == null || summa_val.equals("")) summa_val_f = "0";
                    else {
                        try {
                            summa_val_f = getDecimalFormattedString(summa_val);
                        } catch (Exception d) {
                            XATOLIK_YOZISH(d, getContext());
                        }
                    }

                    // Defaults to "0" for a null or empty amount. If formatting fails, the raw
                    // text is set explicitly.
                    String summa_plastik_f = "0";
                    if (summa_plastik != null && !summa_plastik.equals("")){
                        try {
                            summa_plastik_f = getDecimalFormattedString(summa_plastik);
                        } catch (Exception d) {
                            XATOLIK_YOZISH(d, getContext());
                            summa_plastik_f = summa_plastik;
                        }
                    }

                    // The row shows the formatted amounts. The parsed longs are used only for the
                    // totals.
                    rows.add(new TolovTarixNote(_id, dokon_name, summa_sum_f, summa_val_f, summa_plastik_f, vaqt));


                } while (cursor.moveToNext());

            }
            // Reached after the loop, or at once when the query returned no rows.
            cursor.close();

        } catch (Exception e) {
            XATOLIK_YOZISH(e, getContext());
        }
        // If an exception escapes the loop, the rows added before it are still returned, and the
        // totals already include their amounts.
        return rows;
    }


}
