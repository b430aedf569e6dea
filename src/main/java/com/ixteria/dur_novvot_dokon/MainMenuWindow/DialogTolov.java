/*
 * Lets the user pick a shop from the local database, see its stored balances, ask a remote SQL
 * server for fresh balances, and send one amount as a delimited text record. onCreate binds the
 * views through init and wires the listeners. The radio group sets the type code vid and shows one
 * amount row. Picking a shop in the picker that getData fills stores its ids in fields and in
 * SharedPreferences and reads its balances from the local shop table. btn_update starts
 * Check_qarz, which posts a request and polls for the reply; btn_saqlash builds the record and
 * starts insert_tolov. Both inner tasks read and write the outer fields tan_dokon_id,
 * tan_region_id, vid, vaqti, txt, qarz_som and qarz_val, so those values carry state between the
 * listeners and the tasks.
 */
package com.ixteria.dur_novvot_dokon.MainMenuWindow;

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
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * The fields below are shared state: listeners set them on the main thread, and the two inner
 * AsyncTask classes read or overwrite them from doInBackground and onPostExecute.
 */
public class DialogTolov extends Dialog {
    Button btn_chiqish, btn_saqlash;
    RadioButton radio_plastik, radio_val, radio_naqt;
    RadioGroup radi_grop;
    LinearLayout liner1, liner2, liner3;
    TextView combo_dokon, combo_region, txt_qarzi_naqd, txt_qarzi_val;
    EditText edt_summa_sumda, edt_summa_dullar, edt_summa_palstik, edt_izox;
    View view1, view2;
    ImageView btn_update;
    /**
     * Created once in init and reused. getData clears and refills it each time the shop picker
     * opens, and the picker's adapter is built over this same list.
     */
    List<Press_royh_list> pressroyh_lists;
    Context context;
    /**
     * Both stay null until a shop with a stored row is picked or Check_qarz gets an answer. They
     * are passed to Decimal_formatter for the two balance labels.
     */
    String qarz_som, qarz_val;
    /**
     * An empty tan_dokon_id means no shop is picked yet; btn_update and btn_saqlash both test it
     * against "" before doing any work.
     */
    String tan_region_id = "", tan_dokon_id = "", tan_dokon_nomi = "";
    /**
     * vid is "0", "1" or "2" depending on which radio button is checked. txt holds the last record
     * built. vaqti is the time stamp of the last save, which insert_tolov.onPostExecute reuses so
     * the local row and the sent record carry the same time.
     */
    String vid = "", txt = "", vaqti = "";

