/*
 * A dialog that adds one product to an order or edits an existing order row. It shows the
 * product's name, qoldiq, time, pack size and its price in som or $, chosen by the "valyuta_turi"
 * preference. Unit and pack fields are kept in step by two text watchers, and each change
 * recomputes the total through hisoblash. For a new line the caller's SavdoNote is used; for an
 * edit the note is rebuilt from the local product table and order row zakaz_i. Saving inserts or
 * updates a tb_zakaz row and refreshes the sale list or basket, while the refresh button runs
 * Check_qoldiq to fetch qoldiq from a remote server.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * count_son and count_blok hold the last parsed unit and pack counts, and jami_summa_sum and
 * jami_summa_val hold the last total from hisoblash. The save handler reads these fields instead
 * of parsing the edit texts again, so they must stay current after every edit.
 */
public class DialogBuy extends Dialog {
    Context context;
    SavdoNote savdoNote;
    /**
     * Set only in the save handler, from the note's price in the active currency.
     */
    double price = 0;
    /**
     * Starts at 1, so a new line opens with one unit.
     */
    double count_son = 1;
    double count_blok = 0;
    TextView txt_nomi, txt_qoldiq, txt_blok_soni,  txt_qoldiq_vaqti, txt_summa, txt_s_narx_som, txt_s_narx_val;
    EditText edt_soni, edt_soni_blok;
    ImageButton btn_minus, btn_plus, btn_minus_blok, btn_plus_blok;
    Button btn_chiqish, btn_saqlash;
    ImageView btn_update;
    RadioGroup radio_group;
    RadioButton radio_som, radio_val;
    /**
     * kurs stays 0 if the preference is empty or cannot be parsed.
     */
    float kurs, narhi;
    double jami_summa_sum = 0, jami_summa_val = 0;
    ProgressDialog dialog;
    /**
     * Id of the tb_zakaz row being edited; read only when new_buy is false.
     */
    String zakaz_i;
    boolean new_buy = true;

