/*
 * Shows a payment dialog with the chosen shop name and the cart total from the "user" preferences,
 * then collects three payment amounts. On save it builds a caret-separated payment string and
 * starts the insert_zakaz background task. That task reads the server settings from the local
 * settings table and joins every unsaved cart row, with the order header, into one request text
 * that it inserts into the remote request table. On success the local rows are marked saved, the
 * agent's order number is raised and the listener's onBack is called; otherwise a toast asks to
 * check the connection.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.tolov;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Korzina.Fragment_korzina;
import com.ixteria.dur_novvot_dokon.ConnectionClass;
import com.ixteria.dur_novvot_dokon.DatabaseHelper;
import com.ixteria.dur_novvot_dokon.Decimal_formatter;
import com.ixteria.dur_novvot_dokon.MainActivity;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Dialog_tolov extends Dialog {
    private ItemClickListener mClickListener;
    TextView dokon_nomi, txt_u_sum;
    EditText edt_summa_palstik, edt_summa_val, edt_summa_sum;
    Button btn_chiqish, btn_saqlash;
    String tan_dokon_id, tan_region_id, summa_val;
    /**
     * The save handler builds this text and insert_zakaz reads it on its background thread. Each
     * part ends with "^", so the exchange rate can be appended right after it.
     */
    String tol_txt = "";

    public interface ItemClickListener {
        void onBack();
    }

    public Dialog_tolov(Context context, ItemClickListener itemClickListener) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.mClickListener = itemClickListener;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_tolov_by);

        txt_u_sum = findViewById(R.id.txt_u_sum);
        dokon_nomi = findViewById(R.id.dokon_nomi);
        edt_summa_palstik = findViewById(R.id.edt_summa_palstik);
        edt_summa_val = findViewById(R.id.edt_summa_val);
        edt_summa_sum = findViewById(R.id.edt_summa_sum);
        btn_chiqish = findViewById(R.id.btn_chiqish);
        btn_saqlash = findViewById(R.id.btn_saqlash);

        btn_chiqish.setOnClickListener(v -> {
            dismiss();
        });


        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String dokon_nomi_txt = sharedPreferences.getString("tan_dokon_nomi", "");
        tan_dokon_id = sharedPreferences.getString("tan_dokon_id", "");
        tan_region_id = sharedPreferences.getString("tan_region_id", "");
        String valyuta_turi = sharedPreferences.getString("valyuta_turi", "");
        String jamsum = sharedPreferences.getString("jamsum", "");
        // Only the value "0" shows the sum label. Any other value, including an empty or missing
        // preference, shows the total with a dollar sign.
        if (valyuta_turi.equals("0")) {
            txt_u_sum.setText(Decimal_formatter.getDecimalFormattedString(jamsum) + " сўм");
        } else {
            txt_u_sum.setText(Decimal_formatter.getDecimalFormattedString(jamsum) + " $");
        }
        dokon_nomi.setText(dokon_nomi_txt);

        //formatlash qismi
        edt_summa_palstik.addTextChangedListener(new Decimal_formatter(edt_summa_palstik));
        // Only the card and sum fields get the grouping formatter. The save handler strips spaces
        // from all three fields anyway, so the dollar field works the same unformatted.
        edt_summa_sum.addTextChangedListener(new Decimal_formatter(edt_summa_sum));

        btn_saqlash.setOnClickListener(v -> {
            try {
                // The parts are always written in the order sum, dollar, card, and a blank field
                // becomes 0. For example, sum "150 000", dollar empty and card "20 000" give
                // "150000^0^20000^".
                if (!edt_summa_sum.getText().toString().equals(""))
                    tol_txt += edt_summa_sum.getText().toString().replaceAll(" ", "") + "^";
                else
                    tol_txt += "0^";

                if (!edt_summa_val.getText().toString().equals(""))
                    tol_txt += edt_summa_val.getText().toString().replaceAll(" ", "") + "^";
                else
                    tol_txt += "0^";

                if (!edt_summa_palstik.getText().toString().equals(""))
                    tol_txt += edt_summa_palstik.getText().toString().replaceAll(" ", "") + "^";
                else
                    tol_txt += "0^";
                try {
                    // The task runs on the shared thread pool, so the cart and counter refresh
                    // below runs before the insert ends. onPostExecute refreshes them again once
                    // the rows are marked saved.
                    new insert_zakaz(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {
                    Splash.XATOLIK_YOZISH(ex, getContext());
                }
                Fragment_korzina.getKorzina(getContext());
                BuyurtmaFragment.counter(getContext());
            } catch (Exception ex) {
                Splash.XATOLIK_YOZISH(ex, getContext());
            }
            // The dialog closes right after the task starts. The task keeps its own Context and
            // the listener, so its result is still handled.
            dismiss();
        });
    }

    //savdo qilingan mahsulotlarni DB ga saqlab berish
    public class insert_zakaz extends AsyncTask<String, String, String> {
        /**
         * These fields are overwritten for each cart row, so after the loop they hold the last
         * row's values.
         */
        String tovarId, soni, narxi, turi;
        Connection con;
        Context context;
        /**
         * The progress dialog is shown in onPreExecute and closed in onPostExecute. It is not
         * cancelable, which blocks input while the request runs.
         */
        ProgressDialog dialog;

        public insert_zakaz(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(context.getString(R.string.malumot_yuklanmoqda));
            dialog.show();
        }

        protected String doInBackground(String... strings) {
            String ip = "", nomi = "", username = "", password = "", natija = "ok";
            try {
                DatabaseHelper databaseHelper = Splash.Mal_ulanish(getContext());
                // If the table has several rows, the loop keeps the last one. If it has none, or
                // the read throws, all four values stay empty and the connection is still tried
                // with them.
                Cursor data = databaseHelper.getData("SELECT ip, nomi, login, parol FROM " + Splash.tb_sozlama);
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                    do {
                        ip = data.getString(0);
                        nomi = data.getString(1);
                        username = data.getString(2);
                        password = data.getString(3);
                    } while (data.moveToNext());
                }
                if (data != null) data.close();
            } catch (Exception ex) {
                Splash.XATOLIK_YOZISH(ex, getContext());
            }
            try {
                ConnectionClass connectionClass = new ConnectionClass();
                this.con = connectionClass.CONN(ip, nomi, username, password);
                // A failed connection returns "no" without touching the local rows, so the cart
                // stays as it was.
                if (this.con == null) {
                    return "no";
                } else {
                    DatabaseHelper databaseHelper = Splash.Mal_ulanish(context);
                    // Only rows not yet sent (saqlandi = 0) are gathered. Earlier orders already
                    // marked 1 are left out.
                    Cursor data = databaseHelper.getData("SELECT tovar_id, soni, narxi, turi FROM " + Splash.tb_zakaz + " WHERE saqlandi = 0 ");
                    if (data != null && data.getCount() > 0) {
                        data.moveToFirst();
                        String sorov_izox = "";
                        do {
                            tovarId = data.getString(0);
                            soni = data.getString(1);
                            narxi = data.getString(2);
                            turi = data.getString(3);
                            // Each cart line becomes product^count^price followed by "@". For
                            // example, two rows give "12^3^5000@15^1^800@".
                            sorov_izox += tovarId + "^" + soni + "^" + narxi + "@";
                        } while (data.moveToNext());
                        data.close();
                        String agentid = BuyurtmaFragment.getAgentid(context);
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
                        String tanlangan_dokon_id = sharedPreferences.getString("tan_dokon_id", "");
                        String valyuta_turi = sharedPreferences.getString("valyuta_turi", "");
                        String savdo_turi = sharedPreferences.getString("savdo_turi", "");
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                        String formattedDate = df.format(c.getTime());

                        // The final text is agent^shop^date^currency^trade
                        // type^sum^dollar^card^rate~lines. For example: "4^9^01.02.2024
                        // 10:00:00^0^1^150000^0^20000^12500~12^3^5000@".
                        sorov_izox = agentid + "^" + tanlangan_dokon_id + "^" + formattedDate + "^" + valyuta_turi + "^" + savdo_turi + "^" + tol_txt + MainActivity.getKurs(getContext()) + "~" + sorov_izox;

                        // The OUTPUT INSERTED.ID clause makes the server return a result set,
                        // which is why executeQuery is used rather than executeUpdate. The request
                        // type is fixed at '1'.
                        String query = "INSERT INTO " + Splash.tb_savollar + " (user_id, sorov_turi, sorov_izox) output INSERTED.ID VALUES (?,'1',?)";
                        PreparedStatement statement = con.prepareStatement(query);
                        statement.setString(1, String.valueOf(BuyurtmaFragment.getAgentid(context)));
                        statement.setString(2, sorov_izox);
                        // When there are no unsaved rows, nothing is inserted and natija stays
                        // "ok".
                        statement.executeQuery();
                    }
                }
            } catch (Exception ex) {
                Splash.XATOLIK_YOZISH(ex, context);
                natija = "no";
            }
            // "ok" is returned when a connection was opened and closed and nothing threw, also when
            // there were no unsaved rows. If the insert threw, "no" keeps the local cart.
            if (this.con != null) {
                // A failed close returns "no" even if the insert already went through. The local
                // rows then stay unsaved and are sent again on the next save.
                try{
                    con.close();
                }catch (SQLException e){
                    e.printStackTrace();
                    return "no";
                }
            } else {
                return "no";
            }
            return natija;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is closed first, so the UI is freed whatever the result.
            dialog.dismiss();
            // Only on "ok" the sent lines (saqlandi = 0) are kept as saved history, which empties
            // the cart, and the agent's zakaz_id moves on, so the next order gets a new number.
            if (result.equals("ok")) {
                try {
                    DatabaseHelper databaseHelper = Splash.Mal_ulanish(context);
                    String query = "UPDATE " + Splash.tb_zakaz + " SET saqlandi = 1 WHERE saqlandi = 0";
                    databaseHelper.queryData(query);
                    // The current zakaz_id is read as a number and stored plus one, so "7" becomes
                    // "8". A non-numeric value throws after the rows above are already marked
                    // saved; the error is only logged.
                    databaseHelper.queryData(String.valueOf(Integer.parseInt(BuyurtmaFragment.getZakazid(context)) + 1), "UPDATE " + Splash.tb_agent + " SET zakaz_id = ?");
                } catch (Exception ex) {
                    Splash.XATOLIK_YOZISH(ex, context);
                }
                BuyurtmaFragment.counter(context);
                Fragment_korzina.getKorzina(context);
                // onBack is called only on success. It runs after the counter and cart views are
                // refreshed.
                mClickListener.onBack();
            } else {
                // On failure nothing local changes. The rows stay at saqlandi = 0, so the next
                // successful save sends them.
                Toast.makeText(context, "Илтимос алоқани қайтадан текширинг!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
