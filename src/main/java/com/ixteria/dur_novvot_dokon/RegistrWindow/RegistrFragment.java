/*
 * Runs the login screen. On creation it tests the database connection in the background and sets
 * the settings button image to match the result. On the login tap it validates the phone and
 * password fields, then checks them against the remote agents table. Both background tasks read
 * the server address, database name, login and password from the local settings table through
 * Mal_ulanish, then open a connection with ConnectionClass.CONN. A successful login replaces the
 * local agent table with the matched row plus a generated order letter, then swaps in
 * MainMenuFragment. The settings button opens DialogSozlama.
 */
package com.ixteria.dur_novvot_dokon.RegistrWindow;

import android.app.Activity;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.ixteria.dur_novvot_dokon.ConnectionClass;
import com.ixteria.dur_novvot_dokon.DatabaseHelper;
import com.ixteria.dur_novvot_dokon.MainMenuWindow.MainMenuFragment;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.SettingsWindow.DialogSozlama;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Random;

import static com.ixteria.dur_novvot_dokon.Splash.Mal_ulanish;
import static com.ixteria.dur_novvot_dokon.Splash.XATOLIK_YOZISH;
import static com.ixteria.dur_novvot_dokon.Splash.tb_agent;
import static com.ixteria.dur_novvot_dokon.Splash.tb_agentlar;
import static com.ixteria.dur_novvot_dokon.Splash.tb_sozlama;

public class RegistrFragment extends Fragment {
    private AppCompatEditText edt_login, edt_parol;
    /**
     * Filled from the fields on each login tap; these are the strings handed to Check_user.
     */
    private String telefon = "";
    private String parol = "";
    private ProgressBar progressbar;
    private Button btn_kirish;
    /**
     * Static and reassigned in each onCreateView, so it refers to the most recently created view;
     * Check sets its image after the connection test.
     */
    public static ImageView btn_sozlama;
    /**
     * Connection opened by Check_user; Check keeps its own field of the same name.
     */
    Connection con;

    /**
     * Progress dialog of the running Check_user, shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    ACProgressFlower dialog;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registr, container, false);
        Check net = new Check(getContext());
        // Started before the views are looked up. This works because btn_sozlama is only read in
        // onPostExecute, which is posted to the main thread and so runs after onCreateView has
        // returned.
        net.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        progressbar = view.findViewById(R.id.progressbar);
        edt_login = view.findViewById(R.id.edt_login);
        edt_parol = view.findViewById(R.id.edt_parol);
        btn_kirish = view.findViewById(R.id.btn_kirish);

        btn_sozlama =  view.findViewById(R.id.btn_sozlama);


        // The field starts with "+" and the cursor after it, so typed digits follow the prefix.
        edt_login.setText("+");
        edt_login.setSelection(edt_login.getText().length());

        edt_login.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String telefon = s.toString();
                    // Clearing the field puts the "+" back. The setText call fires onTextChanged
                    // again with length 1, so this does not repeat.
                    if (telefon.length() == 0) {
                        edt_login.setText("+");
                        edt_login.setSelection(edt_login.getText().length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_sozlama.setOnClickListener(view1 -> {
            // requireNonNull throws if the fragment is no longer attached to a context when the
            // button is tapped.
            final DialogSozlama dialogSozlama = new DialogSozlama(Objects.requireNonNull(getContext()), 1);
            dialogSozlama.setCancelable(true);
            dialogSozlama.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialogSozlama.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogSozlama.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogSozlama.show();
        });

        btn_kirish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telefon = edt_login.getText().toString();
                parol = Objects.requireNonNull(edt_parol.getText()).toString();
                // Checks run in order and stop at the first failure: an empty phone, then a phone
                // of 12 characters or fewer, then an empty password. So "+" with 11 digits is
                // rejected and "+" with 12 digits passes.
                if (telefon.equals("")) {
                    edt_login.setError(getResources().getString(R.string.question_telefon_raqam_empty));
                    edt_login.requestFocus();
                } else if (telefon.length() <= 12){
                    edt_login.setError(getResources().getString(R.string.question_telefon_raqam_no_enough));
                    edt_login.requestFocus();
                } else if (parol.equals("")) {
                    edt_parol.setError(getResources().getString(R.string.question_parol_empty));
                    edt_parol.requestFocus();
                } else  {
                    // The keyboard is hidden before the progress dialog appears; phone and
                    // password reach doInBackground as strings[0] and strings[1].
                    hideKeyboard(getActivity());
                    Check_user check_user = new Check_user(getContext());
                    check_user.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, telefon, parol);
                }

            }
        });


        return view;
    }


    /**
     * Hides the soft keyboard using the focused view's window token. activity must be non-null,
     * since it is used at once and getActivity() is passed straight in.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Checks the login off the main thread and hands "ok", "no_user" or "no" to onPostExecute.
     */
    public class Check_user extends AsyncTask<String,String,String> {
        Context context;
        String telefon;