    /**
     * When new_buy is false, onCreate replaces the savdoNote passed here with one built from the
     * database.
     */
    public DialogBuy(Context context, boolean new_buy, SavdoNote savdoNote, String zakaz_i) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.context = context;
        this.savdoNote = savdoNote;
        this.new_buy = new_buy;
        this.zakaz_i = zakaz_i;
    }

    /**
     * Must run after setContentView, because findViewById searches the dialog's current content
     * view.
     */
    private void init() {
        txt_nomi = findViewById(R.id.txt_nomi);
        txt_qoldiq = findViewById(R.id.txt_qoldiq);
        txt_blok_soni = findViewById(R.id.txt_blok_soni);
        txt_qoldiq_vaqti = findViewById(R.id.txt_qoldiq_vaqti);
        txt_summa = findViewById(R.id.txt_summa);

        radio_som = findViewById(R.id.radio_som);
        radio_val = findViewById(R.id.radio_val);
        radio_group = findViewById(R.id.radio_group);
        txt_s_narx_som = findViewById(R.id.txt_s_narx_som);
        txt_s_narx_val = findViewById(R.id.txt_s_narx_val);

        btn_update = findViewById(R.id.btn_update);
        btn_minus = findViewById(R.id.btn_minus);
        btn_plus = findViewById(R.id.btn_plus);
        btn_minus_blok = findViewById(R.id.btn_minus_blok);
        btn_plus_blok = findViewById(R.id.btn_plus_blok);

       edt_soni = findViewById(R.id.edt_soni);
        edt_soni_blok = findViewById(R.id.edt_soni_blok);
        btn_chiqish = findViewById(R.id.btn_chiqish);
        btn_saqlash = findViewById(R.id.btn_saqlash);

    }

    public interface DialogBuySaveBtn {
        public void onItemClick();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tovar_info);
        init();

        // An empty kurs string skips parsing, and a non-numeric one throws into the toast; either
        // way kurs keeps its previous value of 0.
        try {
            String kurs_string = MainActivity.getKurs(getContext());
            if (!kurs_string.equals("")) kurs = Float.parseFloat(MainActivity.getKurs(getContext()));
        }catch (Exception e){
          Toast.makeText(context, "Bazadan kurs kiritilmagan", Toast.LENGTH_SHORT).show();
        }

        // Edit mode joins each product with its order rows for Id zakaz_i and sums soni, counting
        // a null soni as '0' through COALESCE.
        if (!new_buy){
            DatabaseHelper dbHelper = Splash.Mal_ulanish(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            String savdo_turi = sharedPreferences.getString("savdo_turi","");
            String valyuta_turi = sharedPreferences.getString("valyuta_turi","");

            Cursor c = dbHelper.getData("SELECT  tov.gruppa_id , tov.tovar_id, tov.nomi, tov.valyuta_turi, tov.sotish_narxi_optom_som, tov.sotish_narxi_optom_val, tov.blokdagi_soni, tov.qoldiq, tov.time, tov.sotish_narxi_chakana_som, tov.sotish_narxi_chakana_val, sum(COALESCE(zak.soni,'0')) AS soni FROM "+ Splash.tb_tovar+" AS tov LEFT JOIN "+ Splash.tb_zakaz+" AS zak ON zak.tovar_id=tov.tovar_id WHERE zak.Id = "+zakaz_i+" GROUP BY tov.tovar_id ORDER BY tov.nomi ASC");
            // Each row read replaces savdoNote, so the note from the last row is the one kept.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    String gruppa_id = c.getString(0);
                    String tovar_id = c.getString(1);
                    String tovar_nomi = c.getString(2);
                    String tovar_valyuta_turi = c.getString(3);
                    String narxi_s_optom = c.getString(4);
                    String narxi_val_optom = c.getString(5);
                    String blokdagi_soni = c.getString(6);
                    String qoldiq = c.getString(7);
                    String vaqti = c.getString(8);

                    String narxi_s_chakana = c.getString(9);
                    String narxi_val_chakana = c.getString(10);
                    String zak_soni = c.getString(11);

                    // An empty pack size becomes "1", so the later divisions by pack size get a
                    // non-zero value.
                    if (blokdagi_soni.equals("")) blokdagi_soni = "1";
                    float narxi_s_chakanaf;
                    float narxi_val_chakanaf;
                    float narxi_val_optomf = 0;
                    float narxi_s_optomf;

                    // Price text is normalised before parsing by turning commas into dots and
                    // removing spaces, e.g. "12 500,5" becomes 12500.5; empty text gives 0.
                    if (!narxi_s_chakana.equals(""))
                        narxi_s_chakanaf = Float.parseFloat(narxi_s_chakana.replaceAll(",",".").replaceAll(" ","").replaceAll("\\s+",""));
                    else narxi_s_chakanaf = 0;

                    if (!narxi_val_chakana.equals(""))
                        narxi_val_chakanaf = Float.parseFloat(narxi_val_chakana.replaceAll(",",".").replaceAll(" ","").replaceAll("\\s+",""));
                    else narxi_val_chakanaf = 0;

                    if (!narxi_s_optom.equals(""))
                        narxi_s_optomf = Float.parseFloat(narxi_s_optom.replaceAll(",",".").replaceAll(" ","").replaceAll("\\s+",""));
                    else narxi_s_optomf = 0;

                    // Needs no else branch, because narxi_val_optomf was already initialised to 0.
                    if (!narxi_val_optom.equals(""))
                        narxi_val_optomf = Float.parseFloat(narxi_val_optom.replaceAll(",",".").replaceAll(" ","").replaceAll("\\s+",""));

                    // savdo_turi "0" takes the chakana prices, and any other value takes the optom
                    // ones. For tovar_valyuta_turi "1" the som price is kept and the $ price is
                    // derived as som / kurs to two decimals, e.g. 12500 / 12500 gives "1.00".
                    // Otherwise the $ price is kept and the som price is $ × kurs. String.format
                    // follows the default locale, which may print a comma, so commas are replaced
                    // with dots.
                    if (savdo_turi.equals("0")) {
                        if (tovar_valyuta_turi.equals("1")) {
                            savdoNote = new SavdoNote("", tovar_id, tovar_nomi, tovar_valyuta_turi, narxi_s_chakana, String.format("%.2f", narxi_s_chakanaf / kurs).replaceAll(",","."), blokdagi_soni, vaqti, qoldiq, zak_soni);
                        } else {
                            savdoNote = new SavdoNote("", tovar_id, tovar_nomi, tovar_valyuta_turi, narxi_val_chakanaf * kurs + "", narxi_val_chakana, blokdagi_soni, vaqti, qoldiq, zak_soni);
                        }
                    } else {
                        if (tovar_valyuta_turi.equals("1")) {
                            savdoNote = new SavdoNote("", tovar_id, tovar_nomi, tovar_valyuta_turi, narxi_s_optom, String.format("%.2f", narxi_s_optomf / kurs).replaceAll(",","."), blokdagi_soni, vaqti, qoldiq, zak_soni);

                        } else {
                            savdoNote = new SavdoNote("", tovar_id, tovar_nomi, tovar_valyuta_turi, kurs * narxi_val_optomf + "", narxi_val_optom, blokdagi_soni, vaqti, qoldiq, zak_soni);

                        }
                    }


                } while (c.moveToNext());
            }
            c.close();

            // The pack field shows whole packs, e.g. 25 units at 12 per pack gives floor(2.08) =
            // 2.0. The watchers are attached later, so these setText calls do not trigger them.
            edt_soni.setText(savdoNote.getZak_soni());
            count_son = Double.parseDouble(savdoNote.getZak_soni());
            edt_soni_blok.setText(Math.floor(count_son / Double.parseDouble(savdoNote.getBlokdagi_soni())) + "");
        }else {
            // A new line starts at "1.0" units and "0.0" packs.
            edt_soni.setText(count_son+"");
            edt_soni_blok.setText("0.0");
        }

        // "0" shows the som price label and any other value shows the $ label; hisoblash and the
        // save handler test the same preference.
        if (context.getSharedPreferences("user",Context.MODE_PRIVATE).getString("valyuta_turi","").equals("0")){
            txt_s_narx_som.setVisibility(View.VISIBLE);
            txt_s_narx_val.setVisibility(View.GONE);
        }else {
            txt_s_narx_som.setVisibility(View.GONE);
            txt_s_narx_val.setVisibility(View.VISIBLE);
        }

        txt_nomi.setText(savdoNote.getTovar_nomi());
        txt_qoldiq.setText(savdoNote.getQoldiq() + " ");
        txt_qoldiq_vaqti.setText(savdoNote.getTime());

        // Puts the cursor at the end of the prefilled text.
        edt_soni.setSelection(edt_soni.getText().length());
        edt_soni_blok.setSelection(edt_soni_blok.getText().length());

        txt_blok_soni.setText(context.getString(R.string._tovar_miqdor_soni)+ " (" + savdoNote.getBlokdagi_soni() + ")");

        // Computes the opening total before any listener exists.
        hisoblash();


            // Both labels are filled, but the branch above makes only one of them visible.
            txt_s_narx_som.setText(savdoNote.getNarxi_s() + " " + getContext().getString(R.string.som));
            txt_s_narx_val.setText(savdoNote.getNarxi_val() + " $");


        // THREAD_POOL_EXECUTOR lets the check start without waiting behind other AsyncTasks on the
        // default serial executor.
        btn_update.setOnClickListener(view -> {
            Check_qoldiq check_qoldiq = new Check_qoldiq(getContext());
            check_qoldiq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, savdoNote.getTovar_id());
        });

        // The pack watcher writes units = packs × pack size into edt_soni, and that setText fires
        // the unit watcher, which stores count_son and recomputes the total. A pack count of 0
        // resets units to "1.0", and empty text sets count_blok to 0 without touching units.
        edt_soni_blok.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    if (!charSequence.toString().trim().equals("")){
                        count_blok=Double.parseDouble(charSequence.toString().trim().replaceAll(" ", ""));
                        // This call still uses the old count_son; the correct total comes from the
                        // unit watcher fired by the setText below.
                        hisoblash();
                        if (count_blok==0){
                            edt_soni.setText("1.0");
                        }
                        else {
                            // The pack count is capped by stock at the whole packs that fit.
                            // Example: with qoldiq 30 and 12 per pack, asking for 3 packs (36
                            // units) sets packs to floor(2.5) = 2, whose pass through this watcher
                            // sets units to 24.0.
                            if (Double.parseDouble(savdoNote.getBlokdagi_soni().trim().replaceAll(" ", ""))*count_blok>Double.parseDouble(savdoNote.getQoldiq())){
                                edt_soni.setText(String.format("%s", Double.parseDouble(savdoNote.getQoldiq())));
                                edt_soni_blok.setText((long) Math.floor(Double.parseDouble(savdoNote.getQoldiq())/Double.parseDouble(savdoNote.getBlokdagi_soni())) +".0");
                                Toast.makeText(context, "Товар қолдиғидан ортиқ сотиб бўлмайди", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // For example, 12 per pack × 2.0 packs writes "24.0".
                                edt_soni.setText(String.format("%s", (Double.parseDouble(savdoNote.getBlokdagi_soni().trim().replaceAll(" ", ""))*count_blok)));
                            }
                        }

                    }else {
                        count_blok=0;
                        hisoblash();
                    }
                }catch (Exception e){
                    Splash.XATOLIK_YOZISH(e, context);
                }
                // The unit watcher fired above requests focus for edt_soni, so focus and the
                // cursor are moved back to the pack field.
                edt_soni_blok.setSelection(edt_soni_blok.getText().length());
                edt_soni_blok.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable charSequence) {

            }
        });

        // The unit watcher turns "00" into "0". A value above qoldiq is replaced by qoldiq, and
        // that setText fires this watcher again with a value inside the limit, which then
        // recomputes the total. Empty text counts as 0 units.
        edt_soni.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    String snot=charSequence.toString();
                    if (!snot.equals("")){

                        if (snot.equals("00")){
                            edt_soni.setText("0");
                        }
                        else {
                            // Reads the field itself rather than charSequence; both hold the same
                            // new text.
                            count_son=Double.parseDouble(edt_soni.getText().toString().trim().replaceAll(" ", ""));

                            if (count_son>Double.parseDouble(savdoNote.getQoldiq())){
                                edt_soni.setText(Double.parseDouble(savdoNote.getQoldiq())+"");
                                Toast.makeText(context, "Товар қолдиғидан ортиқ сотиб бўлмайди", Toast.LENGTH_SHORT).show();
                            }else {
                                hisoblash();
                            }
                        }
                    }
                    else
                    {
                        count_son=0;
                        hisoblash();
                    }
                    // setText moves the cursor to the start, so it is put back at the end.
                    edt_soni.setSelection(edt_soni.getText().length());
                    edt_soni.requestFocus();
                } catch (Exception e) {
                    Splash.XATOLIK_YOZISH(e, getContext());
                }
            }

            @Override
            public void afterTextChanged(Editable charSequence) {

            }
        });


        // At or above qoldiq the field is reset to qoldiq; otherwise one unit is added, e.g. 4.0
        // becomes "5.0". An empty field becomes "1". Each setText also runs the unit watcher.
        btn_plus.setOnClickListener(v -> {
            if (!edt_soni.getText().toString().trim().equals("")){
                try {
                    count_son=Double.parseDouble(edt_soni.getText().toString().trim().replaceAll(" ", ""));
                    if (count_son>=Double.parseDouble(savdoNote.getQoldiq())){
                        edt_soni.setText(Double.parseDouble(savdoNote.getQoldiq())+"");
                        Toast.makeText(context, "Товар қолдиғидан ортиқ сотиб бўлмайди", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        count_son+=1;
                        edt_soni.setText(count_son+"");
                        hisoblash();

                    }
                } catch (Exception e) {
                    Splash.XATOLIK_YOZISH(e, context);
                }
            }else
            {
                count_son=1;
                edt_soni.setText("1");
                hisoblash();
            }
        });

        btn_minus.setOnClickListener(v -> {
            String zak_soni=edt_soni.getText().toString().trim();
            if (!zak_soni.equals("")){
                // Units go down by one but not below zero, so "0" or "0.5" becomes 0.0.
                if (!zak_soni.equals("0.0")){
                    try {
                        count_son=Double.parseDouble(edt_soni.getText().toString().trim().replaceAll(" ", ""));
                        count_son=Math.max(count_son-1, 0);
                        edt_soni.setText(count_son+"");
                        hisoblash();
                    } catch (Exception e) {
                        Splash.XATOLIK_YOZISH(e, context);
                    }
                }
            }else {
                count_son=0;
                edt_soni.setText(count_son+"");
                hisoblash();

            }
        });
        // Adds one pack, or caps at the whole packs that fit in qoldiq. For example, with qoldiq
        // 30, 12 per pack and 2.0 packs, going to 3 would need 36 units, so the field stays "2.0".
        // The pack watcher then updates the units. An empty field becomes "1".
        btn_plus_blok.setOnClickListener(v -> {
            if (!edt_soni_blok.getText().toString().trim().equals("")){
                try {
                    count_blok=Double.parseDouble(edt_soni_blok.getText().toString().trim().replaceAll(" ", ""));

                    count_blok+=1;
                    if (count_blok * Double.parseDouble(savdoNote.getBlokdagi_soni()) > Double.parseDouble(savdoNote.getQoldiq())){
                        edt_soni_blok.setText((long) Math.floor(Double.parseDouble(savdoNote.getQoldiq())/Double.parseDouble(savdoNote.getBlokdagi_soni())) +".0");
                        Toast.makeText(context, "Товар қолдиғидан ортиқ сотиб бўлмайди", Toast.LENGTH_SHORT).show();


                    }
                    else {
                        edt_soni_blok.setText(count_blok+"");
                    }
                } catch (Exception e) {
                    Splash.XATOLIK_YOZISH(e, context);
                }
            }else
            {
                count_blok=1;
                edt_soni_blok.setText("1");
            }
        });

        // Removes one pack but not below zero; "0.0" is left as it is, and an empty field becomes
        // "0".
        btn_minus_blok.setOnClickListener(v -> {
            String blok_soni=edt_soni_blok.getText().toString().trim();
            if (!blok_soni.equals("")){
                if (!blok_soni.equals("0.0")){
                    try {
                        count_blok=Double.parseDouble(edt_soni_blok.getText().toString().trim().replaceAll(" ", ""));
                        count_blok=Math.max(count_blok-1, 0);
                        edt_soni_blok.setText(count_blok+"");
                    } catch (Exception e) {
                        Splash.XATOLIK_YOZISH(e, context);
                    }
                }
            }else {
                count_blok=0;
                edt_soni_blok.setText("0");
            }
        });

        btn_chiqish.setOnClickListener(v -> {
            dismiss();
        });

        // Shop fields come from the "user" preferences. This handler falls back to "0" for
        // valyuta_turi, so a missing preference saves the som price. The total goes into summa_sum
        // whatever the currency, summa_val gets "0", and turi stores the currency flag.
        btn_saqlash.setOnClickListener(view -> {
            try {
                @SuppressLint("SimpleDateFormat") Calendar calendar = Calendar.getInstance();
                @SuppressLint("SimpleDateFormat")
                String vaqti = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy").format(calendar.getTime());
                String region_id = getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("tan_region_id", "");
                String dokon_id = getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("tan_dokon_id", "");
                String dok_nomi = getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("tan_dokon_nomi", "");
                String valyuta_turi = getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("valyuta_turi", "0");

                String tovar_id = savdoNote.getTovar_id();
                String tovar_nomi = savdoNote.getTovar_nomi();
                String blokdagi_soni = savdoNote.getBlokdagi_soni();
                String soni = count_son + "";
                String summa;
                if (valyuta_turi.equals("0")) {
                    summa = (jami_summa_sum+"").replaceAll(" ", "");
                    price = Double.parseDouble(savdoNote.getNarxi_s().trim().replaceAll(" ","").replaceAll(",","."));
                } else {
                    summa = (jami_summa_val+"").replaceAll(" ", "");
                    price = Double.parseDouble(savdoNote.getNarxi_val().trim().replaceAll(" ","").replaceAll(",","."));
                }
                String narxi = price + "";

                    // A new line needs a non-zero count_son and a non-zero price; otherwise a
                    // toast is shown and the dialog stays open. The edit path below makes no such
                    // checks.
                    if (new_buy){
                        if (count_son == 0) {
                            Toast.makeText(context, "Миқдорни киритинг!", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            if (price == 0||narxi.equals("")){
                                Toast.makeText(context, "Нархни киритинг!", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                try {
                                    DatabaseHelper dbHelper = Splash.Mal_ulanish(context);
                                    String zakaz_raqam = BuyurtmaFragment.getZakazRaqam(context);

                                    String jadval = "INSERT INTO " + Splash.tb_zakaz + " (region_id, dokon_id, dok_nomi, tovar_id, nomi, soni, blokdagi_soni, narxi, vaqti, zakaz_raqam, summa_sum, summa_val, turi) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                    // Values are bound in the same order as the column list of the
                                    // INSERT.
                                    dbHelper.queryData(region_id, dokon_id, dok_nomi, tovar_id, tovar_nomi, soni, blokdagi_soni, narxi, vaqti, zakaz_raqam, summa, "0", valyuta_turi, jadval);

                                    // Refreshes the order counter and the sale list. The dismiss
                                    // below runs even if the insert throws.
                                    BuyurtmaFragment.counter(getContext());
                                    Fragment_savdo.getSavdoList(context);
                                }catch (Exception e){
                                    Splash.XATOLIK_YOZISH(e, context);
                                }
                                dismiss();
                            }

                        }
                    }
                    else
                    {
                        try {
                            DatabaseHelper dbHelper = Splash.Mal_ulanish(context);
                            // Only the edited order row (zakaz_i) gets the new quantity and price.
                            String jadval = "UPDATE " + Splash.tb_zakaz + " SET soni = ?, narxi = ?, vaqti = ?,summa_sum = ?,summa_val = ?, turi = ? WHERE Id = " + DatabaseUtils.sqlEscapeString(zakaz_i);
                            // Values are bound in the order of the SET columns: soni, narxi,
                            // vaqti, summa_sum, summa_val, turi.
                            dbHelper.queryData("" + soni, narxi, vaqti, summa, "0", valyuta_turi, jadval);
                            Fragment_korzina.getKorzina(context);
                        }catch (Exception e){
                            Splash.XATOLIK_YOZISH(e, context);
                        }
                        dismiss();
                    }
            }catch (Exception e){
                Splash.XATOLIK_YOZISH(e, context);
            }
        });

    }


    /**
     * The total is count_son × the note's price in the active currency, and the other total is set
     * to 0. For example, 3 × "12 500,5" gives 37501.5. A flag other than "0" or "1" leaves both
     * totals and the label unchanged, and parse errors are only printed.
     */
    private void hisoblash() {
        try {
            String valyuta_turi = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("valyuta_turi", "");
            if (valyuta_turi.equals("0")) {
                jami_summa_sum = count_son * Double.parseDouble(savdoNote.getNarxi_s().trim().replaceAll(" ","").replaceAll(",","."));
                txt_summa.setText(Decimal_formatter.getDecimalFormattedString(jami_summa_sum+"")+ " сум");
                jami_summa_val = 0;
            } else if (valyuta_turi.equals("1")) {
                jami_summa_val = count_son * Double.parseDouble(savdoNote.getNarxi_val().trim().replaceAll(" ","").replaceAll(",","."));
                txt_summa.setText(Decimal_formatter.getDecimalFormattedString(jami_summa_val+"")+ " $");
                jami_summa_sum = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("StaticFieldLeak")
    public class Check_qoldiq extends AsyncTask<String, String, String> {
        Connection con;
        Context context;
        String tovar_id = "";
        String requestId = "";
        String answer = "";
        String qoldigi = "";

        /**
         * The poll loop runs while this is true. It is cleared when the local write fails or the
         * progress dialog is no longer showing.
         */
        boolean tugadi = true;

        public Check_qoldiq(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stored in the dialog's field so doInBackground can see it. Cancelling the progress
            // dialog makes isShowing false, which ends the polling and the task reports "no".
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(context.getString(R.string.malumot_yuklanmoqda));
            dialog.show();

        }

        @Override
        protected String doInBackground(String... tovar_idlari) {

            tovar_id = tovar_idlari[0];

            String sistema_ip = "", bazaning_nomi = "", login = "", password = "";

            try {
                DatabaseHelper dbHelper = Splash.Mal_ulanish(getContext());
                String sql = "SELECT ip, nomi, login, parol FROM " + Splash.tb_sozlama;

                Cursor data = dbHelper.getData(sql);
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                    do {
                        sistema_ip = data.getString(0);
                        bazaning_nomi = data.getString(1);
                        login = data.getString(2);
                        password = data.getString(3);
                    } while (data.moveToNext());
                }
                data.close();
            } catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, getContext());
            }

            try {
                con = new ConnectionClass().CONN(sistema_ip, bazaning_nomi, login, password);

                // No connection ends the task at once with "no".
                if (con == null) {
                    return "no";
                } else {
                    try {
                        // Inserts a request of type '2' for this tovar_id under the agent's id.
                        // OUTPUT INSERTED.ID (SQL Server syntax) returns the new row's ID as a
                        // result set.
                        String kodd = "INSERT INTO " + Splash.tb_savollar + " (user_id, sorov_turi, sorov_izox) output INSERTED.ID VALUES (?,'2',?)";
                        PreparedStatement insert = con.prepareStatement(kodd);
                        insert.setString(1, "" + BuyurtmaFragment.getAgentid(context));
                        insert.setString(2, tovar_id);
                        ResultSet rs = insert.executeQuery();
                        if (rs != null) {
                            rs.next();
                            requestId = (int) rs.getObject("ID") + "";
                        }

                        if (requestId != null && !requestId.equals("") && !requestId.equals("no_c") && !requestId.equals("no")) {
                            // poll the server until it answers the stock request
                            while (tugadi) {
                                try {
                                    // Each poll prepares a fresh select and keeps the last answer
                                    // row returned.
                                    String sql = "SELECT javob FROM " + Splash.tb_javoblar + " WHERE sorov_id = ?";

                                    PreparedStatement select = con.prepareStatement(sql);
                                    select.setString(1, requestId);
                                    ResultSet rss = select.executeQuery();

                                    while (rss.next()) {
                                        answer = rss.getString(1);
                                    }
                                    select.close();

                                    // Any non-empty answer other than "no" is taken as the qoldiq.
                                    // It is normalised, e.g. "1 234,5" becomes "1234.5", then
                                    // written to the local tb_tovar row before returning "ok".
                                    if (answer != null && !answer.equals("") && !answer.equals("no")) {
                                        try {
                                            qoldigi = answer.trim().replace(" ", "").replace(",", ".").replaceAll("\\s+", "");
                                        } catch (Exception e) {
                                            Splash.XATOLIK_YOZISH(e, context);
                                        }
                                        try {
                                            DatabaseHelper dbHelper = Splash.Mal_ulanish(context);
                                            String jadval = "UPDATE " + Splash.tb_tovar + " SET qoldiq = ? WHERE tovar_id = " + DatabaseUtils.sqlEscapeString(tovar_id);
                                            dbHelper.queryData(qoldigi, jadval);

                                            con.close();
                                            return "ok";
                                        } catch (Exception e) {
                                            Splash.XATOLIK_YOZISH(e, context);
                                            tugadi = false;
                                        }
                                    } else {
                                        // With no answer yet, the loop waits 500 ms and polls
                                        // again.
                                        if (dialog.isShowing()) {
                                            Thread.sleep(500);
                                        } else {
                                            tugadi = false;
                                        }
                                    }
                                } catch (Exception e) {
                                    Splash.XATOLIK_YOZISH(e, context);
                                    break;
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

            // Every path that reaches here without returning closes the connection and reports
            // "no".
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return "no";
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected void onPostExecute(String oput) {
            // Runs on the UI thread. On "ok" it copies the new qoldiq into the note and labels and
            // stamps the label with the current time.
            super.onPostExecute(oput);
            Calendar calendar = Calendar.getInstance();
            String vaqti = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy").format(calendar.getTime());
            // The progress dialog is closed before the result is applied, and the wifi icon on the
            // sale screen, once that screen has been opened, shows whether the server answered.
            if (dialog != null) dialog.dismiss();

            if (oput.equals("ok")) {
                savdoNote.setQoldiq(qoldigi);
                txt_qoldiq.setText(savdoNote.getQoldiq() + " ");
                txt_qoldiq_vaqti.setText(vaqti);
                if (Fragment_savdo.btn_chek != null) Fragment_savdo.btn_chek.setImageResource(R.drawable.ic_wifi_true);
            } else {
                if (Fragment_savdo.btn_chek != null) Fragment_savdo.btn_chek.setImageResource(R.drawable.ic_wifi_false);
                Toast.makeText(context, "Илтимос алоқани қайтадан текширинг!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
