/*
 * Shows a dialog for entering the SQL server address, database name, login and password, prefilled
 * from the local settings table. Both action buttons check the four fields in order and stop at
 * the first empty one, then start an AsyncTask with the four values as parameters. Check_connect
 * and Save_connect each open a connection through ConnectionClass. If it succeeds, each replaces
 * the stored settings row with the entered values and then closes the connection. Save_connect
 * also switches the wifi icon on the screen chosen by key, and the dialog dismisses itself as soon
 * as the save task starts.
 */
package com.ixteria.dur_novvot_dokon.SettingsWindow;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.Fragment_savdo;
import com.ixteria.dur_novvot_dokon.ConnectionClass;
import com.ixteria.dur_novvot_dokon.DatabaseHelper;
import com.ixteria.dur_novvot_dokon.MainMenuWindow.MainMenuFragment;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.RegistrWindow.RegistrFragment;
import com.ixteria.dur_novvot_dokon.Splash;

import java.sql.Connection;

public class DialogSozlama extends Dialog {
    /**
     * Connection shared by both tasks; each background run assigns it and closes it after the
     * settings row is written.
     */
    Connection con;
    /**
     * Last values read from the four fields by either button; they are handed to the tasks as
     * execute parameters rather than read there.
     */
    String txt_ip_adress = "";
    String txt_database = "";
    String txt_login = "";
    String txt_password = "";

    Context context;
    AppCompatImageView btn_dialog_close, btn_dialog_edit_info;
    TextView btn_check_connect, btn_save;
    EditText edt_ip_adress, edt_database_name, edt_login, edt_parol;
    int key = 0; // 1 - Registr oynasi, 2 - Bosh menyu, 3 - Savdo oynasi

