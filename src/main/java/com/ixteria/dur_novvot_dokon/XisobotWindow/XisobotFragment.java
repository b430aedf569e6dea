/*
 * Shows a report that a remote database produces in answer to a request, rendered as HTML in a
 * WebView. onCreateView reads the request text saved under "savol" in the "byrtm" preferences and
 * the agent id, then starts Check_qoldiq. The task shows a progress dialog, reads the server
 * address and login from the local settings table, inserts a request row on the server, and polls
 * the answers table until a reply arrives or the dialog is cancelled. onPostExecute closes the
 * dialog and either loads the reply into the WebView or shows a message.
 */
package com.ixteria.dur_novvot_dokon.XisobotWindow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment;
import com.ixteria.dur_novvot_dokon.ConnectionClass;
import com.ixteria.dur_novvot_dokon.DatabaseHelper;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class XisobotFragment extends Fragment {
    WebView webView;
    private String text="";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=  inflater.inflate(R.layout.fragment_xisobot, container, false);
        init(view);
        //xotiradan o'qiymiz
        SharedPreferences prefs=getContext().getSharedPreferences("byrtm",Context.MODE_PRIVATE);
        String savol=prefs.getString("savol","");
        // Falls back to "1" when no key has been stored.
        String savol_key=prefs.getString("savol_key","1");
        String agent_id=BuyurtmaFragment.getAgentid(getContext());
        // Arguments follow the order doInBackground reads them: user id, request type, request
        // text, key; the request text is the value DialogXisobot writes under the same key, or
        // empty if none was saved.
        new Check_qoldiq(getContext()).execute(agent_id,"5",savol,savol_key);
        return view;
    }
    private void init(View view){
        webView = view.findViewById(R.id.webview);
        WebViewClient webViewClient = new WebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setBuiltInZoomControls(true);
        // JavaScript is enabled so scripts inside the returned HTML can run, and the plain
        // WebViewClient keeps links opening inside this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
    }
    public class Check_qoldiq extends AsyncTask<String, String, String> {
        String requestId = "";
        String answer = "";
        String xisobot = "";
        String dokon_id = "";
        String user_id = "";
        String sorov_turi = "";
        ProgressDialog dialog;
        Connection con;
        Context context;
        /**
         * Condition for the polling loop; it is cleared only when closing the connection after a
         * reply fails, which ends the loop and leads to the "no" result.
         */
        boolean tugadi = true;
        public Check_qoldiq(Context context) {
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            // The back key can cancel the dialog, but a touch outside cannot; cancelling is how
            // the user stops waiting, because doInBackground checks isShowing between polls.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(context.getString(R.string.malumot_yuklanmoqda));
            dialog.show();
        }
        @Override
        protected String doInBackground(String... Params) {
            user_id = Params[0];
            sorov_turi = Params[1];
            dokon_id = Params[2];
            // Connection settings stay empty strings when the settings table has no rows; with
            // several rows the last one wins, because each row overwrites them.
            String ip = "", baza_name = "", user = "", password = "";
            // sozlamalrni olish
            try {
                DatabaseHelper db = Splash.Mal_ulanish(getContext());
                String sql = "SELECT ip, nomi, login, parol FROM " + Splash.tb_sozlama;
                Cursor cursor = db.getData(sql);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        ip = cursor.getString(0);
                        baza_name = cursor.getString(1);
                        user = cursor.getString(2);
                        password = cursor.getString(3);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex) {
                Splash.XATOLIK_YOZISH(ex, getContext());
            }
            try {
                ConnectionClass connectionClass = new ConnectionClass();
                con = connectionClass.CONN(ip, baza_name, user, password);
                if (con == null) {
                    // The task returns only "no", "ok" or "inter", and onPostExecute picks its
                    // message from these.
                    return "no";
                } else {
                    try {
                        //sorovga izox solamiz
                        String sql_izox = "INSERT INTO " + Splash.tb_savollar + " (user_id, sorov_turi, sorov_izox) output INSERTED.ID VALUES (?,?,?)";
                        PreparedStatement statement = con.prepareStatement(sql_izox);
                        statement.setString(1, user_id);
                        statement.setString(2, sorov_turi);
                        statement.setString(3, dokon_id);
                        ResultSet resultset = statement.executeQuery();
                        if (resultset != null) {
                            resultset.next();
                            int newid = (int) resultset.getObject("ID");
                            requestId = newid + "";
                        }

                        // Without an id there is nothing to poll, so control falls through to the
                        // closing code and the "no" result.
                        if (requestId == null || requestId.equals("") || requestId.equals("no_c") || requestId.equals("no")) {

                        } else {
                            // Polls the answers table for this request id every 500 ms until a
                            // non-empty answer other than "no" arrives or the progress dialog is
                            // cancelled.
                            while (tugadi) {
                                String query_sql = "SELECT javob FROM " + Splash.tb_javoblar + " WHERE sorov_id = ?";
                                PreparedStatement stat = con.prepareStatement(query_sql);
                                stat.setString(1, requestId);
                                ResultSet rs = stat.executeQuery();
                                // If several answer rows exist for the request, the last one read
                                // is kept.
                                while (rs.next()) {
                                    answer = rs.getString(1);
                                }
                                rs.close();
                                stat.close();
                                // An empty answer or "no" means the server has not finished yet.
                                if (answer == null || answer.equals("") || answer.equals("no")) {
                                    // qo'shimcha kutish kerak
                                } else {
                                    try {
                                        xisobot = answer;
                                        con.close();
                                        return "ok";
                                    } catch (Exception ex) {
                                        Splash.XATOLIK_YOZISH(ex, context);
                                        tugadi = false;
                                        continue;
                                    }
                                }
                            // isShowing turns false once the user cancels the progress dialog; the
                            // connection is then closed and "inter" is returned instead of
                            // sleeping again.
                            if (dialog.isShowing()) {
                                Thread.sleep(500);
                            } else {
                                con.close();
                                return "inter";
                            }
                          }
                       }
                    } catch (Exception ex) {
                        Splash.XATOLIK_YOZISH(ex, context);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached only on failure; the "ok" and "inter" returns close the connection themselves.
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                Splash.XATOLIK_YOZISH(ex, context);
            }
            if (s.equals("ok")) {
                // Before display, newlines become spaces, backslashes are removed and backticks
                // become double quotes; for example the reply "<p class=`x`>\nHi" loads as "<p
                // class="x"> Hi".
                String s1 = xisobot.replace("\n", " ").replace("\\", "").replace("`", "\"");
                webView.loadDataWithBaseURL(null, s1, "text/html", "utf-8", null);

            } else if (s.equals("inter")) {
                // "inter" means the user cancelled while waiting for the reply.
                Snackbar.make(webView, "Илтимос қайтадан харакат қилинг!", Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(webView, "Маълумот юкланишда хатолик бўлди! Илтимос қайтадан харакат қилинг.", Snackbar.LENGTH_SHORT).show();
            }

        }
    }

}
