/*
 * Main menu screen of the app. Its buttons either open dialogs or replace the contents of
 * R.id.framelayout_main with another fragment, and every replacement is pushed on the back stack
 * under "MainWindow" so Back returns here. The inner task get_malumot syncs data in the
 * background. It reads server connection settings from the local settings table and opens a JDBC
 * connection through ConnectionClass. It then empties and refills the local group, region, shop,
 * rate, product and agent tables from the server, reporting "ok" or "no" as a toast. The task
 * writes the fragment's con and dialog fields, and get_letter builds the letter code stored with
 * the agent row.
 */
package com.ixteria.dur_novvot_dokon.MainMenuWindow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment;
import com.ixteria.dur_novvot_dokon.ConnectionClass;
import com.ixteria.dur_novvot_dokon.DatabaseHelper;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.SettingsWindow.DialogSozlama;
import com.ixteria.dur_novvot_dokon.SettingsWindow.SettingsFragment;
import com.ixteria.dur_novvot_dokon.Splash;
import com.ixteria.dur_novvot_dokon.Tarix.Fragment_buy_tarix;
import com.ixteria.dur_novvot_dokon.Tarix.Fragment_tolov_tarix;
import com.ixteria.dur_novvot_dokon.XisobotWindow.DialogXisobot;
import com.ixteria.dur_novvot_dokon.XisobotWindow.XisobotFragment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Random;

/**
 * Implements both dialog callbacks. DialogBuyurtma receives this fragment and calls nextPage.
 * DialogXisobot receives openPage as a method reference.
 */
public class MainMenuFragment extends Fragment implements DialogBuyurtma.DialogBuyurtmaInterface, DialogXisobot.DialogXisobotInterface {

