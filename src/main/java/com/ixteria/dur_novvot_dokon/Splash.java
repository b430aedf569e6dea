/*
 * Launch activity that ensures the local SQLite schema exists, seeds a default pass_key, and runs
 * a background version check before handing off to the next screen. The check downloads the first
 * line of get_app_version.php and opens Yangilash_oyna when that line differs from
 * AppConstants.app_version; otherwise it opens MainActivity, and either way the splash finishes.
 * The class also hosts static helpers shared by the rest of the app: a lazily created
 * DatabaseHelper singleton, an online check, a one-line text download, and error reporting. Error
 * reporting stores the exception in static fields and posts to a Handler, which shows it as a
 * notification.
 */
package com.ixteria.dur_novvot_dokon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.ixteria.dur_novvot_dokon.api.Yangilash_oyna;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Splash extends AppCompatActivity {
    /**
     * Single shared helper, created lazily by Mal_ulanish; createTables and other callers all
     * receive this same instance.
     */
    public   static DatabaseHelper databaseHelper;

    public   static String data_name = "dur_novvot_dokon.sqlite";

    public   static String tb_savollar = "savollar";
    public   static String tb_javoblar = "javoblar";

    public   static String tb_gruppa = "gruppa";
    public   static String tb_tovar = "tovar";
    public   static String tb_zakaz = "zakaz";
    public   static String tb_tolov = "tolov";
    public   static String tb_zakaz_jonatishga = "zakaz_jonatishga";

    public   static String tb_dokon = "dokon";
    public   static String tb_agent = "agent";
    public   static String tb_agentlar = "agentlar";
    public   static String tb_region = "region";
    public   static String tb_kontr = "kontragentlar";
    public   static String tb_xozirgi_kurs = "xozirgi_kurs";

    /**
     * Holds the same table name as tb_tovar, so both fields address one table.
     */
    public   static String tb_tovarlar = "tovar";
    public   static String tb_sozlama = "sozlama";
    public static String tb_kurs = "kurs";

    /**
     * The update check compares the reply against AppConstants.app_version, not this field.
     */
    public  static String app_version = "1.0";
    /**
     * Filled in by getBaseUrl each time that method is called.
     */
    public static String baseUrl = "";



    /**
     * Form-style encoding with UTF-8, so for example "a b&c" becomes "a+b%26c".
     */
    public static String urlEncode(String url) throws UnsupportedEncodingException {
        return URLEncoder.encode(url, "UTF-8");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Runs synchronously before the check starts, so the schema exists before onPostExecute
        // opens either next activity.
        createTables(Splash.this);

        new Check_update(Splash.this).execute();


        // Runs while the check is still in the background; a missing or empty pass_key becomes
        // "0000", and a non-empty value is kept.
        SharedPreferences sharedPreferences=getSharedPreferences("user", Context.MODE_PRIVATE);
        if (sharedPreferences.getString("pass_key","").equals("")){
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.putString("pass_key","0000");
            editor.apply();
        }
    }




    /**
     * Idempotent: CREATE IF NOT EXISTS skips existing tables, and each ALTER is guarded by a
     * column check. Fresh installs get the extra columns through the ALTERs too, because the
     * CREATE statements lack them. Any exception stops the remaining statements and is reported.
     */
    public static void createTables(Context context) {
        try {
            // If Mal_ulanish returns null, the first queryData throws and the catch below reports
            // it.
            DatabaseHelper databaseHelper = Mal_ulanish(context);

            databaseHelper.queryData("CREATE TABLE IF NOT EXISTS " + tb_agent + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, agent_id VARCHAR, fio VARCHAR, boshagan VARCHAR, telefon VARCHAR, parol VARCHAR, regionlar VARCHAR, kontrlar VARCHAR, gruppalar VARCHAR,  zakaz_id VARCHAR DEFAULT 0, zakaz_letter VARCHAR DEFAULT 0, tolov VARCHAR DEFAULT 0, otchot VARCHAR DEFAULT 0)");
            databaseHelper.queryData("CREATE TABLE IF NOT EXISTS " + tb_kurs + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, kurs VARCHAR)");
            databaseHelper.queryData("CREATE TABLE IF NOT EXISTS " + tb_region + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, region_id VARCHAR, nomi VARCHAR)");
            databaseHelper.queryData("CREATE TABLE IF NOT EXISTS " + tb_sozlama + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, ip VARCHAR, nomi VARCHAR, login VARCHAR, parol VARCHAR)");


            databaseHelper.queryData("CREATE TABLE IF NOT EXISTS " + tb_dokon + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, region_id VARCHAR, dokon_id VARCHAR, nomi VARCHAR, qarzi_som VARCHAR, qarzi_val VARCHAR, vaqti VARCHAR)");
            databaseHelper.queryData("CREATE TABLE IF NOT EXISTS " + tb_tolov + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, region_id VARCHAR, dokon_id VARCHAR, summa_sum VARCHAR, summa_val VARCHAR, summa_plastik VARCHAR, vaqti VARCHAR, izox VARCHAR, yuklandi VARCHAR DEFAULT 0)");
            databaseHelper.queryData("CREATE TABLE IF NOT EXISTS " + tb_tovar + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, gruppa_id VARCHAR, tovar_id VARCHAR, nomi VARCHAR, valyuta_turi VARCHAR, sotish_narxi_chakana_som VARCHAR, sotish_narxi_chakana_val VARCHAR, sotish_narxi_optom_som VARCHAR, sotish_narxi_optom_val VARCHAR, blokdagi_soni VARCHAR, qoldiq VARCHAR DEFAULT 0, time VARCHAR)");
            databaseHelper.queryData("CREATE TABLE IF NOT EXISTS " + tb_gruppa + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, gruppa_id VARCHAR, gruppa_nomi VARCHAR, time VARCHAR, soni VARCHAR)");
            databaseHelper.queryData("CREATE TABLE IF NOT EXISTS " + tb_zakaz + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, region_id VARCHAR, dokon_id VARCHAR, dok_nomi VARCHAR, tovar_id VARCHAR, nomi VARCHAR, blokdagi_soni VARCHAR, soni VARCHAR, blok_soni VARCHAR, tolov_turi VARCHAR, val_turi VARCHAR,  narxi VARCHAR,  saqlandi VARCHAR DEFAULT 0, vaqti VARCHAR, zakaz_raqam VARCHAR DEFAULT 0)");
            databaseHelper.queryData("CREATE TABLE IF NOT EXISTS " + tb_zakaz_jonatishga + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, zakaz_id VARCHAR, zakaz_raqam VARCHAR, zakaz_txt VARCHAR)");

            // Without this check, a second launch would fail with a duplicate-column error and
            // skip the later ALTERs.
            if (!databaseHelper.isFieldExist(Splash.tb_zakaz, "summa_sum")) {
                databaseHelper.queryData("ALTER TABLE " + Splash.tb_zakaz + " ADD COLUMN summa_sum VARCHAR DEFAULT 0");
            }
            if (!databaseHelper.isFieldExist(Splash.tb_zakaz, "turi")) {
                databaseHelper.queryData("ALTER TABLE " + Splash.tb_zakaz + " ADD COLUMN turi VARCHAR DEFAULT 0");
            }
            if (!databaseHelper.isFieldExist(Splash.tb_zakaz, "summa_val")) {
                databaseHelper.queryData("ALTER TABLE " + Splash.tb_zakaz + " ADD COLUMN summa_val VARCHAR DEFAULT 0");
            }
            if (!databaseHelper.isFieldExist(Splash.tb_tolov, "tur")) {
                databaseHelper.queryData("ALTER TABLE " + Splash.tb_tolov + " ADD COLUMN tur VARCHAR DEFAULT 0");
            }

        } catch (Exception ex) {
            Splash.XATOLIK_YOZISH(ex, context);
        }
    }

    /**
     * Rewrites the static baseUrl on every call before returning it.
     */
    public static String getBaseUrl() {
        baseUrl = "http://www.shop-server.example/dur_novvot/";
        return baseUrl;
    }

    /**
     * Counts a connection still being set up as online; null network info, or any exception,
     * yields false.
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (Exception ex) {
            XATOLIK_YOZISH(ex, context);
            return false;
        }
    }

    /**
     * Returns "ok" only when the server reported a version different from
     * AppConstants.app_version; every other outcome is "no".
     */
    private class Check_update extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        Context context;

         Check_update(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            // When offline, this falls through to "no", so MainActivity opens without a request
            // being made.
            if (isOnline(context)) {
                try {
                    String url = getBaseUrl() + "get_app_version.php";
                    String result = "";

                    try {
                        result = downloadText(url, context);
                    } catch (Exception ex) {
                        XATOLIK_YOZISH(ex, context);
                    }

                    // Example: a reply of "1.1" equals app_version "1.1", giving "no" and
                    // MainActivity, while "1.2" gives "ok" and Yangilash_oyna. A null reply from a
                    // read error, an empty reply, or the server markers "no" or "no_c" all count
                    // as no update.
                    if (result != null && !result.equals("") && !result.equals("no") && !result.equals("no_c")) {
                        return result.equals(AppConstants.app_version) ? "no" : "ok";
                    } else {
                        return "no";
                    }
                } catch (Exception ex) {
                    XATOLIK_YOZISH(ex, context);
                }
            }
            return "no";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Runs on the UI thread; finish removes the splash from the back stack, so
                // pressing back does not return to it.
                if (result.equals("ok")) {
                    Splash.this.startActivity(new Intent(Splash.this, Yangilash_oyna.class));
                } else {
                    Splash.this.startActivity(new Intent(Splash.this, MainActivity.class));
                }
                Splash.this.finish();
            } catch (Exception ex) {
                XATOLIK_YOZISH(ex, context);
            }
        }
    }


    /**
     * Synchronized so concurrent first calls still create only one helper (database version 1, no
     * cursor factory). Returns null when construction throws.
     */
    public        static synchronized DatabaseHelper Mal_ulanish(Context context) {
        try {
            if (databaseHelper == null) {
                databaseHelper = new DatabaseHelper(context, data_name, null, 1);
            }
            return databaseHelper;
        } catch (Exception ex) {
            Splash.XATOLIK_YOZISH(ex, context);
        }
        return null;
    }




    /**
     * Strips a fixed host name from the message before showing it as a short Toast.
     */
    public  static void XATOLIK_YOZISH_RETROFIT(Context context, String error) {
        Toast.makeText(context, error.replace("www.vendor-site.example", ""), Toast.LENGTH_SHORT).show();
    }

    /**
     * The most recent reported exception and context, overwritten by every report; the handler
     * reads whatever is current when its message is processed.
     */
    public static Exception error;
    public static Context spl_context;
    /**
     * Prints the trace, records the exception and context, then posts message 0 from a new thread.
     * The notification is therefore built on the handler's thread, not the caller's.
     */
    public  static void XATOLIK_YOZISH(Exception ex, Context context) {
        ex.printStackTrace();
        Splash.error = ex;
        Splash.spl_context = context;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        });
        thread.start();
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initialises
     * Splash's static fields. The top stack frame supplies the title (file name) and subtext (line
     * number). The message text gets three literal replacements applied in order, so later
     * replacements see the results of earlier ones.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Splash.error != null && Splash.spl_context != null) {
                try {
                    Notifikatsiya(Splash.spl_context, Splash.error.getStackTrace()[0].getFileName(),
                            "" + Splash.error.getStackTrace()[0].getLineNumber(),
                            Splash.error.toString().replace("serverhost", "rl").replace("www", "v").replace("uz", "z"));
                }catch (Exception ex){
                    Splash.XATOLIK_YOZISH(ex, spl_context);
                }
            }
        }
    };

    /**
     * Returns only the first line of the response body. It returns "no" when no connection could
     * be made or the body is empty, and null when reading threw. Example: a body of "1.1\nextra"
     * yields "1.1".
     */
    public static String downloadText(String url,Context context) {
        InputStream in = null;
        String result=null;
        HttpURLConnection urlConnection = null;
        Charset charset = null;
        try {
            // UTF-8 on KitKat and later; older devices fall back to the platform default charset.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                charset = StandardCharsets.UTF_8;
            } else {
                charset = Charset.defaultCharset();
            }
        }catch (Exception ex){
            XATOLIK_YOZISH(ex,context);
        }
        try {
            try {
                urlConnection = HttpConnector.createConnection(url,context);
            }catch (Exception ex){
                XATOLIK_YOZISH(ex,context);
            }
            // createConnection returns null after a malformed URL or a failed openConnection.
            if(urlConnection==null){
                return "no";
            }
            if (urlConnection != null) {
                try {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    // getInputStream sends the request; error status codes and timeouts raise
                    // exceptions here, leaving result null.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
                    String firstLine = reader.readLine();
                    if (firstLine != null) {
                        result= firstLine;
                        reader.close();
                    }else{
                        result= "no";
                        reader.close();
                    }
                } catch (SocketException e) {
                    XATOLIK_YOZISH(e,context);
                } catch (SocketTimeoutException e) {
                    XATOLIK_YOZISH(e,context);
                } catch (IOException ex) {
                    XATOLIK_YOZISH(ex,context);
                } finally {
                    // Also closes the stream when readLine threw before reader.close ran.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            XATOLIK_YOZISH(e,context);
                        }
                    }
                }
            }
        } finally {
            // Disconnects even after a read failure; on the early "no" return the connection is
            // null, so this step is skipped.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * On API 26 and later, registers a high-importance channel whose ID and name are the app name;
     * re-registering an existing ID only updates its name and description. Earlier versions use
     * the channel-less builder. The content intent stays null, so tapping the notification opens
     * nothing.
     */
    public static void Notifikatsiya(final Context mContext, String file_class, String line, String text) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Resources res = mContext.getResources();
        NotificationCompat.Builder builder = null;
        Notification notification = null;

        Context context = mContext.getApplicationContext();
        PendingIntent contentIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = mContext.getString(R.string.app_name);
            CharSequence name = mContext.getString(R.string.app_name);
            String Description = mContext.getString(R.string.app_name);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);

            notificationManager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        } else
            builder = new NotificationCompat.Builder(context);

        builder
                .setContentIntent(contentIntent)
                // большая картинка
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setTicker("Хатолик бўлди!")
                .setAutoCancel(true)
                // обязательные настройки
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(file_class)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setVibrate(new long[]{1000, 1000, 1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setSubText(line)
                .build();

        // The notification actually posted is built here from the configured builder.
        notification = builder.build();

        // Yields an ID from 0 to 999, so errors usually appear as separate entries; a repeated ID
        // replaces the earlier notification.
        int notification_id = (int) (Math.random() * 1000);

        notificationManager.notify(notification_id, notification);
    }

}
