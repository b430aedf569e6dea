/*
 * Shows the lines of one saved order from the history. onResume reads the order id, counterpart
 * name, total and currency type from the "byt_tarix" preferences, shows the total with a suffix
 * chosen by the type, and starts Get_data. Get_data empties the shared list and opens a blocking
 * progress dialog on the main thread. It then queries the order table for rows whose zakaz_raqam
 * equals the id in the background, and hands them to the adapter's list in onPostExecute.
 */
package com.ixteria.dur_novvot_dokon.Tarix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Korzina.KorzinaNote;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;
import com.ixteria.dur_novvot_dokon.Tarix.Adapter.BuyurtmaTarixIchkiAdapter;

import java.util.ArrayList;
import java.util.List;

public class Fragment_buy_t_ichki extends Fragment {

    /**
     * This list is the one the adapter displays. It is changed only on the main thread: in
     * onCreateView, onPreExecute and onPostExecute.
     */
    private List<KorzinaNote> list;
    private CardView btn_exit_buy_t_ichki;
    private RecyclerView recyclerView;
    private AppCompatTextView kontr_nomi,txt_summa;
    private String dok_id="",jami_summa_sum="",turi="";

    public Fragment_buy_t_ichki() {
        // Required empty public constructor
    }

    BuyurtmaTarixIchkiAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_buy_t_ichki, container, false);
        list=new ArrayList<>();
        kontr_nomi=view.findViewById(R.id.kontr_nomi);
        txt_summa=view.findViewById(R.id.txt_summa);
        btn_exit_buy_t_ichki=view.findViewById(R.id.btn_exit_buy_t_ichki);
        // The exit card acts like the back key.
        btn_exit_buy_t_ichki.setOnClickListener(view1 -> getActivity().onBackPressed());
        recyclerView=view.findViewById(R.id.recycer_icki);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter=new BuyurtmaTarixIchkiAdapter(getContext(),list,itemClickListener);
        recyclerView.setAdapter(adapter);
        itemClickListener=(view1, position) -> {

        };


        return view;
    }

    BuyurtmaTarixIchkiAdapter.ItemClickListener itemClickListener;
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences=getContext().getSharedPreferences("byt_tarix",Context.MODE_PRIVATE);
        dok_id=sharedPreferences.getString("id","");
        String nomi=sharedPreferences.getString("nomi","");
        jami_summa_sum=sharedPreferences.getString("summa_sum","");
        turi=sharedPreferences.getString("turi","");

        // A turi of "0" appends " сўм". Any other value, including the empty default, appends "
        // $".
        if (turi.equals("0")){
            txt_summa.setText(jami_summa_sum+" сўм");
        }else {
            txt_summa.setText(jami_summa_sum+" $");
        }

        kontr_nomi.setText(nomi);
        new Get_data(getContext()).execute();
    }

    private class Get_data extends AsyncTask<String,String,String>{
        Context context;
        ProgressDialog progressDialog;
        List<KorzinaNote> rows = new ArrayList<>();
        Get_data(Context context) {
            this.context=context;
        }

        @Override
        protected void onPreExecute() {
            try {
                // This clear runs on the main thread and the adapter is told at once. The
                // background query fills its own list, which onPostExecute hands to the adapter.
                list.clear();
                adapter.notifyDataSetChanged();
            }catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, context);
            }
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("");
                // The progress dialog cannot be dismissed by the user, so it stays until
                // onPostExecute closes it.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage("Маълумот юкланмоқда...");
                progressDialog.show();
            }catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, context);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // result becomes "ok" only when at least one row was read. It stays "no" for an
                // empty result or an exception.
                String result = "no";
                // quotes are doubled so the id cannot break out of the SQL literal
                String safe_dok_id = dok_id == null ? "" : dok_id.replace("'", "''");
                Cursor cursor = Splash.Mal_ulanish(context).getData("SELECT Id, tovar_id, nomi, blokdagi_soni, soni, blok_soni, narxi, vaqti, summa_sum, turi FROM " + Splash.tb_zakaz + " WHERE zakaz_raqam = '" + safe_dok_id + "'");
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {

                        // These column indexes follow the order of the SELECT list, so adding or
                        // reordering a column there means shifting these reads.
                        String id = cursor.getString(0);
                        String tovar_id = cursor.getString(1);
                        String nomi = cursor.getString(2);
                        String blokdagi_soni = cursor.getString(3);
                        String soni = cursor.getString(4);
                        String blok_soni = cursor.getString(5);
                        String narxi = cursor.getString(6);
                        String vaqti = cursor.getString(7);
                        String summa_sum = cursor.getString(8);
                        String turi = cursor.getString(9);

                        // The constructor takes summa_sum, then turi, then vaqti.
                        rows.add(new KorzinaNote(id, tovar_id, nomi, blokdagi_soni, soni, blok_soni, narxi, summa_sum, turi, vaqti));
                    } while (cursor.moveToNext());
                    result = "ok";
                }
                cursor.close();
                return result;
            }catch (Exception e) {
                // If an exception is thrown partway through the loop, rows keeps the entries
                // already read, and onPostExecute still adds them to the list.
                Splash.XATOLIK_YOZISH(e, context);
            }
            return "no";
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // The null check covers the case where building the dialog in onPreExecute threw,
                // leaving progressDialog unset.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, context);
            }
            try {
                // The adapter is told to refresh on the main thread, after the rows of the
                // background query are added to its list.
                list.addAll(rows);
                adapter.notifyDataSetChanged();
            }catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, context);
            }
        }
    }
}
