/*
 * Hosts the ordering screen: a two-page ViewPager2 whose tabs are linked by TabLayoutMediator, a
 * shop-name header and an order button. Page 0 lists product groups and page 1 is the basket;
 * TabAdapter hides the button for page 0 and shows it for any other page through the
 * visible/invisible callbacks. The static badgeDrawable is created when the basket tab is
 * configured, and counter refreshes it from the unsaved rows of tb_zakaz. The static helpers read
 * agent and order identifiers from tb_agent for use elsewhere.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.InterBuyurtma;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Korzina.Fragment_korzina;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.TabAdapter;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.tolov.Dialog_tolov;
import com.ixteria.dur_novvot_dokon.R;

import java.util.Objects;

import static com.ixteria.dur_novvot_dokon.Splash.Mal_ulanish;
import static com.ixteria.dur_novvot_dokon.Splash.XATOLIK_YOZISH;
import static com.ixteria.dur_novvot_dokon.Splash.tb_agent;
import static com.ixteria.dur_novvot_dokon.Splash.tb_zakaz;

/**
 * Serves as the InterBuyurtma callback for TabAdapter and as the click listener passed to
 * Dialog_tolov.
 */
public class BuyurtmaFragment extends Fragment implements InterBuyurtma, Dialog_tolov.ItemClickListener {
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private TextView txt_apteka_nomi;
    /**
     * Static so other code can reach the button; it holds the view of the most recently created
     * instance.
     */
    public static AppCompatTextView btn_savdo;
    ACProgressFlower dialog;
    /**
     * Last count read by counter; being static, it keeps its value between calls and across
     * instances.
     */
    private static int soni;
    /**
     * Null until the mediator configures tab position 1, so counter must not run before
     * onCreateView has attached the mediator.
     */
    public static BadgeDrawable badgeDrawable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a themed wrapper applies AppThemeMaterial to this layout, which the
        // Material tab and badge widgets rely on.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppThemeMaterial);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.fragment_buyurtma_main, container, false);

        // giving the id
        viewPager = view.findViewById(R.id.viewpager);
        btn_savdo = view.findViewById(R.id.btn_savdo);
        txt_apteka_nomi = view.findViewById(R.id.txt_apteka_nomi);

        // instantiating the object of the adapter class
        TabAdapter adapter = new TabAdapter(getActivity(), this);
        // set the adapter
        viewPager.setAdapter(adapter);

        // With swiping turned off, the page changes only when the mediator reacts to a tab click.
        viewPager.setUserInputEnabled(false);

        // now creating the instance of the tablayout
        tabLayout = view.findViewById(R.id.tab_B);
        // The header text is stored in the private "user" preferences and is empty if nothing has
        // been saved under that key.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String apteka_nomi = sharedPreferences.getString("tan_dokon_nomi", "");

        txt_apteka_nomi.setText(apteka_nomi);

