/*
 * Lets the user set a four-digit code with on-screen digit buttons and stores it under "pass_key"
 * in the "user" shared preferences. Digits are held in four string fields, one per slot, mirrored
 * by four text views. Toldirish fills the slots strictly from the first one onward, and Ochirish
 * empties them from the last filled one backward. An existing four-character code is split into
 * the slots when the view is created. The OK button saves only when all four slots hold a digit.
 */
package com.ixteria.dur_novvot_dokon.SettingsWindow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.ixteria.dur_novvot_dokon.R;

import java.util.Objects;

public class Parol_ozg extends Fragment implements View.OnClickListener {

    ImageView btn_ortga;
    Button btn_ok;
    TextView btn_ochirish;

    TextView edt_1, edt_2, edt_3, edt_4;
    /**
     * One digit per slot, with "" meaning empty; slots fill left to right, so a non-empty slot
     * never follows an empty one.
     */
    String birinchi = "";
    String ikkinchi = "";
    String uchinchi = "";
    String tort = "";

    Button btn_1, btn_2, btn_3, btn_4, btn_5, btn_6, btn_7, btn_8, btn_9, btn_0, btn_x;

    public Parol_ozg() {
    }

    final int ADMIN = 5162;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parol_edit, container, false);

        btn_ortga = view.findViewById(R.id.btn_ortga);
        btn_ochirish = view.findViewById(R.id.btn_ochirish);
        // Erases the code (an empty "pass_key", which Splash sets back to "0000"), then leaves
        // the screen.
        btn_ochirish.setOnClickListener(v12 -> {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
            editor.putString("pass_key", "");
            editor.apply();
            getActivity().onBackPressed();
        });

        btn_ok = view.findViewById(R.id.btn_ok);

        btn_1 = view.findViewById(R.id.btn_bir);
        btn_2 = view.findViewById(R.id.btn_ikki);
        btn_3 = view.findViewById(R.id.btn_uch);
        btn_4 = view.findViewById(R.id.btn_tort);
        btn_5 = view.findViewById(R.id.btn_besh);
        btn_6 = view.findViewById(R.id.btn_olti);
        btn_7 = view.findViewById(R.id.btn_yetti);
        btn_8 = view.findViewById(R.id.btn_sakkiz);
        btn_9 = view.findViewById(R.id.btn_toqqiz);
        btn_0 = view.findViewById(R.id.btn_nol);
        btn_x = view.findViewById(R.id.btn_x);

        // The back arrow leaves without saving; digits entered so far live only in this fragment's
        // fields.
        btn_ortga.setOnClickListener(v -> getActivity().onBackPressed());

        edt_1 = view.findViewById(R.id.txt_set_bir);
        edt_2 = view.findViewById(R.id.txt_set_ikki);
        edt_3 = view.findViewById(R.id.txt_set_uch);
        edt_4 = view.findViewById(R.id.txt_set_tort);

        btn_0.setOnClickListener(this);
        btn_1.setOnClickListener(this);
        btn_2.setOnClickListener(this);
        btn_3.setOnClickListener(this);
        btn_4.setOnClickListener(this);
        btn_5.setOnClickListener(this);
        btn_6.setOnClickListener(this);
        btn_7.setOnClickListener(this);
        btn_8.setOnClickListener(this);
        btn_9.setOnClickListener(this);
        btn_x.setOnClickListener(this);


        // A stored code is loaded only if it has exactly four characters; any other length,
        // including the erased state, leaves all slots empty.
        SharedPreferences prefs = Objects.requireNonNull(view.getContext()).getSharedPreferences("user", Context.MODE_PRIVATE);
        String pass = prefs.getString("pass_key", "");
        if (pass.length() == 4) {
            // Splits the code into single characters, e.g. "4821" gives slots 4, 8, 2 and 1.
            String bir = pass.substring(0, 1);
            String ikki = pass.substring(1, 2);
            String uch = pass.substring(2, 3);
            String tort = pass.substring(3, 4);

            birinchi = bir;
            ikkinchi = ikki;
            uchinchi = uch;
            this.tort = tort;

            edt_1.setText(bir);
            edt_2.setText(ikki);
            edt_3.setText(uch);
            edt_4.setText(tort);
        }

        // Saves the four digits joined in slot order, then leaves the screen; if any slot is empty
        // it shows a snackbar and keeps the screen open.
        btn_ok.setOnClickListener(v -> {
            if (!birinchi.equals("") && !ikkinchi.equals("") && !uchinchi.equals("") && !tort.equals("")) {
                String pas = birinchi + ikkinchi + uchinchi + tort;

                SharedPreferences.Editor editor = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                editor.putString("pass_key", pas);
                editor.apply();

                Toast.makeText(getActivity(), "Парол сақланди", Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            } else {
                Snackbar.make(btn_0, "Парол тортадан кам бўлмаслиги шарт", Snackbar.LENGTH_SHORT).show();
            }
        });


        return view;
    }

    /**
     * Writes txt into the first empty slot and redraws all four views; e.g. with slots 1, 2,
     * empty, empty, pressing 7 sets the third slot. When all four are filled, no branch matches,
     * so further digits are ignored.
     */
    private void Toldirish(String txt) {
        if (birinchi.equals("") && ikkinchi.equals("") && uchinchi.equals("") && tort.equals("")) {
            birinchi = txt;
            edt_1.setText(txt);
            edt_2.setText("");
            edt_3.setText("");
            edt_4.setText("");
        } else if (!birinchi.equals("") && ikkinchi.equals("") && uchinchi.equals("") && tort.equals("")) {
            ikkinchi = txt;
            edt_1.setText(birinchi);
            edt_2.setText(txt);
            edt_3.setText("");
            edt_4.setText("");
        } else if (!birinchi.equals("") && !ikkinchi.equals("") && uchinchi.equals("") && tort.equals("")) {
            uchinchi = txt;
            edt_1.setText(birinchi);
            edt_2.setText(ikkinchi);
            edt_3.setText(txt);
            edt_4.setText("");
        } else if (!birinchi.equals("") && !ikkinchi.equals("") && !uchinchi.equals("") && tort.equals("")) {
            tort = txt;
            edt_1.setText(birinchi);
            edt_2.setText(ikkinchi);
            edt_3.setText(uchinchi);
            edt_4.setText(tort);
        }
    }

    @Override
    public void onClick(View view) {
        // Each digit button maps to its own digit and the x button deletes one digit; any other id
        // does nothing.
        switch (view.getId()) {
            case R.id.btn_bir:
                Toldirish("1");
                break;
            case R.id.btn_ikki:
                Toldirish("2");
                break;
            case R.id.btn_uch:
                Toldirish("3");
                break;
            case R.id.btn_tort:
                Toldirish("4");
                break;
            case R.id.btn_besh:
                Toldirish("5");
                break;
            case R.id.btn_olti:
                Toldirish("6");
                break;
            case R.id.btn_yetti:
                Toldirish("7");
                break;
            case R.id.btn_sakkiz:
                Toldirish("8");
                break;
            case R.id.btn_toqqiz:
                Toldirish("9");
                break;
            case R.id.btn_nol:
                Toldirish("0");
                break;
            case R.id.btn_x:
                Ochirish();
                break;
        }
    }

    /**
     * Clears the last filled slot and its view, e.g. 1, 2, 7, empty becomes 1, 2, empty, empty;
     * with all slots empty nothing changes, and the extra setText calls only re-blank views that
     * are already empty.
     */
    private void Ochirish() {
        if (!birinchi.equals("") && !ikkinchi.equals("") && !uchinchi.equals("") && !tort.equals("")) {
            tort = "";
            edt_4.setText("");
        } else if (!birinchi.equals("") && !ikkinchi.equals("") && !uchinchi.equals("") && tort.equals("")) {
            uchinchi = "";
            edt_4.setText("");
            edt_3.setText("");
        } else if (!birinchi.equals("") && !ikkinchi.equals("") && uchinchi.equals("") && tort.equals("")) {
            ikkinchi = "";
            edt_4.setText("");
            edt_3.setText("");
            edt_2.setText("");
        } else if (!birinchi.equals("") && ikkinchi.equals("") && uchinchi.equals("") && tort.equals("")) {
            birinchi = "";
            edt_1.setText("");
            edt_2.setText("");
            edt_3.setText("");
            edt_4.setText("");
        }
    }
}
