/*
 * Shows the sale list of products for the group saved in the "user" preferences, filters it by
 * name as the user types, and on a tap asks a remote server for that product's current stock
 * before opening the buy dialog. getSavdoList fills the static list_products from the local
 * database. The adapter shares that list, so refilling it and notifying the adapter refreshes the
 * screen. getSavdoList also sets the static group title that onCreateView shows afterwards. A tap
 * runs Check_qoldiq, which posts a request row to the server, polls for the answer, stores the
 * stock locally and, on success, updates the tapped note and opens DialogBuy.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment;
import com.ixteria.dur_novvot_dokon.ConnectionClass;
import com.ixteria.dur_novvot_dokon.DatabaseHelper;
import com.ixteria.dur_novvot_dokon.MainActivity;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.RegistrWindow.RegistrFragment;
import com.ixteria.dur_novvot_dokon.SettingsWindow.DialogSozlama;
import com.ixteria.dur_novvot_dokon.Splash;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Receives row taps from SavdoAdapter and the save callback declared by
 * DialogBuy.DialogBuySaveBtn.
 */
public class Fragment_savdo extends Fragment implements SavdoAdapter.ItemClickListener, DialogBuy.DialogBuySaveBtn {
    CardView btn_exit;
    /**
     * Static, so it points at the view of the most recently created instance;
     * Check_qoldiq.onPostExecute switches its icon between the ic_wifi_true and ic_wifi_false
     * drawables after each stock check.
     */
    public static ImageView btn_chek;
    ImageView btn_clear;
    EditText edt_search;
    RecyclerView recyclerView;

    /**
     * Both are static and shared: getSavdoList clears and refills list_products in place, and the
     * adapter is built over that same list object, so it shows new rows after
     * notifyDataSetChanged.
     */
    protected static SavdoAdapter savdoAdapter;
    protected static List<SavdoNote> list_products = new ArrayList<>();