    /**
     * Only stores the context for toasts and error logging; the views do not exist until onCreate
     * runs.
     */
    public DialogTolov(Context context) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because every findViewById in init looks inside this
        // content view.
        setContentView(R.layout.dialog_tolov_oyna);
        init();
        btn_chiqish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Each branch sets vid, shows only the matching liner row, hides view1 and view2, and
        // empties the other two amount fields. Emptying them matters because the save handler lets
        // the last non-empty field win. For example, checking radio_plastik clears
        // edt_summa_dullar and edt_summa_sumda, so only edt_summa_palstik can feed the amount.
        radi_grop.setOnCheckedChangeListener((radioGroup, i) -> {
            if (radio_naqt.isChecked()) {
                vid = "0";
                liner1.setVisibility(View.VISIBLE);
                liner2.setVisibility(View.GONE);
                liner3.setVisibility(View.GONE);
                view1.setVisibility(View.GONE);
                view2.setVisibility(View.GONE);
                edt_summa_palstik.setText("");
                edt_summa_dullar.setText("");
            }
            if (radio_plastik.isChecked()) {
                vid = "2";
                liner1.setVisibility(View.GONE);
                liner2.setVisibility(View.GONE);
                liner3.setVisibility(View.VISIBLE);
                view1.setVisibility(View.GONE);
                view2.setVisibility(View.GONE);
                edt_summa_dullar.setText("");
                edt_summa_sumda.setText("");
            }
            if (radio_val.isChecked()) {
                vid = "1";
                liner1.setVisibility(View.GONE);
                liner2.setVisibility(View.VISIBLE);
                liner3.setVisibility(View.GONE);
                view1.setVisibility(View.GONE);
                view2.setVisibility(View.GONE);
                edt_summa_sumda.setText("");
                edt_summa_palstik.setText("");
            }
        });
        // The change listener fires only on later changes, so the radio button checked by the
        // layout is applied once here. If none is checked, vid stays "" and the rows keep their
        // layout visibility. Unlike the listener, this pass clears no fields.
        if (radio_naqt.isChecked()) {
            vid = "0";
            liner1.setVisibility(View.VISIBLE);
            liner2.setVisibility(View.GONE);
            liner3.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
        }
        if (radio_plastik.isChecked()) {
            vid = "2";
            liner1.setVisibility(View.GONE);
            liner2.setVisibility(View.GONE);
            liner3.setVisibility(View.VISIBLE);
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
        }
        if (radio_val.isChecked()) {
            vid = "1";
            liner1.setVisibility(View.GONE);
            liner2.setVisibility(View.VISIBLE);
            liner3.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
        }
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both an agent id and a picked shop are required. The shop id is passed to the
                // task as its only parameter, and the task keeps it for its whole run.
                if (!BuyurtmaFragment.getAgentid(context).equals("")) {
                    if (!tan_dokon_id.equals("")) {
                        // THREAD_POOL_EXECUTOR lets this task run in parallel with other
                        // AsyncTasks instead of queueing on the default serial executor. This
                        // matters because the task may poll for a long time.
                        new Check_qarz(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tan_dokon_id);
                    } else {
                        Toast.makeText(context, "Дўконни танланг", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Агент ID топилмади", Toast.LENGTH_SHORT).show();
                }
            }
        });
        combo_dokon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // getData reloads pressroyh_lists from the local database each time the picker
                    // is opened.
                    getData();
                    // The picker is a separate dialog over this one. It is closed by its back
                    // button or by choosing a row, and it is cancelable with the back key but not
                    // by touching outside.
                    final Dialog dialog = new Dialog(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_royh);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(true);
                    ImageView btn_back_dialog = dialog.findViewById(R.id.btn_ortga);
                    RecyclerView listView = dialog.findViewById(R.id.listView);
                    btn_back_dialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // The adapter gets the list just refilled by getData. The search box below
                    // filters it through adapter.getFilter on every keystroke.
                    Press_royh_adapter adapter = new Press_royh_adapter(pressroyh_lists);
                    listView.setLayoutManager(new LinearLayoutManager(getContext()));
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Row taps come through RecyclerItemClickListener, and the tapped position is
                    // resolved through adapter.getItem. A long press does nothing.
                    listView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), listView, new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            try {
                                Press_royh_list pressroyhList = (Press_royh_list) adapter.getItem(position);
                                combo_dokon.setText(pressroyhList.getNomi());
                                combo_region.setText(pressroyhList.getReg_nomi());
                                tan_dokon_id = pressroyhList.getId();
                                tan_region_id = pressroyhList.getReg_id();
                                tan_dokon_nomi = pressroyhList.getNomi();
                                // Saves the picked ids under the keys tan_dokon_id_tolov and
                                // tan_region_id_tolov in the private "user" preferences. apply
                                // writes them asynchronously.
                                SharedPreferences.Editor editor = getContext().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                                editor.putString("tan_dokon_id_tolov", tan_dokon_id);
                                editor.putString("tan_region_id_tolov", tan_region_id);
                                editor.apply();
                                // Reads the stored balances for the picked shop from the local
                                // shop table. If several rows match, the loop keeps the last one.
                                Cursor cursor = Splash.Mal_ulanish(getContext()).getData("SELECT qarzi_som, qarzi_val FROM " + Splash.tb_dokon + " WHERE dokon_id = " + tan_dokon_id);
                                if (cursor != null && cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    do {
                                        qarz_som = cursor.getString(0);
                                        qarz_val = cursor.getString(1);
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                                // The balances are shown formatted, with a currency suffix, and
                                // the picker closes only after the labels are set. Any exception
                                // in this handler is logged, and the picker stays open.
                                txt_qarzi_naqd.setText(Decimal_formatter.getDecimalFormattedString(qarz_som) + " сум");
                                txt_qarzi_val.setText(Decimal_formatter.getDecimalFormattedString(qarz_val) + " $");
                                dialog.dismiss();
                            } catch (Exception e) {
                                Splash.XATOLIK_YOZISH(e, getContext());
                            }
                        }

                        @Override
                        public void onLongItemClick(View view, int position) {
                        }
                    }));
                    // The filter is driven from onTextChanged, so each insert or delete in the
                    // search box refilters at once.
                    EditText edt_search = dialog.findViewById(R.id.edt_search);
                    edt_search.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            adapter.getFilter().filter(charSequence);
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });
                    dialog.show();
                } catch (Exception ex) {
                    Splash.XATOLIK_YOZISH(ex, getContext());
                }
            }
        });
        // Normalizes leading zeros as the user types. "00" becomes "0". "0" and "" are left alone.
        // Any other text starting with "0" is parsed and reformatted; for example, "05" becomes
        // "5". Text not starting with "0" is not touched.
        edt_summa_sumda.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    // The text is trimmed so that surrounding spaces do not defeat the comparisons
                    // below.
                    String current = charSequence.toString().trim();
                    if (current.equals("00")) {
                        edt_summa_sumda.setText("0");
                        // setText puts the caret at the start, so it is moved back to the end to
                        // keep typing natural.
                        edt_summa_sumda.setSelection(edt_summa_sumda.getText().length());
                    } else if (current.equals("0")) {
                    } else if (current.equals("")) {
                    } else if (current.substring(0, 1).equals("0")) {
                        long summa = 0;
                        try {
                            summa = Long.parseLong(current);
                            // This setText fires this watcher again with the new text, which no
                            // longer starts with "0" unless it is exactly "0", so the recursion
                            // stops after one round. For example, "000" parses to 0, becomes "0",
                            // and the second call hits the empty "0" branch. A value
                            // Long.parseLong rejects, such as "0.5", is logged and left as typed.
                            edt_summa_sumda.setText(Decimal_formatter.getDecimalFormattedString(summa + ""));
                            edt_summa_sumda.setSelection(edt_summa_sumda.getText().length());
                        } catch (Exception e) {
                            Splash.XATOLIK_YOZISH(e, context);
                        }
                    }
                } catch (Exception e) {
                    Splash.XATOLIK_YOZISH(e, context);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Same leading-zero rules as the edt_summa_sumda watcher, applied to edt_summa_dullar.
        edt_summa_dullar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    String current = charSequence.toString().trim();
                    if (current.equals("00")) {
                        edt_summa_dullar.setText("0");
                        edt_summa_dullar.setSelection(edt_summa_dullar.getText().length());
                    } else if (current.equals("0")) {
                    } else if (current.equals("")) {
                    } else if (current.substring(0, 1).equals("0")) {
                        long summa = 0;

                        try {
                            summa = Long.parseLong(current);
                            edt_summa_dullar.setText(Decimal_formatter.getDecimalFormattedString(summa + ""));
                            edt_summa_dullar.setSelection(edt_summa_dullar.getText().length());
                        } catch (Exception e) {
                            Splash.XATOLIK_YOZISH(e, context);
                        }
                    }
                } catch (Exception e) {
                    Splash.XATOLIK_YOZISH(e, context);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Same leading-zero rules again, applied to edt_summa_palstik.
        edt_summa_palstik.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    String current = charSequence.toString().trim();
                    if (current.equals("00")) {
                        edt_summa_palstik.setText("0");
                        edt_summa_palstik.setSelection(edt_summa_palstik.getText().length());
                    } else if (current.equals("0")) {
                    } else if (current.equals("")) {
                    } else if (current.substring(0, 1).equals("0")) {
                        long summa = 0;
                        try {
                            summa = Long.parseLong(current);
                            edt_summa_palstik.setText(Decimal_formatter.getDecimalFormattedString(summa + ""));
                            edt_summa_palstik.setSelection(edt_summa_palstik.getText().length());
                        } catch (Exception e) {
                            Splash.XATOLIK_YOZISH(e, context);
                        }
                    }
                } catch (Exception e) {
                    Splash.XATOLIK_YOZISH(e, context);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        btn_saqlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All spaces are stripped from the three amounts before the checks and parsing, so
                // a value shown as "1 500" is read as 1500.
                String naqd = edt_summa_sumda.getText().toString().trim().replaceAll(" ", "");
                String dollar = edt_summa_dullar.getText().toString().trim().replaceAll(" ", "");
                String plastik = edt_summa_palstik.getText().toString().trim().replaceAll(" ", "");
                // Apostrophes become backticks, and newlines and the separators "^" and "~" become
                // spaces, because the note is placed inside the "^"/"~" delimited record.
                String izoh = edt_izox.getText().toString().replaceAll("'", "`").replaceAll("\n", " ").replace("^", " ").replace("~", " ").trim();
                // The shop check comes first; the amount check runs only once a shop is picked.
                if (!tan_dokon_id.equals("")) {
                    // && binds tighter than ||, so the save goes ahead when at least one field is
                    // neither empty nor exactly "0". For example, naqd "0", dollar "" and plastik
                    // "250" pass, through plastik.
                    if (!naqd.equals("") && !naqd.equals("0") || !dollar.equals("") && !dollar.equals("0") || !plastik.equals("") && !plastik.equals("0")) {
                        // the last non-empty amount field wins
                        long summa = 0;
                        // If Long.parseLong rejects a field, for example "12.5" or a number beyond
                        // the long range, the error is logged. summa then keeps the value from an
                        // earlier field, or 0, and the record is still built and sent.
                        try {
                            if (!naqd.equals(""))
                                summa = Long.parseLong(naqd + "");
                            if (!dollar.equals(""))
                                summa = Long.parseLong(dollar + "");
                            if (!plastik.equals(""))
                                summa = Long.parseLong(plastik + "");
                        } catch (Exception e) {
                            Splash.XATOLIK_YOZISH(e, context);
                        }
                        Calendar c = Calendar.getInstance();
                        // The pattern uses the device's default locale and time zone. A save at
                        // 14:05:09 on the 3rd of March appears as 03.03.yyyy 14:05:09, with the
                        // four-digit year.
                        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                        String formattedDate = df.format(c.getTime());
                        // Kept in a field so the local history row written after success gets
                        // exactly the same time as the sent record.
                        vaqti = formattedDate;
                        // record: agent^shop^amount^type^date^rate^note~
                        txt = BuyurtmaFragment.getAgentid(getContext()) + "^" + tan_dokon_id + "^" + summa + "^" + vid + "^" + formattedDate + "^" + MainActivity.getKurs(getContext()) + "^" + izoh + "~";
                        // The record is the task's only parameter. Nothing here blocks a second
                        // tap while the first send is running.
                        new insert_tolov(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, txt);
                    } else {
                        Toast.makeText(context, "Суммани киритинг!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Дўконни танланг!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Clears the list in place rather than replacing it, so the same list object is kept for the
     * adapter. The LEFT JOIN keeps shops whose region_id has no row in the region table; their
     * region name is read as null. Each row becomes Press_royh_list(reg_id, reg_nomi, dokon_id,
     * nomi), an argument order that differs from the column order of the SELECT.
     */
    private void getData() {
        pressroyh_lists.clear();
        Cursor region_c = Splash.Mal_ulanish(getContext()).getData("SELECT kon.region_id, kon.dokon_id, kon.nomi, reg.nomi FROM " + Splash.tb_dokon + " AS kon LEFT JOIN " + Splash.tb_region + " AS reg ON kon.region_id = reg.region_id");
        if (region_c != null && region_c.getCount() > 0) {
            region_c.moveToFirst();
            do {
                String reg_id = region_c.getString(0);
                String dokon_id = region_c.getString(1);
                String nomi = region_c.getString(2);
                String reg_nomi = region_c.getString(3);
                pressroyh_lists.add(new Press_royh_list(reg_id, reg_nomi, dokon_id, nomi));
            } while (region_c.moveToNext());
        }
        region_c.close();
    }

    /**
     * Must run after setContentView. It also creates pressroyh_lists, which getData needs before
     * the picker first opens.
     */
    private void init() {
        pressroyh_lists = new ArrayList<>();
        btn_chiqish = findViewById(R.id.btn_chiqish);
        btn_saqlash = findViewById(R.id.btn_saqlash);
        radio_plastik = findViewById(R.id.radio_plastik);
        radio_val = findViewById(R.id.radio_val);
        radio_naqt = findViewById(R.id.radio_naqt);
        radi_grop = findViewById(R.id.radi_grop);
        liner1 = findViewById(R.id.liner1);
        liner2 = findViewById(R.id.liner2);
        liner3 = findViewById(R.id.liner3);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        combo_dokon = findViewById(R.id.combo_dokon);
        combo_region = findViewById(R.id.combo_region);
        txt_qarzi_naqd = findViewById(R.id.txt_qarzi_naqd);
        txt_qarzi_val = findViewById(R.id.txt_qarzi_val);
        edt_summa_sumda = findViewById(R.id.edt_summa_sumda);
        edt_summa_dullar = findViewById(R.id.edt_summa_dullar);
        edt_summa_palstik = findViewById(R.id.edt_summa_palstik);
        edt_izox = findViewById(R.id.edt_izox);
        // Sets the note field to single-line text that capitalizes the start of each sentence.
        edt_izox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        btn_update = findViewById(R.id.btn_update);
    }

    /**
     * Sends one payment record. onPreExecute shows a progress dialog. doInBackground reads the
     * server settings from the local settings table, connects through ConnectionClass.CONN and
     * inserts the record as request type '4'. It returns "ok" only when the insert ran.
     * onPostExecute then either records the payment locally and closes the payment dialog, or
     * shows an error toast.
     */
    public class insert_tolov extends AsyncTask<String, String, String> {
        Context context;
        Connection con;
        ProgressDialog dialog;

        public insert_tolov(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can be cancelled with the back key. This only hides it; the background
            // insert keeps running, and onPostExecute still acts on its result.
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(context.getString(R.string.malumot_yuklanmoqda));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String ip = "", nomi = "", login = "", parol = "";
            // Overwrites the outer txt with the parameter, which is the same record the click
            // handler just built.
            txt = strings[0];
            try {
                // The settings are reloaded on every run, and the last row wins. If the table is
                // empty, all four values stay "" and are passed to CONN as they are.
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
                // A null connection ends the task as "no" without trying the insert.
                con = new ConnectionClass().CONN(ip, nomi, login, parol);
                if (con == null) {
                    return "no";
                } else {
                    // The request type '4' is a literal in the SQL, while Check_qarz uses '3' for
                    // the same table. The OUTPUT INSERTED.ID clause makes SQL Server return a
                    // result set, which is why executeQuery is used rather than executeUpdate.
                    String query = "INSERT INTO " + Splash.tb_savollar + " (user_id, sorov_turi, sorov_izox) output INSERTED.ID VALUES (?,'4',?)";
                    PreparedStatement smt = con.prepareStatement(query);
                    // user_id is the agent id read again at send time, and sorov_izox carries the
                    // whole delimited record.
                    smt.setString(1, BuyurtmaFragment.getAgentid(context));
                    smt.setString(2, txt);
                    // The returned ID is not needed. Only an insert that went through reports
                    // "ok"; a failed one is logged and ends below as "no".
                    smt.executeQuery();
                    con.close();
                    return "ok";
                }
            } catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, context);
            }

            // This code is reached only after an exception. The connection is closed if it was
            // opened, and every branch returns "no".
            if (con != null) {
                try {
                    con.close();
                    return "no";
                } catch (SQLException e) {
                    e.printStackTrace();
                    return "no";
                }
            } else {
                return "no";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed first, on both outcomes.
            dialog.dismiss();
            if (result.equals("ok")) {
                // Success records the payment in the local history, marked as sent, and closes
                // the whole payment dialog. On failure the dialog stays open, and the next save sends
                // only the payment then entered.
                try {
                    // The amounts are read again from the three fields with spaces removed;
                    // switching the radio button usually leaves two of them empty. The note is
                    // stored as trimmed raw text, without the character replacements used in the
                    // sent record. yuklandi is set to "1".
                    Splash.Mal_ulanish(context).getWritableDatabase().execSQL("INSERT INTO " + Splash.tb_tolov + " (region_id, dokon_id, summa_sum, summa_val, summa_plastik, vaqti, izox, tur, yuklandi) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{tan_region_id, tan_dokon_id, edt_summa_sumda.getText().toString().replaceAll(" ", ""), edt_summa_dullar.getText().toString().replaceAll(" ", ""),
                                    edt_summa_palstik.getText().toString().replaceAll(" ", ""), vaqti, edt_izox.getText().toString().trim(), vid, "1"});
                } catch (Exception e) {
                    Splash.XATOLIK_YOZISH(e, context);
                }
                // AsyncTask has no dismiss method, so this call closes the enclosing payment
                // dialog.
                dismiss();
                Toast.makeText(context, "Толов амалга оширилди", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Илтимос алоқани қайтадан текширинг!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server for a shop's balances. It inserts request type '3' with the shop id and
     * reads back the generated request ID. It then polls the answers table every 500 ms until it
     * gets an answer that is neither empty nor "no", or until the progress dialog is gone.
     * onPostExecute splits the answer into the two balances, updates the labels and writes them to
     * the local shop table.
     */
    public class Check_qarz extends AsyncTask<String, String, String> {
        Context context;
        Connection con;
        ProgressDialog dialog;
        /**
         * requestId holds the server ID of the request, answer the latest polled value, qarz the
         * normalized answer, and dokon_id the shop this run is for. tugadi stays true until the
         * wait is cancelled or a polling round fails.
         */
        String requestId = "", answer = "", qarz = "", dokon_id = "";
        boolean tugadi = true;

        public Check_qarz(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(context.getString(R.string.malumot_yuklanmoqda));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The task keeps the shop it was asked for, so its answer is sent, saved and shown for
            // that shop even if another one is picked meanwhile.
            dokon_id = strings[0];
            String ip = "", nomi = "", login = "", parol = "";
            try {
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
                // Connects with the same settings, read the same way as in insert_tolov.
                con = new ConnectionClass().CONN(ip, nomi, login, parol);
                if (con == null) {
                    return "no";
                } else {
                    try {
                        String query = "INSERT INTO " + Splash.tb_savollar + " (user_id, sorov_turi, sorov_izox) output INSERTED.ID VALUES (?,'3',?)";
                        PreparedStatement smt = con.prepareStatement(query);
                        smt.setString(1, BuyurtmaFragment.getAgentid(context));
                        smt.setString(2, dokon_id);
                        // The OUTPUT clause returns one row with the new request's ID column.
                        ResultSet rs = smt.executeQuery();
                        if (rs != null) {
                            rs.next();
                            // The cast expects the ID column to come back as an Integer. Any other
                            // type throws, the outer handler logs it, and the task ends as "no".
                            // For example, ID 1234 gives requestId "1234".
                            requestId = "" + (int) rs.getObject("ID");
                        }
                        smt.close();
                        // Polling starts only when requestId is not null, not "", and not "no_c"
                        // or "no".
                        if (requestId != null) {
                            if (!requestId.equals("")) {
                                if (!requestId.equals("no_c")) {
                                    if (!requestId.equals("no")) {
                                        // poll the answers table until the server replies to the request
                                        while (tugadi) {
                                            try {
                                                // Each round prepares a fresh statement for the same
                                                // request id and closes it after reading.
                                                query = "SELECT javob FROM " + Splash.tb_javoblar + " WHERE sorov_id = ?";
                                                PreparedStatement poll = con.prepareStatement(query);
                                                poll.setString(1, requestId);
                                                rs = poll.executeQuery();
                                                // If several answer rows exist for the request, the
                                                // last one read wins. answer keeps its value between
                                                // rounds, so an empty result leaves the previous
                                                // value in place.
                                                while (rs.next()) {
                                                    answer = rs.getString(1);
                                                }
                                                poll.close();
                                                if (answer != null) {
                                                    if (!answer.equals("")) {
                                                        if (!answer.equals("no")) {
                                                            try {
                                                                qarz = answer;
                                                                // Normalizes the reply before it is split. For
                                                                // example, " 1 250,5:3,2 " becomes "1250.5:3.2": the
                                                                // text is trimmed, spaces are removed, commas become
                                                                // dots, and any remaining whitespace such as tabs or
                                                                // newlines is dropped.
                                                                qarz = qarz.trim().replace(" ", "").replace(",", ".").replaceAll("\\s+", "");
                                                                // The connection is closed before returning. If the
                                                                // close throws, the task still returns "ok", because
                                                                // qarz is already set.
                                                                con.close();
                                                                return "ok";
                                                            } catch (Exception e) {
                                                                Splash.XATOLIK_YOZISH(e, context);
                                                                return "ok";
                                                            }
                                                        }
                                                    }
                                                }
                                                // The thread sleeps while the progress dialog is
                                                // showing. Cancelling the dialog ends the wait, and
                                                // the task ends as "no".
                                                if (dialog.isShowing()) {
                                                    // Sleeping 500 ms between rounds means a reply that
                                                    // arrives after about 3 seconds is seen in roughly
                                                    // the sixth round. isShowing is checked from this
                                                    // background thread on each round.
                                                    Thread.sleep(500);
                                                } else {
                                                    tugadi = false;
                                                }
                                            } catch (Exception e) {
                                                Splash.XATOLIK_YOZISH(e, context);
                                                // Any exception in a round stops the loop. The code
                                                // then falls through to the close below and returns
                                                // "no".
                                                tugadi = false;
                                            }
                                        }
                                    }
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
            // All paths that leave the polling without an answer come here: the connection is
            // closed if it exists, and the task returns "no".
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog may already be hidden if the user cancelled it; it is dismissed
            // again here on both outcomes.
            dialog.dismiss();
            if (result.equals("ok")) {
                if (qarz != null) {
                    if (!qarz.equals("")) {
                        try {
                            // The reply is expected as "som:val". With no colon, qarzlar[1] throws
                            // and is logged; qarz_val then keeps its earlier value, which may be
                            // null.
                            String[] qarzlar = qarz.split(":");
                            // For "1250.5:3.2", qarz_som becomes "1250.5" and qarz_val becomes
                            // "3.2". Any text after a second colon is ignored.
                            qarz_som = qarzlar[0];
                            qarz_val = qarzlar[1];
                        } catch (Exception ex) {
                            Splash.XATOLIK_YOZISH(ex, context);
                        }
                    } else {
                        // An empty answer is treated as the balance "0".
                        qarz = "0";
                    }
                    if (!qarz.equals("")) {
                        // The labels show the answer only while its shop is still the one picked.
                        if (dokon_id.equals(tan_dokon_id)) {
                            txt_qarzi_naqd.setText(Decimal_formatter.getDecimalFormattedString(qarz_som) + " сум");
                            txt_qarzi_val.setText(Decimal_formatter.getDecimalFormattedString(qarz_val) + " $");
                        }
                        try {
                            // Writes the new balances for the shop this task was started for into
                            // the local shop table, through Splash.Mal_ulanish(context).queryData,
                            // so the picker's SELECT on this table can read them on a later pick.
                            // A failure here is only printed.
                            String sql_up = "UPDATE " + Splash.tb_dokon + " SET qarzi_som = ?, qarzi_val = ?  WHERE dokon_id = '" + dokon_id + "'";
                            Splash.Mal_ulanish(context).queryData(qarz_som, qarz_val, sql_up);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        txt_qarzi_naqd.setText("0");
                    }
                }
            } else {
                // "no" covers every failure: no connection, a failed insert, an error while
                // polling, and a cancelled progress dialog. All of them show the same toast.
                Toast.makeText(context, "Илтимос алоқани қайтадан текширинг!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