        // The selected tab's icon is tinted white and the others light grey, so the tint follows
        // the selection.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                tab.getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(Color.parseColor("#CDCDCD"), PorterDuff.Mode.SRC_IN);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab,
                                               int position) {

                        // Position 0 starts with a white icon and position 1 with a grey-tinted
                        // one, which matches page 0 being shown first.
                        switch (position) {
                            case 0:
                                tab.setText("Сотиб олиш");
                                tab.setIcon(R.drawable.icon_savdo_shop_white);
                                break;
                            case 1:
                                tab.setText("Корзинка");
                                tab.setIcon(R.drawable.icon_savdo_korzina);
                                tab.getIcon().setColorFilter(Color.parseColor("#FFD8D8D8"), PorterDuff.Mode.SRC_IN);

                                // The badge is stored in the static field so counter can update it
                                // from anywhere without a reference to this fragment.
                                badgeDrawable = tab.getOrCreateBadge();
                                badgeDrawable.setBackgroundColor(ContextCompat.getColor(getContext().getApplicationContext(), R.color.qizil));
                                badgeDrawable.setVisible(false);
                                // A limit of 99 characters keeps any realistic count from being
                                // shortened to a capped form.
                                badgeDrawable.setMaxCharacterCount(99);


                        }
                    }
                }).attach();

        btn_savdo.setOnClickListener(view1 -> {
            // The payment dialog opens only when the basket list holds at least one item;
            // otherwise a short toast says nothing has been ordered.
            if (Fragment_korzina.korzina_list.size() > 0) {
                Dialog_tolov alert = new Dialog_tolov(getContext(), BuyurtmaFragment.this);
                // A transparent window background lets the dialog's own layout shape show without
                // the default frame behind it.
                Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alert.show();
            } else
                Toast.makeText(getContext(), "Товар буйуртма қилинмаган", Toast.LENGTH_SHORT).show();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the basket badge each time the fragment returns to the screen, for example
        // after the basket has changed elsewhere.
        counter(getContext());
    }

    /**
     * Hides the badge first and shows it again only for a non-zero count, so a count of 0 leaves
     * it hidden and 3 unsaved rows show "3".
     */
    public static void counter(Context context) {
        badgeDrawable.setVisible(false);
        // Only rows with saqlandi = 0 are counted.
        Cursor cr = Mal_ulanish(context).getData("SELECT COUNT(Id) FROM " + tb_zakaz + " WHERE saqlandi = 0 ");
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            do {
                // COUNT returns a single row, so the loop runs once. The result is kept in the
                // static soni, so if the cursor is null the value from the previous call is reused.
                soni = cr.getInt(0);
            } while (cr.moveToNext());
        }
        if (cr != null) cr.close();
        if (soni != 0) {
            badgeDrawable.setVisible(true);
            badgeDrawable.setNumber(soni);
        }
    }

    /**
     * Returns agent_id from the last row of tb_agent; if the table is empty or the query throws,
     * the error is logged and "" is returned.
     */
    public static String getAgentid(Context context) {
        String agent_id = "";
        try {
            Cursor cr = Mal_ulanish(context).getData("SELECT agent_id FROM " + tb_agent);
            if (cr != null && cr.getCount() > 0) {
                cr.moveToFirst();
                do {
                    agent_id = cr.getString(0);
                } while (cr.moveToNext());
            }
            if (cr != null) cr.close();

        } catch (Exception e) {
            XATOLIK_YOZISH(e, context);
        }
        return agent_id;
    }

    /**
     * Works like getAgentid but reads zakaz_id, returning "" for an empty table or a failed query.
     */
    public static String getZakazid(Context context) {
        String zakaz_id = "";
        try {
            Cursor cr = Mal_ulanish(context).getData("SELECT zakaz_id FROM " + tb_agent);
            if (cr != null && cr.getCount() > 0) {
                cr.moveToFirst();
                do {
                    zakaz_id = cr.getString(0);
                } while (cr.moveToNext());

            }
            if (cr != null) cr.close();

        } catch (Exception e) {
            XATOLIK_YOZISH(e, context);
        }
        return zakaz_id;
    }

    /**
     * Combines zakaz_id and zakaz_letter from the last row of tb_agent, for example "15" and "A"
     * give "15_A".
     */
    public static String getZakazRaqam(Context context) {
        String zakaz_id = "";
        String zakaz_letter = "";
        try {
            Cursor cr = Mal_ulanish(context).getData("SELECT zakaz_id, zakaz_letter FROM " + tb_agent);
            if (cr != null && cr.getCount() > 0) {
                cr.moveToFirst();
                do {
                    zakaz_id = cr.getString(0);
                    zakaz_letter = cr.getString(1);
                } while (cr.moveToNext());

            }
            if (cr != null) cr.close();

        } catch (Exception e) {
            XATOLIK_YOZISH(e, context);
        }
        // With no rows or a failed query, both parts stay empty and the result is just "_".
        return zakaz_id + "_" + zakaz_letter;
    }

    /**
     * Called by TabAdapter for any page other than 0.
     */
    @Override
    public void visible() {
        btn_savdo.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the button also gives up its layout space.
     */
    @Override
    public void invisible() {
        btn_savdo.setVisibility(View.GONE);
    }

    @Override
    public void onBack() {
        // Hands the back action to the hosting activity's back handling.
        getActivity().onBackPressed();
    }
}
