/*
 * Callbacks a page adapter uses to show or hide the host's order button.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout;

public interface InterBuyurtma {
    void visible();
    void invisible();
}
