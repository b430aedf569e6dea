/*
 * Holds one product group row, with its id, display name and count all as strings. FragmentGruppa
 * builds these from tb_gruppa, and GruppaAdapter reads the id to count products and the name for
 * display.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Brend;

public class GruppaNote {
    String id;
    String nomi;
    String soni;

    public GruppaNote(String id, String nomi, String soni) {
        this.id = id;
        this.nomi = nomi;
        this.soni = soni;
    }

    public String getSoni() {
        return soni;
    }

    public void setSoni(String soni) {
        this.soni = soni;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNomi() {
        return nomi;
    }

    public void setNomi(String nomi) {
        this.nomi = nomi;
    }
}
