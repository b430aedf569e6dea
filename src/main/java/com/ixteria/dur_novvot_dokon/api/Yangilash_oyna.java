package com.ixteria.dur_novvot_dokon.api;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixteria.dur_novvot_dokon.R;

/**
 * Shown by Splash when the server reports a different app version.
 */
public class Yangilash_oyna extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sets the layout; it reads nothing from the starting intent.
        setContentView(R.layout.activity_yangilash_oyna);
    }
}
