/*
 * Supplies the two pages of the ordering ViewPager2: the group grid at position 0 and the basket
 * at position 1. Whenever an item id is requested, it also tells the host to hide or show its
 * order button for that position.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Brend.FragmentGruppa;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Korzina.Fragment_korzina;

public class TabAdapter extends FragmentStateAdapter {
    FragmentActivity activity;
    InterBuyurtma interBuyurtma;
    public TabAdapter(FragmentActivity activity, InterBuyurtma interBuyurtma) {
        super(activity);
        this.activity = activity;
        this.interBuyurtma = interBuyurtma;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Any position other than 0 gets a basket page, although only positions 0 and 1 exist.
        switch (position){
            case 0:
                return new FragmentGruppa();
            case 1:
            default:
                return new Fragment_korzina();

        }
    }

    @Override
    public long getItemId(int position) {
        // Each call for position 0 hides the host's button and any other position shows it; the id
        // itself still comes from the superclass.
        if(position == 0) interBuyurtma.invisible();
        else interBuyurtma.visible();
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
