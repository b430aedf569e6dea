/*
 * Collects a shop and a from/to date range for a report in a modal dialog, then saves them and
 * hands control back through a callback. onCreate loads the shop list from the local database,
 * sets both dates to today, and wires the date fields, the shop picker and the buttons. onDateSet
 * writes to whichever date field was last tapped, using the shared type flag. When the next
 * button's checks pass, the two displayed dates and the chosen shop id are saved to shared
 * preferences under "savol" before openPage is called, so the receiver reads them from there.
 */
package com.ixteria.dur_novvot_dokon.XisobotWindow;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.DatabaseHelper;
import com.ixteria.dur_novvot_dokon.MainMenuWindow.RecyclerItemClickListener;
import com.ixteria.dur_novvot_dokon.MainMenuWindow.royh.Press_royh_adapter;
import com.ixteria.dur_novvot_dokon.MainMenuWindow.royh.Press_royh_list;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class DialogXisobot extends Dialog implements DatePickerDialog.OnDateSetListener {
    private ImageButton btn_dialog_close;
    TextView txt_dokon, txt_reg, calendar1, calendar2;
    Button btn_exit, btn_next;
    DialogXisobotInterface dialogXisobotInterface;
    /**
     * Today's date, set once in onCreate and used as the starting day every time the picker opens;
     * onDateSet does not change these fields, so the picker always opens on today.
     */
    int year, month, day;
    List<String> region_list = new ArrayList<>();
    List<String> region_id_list = new ArrayList<>();
    List<String> regionlar  = new ArrayList<>();
    /**
     * Id of the chosen shop; it stays empty until a row in the shop list is tapped, and the next
     * button refuses to go on while it is empty.
     */
    String tan_dokon_id = "";
    /**
     * Which date field the open picker belongs to: 1 for the start, 2 for the end, 0 for none;
     * onDateSet resets it to 0, and a date that arrives while it is 0 is ignored.
     */
    int type = 0;
    Date[] selectedDates = {null, null}; // [0] - boshlanish, [1] - tugash sanasi
    /**
     * Shop rows filled by Get_mal_db and handed to a new adapter each time the shop field is
     * tapped.
     */
    final ArrayList<Press_royh_list> pressroyh_lists = new ArrayList<>();

    public DialogXisobot(Context context, DialogXisobotInterface dialogXisobotInterface) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.dialogXisobotInterface = dialogXisobotInterface;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_xisobot);
        init();
        // Must run after init, because it writes the placeholder text into txt_dokon.
        Get_mal_db();
        //calendar sanani olish
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);
        // Only the date counts in the range check, so the time of day is dropped.
        calendar.clear();
        calendar.set(year, month, day);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String currentDateandTime = sdf.format(calendar.getTime());
        // Bugungi sanani ko'rsatish
        calendar1.setText(currentDateandTime);
        calendar2.setText(currentDateandTime);
        // Both dates and every picked date are at midnight, so a range of today to today passes the
        // check in btn_next.
        selectedDates[0] = calendar.getTime();
        selectedDates[1] = calendar.getTime();
        //calendar
        calendar1.setOnClickListener(v -> {
            ShowDatePicker();
            // The flag is set after show() returns, but before onDateSet can fire, because that
            // callback runs only when the user confirms a date later.
            type = 1;
        });
        calendar2.setOnClickListener(v -> {
            ShowDatePicker();
            type = 2;
        });
        btn_exit.setOnClickListener(view -> {
            dismiss();
        });
        txt_dokon.setOnClickListener(v -> {
            try {
                // The shop picker is a separate dialog built again on every tap; tapping a row
                // copies the shop name, its region name and its id into this dialog and closes the
                // picker.
                final Dialog dialog = new Dialog(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_royh);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);

                ImageView btn_back = dialog.findViewById(R.id.btn_ortga);
                RecyclerView listView = dialog.findViewById(R.id.listView);

                btn_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // create adapter
                final Press_royh_adapter adapter = new Press_royh_adapter(pressroyh_lists);
                listView.setLayoutManager(new LinearLayoutManager(getContext()));
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                listView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), listView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        try {
                            Press_royh_list pressRoyhList = (Press_royh_list) adapter.getItem(position);
                            txt_dokon.setText(pressRoyhList.getNomi());
                            txt_reg.setText(pressRoyhList.getReg_nomi());
                            tan_dokon_id = pressRoyhList.getId();
                            dialog.dismiss();
                        } catch (Exception ex) {
                            Splash.XATOLIK_YOZISH(ex, getContext());
                        }
                    }
                    @Override
                    public void onLongItemClick(View view, int position) {

                    }
                }));
                EditText search = dialog.findViewById(R.id.edt_search);
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every keystroke filters the adapter again with the whole current search
                        // text.
                        adapter.getFilter().filter(s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                dialog.show();
            } catch (Exception ex) {
                Splash.XATOLIK_YOZISH(ex, getContext());
            }
        });
        btn_next.setOnClickListener(view -> {
            // The fields' texts are saved as displayed, in dd.MM.yyyy form, while the order check
            // below uses selectedDates, which hold the same days as midnight Date values.
            String txt_1 = calendar1.getText().toString();
            String txt_2 = calendar2.getText().toString();
            if (tan_dokon_id.equals("")) {
                Toast.makeText(getContext(), "Дўконни танланг!", Toast.LENGTH_SHORT).show();
            } else if (selectedDates[1].before(selectedDates[0])) {
                Toast.makeText(getContext(), "Илтимос саналарни тўғри танланг!", Toast.LENGTH_SHORT).show();
            } else {
                dismiss();
                //xotirjga yozib qo'yamiz
                SharedPreferences prefs=getContext().getSharedPreferences("byrtm", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=prefs.edit();
                // The stored value has the form start#end#shopId, for example two equal dd.MM.yyyy
                // parts followed by "#17" for shop id 17; commit finishes writing before openPage
                // runs, so the reader sees the new value.
                editor.putString("savol", txt_1 + "#" + txt_2 + "#" + tan_dokon_id);
                editor.commit();
                dialogXisobotInterface.openPage();
            }
        });

        btn_dialog_close.setOnClickListener(view -> {
            dismiss();
        });
    }

    private void ShowDatePicker() {
        // The picker always opens on today's date, whichever field was tapped, and this dialog
        // receives the chosen date through onDateSet.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DialogTheme, this, year, month, day);
        datePickerDialog.setCancelable(true);
        datePickerDialog.show();
    }

    private void init() {
        btn_dialog_close = findViewById(R.id.btn_dialog_close);
        txt_dokon = findViewById(R.id.btn_dokon);
        txt_reg = findViewById(R.id.txt_region);
        calendar1 = findViewById(R.id.txt_calendar1);
        calendar2 = findViewById(R.id.txt_calendar2);
        btn_exit = findViewById(R.id.btn_exit);
        btn_next = findViewById(R.id.btn_next);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // The time of day is cleared, so the stored Date is midnight of the picked day.
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String formattedDate = sdf.format(calendar.getTime());

        if (type == 1) {
            selectedDates[0] = calendar.getTime();
            calendar1.setText(formattedDate);
            type = 0;
        } else if (type == 2) {
            selectedDates[1] = calendar.getTime();
            calendar2.setText(formattedDate);
            type = 0;
        }
    }
    ////Mallumot olish
    private void Get_mal_db() {
        // The first pass reads each region row and keeps its id and name (columns 1 and 2) only
        // when that id is already in regionlar.
        region_list.clear();
        region_id_list.clear();
        String sql = "SELECT * FROM " + Splash.tb_region;
        DatabaseHelper db = Splash.Mal_ulanish(getContext());
        Cursor cursor = db.getData(sql);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                String reg_id = cursor.getString(1);
                String reg_nomi = cursor.getString(2);
                int q_ind = regionlar.indexOf(reg_id);
                if (q_ind >= 0) {
                    region_id_list.add(reg_id);
                    region_list.add(reg_nomi);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // dokonlar
        pressroyh_lists.clear();
        // Resets the shop field to the prompt text, matching tan_dokon_id, which stays empty until
        // a shop is tapped.
        txt_dokon.setText("Дўкон номи танланг");

        // The LEFT JOIN keeps shops with no matching region; for those, the region name column
        // comes back null.
        sql = "SELECT kon.region_id, kon.dokon_id, kon.nomi, reg.nomi FROM " + Splash.tb_dokon + " AS kon LEFT JOIN " + Splash.tb_region + " AS reg ON kon.region_id = reg.region_id";
        cursor = db.getData(sql);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String region_id = cursor.getString(0);
                String id = cursor.getString(1);
                String dokon_nomi = cursor.getString(2);
                String region_nomi = cursor.getString(3);
                // Columns are read in SELECT order (region id, shop id, shop name, region name),
                // but the constructor takes region id, region name, id and name.
                pressroyh_lists.add(new Press_royh_list(region_id, region_nomi, id, dokon_nomi));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Callback supplied by the owner; openPage is called only after the selection has been saved.
     */
    public interface DialogXisobotInterface{
        void openPage();
    }
}
