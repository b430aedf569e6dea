/*
 * Shows product groups from the local tb_gruppa table in a three-column grid and opens the sales
 * screen for the group the user taps. The adapter is created over gruppa_list, and Get_data fills
 * that list: it clears it on the main thread, reads rows on a pool thread, then adds them and
 * notifies the adapter back on the main thread. A tap saves the group's id and name to the "user"
 * preferences and replaces the main frame with Fragment_savdo on the back stack. The dok_id,
 * dok_nomi and reg_id fields are copied from the "byrtm" preferences when the view is created.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Brend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.Fragment_savdo;
import com.ixteria.dur_novvot_dokon.R;

import java.util.ArrayList;
import java.util.List;

import static com.ixteria.dur_novvot_dokon.Splash.Mal_ulanish;
import static com.ixteria.dur_novvot_dokon.Splash.XATOLIK_YOZISH;
import static com.ixteria.dur_novvot_dokon.Splash.tb_gruppa;

public class FragmentGruppa extends Fragment implements GruppaAdapter.ItemClickListener {
    RecyclerView recyclerView;
    GruppaAdapter adapter;
    /**
     * Shared with the adapter by reference, so it may be changed only on the main thread and must
     * be followed by a notify call.
     */
    List<GruppaNote> gruppa_list = new ArrayList<>();
    String dok_id = "", dok_nomi = "", reg_id = "";
    List<String> gruppalar = new ArrayList<>();
    public FragmentGruppa() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gruppa, container, false);
        recyclerView = view.findViewById(R.id.brend_recyclerview);

        RecyclerView recyclerView = view.findViewById(R.id.brend_recyclerview);
        int numberOfColumns = 3;
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns));
        // The adapter holds this same list object, so filling gruppa_list on the main thread
        // followed by notifyDataSetChanged updates the grid.
        adapter = new GruppaAdapter(gruppa_list, getContext());
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);


        Mal_ulanish(getContext());

        // Running on the thread pool lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new Get_data(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("byrtm", Context.MODE_PRIVATE);

        // Each value defaults to "" when the "byrtm" preferences have no entry for it.
        dok_id = sharedPreferences.getString("dok_id", "");
        dok_nomi = sharedPreferences.getString("dok_nomi", "");
        reg_id = sharedPreferences.getString("reg_id", "");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(View view, int position) {
        // apply updates the in-memory preferences at once and writes to disk later, so the screen
        // opened next can read the choice immediately.
        SharedPreferences.Editor editor = getContext().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
        editor.putString("gruppa_id", gruppa_list.get(position).getId());
        editor.putString("gruppa_nomi", gruppa_list.get(position).getNomi());
        editor.apply();

        // Adding the transaction to the back stack means Back returns to this grid rather than
        // leaving the screen.
        getFragmentManager().beginTransaction().replace(R.id.framelayout_main, new Fragment_savdo()).addToBackStack("FragmentSavdo").commit();
    }

    /**
     * Loads the groups table in the background; the collected rows reach the UI list only in
     * onPostExecute.
     */
    private class Get_data extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        Context context;
        List<GruppaNote> yangi_list = new ArrayList<>();

        Get_data(Context context) {
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            try {
                // Clearing on the main thread before the query keeps a repeated load from showing
                // duplicate groups.
                gruppa_list.clear();
            } catch (Exception e) {
                XATOLIK_YOZISH(e, context);
            }

        }


        @Override
        protected String doInBackground(String... strings) {
            // Stays "no" when the table is empty or the read throws, and becomes "ok" only after
            // at least one row is read.
            String valuse = "no";
            try {
                Cursor cr = Mal_ulanish(context).getData("SELECT Id, gruppa_id, gruppa_nomi, soni FROM " + tb_gruppa);
                if (cr != null && cr.getCount() > 0) {
                    cr.moveToFirst();
                    do {
                        String gruppa_id = cr.getString(1);
                        String gruppa_nomi = cr.getString(2);
                        String soni = cr.getString(3);
                        // Collected apart from the adapter's list, which onPostExecute fills on
                        // the main thread before it notifies the adapter.
                        yangi_list.add(new GruppaNote(gruppa_id, gruppa_nomi, soni));

                    } while (cr.moveToNext());
                    valuse = "ok";
                }
                if (cr != null) cr.close();

            } catch (Exception e) {
                XATOLIK_YOZISH(e, context);
            }
            return valuse;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (dialog != null)
                    dialog.dismiss();
            } catch (Exception e) {
                XATOLIK_YOZISH(e, context);
            }

            try {
                // Runs on the main thread, so the adapter's list changes just before the notify
                // call that redraws the grid.
                gruppa_list.addAll(yangi_list);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                XATOLIK_YOZISH(e, context);
            }
            // For "no", a snackbar anchored to the grid reports that nothing was found.
            if (result.equals("no"))
                Snackbar.make(recyclerView, R.string.mal_topilmadi, Snackbar.LENGTH_SHORT).show();
            else if (result.equals("inter")) {
                Snackbar.make(recyclerView, R.string.internet_bn_aloqa_past, Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
