/*
 * Lets the user pick a shop from the local database, shows its stored cash and dollar debts, can
 * refresh those debts from a remote SQL server, and on save writes the chosen currency and trade
 * type to the "user" preferences before calling the host back. Tapping the shop label opens a
 * searchable list dialog. Choosing a shop fills the tan_* fields, and both the save and refresh
 * buttons require them. Refresh runs Check_qarz, which inserts a request row, polls for the
 * server's answer every half second, then updates the labels and the local shop row. qarz_som and
 * qarz_val are shared by the local read on selection and the remote refresh.
 */
package com.ixteria.dur_novvot_dokon.MainMenuWindow;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment;
import com.ixteria.dur_novvot_dokon.ConnectionClass;
import com.ixteria.dur_novvot_dokon.Decimal_formatter;
import com.ixteria.dur_novvot_dokon.MainActivity;
import com.ixteria.dur_novvot_dokon.MainMenuWindow.royh.Press_royh_adapter;
import com.ixteria.dur_novvot_dokon.MainMenuWindow.royh.Press_royh_list;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DialogBuyurtma extends Dialog {
    TextView txt_dokon, txt_qarzi_naqd, txt_region, txt_qarzi_val;
    /**
     * Last debt strings shown in the labels, written both when a shop is chosen from the list and
     * when a refresh succeeds.
     */
    String qarz_val, qarz_som;
    ImageView btn_update;
    RadioButton radio_xisobot_menu, radio_naqt;
    List<Press_royh_list> pressroyh_lists;
    Button btn_saqlash, btn_chiqish;
    DialogBuyurtmaInterface dialogBuyurtmaInterface;
    /**
     * An empty string means no shop is chosen yet; the save and refresh handlers test for ""
     * rather than null, and a chosen value is replaced only by picking another shop.
     */
    String tan_region_id = "", tan_dokon_id = "", tan_dokon_nomi = "";

    public DialogBuyurtma(Context context, DialogBuyurtmaInterface dialogBuyurtmaInterface) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.dialogBuyurtmaInterface = dialogBuyurtmaInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buyurtma);
        init();
        // The list is created once here and reused; getData clears and refills it each time the
        // shop label is tapped.
        pressroyh_lists = new ArrayList<>();
        txt_dokon.setText(R.string.dokon_nomi_tanlang);

        btn_chiqish.setOnClickListener(view -> {
            try {
                this.dismiss();
            } catch (Exception ex) {
                Splash.XATOLIK_YOZISH(ex, getContext());
            }
        });

        btn_saqlash.setOnClickListener(view -> {
            // Without a chosen shop, saving shows a toast and leaves the dialog open with nothing
            // written.
            if (!tan_dokon_id.equals("")) {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // A checked cash radio stores "0", otherwise "1"; savdo_turi follows the same rule
                // with the report radio. apply updates the in-memory preferences at once, so code
                // run from nextPage already reads the new values.
                editor.putString("valyuta_turi", radio_naqt.isChecked()?"0":"1");
                editor.putString("savdo_turi", radio_xisobot_menu.isChecked()?"0":"1");
                editor.apply();
                // The callback runs before dismiss, so the host moves on even if dismissing
                // throws; that failure is only logged.
                dialogBuyurtmaInterface.nextPage();

                try {
                    this.dismiss();
                } catch (Exception ex) {
                    Splash.XATOLIK_YOZISH(ex, getContext());
                }
            } else {
                Toast.makeText(getContext(), "Дўконни танланг!", Toast.LENGTH_SHORT).show();
            }
        });

        btn_update.setOnClickListener(view -> {
            // The agent id is checked before the shop, and each missing value gives its own toast,
            // so no task starts unless both are present.
            if (!BuyurtmaFragment.getAgentid(getContext()).equals("")) {
                if (!tan_dokon_id.equals("")) {
                    Check_qarz check_qarz = new Check_qarz(getContext());
                    // Each tap builds a new task on the shared thread pool, so taps made while one
                    // is still polling start further tasks, each with its own progress dialog.
                    check_qarz.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tan_dokon_id);
                } else {
                    Toast.makeText(getContext(), "Дўконни танланг", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), "Агент ID топилмади", Toast.LENGTH_SHORT).show();
            }
        });

        txt_dokon.setOnClickListener(view -> {
            try {
                // The list is reloaded from the local tables before the dialog is built, so it
                // reflects their current contents on every opening.
                getData();
                Dialog dialog_royh = new Dialog(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
                dialog_royh.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog_royh.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog_royh.setContentView(R.layout.dialog_royh);
                // Touches outside the list dialog are ignored, while the back key still closes it.
                dialog_royh.setCanceledOnTouchOutside(false);
                dialog_royh.setCancelable(true);

                ImageView btn_ortga = dialog_royh.findViewById(R.id.btn_ortga);
                RecyclerView listView = dialog_royh.findViewById(R.id.listView);
                btn_ortga.setOnClickListener(view1 -> dialog_royh.dismiss());

                // The adapter receives the same list object that getData just filled; the search
                // box narrows it through the adapter's filter.
                Press_royh_adapter adapter = new Press_royh_adapter(pressroyh_lists);
                listView.setLayoutManager(new LinearLayoutManager(getContext()));
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                listView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), listView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Press_royh_list pressRoyhList = (Press_royh_list) adapter.getItem(position);
                        txt_dokon.setText(pressRoyhList.getNomi());
                        txt_region.setText(pressRoyhList.getReg_nomi());
                        tan_dokon_id = pressRoyhList.getId();
                        tan_region_id = pressRoyhList.getReg_id();
                        tan_dokon_nomi = pressRoyhList.getNomi();
                        // The chosen shop's id, region id and name are saved under the "user"
                        // preferences along with updating the fields.
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("tan_dokon_id", tan_dokon_id);
                        editor.putString("tan_region_id", tan_region_id);
                        editor.putString("tan_dokon_nomi", tan_dokon_nomi);
                        editor.apply();
                        // Reads the debts stored locally for the chosen shop. With several
                        // matching rows the loop keeps the last one; with none, qarz_som and
                        // qarz_val keep the values of the previously shown shop.
                        Cursor cursor2 = Splash.Mal_ulanish(getContext()).getData("SELECT qarzi_som, qarzi_val FROM " + Splash.tb_dokon + " WHERE dokon_id = " + tan_dokon_id);
                        if (cursor2 != null && cursor2.getCount() > 0) {
                            cursor2.moveToFirst();
                            do {
                                qarz_som = cursor2.getString(0);
                                qarz_val = cursor2.getString(1);
                            } while (cursor2.moveToNext());
                        }
                        cursor2.close();

                        txt_qarzi_naqd.setText(Decimal_formatter.getDecimalFormattedString(qarz_som) + " сум");
                        txt_qarzi_val.setText(Decimal_formatter.getDecimalFormattedString(qarz_val) + " $");
                        dialog_royh.dismiss();
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                    }
                }));

                EditText edt_search = dialog_royh.findViewById(R.id.edt_search);
                edt_search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Each change passes the whole current search text to the filter, not just
                        // the typed character.
                        adapter.getFilter().filter(charSequence);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });

                dialog_royh.show();

            } catch (Exception ex) {
                Splash.XATOLIK_YOZISH(ex, getContext());
            }
        });
    }

    /**
     * Implemented by the host; called once when save succeeds with a shop chosen.
     */
    public interface DialogBuyurtmaInterface {
        void nextPage();
    }

    /**
     * The LEFT JOIN keeps shops whose region_id has no region row, so their region name reads as
     * null. Columns come back as region_id, dokon_id, shop name, region name and are passed in the
     * constructor's order reg_id, reg_nomi, id, nomi.
     */
    private void getData() {
        pressroyh_lists.clear();
        String id, nomi, reg_nomi, reg_id;
        Cursor cursor = Splash.Mal_ulanish(getContext()).getData("SELECT kon.region_id, kon.dokon_id, kon.nomi, reg.nomi FROM " + Splash.tb_dokon + " AS kon LEFT JOIN " + Splash.tb_region + " AS reg ON kon.region_id = reg.region_id");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                reg_id = cursor.getString(0);
                id = cursor.getString(1);
                nomi = cursor.getString(2);
                reg_nomi = cursor.getString(3);
                pressroyh_lists.add(new Press_royh_list(reg_id, reg_nomi, id, nomi));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Must run after setContentView, because findViewById searches the layout set there; onCreate
     * keeps that order.
     */
    private void init() {
        btn_saqlash = findViewById(R.id.btn_saqlash);
        btn_chiqish = findViewById(R.id.btn_chiqish);
        txt_qarzi_naqd = findViewById(R.id.txt_qarzi_naqd);
        txt_qarzi_val = findViewById(R.id.txt_qarzi_val);
        btn_update = findViewById(R.id.btn_update);
        txt_dokon = findViewById(R.id.combo_dokon);
        txt_region = findViewById(R.id.combo_region);
        radio_xisobot_menu = findViewById(R.id.radio_xisobot_menu);
        radio_naqt = findViewById(R.id.radio_naqt);
    }


    /**
     * Inner, not static, so it writes the dialog's qarz_som, qarz_val and label fields directly
     * when the answer arrives.
     */
    @SuppressLint("StaticFieldLeak")
    public class Check_qarz extends AsyncTask<String, String, String> {
        Connection con;

        Context context;
        /**
         * requestId holds the server-generated request ID as text; answer keeps the last javob
         * read across poll rounds.
         */
        String requestId = "", answer = "", qarz = "", dokon_id = "";
        ProgressDialog dialog;
        /**
         * Loop flag that is set to false by a query exception inside the poll or by cancelling
         * the progress dialog.
         */
        boolean tugadi = true;

        public Check_qarz(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog can be closed with back; whether it is still showing is what the
            // poll loop checks to keep waiting.
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(context.getString(R.string.malumot_yuklanmoqda));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... ms) {
            // The task keeps the shop it was asked for, so its answer is sent, saved and shown for
            // that shop even if another one is picked meanwhile.
            dokon_id = ms[0];
            String ip = "", nomi = "", login = "", parol = "";
            try {
                // Server address, database name and credentials come from the local settings
                // table; the last row wins, and with no row or a failed read they stay "" and are
                // passed to CONN as they are.
                Cursor cursor = Splash.Mal_ulanish(getContext()).getData("SELECT ip, nomi, login, parol FROM " + Splash.tb_sozlama);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        ip = cursor.getString(0);
                        nomi = cursor.getString(1);
                        login = cursor.getString(2);
                        parol = cursor.getString(3);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, getContext());
            }
            try {
                ConnectionClass connectionClass = new ConnectionClass();
                con = connectionClass.CONN(ip, nomi, login, parol);

                // A null connection returns "no", which onPostExecute turns into the connection
                // toast.
                if (con == null) {
                    return "no";
                } else {
                    try {
                        // The OUTPUT INSERTED.ID clause makes the insert return the new row's ID
                        // as a result set, which is why executeQuery is used. Request type is
                        // fixed as '3' and the shop id goes in as the request detail.
                        String insert_q = "INSERT INTO " + Splash.tb_savollar + " (user_id, sorov_turi, sorov_izox) output INSERTED.ID VALUES (?,'3',?)";
                        PreparedStatement insert = con.prepareStatement(insert_q);
                        insert.setString(1, String.valueOf(BuyurtmaFragment.getAgentid(context)));
                        insert.setString(2, dokon_id);
                        ResultSet rs = insert.executeQuery();
                        if (rs != null) {
                            rs.next();
                            // The ID is read as an Integer object and turned into text, e.g. 417
                            // becomes "417", for the poll query.
                            requestId = "" + (int) rs.getObject("ID");
                        }
                        insert.close();
                        // If no ID was obtained, the loop is skipped and the method falls through
                        // to close the connection and return "no".
                        if (requestId != null && !requestId.equals("") && !requestId.equals("no_c") && !requestId.equals("no")) {
                            // poll until the server writes an answer for this request
                            while (tugadi) {
                                try {
                                    // Each round opens a fresh statement; if several answer rows
                                    // exist, the last one read wins.
                                    String query2 = "SELECT javob FROM " + Splash.tb_javoblar + " WHERE sorov_id = '" + requestId + "'";
                                    Statement select = con.createStatement();
                                    ResultSet rss = select.executeQuery(query2);
                                    while (rss.next()) {
                                        answer = rss.getString(1);
                                    }
                                    select.close();
                                    // An empty answer or "no" counts as not yet ready, so the loop
                                    // sleeps and asks again.
                                    if (answer != null && !answer.equals("") && !answer.equals("no")) {
                                        qarz = answer;
                                        try {
                                            // Normalises the reply, e.g. " 1 250,5:30 " becomes
                                            // "1250.5:30": trim, drop spaces, comma to dot, then
                                            // drop any other whitespace.
                                            qarz = qarz.trim().replace(" ", "").replace(",", ".").replaceAll("\\s+", "");
                                        } catch (Exception e) {
                                            Splash.XATOLIK_YOZISH(e, context);
                                        }
                                        con.close();
                                        return "ok";
                                    } else if (dialog.isShowing()) {
                                        Thread.sleep(500);
                                    } else {
                                        // A cancelled progress dialog ends the wait.
                                        tugadi = false;
                                    }
                                } catch (Exception e) {
                                    Splash.XATOLIK_YOZISH(e, context);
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
            // Only reached on failure paths; the "ok" return closes the connection itself.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return "no";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress dialog is closed first on every result, success or not.
            dialog.dismiss();
            if (s.equals("ok")) {
                // On "ok" the answer was non-empty, but normalisation can still leave it empty,
                // e.g. a reply of only spaces.
                if (qarz != null) {
                    if (!qarz.equals("")) {
                        // Reply text is expected as "som:val". With no ':' the qarzlar[1] access
                        // throws, the error is only logged, and qarz_som is already overwritten
                        // while qarz_val keeps its previous value.
                        try {
                            String[] qarzlar = qarz.split(":");
                            qarz_som = qarzlar[0];
                            qarz_val = qarzlar[1];
                        } catch (Exception e) {
                            Splash.XATOLIK_YOZISH(e, context);
                        }
                    }else {
                        // An empty reply becomes "0", so the check below passes and the labels and
                        // row receive the current qarz_som and qarz_val unchanged.
                        qarz = "0";
                    }

                    if (!qarz.equals("")) {
                        // The labels show the answer only while its shop is still the one picked.
                        if (dokon_id.equals(tan_dokon_id)) {
                            txt_qarzi_naqd.setText(Decimal_formatter.getDecimalFormattedString(qarz_som) + " сум");
                            txt_qarzi_val.setText(Decimal_formatter.getDecimalFormattedString(qarz_val) + " $");
                        }

                        try {
                            // The two debt values are bound by queryData, but the shop id is
                            // spliced into the SQL text. The row of the shop asked for is updated
                            // after the labels.
                            String query_update = "UPDATE " + Splash.tb_dokon + " SET qarzi_som = ?, qarzi_val = ?  WHERE dokon_id = '" + dokon_id + "'";
                            Splash.Mal_ulanish(context).queryData(qarz_som, qarz_val, query_update);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }else {
                        txt_qarzi_naqd.setText("0");
                    }
                }
            } else {
                // Any result other than "ok", including a missing ID, an error, or cancelling the
                // wait, ends with this toast.
                Toast.makeText(context, "Илтимос алоқани қайтадан текширинг!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