    TextView group_nomi;
    /**
     * Set by getSavdoList from preferences, defaulting to "Tovarlar", and read in onCreateView
     * once the list has been loaded.
     */
    static String gruppa_nomi;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_savdo, container, false);

        btn_clear = view.findViewById(R.id.btn_clear);
        btn_chek = view.findViewById(R.id.btn_chek);

        group_nomi = view.findViewById(R.id.group_nomi);

        edt_search = view.findViewById(R.id.edt_search_savdo);
        recyclerView = view.findViewById(R.id.rec_savdo);

        btn_exit = view.findViewById(R.id.btn_exit);

        // Clearing the text fires onTextChanged with an empty sequence, which makes the adapter's
        // filter restore the whole list.
        btn_clear.setOnClickListener(v -> edt_search.setText(""));

        btn_exit.setOnClickListener(v -> Objects.requireNonNull(getActivity()).onBackPressed());

        btn_chek.setOnClickListener(v -> {
            // All window setup is done before show(), because requestWindowFeature has to be
            // called before the dialog's content is set.
            DialogSozlama dialog = new DialogSozlama(Objects.requireNonNull(getContext()), 3);
            dialog.setCancelable(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.show();
        });

        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke re-runs the name filter; savdoAdapter is assigned further down in
                // this method, before any typing can happen.
                savdoAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Must run before the adapter is created and before the title is set, since it fills
        // list_products and gruppa_nomi.
        getSavdoList(getContext());

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        savdoAdapter = new SavdoAdapter(list_products);
        recyclerView.setAdapter(savdoAdapter);
        savdoAdapter.setClickListener(this);
        savdoAdapter.notifyDataSetChanged();

        group_nomi.setText(gruppa_nomi);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay open after the fragment leaves the
        // foreground.
        RegistrFragment.hideKeyboard(getActivity());
    }

    @Override
    public void onItemClick(View view, SavdoNote savdoNote, int position) {
        try {
            // Uses THREAD_POOL_EXECUTOR so the stock check does not queue behind other AsyncTasks
            // on the serial executor; the product id is the only parameter and is read as
            // strings[0].
            new Check_qoldiq(getContext(), savdoNote, position)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, savdoNote.getTovar_id());
        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, getContext());
        }
    }

    public static void getSavdoList(Context context) {
        try {
            // Parsed before the list is cleared, so a rate that is not a number throws into the
            // catch below and leaves the previous rows untouched.
            final float KURS = Float.parseFloat(MainActivity.getKurs(context));

            DatabaseHelper databaseHelper = Splash.Mal_ulanish(context);
            // Cleared before the query runs; if a later row throws, the list keeps only the rows
            // added so far.
            list_products.clear();

            SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            String gruppa_id = preferences.getString("gruppa_id", "");
            gruppa_nomi = preferences.getString("gruppa_nomi", "Tovarlar");
            String savdo_turi = preferences.getString("savdo_turi", "");

            // The LEFT JOIN keeps products that have no zakaz rows. Only zakaz rows with saqlandi
            // '0' are joined, and SUM over COALESCE gives each product its ordered count in column
            // 11, zero when there are none. GROUP BY tovar_id yields one row per product, sorted
            // by name; the group filter is applied in Java rather than in the SQL.
            String sql = "SELECT "
                    + " tov.gruppa_id , tov.tovar_id, tov.nomi, tov.valyuta_turi, tov.sotish_narxi_optom_som, "
                    + "tov.sotish_narxi_optom_val, tov.blokdagi_soni, tov.qoldiq, tov.time, tov.sotish_narxi_chakana_som, "
                    + "tov.sotish_narxi_chakana_val, sum(COALESCE(zak.soni,'0')) AS soni FROM "
                    + Splash.tb_tovar + " AS tov LEFT JOIN " + Splash.tb_zakaz + " AS zak ON (zak.tovar_id=tov.tovar_id) AND (zak.saqlandi = '0') "
                    + "GROUP BY tov.tovar_id ORDER BY tov.nomi ASC";

            DecimalFormat decimalFormat = new DecimalFormat("##.00");

            Cursor cursor = databaseHelper.getData(sql);

            // A null or empty cursor skips the loop, so the list stays empty.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String gruppa_id_cursor = cursor.getString(0);
                    String tovar_id = cursor.getString(1);
                    String nomi = cursor.getString(2);
                    String valyuta_turi = cursor.getString(3);
                    String narxi_s = cursor.getString(4);
                    String narxi_val = cursor.getString(5);
                    String blokdagi_soni = cursor.getString(6);
                    String qoldiq = cursor.getString(7);
                    String time = cursor.getString(8);
                    String star_narxi_s = cursor.getString(9); //chakana_som
                    String star_narxi_val = cursor.getString(10); //chakana_val
                    String zak_soni = cursor.getString(11);

                    // Each price stays 0 when its column is empty.
                    float star_narx_som = 0;
                    float star_narx_val = 0;
                    float narx_som = 0;
                    float narx_val = 0;

                    //savdo turi 0 chakana savdo 1 otomak savdo hisoblanadi
                    if (gruppa_id.equals(gruppa_id_cursor)) {
                        // An empty blokdagi_soni becomes "1" and an empty qoldiq becomes "0";
                        // other empty text columns pass through unchanged.
                        blokdagi_soni = blokdagi_soni.equals("") ? "1" : blokdagi_soni;
                        qoldiq = qoldiq.equals("") ? "0" : qoldiq;

                        // prices are parsed from a cleaned copy; the raw text is what gets stored in the note
                        if (!star_narxi_s.equals("")) {
                            // Commas become dots and all whitespace is removed before parsing, so
                            // "12 500,5" becomes "12500.5" and then 12500.5f.
                            star_narx_som = Float.parseFloat(star_narxi_s.replaceAll(",", ".").replaceAll(" ", "")
                                    .replaceAll("\\s+", ""));
                        }
                        if (!star_narxi_val.equals("")) {
                            star_narx_val = Float.parseFloat(star_narxi_val.replaceAll(",", ".").replaceAll(" ", "")
                                    .replaceAll("\\s+", ""));
                        }
                        if (!narxi_s.equals("")) {
                            narx_som = Float.parseFloat(narxi_s.replaceAll(",", ".").replaceAll(" ", "")
                                    .replaceAll("\\s+", ""));
                        }
                        if (!narxi_val.equals("")) {
                            narx_val = Float.parseFloat(narxi_val.replaceAll(",", ".").replaceAll(" ", "")
                                    .replaceAll("\\s+", ""));
                        }

                        // savdo_turi picks between the chakana columns (9, 10) and the optom
                        // columns (4, 5). Rows with valyuta_turi "1" keep the som text and derive
                        // the dollar price; all other rows derive the som price from the dollar
                        // price.
                        if (savdo_turi.equals("0")) {
                            if (valyuta_turi.equals("1")) {
                                // With KURS 12500 and a som price of 25000, summa is 2.0 and the
                                // text is "2.00". String.format uses the default locale, which may
                                // write a comma, hence the replace.
                                float summa = star_narx_som / KURS;
                                star_narxi_val = String.format("%.2f", summa).replaceAll(",", ".");
                                list_products.add(new SavdoNote("", tovar_id, nomi, valyuta_turi, star_narxi_s,
                                        star_narxi_val, blokdagi_soni, time, qoldiq, zak_soni));
                            } else {
                                // The som text comes from float concatenation, so a dollar price
                                // of 2.5 with KURS 12500 gives "31250.0", while the dollar field
                                // keeps its raw text.
                                list_products.add(new SavdoNote("", tovar_id, nomi, valyuta_turi, star_narx_val * KURS + "",
                                        star_narxi_val, blokdagi_soni, time, qoldiq, zak_soni));
                            }
                        } else {
                            if (valyuta_turi.equals("1")) {
                                float summa = narx_som / KURS;
                                narxi_val = String.format("%.2f", summa).replaceAll(",", ".");
                                list_products.add(new SavdoNote("", tovar_id, nomi, valyuta_turi, narxi_s,
                                        narxi_val, blokdagi_soni, time, qoldiq, zak_soni));
                            } else {
                                list_products.add(new SavdoNote("", tovar_id, nomi, valyuta_turi, narx_val * KURS + "",
                                        narxi_val, blokdagi_soni, time, qoldiq, zak_soni));
                            }
                        }
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();

            // The first call can happen before any adapter exists, in which case notifying is
            // skipped and onCreateView notifies the new adapter itself.
            if (savdoAdapter != null) {
                savdoAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, context);
        }
    }

    /**
     * Runs one remote stock request for one product and reports "ok", "no" or "inter" to
     * onPostExecute.
     */
    public class Check_qoldiq extends AsyncTask<String, String, String> {
        Connection con;
        ProgressDialog dialog;
        Context context;
        String tovar_id = "";
        String requestId = "";
        /**
         * Kept across polls, so it holds the last javob read until a usable one arrives.
         */
        String answer = "";
        String qoldigi = "";
        SavdoNote savdoNote;
        int position;
        /**
         * Keeps the polling loop running; any error inside a poll clears it, which ends the task
         * with "no".
         */
        boolean tugadi = true;

        public Check_qoldiq(Context context, SavdoNote savdoNote, int position) {
            this.context = context;
            this.savdoNote = savdoNote;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            // Back dismisses the progress dialog; the polling loop sees this through isShowing and
            // stops with "inter".
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(context.getString(R.string.malumot_yuklanmoqda));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            tovar_id = strings[0];

            String ip = "";
            String base = "";
            String username = "";
            String password = "";

            try {
                // Reads the server settings from the local tb_sozlama table. If there are several
                // rows, the last one wins; on failure all four values stay empty.
                Cursor cursor1 = Splash.Mal_ulanish(context)
                        .getData("SELECT ip, nomi, login, parol FROM "
                                + Splash.tb_sozlama);
                if (cursor1 != null && cursor1.getCount() > 0) {
                    cursor1.moveToFirst();
                    do {
                        ip = cursor1.getString(0);
                        base = cursor1.getString(1);
                        username = cursor1.getString(2);
                        password = cursor1.getString(3);
                    } while (cursor1.moveToNext());
                }
                cursor1.close();
            } catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, context);
            }

            try {
                ConnectionClass connectionClass = new ConnectionClass();
                // A null connection ends the task at once with "no".
                con = connectionClass.CONN(ip, base, username, password);

                if (con == null) {
                    return "no";
                } else {
                    try {
                        // OUTPUT INSERTED.ID (SQL Server syntax) returns the new request's ID as a
                        // result set, which is why executeQuery is used. sorov_turi is fixed at
                        // '2' and sorov_izox carries the product id.
                        String select_id = "INSERT INTO " + Splash.tb_savollar +
                                " (user_id, sorov_turi, sorov_izox) output INSERTED.ID VALUES (?,'2',?)";
                        PreparedStatement insert = con.prepareStatement(select_id);
                        insert.setString(1, String.valueOf(BuyurtmaFragment.getAgentid(context)));
                        insert.setString(2, tovar_id);
                        ResultSet rs1 = insert.executeQuery();
                        if (rs1 != null) {
                            rs1.next();
                            requestId = "" + (int) rs1.getObject("ID");
                        }

                        // Polling starts only when the insert returned a request id.
                        if (requestId != null && !requestId.equals("")
                                && !requestId.equals("no_c") && !requestId.equals("no")) {
                            // Polls until the answer row has a javob other than empty or "no",
                            // until the user closes the progress dialog, or until an error clears
                            // tugadi.
                            while (tugadi) {
                                try {
                                    String select_ans = "SELECT javob FROM "
                                            + Splash.tb_javoblar + " WHERE sorov_id = ?";
                                    PreparedStatement select = con.prepareStatement(select_ans);
                                    select.setString(1, requestId);
                                    ResultSet rs2 = select.executeQuery();
                                    // If several answer rows match, the last one read is kept.
                                    while (rs2.next()) {
                                        answer = rs2.getString(1);
                                    }
                                    select.close();

                                    if (answer != null && !answer.equals("") && !answer.equals("no")) {
                                        try {
                                            // Trims the answer, removes all whitespace and turns
                                            // commas into dots, so " 1 234,5 " becomes "1234.5";
                                            // the result stays a string.
                                            qoldigi = answer;
                                            qoldigi = qoldigi.trim();
                                            qoldigi = qoldigi.replace(" ", "");
                                            qoldigi = qoldigi.replace(",", ".");
                                            qoldigi = qoldigi.replaceAll("\\s+", "");
                                        } catch (Exception e) {
                                            Splash.XATOLIK_YOZISH(e, context);
                                        }
                                        try {
                                            String sql = "UPDATE " + Splash.tb_tovar
                                                    + " SET qoldiq = ? WHERE tovar_id = '" + tovar_id + "'";
                                            // Writes the new stock into the local product row, so
                                            // the qoldiq column that getSavdoList reads shows it
                                            // on the next refresh.
                                            Splash.Mal_ulanish(context).queryData(qoldigi, sql);
                                        } catch (Exception e) {
                                            Splash.XATOLIK_YOZISH(e, context);
                                            // stop polling when the stock could not be saved locally
                                            tugadi = false;
                                            continue;
                                        }
                                        con.close();
                                        return "ok";
                                    } else {
                                        // An empty answer while the dialog is still open means
                                        // another poll; a dialog closed by the user ends the task
                                        // with "inter".
                                        if (!dialog.isShowing()) {
                                            con.close();
                                            return "inter";
                                        }
                                    }
                                    // Waits 500 ms between polls.
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    Splash.XATOLIK_YOZISH(e, context);
                                    // Any error in a single poll stops the loop, and the task then
                                    // returns "no".
                                    tugadi = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Splash.XATOLIK_YOZISH(e, context);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The "ok" and "inter" returns close the connection themselves; the other paths
            // close it here.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Every path that neither returned "ok" nor "inter" ends here, including a failed
            // insert or an empty request id.
            return "no";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (dialog != null) {
                dialog.dismiss();
            }
            // savdoNote is the object held in the adapter's list, so its qoldiq changes in place
            // before DialogBuy receives it.
            if (result.equals("ok")) {
                btn_chek.setImageResource(R.drawable.ic_wifi_true);
                savdoNote.setQoldiq(qoldigi);

                DialogBuy dialogBuy = new DialogBuy(getContext(), true, savdoNote, "");
                Objects.requireNonNull(dialogBuy.getWindow()).setBackgroundDrawable
                        (new ColorDrawable(Color.TRANSPARENT));
                dialogBuy.show();
            } else if (result.equals("no")) {
                btn_chek.setImageResource(R.drawable.ic_wifi_false);
                Toast.makeText(context, "Илтимос алоқани қайтадан текширинг!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Callback of DialogBuy.DialogBuySaveBtn; it is empty, so saving in DialogBuy triggers nothing
     * in this fragment.
     */
    @Override
    public void onItemClick() {

    }
}