    ImageButton btn_buyurtma, btn_tolov, btn_xisobot, btn_sozlama, btn_jonatish, btn_yangilash;
    /**
     * These views are static, so they belong to the class rather than to one fragment. Each
     * onCreateView overwrites them with the views of the newest inflated layout.
     */
    public static ImageView btn_wifi;
    static TextView txt_badge;
    static TextView tarix_buyurtma, tarix_tolov;
    /**
     * Assigned by get_malumot on its background thread and closed there. Every running task writes
     * this same field.
     */
    Connection con;
    /**
     * dialog is built and shown in get_malumot.onPreExecute and dismissed in onPostExecute.
     */
    ACProgressFlower dialog, progressbar;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);

        btn_buyurtma = rootView.findViewById(R.id.btn_buyurtma);
        btn_tolov = rootView.findViewById(R.id.btn_tolov);
        btn_xisobot = rootView.findViewById(R.id.btn_xisobot);
        btn_sozlama = rootView.findViewById(R.id.btn_sozlama);
        btn_jonatish = rootView.findViewById(R.id.btn_jonatish);
        btn_yangilash = rootView.findViewById(R.id.btn_yangilash);
        btn_wifi = rootView.findViewById(R.id.btn_wifi);

        tarix_buyurtma = rootView.findViewById(R.id.tarix_buyurtma);
        tarix_tolov = rootView.findViewById(R.id.tarix_tolov);

        txt_badge = rootView.findViewById(R.id.txt_badge);

        // Opens the report dialog with no title bar and a transparent window, so only the layout's
        // own shape shows. An outside tap does not close it. Its callback, openPage, swaps in
        // XisobotFragment.
        btn_xisobot.setOnClickListener(v -> {
            DialogXisobot dialogXisobot = new DialogXisobot(getContext(), this::openPage);
            dialogXisobot.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialogXisobot.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogXisobot.setCanceledOnTouchOutside(false);
            dialogXisobot.show();
        });

        btn_buyurtma.setOnClickListener(v -> {
            // If any row of tb_zakaz has saqlandi = 0, the app goes straight to BuyurtmaFragment.
            // Otherwise DialogBuyurtma is shown first, and its nextPage callback leads to the same
            // fragment.
            Cursor cursor = Splash.Mal_ulanish(getContext()).getData("SELECT * FROM "+ Splash.tb_zakaz+" WHERE saqlandi = 0");
            if (cursor != null && cursor.getCount() > 0) {
                getFragmentManager().beginTransaction().replace(R.id.framelayout_main, new BuyurtmaFragment())
                        .addToBackStack("MainWindow")
                        .commit();
            } else {
                DialogBuyurtma dialogBuyurtma = new DialogBuyurtma( getContext(),this);
                dialogBuyurtma.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialogBuyurtma.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogBuyurtma.setCanceledOnTouchOutside(false);
                dialogBuyurtma.show();
            }
            cursor.close();
        });
        btn_tolov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception while building or showing DialogTolov is passed to
                    // Splash.XATOLIK_YOZISH instead of propagating out of the click handler.
                    DialogTolov bottomSheetDialog = new DialogTolov(getContext());
                    Objects.requireNonNull(bottomSheetDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    bottomSheetDialog.show();
                } catch (Exception e) {
                    Splash.XATOLIK_YOZISH(e, getContext());
                }
            }
        });
        btn_yangilash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty defaults let the sync still start when the agent table is empty or the
                // query throws.
                String user_telefon = "", user_password = "";
                Cursor cc;
                try {
                    cc = Splash.Mal_ulanish(getContext()).getData("SELECT telefon, parol FROM " + Splash.tb_agent);
                    if (cc != null && cc.getCount() > 0) {
                        cc.moveToFirst();
                        // Every row is read, but each iteration overwrites the two values, so the
                        // last row's phone and password win.
                        do {
                            user_telefon = cc.getString(0);
                            user_password = cc.getString(1);
                        } while (cc.moveToNext());
                    }
                    cc.close();
                } catch (Exception e) {
                    Splash.XATOLIK_YOZISH(e, getContext());
                }
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queueing on the default serial executor.
                new get_malumot(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user_telefon, user_password);
            }
        });


        btn_sozlama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the other navigation buttons: replace the shared container and
                // push "MainWindow", so Back restores this menu.
                getFragmentManager().beginTransaction().replace(R.id.framelayout_main, new SettingsFragment())
                        .addToBackStack("MainWindow")
                        .commit();
            }
        });

        tarix_buyurtma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.framelayout_main, new Fragment_buy_tarix()).addToBackStack("MainWindow").commit();
            }
        });
        tarix_tolov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.framelayout_main, new Fragment_tolov_tarix()).addToBackStack("MainWindow").commit();
            }
        });

        btn_jonatish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog shown when the upload button is tapped.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Маълумотларни серверга юклаш");
                builder.setMessage("Маълумотларингизни серверга юклашни хохлайсизми?");
                builder.setIcon(R.drawable.icon_refresh);
                builder.setPositiveButton("Ха", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // A null listener means "No" only dismisses the dialog.
                builder.setNegativeButton("Йўқ", null);
                builder.show();
            }
        });

        try {
            // Runs on every view creation. If the local tb_tovar has no rows, the user is asked
            // whether to download data. "Yes" starts get_malumot with no arguments.
            Cursor cc = Splash.Mal_ulanish(getContext()).getData("SELECT * FROM "+Splash.tb_tovar);
            if (cc == null || cc.getCount() <= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Маълумотларни юклаш");
                builder.setMessage("Маълумотлар сервердан юкланмаган, юклашни хохлайсизми?");
                builder.setIcon(R.drawable.icon_refresh);
                builder.setPositiveButton("Ха", (dialog, which) ->
                        new get_malumot(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                builder.setNegativeButton("Йўқ", null);
                builder.show();
            }
            cc.close();
        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, getContext());
        }

        btn_wifi.setOnClickListener(v -> {
            // requireNonNull makes a missing context fail here rather than inside the dialog. The
            // dialog is cancelable, has no title, spans the full width and takes its content's
            // height.
            final DialogSozlama cd = new DialogSozlama(Objects.requireNonNull(getContext()),2);
            cd.setCancelable(true);
            cd.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(cd.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cd.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            cd.show();
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void nextPage() {
        getFragmentManager().beginTransaction().replace(R.id.framelayout_main, new BuyurtmaFragment())
                .addToBackStack("MainWindow")
                .commit();
    }

    @Override
    public void openPage() {
        getFragmentManager().beginTransaction().replace(R.id.framelayout_main, new XisobotFragment())
                .addToBackStack("MainWindow")
                .commit();
    }

    /**
     * Inner (non-static) class, so it can reach the fragment's con, dialog, getContext and
     * get_letter. doInBackground returns "ok" only when the whole sync finished, and "no"
     * otherwise.
     */
    public class get_malumot extends AsyncTask<String, String, String> {
        Context current_context;
        /**
         * Connection settings stay empty strings when the local settings table has no rows, and
         * are passed to CONN as such.
         */
        String sql_ip = "", sql_nomi = "", sql_lg = "", sql_ps = "";
        String agentid;
        String user_password;
        String errorMessage = "";

        public get_malumot(Context current_context) {
            this.current_context = current_context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. The spinner stays up until
            // onPostExecute dismisses it.
            dialog = new ACProgressFlower.Builder(current_context).direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE).text("").fadeColor(Color.DKGRAY).build();
            dialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            // Read before connecting because it is bound into the agent query near the end of the
            // sync.
            agentid = BuyurtmaFragment.getAgentid(current_context);
            try {
                Cursor cursor = Splash.Mal_ulanish(getContext()).getData("SELECT ip, nomi, login, parol FROM " + Splash.tb_sozlama);
                if (cursor == null || cursor.getCount() <= 0) {
                } else {
                    cursor.moveToFirst();
                    // Only the last settings row's values survive the loop.
                    do {
                        sql_ip = cursor.getString(0);
                        sql_nomi = cursor.getString(1);
                        sql_lg = cursor.getString(2);
                        sql_ps = cursor.getString(3);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, getContext());
            }
            try {
                ConnectionClass connectionClass = new ConnectionClass();
                con = connectionClass.CONN(sql_ip, sql_nomi, sql_lg, sql_ps);

                // A null connection skips the whole sync, and the method falls through to return
                // "no".
                if (con != null) {
                    DatabaseHelper databaseHelper = Splash.Mal_ulanish(getContext());
                    String gruppa_id1 = "", gruppa_nomi = "";
                    String dokon_id = "", region_id = "";
                    String tovar_id = "", tovar_nomi = "", valyuta_turi = "";
                    String kontr_nomi = "", qarzi_som = "", qarzi_val = "";
                    String xozirgi_kurs = "";
                    String blokdagi_soni, qoldigi_soni, sotish_narxi_optom_som, sotish_narxi_optom_val, sotish_narxi_chakana_som, sotish_narxi_chakana_val, vaqti;
                    String sql = "SELECT gruppa_id, gruppa_nomi FROM " + Splash.tb_gruppa;
                    String qq = "DELETE FROM " + Splash.tb_gruppa;
                    // Every table below follows the same order. Its local rows and its
                    // sqlite_sequence entry are deleted so the AUTOINCREMENT Id restarts at 1.
                    // Then each server row is inserted with Id NULL, letting SQLite assign the
                    // next Id. A failure partway leaves earlier tables refilled and later ones
                    // unchanged.
                    databaseHelper.queryData("DELETE FROM sqlite_sequence WHERE name='" + Splash.tb_gruppa + "'");
                    databaseHelper.queryData(qq);
                    Statement statement = con.createStatement();
                    // This one Statement is reused for the next four queries. Executing a new
                    // query on a JDBC Statement closes its previous ResultSet, so each loop must
                    // finish before the next executeQuery.
                    ResultSet rs = statement.executeQuery(sql);
                    while (rs.next()) {
                        gruppa_id1 = rs.getString(1);
                        gruppa_nomi = rs.getString(2);
                        databaseHelper.queryData(gruppa_id1, gruppa_nomi,
                                "INSERT INTO " + Splash.tb_gruppa +" (Id, gruppa_id, gruppa_nomi) VALUES (NULL, ?, ?)");
                    }

                    qq = "DELETE FROM "+Splash.tb_region;
                    databaseHelper.queryData(qq);
                    databaseHelper.queryData("DELETE FROM sqlite_sequence WHERE name='" + Splash.tb_region + "'");
                    sql = "SELECT region_id, region_nomi FROM " + Splash.tb_region;
                    rs = statement.executeQuery(sql);
                    while (rs.next()) {
                        region_id = rs.getString(1);
                        // gruppa_nomi is reused here to hold the region name written into the
                        // local nomi column.
                        gruppa_nomi = rs.getString(2);
                        databaseHelper.queryData(region_id, gruppa_nomi,
                                "INSERT INTO " + Splash.tb_region +" (Id, region_id, nomi) VALUES (NULL, ?, ?)");
                    }

                    qq = "DELETE FROM "+Splash.tb_dokon;
                    databaseHelper.queryData(qq);
                    databaseHelper.queryData("DELETE FROM sqlite_sequence WHERE name='" + Splash.tb_dokon + "'");
                    // The server's tb_kontr rows fill the local tb_dokon. kontr_id goes to
                    // dokon_id, kontr_nomi to nomi and time to vaqti, and the debt columns are
                    // copied as strings.
                    sql = "SELECT region_id, kontr_id, kontr_nomi, qarzi_som, qarzi_val, time FROM " + Splash.tb_kontr;
                    rs = statement.executeQuery(sql);
                    while (rs.next()) {
                        region_id = rs.getString(1);
                        dokon_id = rs.getString(2);
                        kontr_nomi = rs.getString(3);
                        qarzi_som = rs.getString(4);
                        qarzi_val = rs.getString(5);
                        vaqti = rs.getString(6);
                        databaseHelper.queryData(region_id, dokon_id, kontr_nomi, qarzi_som, qarzi_val, vaqti,
                                "INSERT INTO " + Splash.tb_dokon +" (Id, region_id, dokon_id, nomi, qarzi_som, qarzi_val, vaqti) VALUES (NULL, ?, ?, ?, ?, ?, ?)");
                    }

                    qq = "DELETE FROM "+Splash.tb_kurs;
                    databaseHelper.queryData(qq);
                    databaseHelper.queryData("DELETE FROM sqlite_sequence WHERE name='" + Splash.tb_kurs + "'");
                    // Each server rate row becomes one row of the local tb_kurs table.
                    sql = "SELECT xozirgi_kurs FROM " + Splash.tb_xozirgi_kurs;
                    rs = statement.executeQuery(sql);
                    while (rs.next()) {
                        xozirgi_kurs = rs.getString(1);
                        databaseHelper.queryData(xozirgi_kurs,
                                "INSERT INTO " + Splash.tb_kurs + " (Id, kurs) VALUES (NULL, ?)");
                    }

                    qq = "DELETE FROM "+Splash.tb_tovar;
                    databaseHelper.queryData("DELETE FROM sqlite_sequence WHERE name='" + Splash.tb_tovar + "'");
                    databaseHelper.queryData(qq);
                    // The eleven columns are bound in the same order as the eleven placeholders
                    // below. The server's qoldigi lands in the local qoldiq column.
                    sql = "SELECT gruppa_id, tovar_id, nomi, valyuta_turi, sotish_narxi_optom_som, sotish_narxi_optom_val, blokdagi_soni, qoldigi, time, sotish_narxi_chakana_som, sotish_narxi_chakana_val FROM " + Splash.tb_tovarlar;
                    rs = statement.executeQuery(sql);
                    while (rs.next()) {
                        gruppa_id1 = rs.getString(1);
                        tovar_id = rs.getString(2);
                        tovar_nomi = rs.getString(3);
                        valyuta_turi = rs.getString(4);
                        sotish_narxi_optom_som = rs.getString(5);
                        sotish_narxi_optom_val = rs.getString(6);
                        blokdagi_soni = rs.getString(7);
                        qoldigi_soni = rs.getString(8);
                        vaqti = rs.getString(9);
                        sotish_narxi_chakana_som = rs.getString(10);
                        sotish_narxi_chakana_val = rs.getString(11);
                        databaseHelper.queryData(gruppa_id1, tovar_id, tovar_nomi, valyuta_turi, sotish_narxi_optom_som,
                                sotish_narxi_optom_val, blokdagi_soni, qoldigi_soni, vaqti,sotish_narxi_chakana_som,sotish_narxi_chakana_val,
                                "INSERT INTO " + Splash.tb_tovar +" (Id, gruppa_id, tovar_id, nomi, valyuta_turi, sotish_narxi_optom_som, sotish_narxi_optom_val, blokdagi_soni, qoldiq, time, sotish_narxi_chakana_som, sotish_narxi_chakana_val) VALUES (NULL, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    }

                    Random random = new Random();
                    // nextInt(99) yields 0 to 98. For example, 30 becomes "WD" through get_letter.
                    String letter = get_letter(random.nextInt(99));

                    String agent_id = "", agent_fio = "", agent_borshagan = "", agent_zakazi_id, agent_telefon = "", parol = "", agent_zakaz_letter;
                    // The agent id is bound as a parameter rather than concatenated. The local
                    // agent table is cleared only inside the loop, so with no matching server row
                    // the old local agent row is kept. With several matching rows, only the last
                    // one remains.
                    sql = "SELECT agent_id, fio, boshagan, telefon, parol FROM " + Splash.tb_agentlar+" WHERE agent_id = ?";
                    PreparedStatement agentStatement = con.prepareStatement(sql);
                    agentStatement.setString(1, agentid);
                    rs = agentStatement.executeQuery();
                    while (rs.next()) {
                        agent_id = rs.getString(1);
                        agent_fio = rs.getString(2);
                        agent_borshagan = rs.getString(3);
                        agent_telefon = rs.getString(4);
                        parol = rs.getString(5);

                        qq = "DELETE FROM "+Splash.tb_agent;
                        databaseHelper.queryData(qq);
                        databaseHelper.queryData("DELETE FROM sqlite_sequence WHERE name='" + Splash.tb_agent + "'");

                        // Each synced agent row starts with zakaz_id "1" and the random letter
                        // picked above.
                        agent_zakazi_id = "1";
                        agent_zakaz_letter = letter;

                        databaseHelper.queryData(agent_id, agent_fio, agent_borshagan, agent_telefon, parol, agent_zakazi_id, agent_zakaz_letter,
                                "INSERT INTO " + Splash.tb_agent+" (Id, agent_id, fio, boshagan, telefon, parol, zakaz_id, zakaz_letter) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?)");
                    }

                    //-----yakunlash----
                    con.close();
                    // Reached only after every table was synced. Any exception above jumps to the
                    // catch, is logged, and leads to "no".
                    return "ok";
                } else {
                    errorMessage = "Илтимос алоқани қайтадан текширинг!";
                }
            } catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, current_context);
            }

            // Closes the connection on the failure paths; the success path already closed it
            // before returning.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }

            return "no";
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            // Runs on the UI thread. Every result other than "ok", including a caught exception,
            // shows the same connection-failure toast.
            dialog.dismiss();
            if (message.equals("ok")) {
                Toast.makeText(current_context, "Муваффақиятли текширилди", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(current_context, "Илтимос алоқани қайтадан текширинг!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Maps a non-negative number to a letter code. Values 0 to 25 give A to Z, and exactly 26
     * gives "AW". Above 26, one "W" is added for each full 26, then the letter at index remainder
     * minus one, or "AW" when the remainder is 0. Examples: 27 gives "WA", 30 gives "WD", 52 gives
     * "WWAW". A negative input would index outside my_char.
     */
    public String get_letter(int letter_num) {
        char[] my_char = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        String letterms = "AW",
                letterm = "",
                letter = "";
        int loop_num = 0, right_num = 0;
        // This check comes before the >= 26 branch, so 26 alone gets "AW" without a leading "W".
        if (letter_num == 26) {
            letter = letterms;
        } else if (letter_num >= 26) {
            loop_num = letter_num / 26;
            right_num = letter_num - (loop_num * 26);
            for (int i = 0; i < loop_num; i++) {
                letterm = String.format("%sW", letterm);
            }
            if (right_num == 0) letter = letterm + letterms;
            else letter = letterm + my_char[right_num - 1];
        } else {
            letter = String.valueOf(my_char[letter_num]);
        }
        return letter;
    }
}