    /**
     * key is kept for Save_connect, which uses it to pick the screen whose icon it updates.
     */
    public DialogSozlama(@NonNull Context context, int key) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.context = context;
        this.key = key;

    }

    @SuppressLint("WrongThread")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sozlama);
        btn_dialog_close = findViewById(R.id.btn_dialog_close);
        btn_check_connect = findViewById(R.id.btn_check_connect);
        btn_save = findViewById(R.id.btn_save);
        edt_ip_adress = findViewById(R.id.edt_ip_adress);
        edt_database_name = findViewById(R.id.edt_database_name);
        edt_login = findViewById(R.id.edt_login_s);
        edt_parol = findViewById(R.id.edt_parol_s);
        btn_dialog_edit_info = findViewById(R.id.btn_dialog_edit_info);

        // These start empty so that the checks and defaults below see "" when the settings table
        // has no row or the read fails.
        String ip = "";
        String nomi = "";
        String login_s = "";
        String parol_s = "";

        try {
            // The loop keeps the values of the last row read; both tasks clear the table before
            // inserting, so it normally holds a single row.
            Cursor cursor = Splash.Mal_ulanish(getContext()).getData("SELECT ip, nomi, login, parol FROM " + Splash.tb_sozlama);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ip = cursor.getString(0);
                    nomi = cursor.getString(1);
                    login_s = cursor.getString(2);
                    parol_s = cursor.getString(3);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, getContext());
        }


        // Fills the fields only when all four stored values exist; the block further down sets
        // them again either way.
        if (!ip.equals("") && !nomi.equals("") && !login_s.equals("") && !parol_s.equals("")) {
            edt_ip_adress.setText(ip);
            edt_database_name.setText(nomi);
            edt_login.setText(login_s);
            edt_parol.setText(parol_s);
        }

        // Saving checks the fields the same way as checking does, then starts the save task and
        // closes the dialog at once; the task shows its spinner and toast through the context it
        // was given, not through this dialog.
        btn_save.setOnClickListener(v -> {
            txt_ip_adress = edt_ip_adress.getText().toString();
            txt_database = edt_database_name.getText().toString();
            txt_login = edt_login.getText().toString();
            txt_password = edt_parol.getText().toString();
            // Only the first empty field, going top to bottom, gets an error and focus; e.g. with
            // both IP and login empty, only the IP field is marked.
            if (txt_ip_adress.equals("")) {
                edt_ip_adress.setError("IP adress ni kiriting!");
                edt_ip_adress.requestFocus();
            } else if (txt_database.equals("")) {
                edt_database_name.setError("Baza nomini kiriting!");
                edt_database_name.requestFocus();
            } else if (txt_login.equals("")) {
                edt_login.setError("Loginni kiriting!");
                edt_login.requestFocus();
            } else if (txt_password.equals("")) {
                edt_parol.setError("Parolni kiriting!");
                edt_parol.requestFocus();
            } else {
                Save_connect connect = new Save_connect(context);
                // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread
                // pool executor is passed explicitly to let this task run alongside others.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    connect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, txt_ip_adress, txt_database, txt_login, txt_password);
                } else {
                    connect.execute(txt_ip_adress, txt_database, txt_login, txt_password);
                }
                dismiss();
            }
        });


        // Sets every field whether or not settings were found: an empty IP stays empty, while the
        // database name, login and password get fixed defaults; each cursor is then placed at the
        // end of its text.
        edt_ip_adress.setText(ip);
        edt_ip_adress.setSelection(edt_ip_adress.getText().length());
        edt_database_name.setText(nomi.equals("") ? "DurNovvot" : nomi);
        edt_database_name.setSelection(edt_database_name.getText().length());
        edt_login.setText(login_s.equals("") ? "sa" : login_s);
        edt_login.setSelection(edt_login.getText().length());
        edt_parol.setText(parol_s.equals("") ? "YOUR_DB_PASSWORD" : parol_s);
        edt_parol.setSelection(edt_parol.getText().length());

        btn_dialog_close.setOnClickListener(v -> dismiss());

        btn_check_connect.setOnClickListener(v -> {

            txt_ip_adress = edt_ip_adress.getText().toString();
            txt_database = edt_database_name.getText().toString();
            txt_login = edt_login.getText().toString();
            txt_password = edt_parol.getText().toString();
            if (txt_ip_adress.equals("")) {
                edt_ip_adress.setError("IP adress ni kiriting!");
                edt_ip_adress.requestFocus();
            } else if (txt_database.equals("")) {
                edt_database_name.setError("Baza nomini kiriting!");
                edt_database_name.requestFocus();
            } else if (txt_login.equals("")) {
                edt_login.setError("Loginni kiriting!");
                edt_login.requestFocus();
            } else if (txt_password.equals("")) {
                edt_parol.setError("Parolni kiriting!");
                edt_parol.requestFocus();
            } else {
                Check_connect connect = new Check_connect(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    connect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, txt_ip_adress, txt_database, txt_login, txt_password);
                } else {
                    connect.execute(txt_ip_adress, txt_database, txt_login, txt_password);
                }
            }
        });

        // Enables the four fields and hides this button, which is not shown again while this
        // dialog stays open.
        btn_dialog_edit_info.setOnClickListener(v -> {
            edt_ip_adress.setEnabled(true);
            edt_database_name.setEnabled(true);
            edt_login.setEnabled(true);
            edt_parol.setEnabled(true);
            btn_dialog_edit_info.setVisibility(View.GONE);
        });


    }


    /**
     * Tests a connection with the parameters ip, database, login and password, in that order,
     * behind a progress spinner. On success it also replaces the stored settings row, exactly as
     * Save_connect does, and reports the outcome in a toast.
     */
    public class Check_connect extends AsyncTask<String, String, String> {
        String failure = "";
        Boolean isSuccess = false;
        ACProgressFlower dialog;
        String ip = "";
        String db = "";
        String log = "";
        String pas = "";

        Context context;

        public Check_connect(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ACProgressFlower.Builder(context)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text("")
                    .fadeColor(Color.DKGRAY).build();
            dialog.show();
        }

        /**
         * Returns "ok" after a successful connect and save, "no_connection" when ConnectionClass
         * gives null, and the empty failure string when anything throws; onPostExecute treats
         * every value other than "ok" as failure.
         */
        @Override
        protected String doInBackground(String... strings) {
            ip = strings[0];
            db = strings[1];
            log = strings[2];
            pas = strings[3];

            try {

                con = new ConnectionClass().CONN(ip, db, log, pas);
                if (con == null) {
                    return "no_connection";
                } else {

                    DatabaseHelper database = Splash.Mal_ulanish(getContext());
                    // Clears the settings table and resets its SQLite AUTOINCREMENT counter before
                    // inserting, so the table ends up holding only the new row.
                    database.queryData("DELETE FROM " + Splash.tb_sozlama);
                    database.queryData("DELETE FROM sqlite_sequence WHERE name='" + Splash.tb_sozlama + "'");
                    String sql = "INSERT INTO " + Splash.tb_sozlama + "(ip, nomi, login, parol) VALUES (?,?,?,?) ";
                    // The four values are passed in the same order as the columns named in the
                    // insert.
                    database.queryData(ip, db, log, pas, sql);

                    isSuccess = true;
                    // The connection serves only as a reachability test and is closed right after
                    // the settings are stored.
                    con.close();
                    return "ok";
                }
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }
            return failure;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The spinner is dismissed in both outcomes; s is never null, because every path of
            // doInBackground returns a string.
            dialog.dismiss();
            if (s.equals("ok")) {
                Toast.makeText(context, "Мувоффақиятли текширилди", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Илтимос алоқани қайтадан текширинг!", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Does the same connect-and-store work as Check_connect, but on completion it also sets the
     * wifi icon of the screen identified by key to connected or not connected.
     */
    public class Save_connect extends AsyncTask<String, String, String> {
        String failure = "";
        Boolean isSuccess = false;
        ACProgressFlower dialog;
        String ip = "";
        String db = "";
        String log = "";
        String pas = "";
        Context context;

        public Save_connect(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ACProgressFlower.Builder(context)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text("")
                    .fadeColor(Color.DKGRAY).build();
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            ip = strings[0];
            db = strings[1];
            log = strings[2];
            pas = strings[3];

            try {

                con = new ConnectionClass().CONN(ip, db, log, pas);
                if (con == null) {
                    return "no_connection";
                } else {
                    DatabaseHelper database = Splash.Mal_ulanish(getContext());
                    database.queryData("DELETE FROM " + Splash.tb_sozlama);
                    database.queryData("DELETE FROM sqlite_sequence WHERE name='" + Splash.tb_sozlama + "'");
                    String sql = "INSERT INTO " + Splash.tb_sozlama + "(ip, nomi, login, parol) VALUES (?,?,?,?) ";
                    database.queryData(ip, db, log, pas, sql);

                    isSuccess = true;
                    con.close();
                    return "ok";
                }
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }
            return failure;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            if (s.equals("ok")) {

                // A key of 1, 2 or 3 selects the screen whose static icon view is updated; any
                // other key changes no icon, and only the toast appears.
                if (key == 1) {
                    RegistrFragment.btn_sozlama.setImageResource(R.drawable.ic_wifi_true);
                } else if (key == 2) {
                    MainMenuFragment.btn_wifi.setImageResource(R.drawable.ic_wifi_true);
                } else if (key == 3) {
                    Fragment_savdo.btn_chek.setImageResource(R.drawable.ic_wifi_true);
                }
                Toast.makeText(context, "Мувоффақиятли текширилди", Toast.LENGTH_SHORT).show();
            } else {

                // On failure, including "no_connection" and a caught exception, the same screen's
                // icon is switched to the not-connected image.
                if (key == 1) {
                    RegistrFragment.btn_sozlama.setImageResource(R.drawable.ic_wifi_false);
                } else if (key == 2) {
                    MainMenuFragment.btn_wifi.setImageResource(R.drawable.ic_wifi_false);
                } else if (key == 3) {
                    Fragment_savdo.btn_chek.setImageResource(R.drawable.ic_wifi_false);
                }
                Toast.makeText(context, "Илтимос алоқани қайтадан текширинг!", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
