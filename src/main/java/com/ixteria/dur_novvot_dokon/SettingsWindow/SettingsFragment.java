/*
 * Shows the agent's name and phone, read from the local database's agent table, and wires three
 * actions on the settings screen. The sale-type control opens a dialog whose radio buttons load
 * and save the "savdo_turi" string in the "user" preferences, storing "1" for the sklad choice and
 * "0" otherwise. The password button swaps a Parol_ozg fragment into framelayout_main and pushes
 * it on the back stack. Log out asks for confirmation twice before it wipes the preferences and
 * the database and restarts through MainActivity and Splash.
 */
package com.ixteria.dur_novvot_dokon.SettingsWindow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixteria.dur_novvot_dokon.MainActivity;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;

import java.util.Objects;

public class SettingsFragment extends Fragment {
    TextView sotuv_turi,btn_parol_ozg,btn_dastur;
    LinearLayout btn_log_out;
    TextView txt_fio,txt_telefon;
    /**
     * These start empty, so both text views show blank text when the agent table has no rows.
     */
    String ism="",telephone_num="";
    public SettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_sozlama, container, false);
        sotuv_turi=view.findViewById(R.id.sotuv_turi);
        btn_parol_ozg=view.findViewById(R.id.btn_parol_ozg);
        btn_dastur=view.findViewById(R.id.btn_dastur);
        btn_log_out=view.findViewById(R.id.btn_log_out);
        txt_fio=view.findViewById(R.id.txt_fio);
        txt_telefon=view.findViewById(R.id.txt_telefon);
        // Every row of the agent table is read, and the loop below overwrites ism and
        // telephone_num on each pass. With two rows, the second row's fio and telefon are the ones
        // shown.
        Cursor cursor_agent=Splash.Mal_ulanish(getContext()).getData("SELECT fio, telefon FROM "+Splash.tb_agent);
        if (cursor_agent!=null && cursor_agent.getCount()>0){
            cursor_agent.moveToFirst();
            do {
                ism=cursor_agent.getString(0);
                telephone_num=cursor_agent.getString(1);
            }while (cursor_agent.moveToNext());
        }
        cursor_agent.close();
        txt_telefon.setText(telephone_num);
        txt_fio.setText(ism);
        sotuv_turi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The dialog is built anew on each click, so its radio state always reflects the value
            // stored at that moment.
            final Dialog dialog=new Dialog(getContext(),R.style.Theme_AppCompat_Light_Dialog_Alert);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_savdo_select);
            // A tap outside the dialog does not close it. The save button closes it through
            // dismiss.
            dialog.setCanceledOnTouchOutside(false);
            RadioButton radio_sklad = dialog.findViewById(R.id.radio_sklad);
            RadioButton radio_agent = dialog.findViewById(R.id.radio_agent);
            Button btn_saqlash = dialog.findViewById(R.id.btn_saqlash);

            String savdo_turi=getContext().getSharedPreferences("user",Context.MODE_PRIVATE).getString("savdo_turi","");
            // Any stored value other than "1" checks the agent radio. This includes the empty
            // default used before anything has been saved.
            if (savdo_turi.equals("1")){
                radio_sklad.setChecked(true);
            } else {
                radio_agent.setChecked(true);
            }

            btn_saqlash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String savdo_trb="";
                    // Exactly one of two values is written, so after the first save the key always
                    // holds "1" or "0".
                    if (radio_sklad.isChecked()){
                        savdo_trb="1";
                    }else {
                        savdo_trb="0";
                    }
                    SharedPreferences.Editor editor=getContext().getSharedPreferences("user",Context.MODE_PRIVATE).edit();
                    editor.putString("savdo_turi",savdo_trb);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background. Reopening the dialog therefore already sees the new value.
                    editor.apply();
                    dialog.dismiss();
                }
            });

            dialog.show();
            }
        });

        btn_parol_ozg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // addToBackStack lets the back key return from the password screen to this
                // settings screen.
                getFragmentManager().beginTransaction()
                        .replace(R.id.framelayout_main,new Parol_ozg())
                        .addToBackStack("parol_izmenit")
                        .commit();
            }
        });

        // The confirmation has two steps. "Yes" in the first dialog only opens the second dialog,
        // and the data is wiped only on "Yes" in the second.
        btn_log_out.setOnClickListener(view1 -> {
            final AlertDialog.Builder ad=new AlertDialog.Builder(getContext());
            ad.setTitle("Чиқиш");
            ad.setIcon(R.drawable.ic_logout);
            ad.setMessage("Хақиқатдан дастурдан чиқишни ҳоҳлайсизми ?");
            ad.setPositiveButton("Ха", (dialogInterface, i) -> {
                final AlertDialog.Builder ad1=new AlertDialog.Builder(getContext());
                ad1.setTitle("Тасдиқланг!");
                ad1.setIcon(R.drawable.ic_logout);
                ad1.setMessage("Агар дастурдан чиқмоқчи болсангиз барча малумотларингиз очириб юборилади малумотларингиз ўчириб юборилишига розимисиз?");
                ad1.setPositiveButton("Ха", (dialogInterface1, i1) -> {
                    try {
                        // The logout steps run in this order: clear the "user" preferences, delete
                        // the database file, then drop the cached Splash.databaseHelper reference. Only
                        // after that is the app restarted.
                        Objects.requireNonNull(getActivity()).getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply();
                        getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply();
                        getActivity().deleteDatabase(Splash.data_name);
                        Splash.databaseHelper = null;
                        // CLEAR_TOP with NEW_TASK brings MainActivity up with the activities above
                        // it in its task removed. Splash is started right after, so it opens on
                        // top.
                        startActivity(new Intent(getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        startActivity(new Intent(getActivity(),Splash.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                });
                ad1.setNegativeButton("Йўқ", (dialogInterface12, i12) -> dialogInterface12.dismiss());
                AlertDialog alertDialog=ad1.create();
                alertDialog.show();
                // AlertDialog creates its buttons during show, so they are looked up and
                // recoloured only after that call. Both get a transparent background and the same
                // fixed text colour.
                Button negativeButtonSave = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButtonSave.setBackgroundColor(Color.TRANSPARENT);
                negativeButtonSave.setTextColor(Color.parseColor("#FF4572C5"));
                Button positiveButtonSave = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButtonSave.setTextColor(Color.parseColor("#FF4572C5"));
                positiveButtonSave.setBackgroundColor(Color.TRANSPARENT);
            });
            ad.setNegativeButton("Йўқ", (dialogInterface, i) -> dialogInterface.dismiss());
            AlertDialog alertDialog=ad.create();
            alertDialog.show();
            Button negativeButtonSave = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButtonSave.setBackgroundColor(Color.TRANSPARENT);
            negativeButtonSave.setTextColor(Color.parseColor("#FF4572C5"));
            Button positiveButtonSave = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButtonSave.setTextColor(Color.parseColor("#FF4572C5"));
            positiveButtonSave.setBackgroundColor(Color.TRANSPARENT);
        });

        return view;
    }
}