        String user_password;
        String errorText = "";
        public Check_user(Context context) {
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
            this.telefon = strings[0];
            this.user_password = strings[1];

            String ip = "";
            String nomi = "";
            String login = "";
            String parol = "";
            try {
                // Each settings row overwrites the four values, so the last row wins. With no rows
                // they stay empty strings and CONN is called with those.
                Cursor data = Mal_ulanish(getContext()).getData("SELECT ip, nomi, login, parol FROM " + tb_sozlama);

                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                    do {
                        ip = data.getString(0);
                        nomi = data.getString(1);
                        login = data.getString(2);
                        parol = data.getString(3);
                    } while (data.moveToNext());
                }
                data.close();
            } catch (Exception e) {
                XATOLIK_YOZISH(e, getContext());
            }

            try {
                ConnectionClass connectionClass = new ConnectionClass();
                // Kept in the fragment field con so the cleanup after this try block can close it
                // if a later step throws.
                con = connectionClass.CONN(ip, nomi, login, parol);
                if (con != null) {
                    Random rand = new Random();
                    // nextInt(99) yields 0 to 98, which get_letter turns into the letter code
                    // saved with the agent row.
                    String letter = get_letter(rand.nextInt(99));

                    // Phone and password go in as bound parameters, and only the first matching
                    // row is read.
                    String sql = "SELECT agent_id, fio, boshagan, telefon, parol FROM " + tb_agentlar + " WHERE telefon=? AND parol = ?";
                    PreparedStatement stmt = con.prepareStatement(sql);
                    stmt.setString(1, telefon);
                    stmt.setString(2, user_password);
                    ResultSet rs = stmt.executeQuery();

                    if (rs.next()) {
                        String agent_id = rs.getString(1);
                        String fio = rs.getString(2);
                        String boshagan = rs.getString(3);
                        String telefon = rs.getString(4);
                        // Assigns the local parol declared above, and the telefon just declared
                        // shadows the task field, so the phone and password stored locally are the
                        // server's values.
                        parol = rs.getString(5);

                        DatabaseHelper dbHelper = Mal_ulanish(getContext());
                        // The local agent table is emptied and its sqlite_sequence entry removed,
                        // so the AUTOINCREMENT Id of the inserted row restarts and the table holds
                        // just the one logged-in agent.
                        String qDeleteAgent = "DELETE FROM " + tb_agent;
                        String qTruncate = "DELETE FROM sqlite_sequence WHERE name='" + tb_agent + "'";
                        dbHelper.queryData(qTruncate);
                        dbHelper.queryData(qDeleteAgent);

                        String q = "INSERT INTO " + tb_agent + " (Id, agent_id, fio, boshagan, telefon, parol, zakaz_id, zakaz_letter) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?)";
                        // The seven values fill the placeholders in order: zakaz_id starts at "1"
                        // and zakaz_letter gets the random code.
                        dbHelper.queryData(agent_id, fio, boshagan, telefon, parol, "1", letter, q);
                        con.close();
                        return "ok";
                    }
                    else {
                        con.close();
                        return "no_user";
                    }
                } else {
                    // Falls through to the cleanup below and returns "no", which onPostExecute
                    // reports with the same connection message.
                    errorText = "Илтимос алоқани қайтадан текширинг!";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reached when CONN returns null or any step throws, including the local writes, so
            // the connection is closed here if it was opened.
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return "no";
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is dismissed first on every result; any string other than "ok" or
            // "no_user" shows the connection message.
            dialog.dismiss();
            super.onPostExecute(s);
            if (s.equals("ok")) {
                // If the fragment has been detached, the switch is skipped but the toast still
                // shows. commitAllowingStateLoss lets the swap run even after the activity has
                // saved its state.
                if (getActivity() != null)
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.framelayout_main, new MainMenuFragment())
                            .commitAllowingStateLoss();
                Toast.makeText(context, "Муваффақиятли текширилди", Toast.LENGTH_SHORT).show();
            } else if (s.equals("no_user")) {
                Toast.makeText(context, "Телефон рақами ёки парол нотўғри!", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(context, "Илтимос алоқани қайтадан текширинг!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps 0 to 98 onto a letter code. 0 to 25 give "A" to "Z", and 26 gives "AW". Above 26, the
     * result is one "W" per whole 26, followed by ABC[remain - 1], or by "AW" when remain is 0.
     * For example, 27 gives n 1, remain 1, "WA"; 52 gives n 2, remain 0, "WWAW"; 98 gives n 3,
     * remain 20, "WWWT".
     */
    public String get_letter(int i) {
        char[] ABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        String letter = "AW";
        if (i == 26){
            letter = "AW";
        } else if(i >= 26) {
            int n = i / 26;
            int remain = i - n * 26;
            String pr_letter = "";
            for (int j = 0; j < n; j++) pr_letter = String.format("%sW", pr_letter);
            if (remain != 0) letter = String.valueOf(ABC[remain - 1]);
            letter = pr_letter + letter;
        } else {
            letter = String.valueOf(ABC[i]);
        }

        return letter;
    }

    /**
     * Only tests whether a connection opens with the stored settings, closing it at once; "ok" or
     * "no" picks the settings button image.
     */
    public class Check extends AsyncTask<String,String,String> {
        Context context;
        String telefon;
        String user_password;
        String errorText = "";
        /**
         * This dialog and con shadow the fragment fields, so this task never touches the dialog or
         * connection of a running Check_user.
         */
        ACProgressFlower dialog;
        Connection con;

        public Check(Context context) {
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

            String ip = "";
            String nomi = "";
            String login = "";
            String parol = "";
            try {
                Cursor data = Mal_ulanish(getContext()).getData("SELECT ip, nomi, login, parol FROM " + tb_sozlama);
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                    do {
                        ip = data.getString(0);
                        nomi = data.getString(1);
                        login = data.getString(2);
                        parol = data.getString(3);
                    } while (data.moveToNext());
                }
                data.close();
            } catch (Exception e) {
                XATOLIK_YOZISH(e, getContext());
            }
            try {
                ConnectionClass connectionClass = new ConnectionClass();
                con = connectionClass.CONN(ip, nomi, login, parol);
                // A null from CONN and any exception both give "no"; a live connection is closed
                // before "ok" is returned.
                if (con == null)
                    return "no";
                else {
                    con.close();
                    return "ok";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    if (con != null)
                        con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return "no";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            // Any result other than "ok" shows the false image.
            if (s.equals("ok")) {
                btn_sozlama.setImageResource(R.drawable.ic_wifi_true);
            } else btn_sozlama.setImageResource(R.drawable.ic_wifi_false);
        }
    }
}
