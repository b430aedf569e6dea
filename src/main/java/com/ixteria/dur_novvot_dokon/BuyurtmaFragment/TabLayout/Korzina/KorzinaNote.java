/*
 * Holds one cart row as plain strings: Fragment_korzina.getKorzina fills it from the order table,
 * KorzinaAdapter reads it for display, and the edit action reads it to build a SavdoNote.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Korzina;

public class KorzinaNote {

    /**
     * Every field is text. summaa_sum holds the already-parsed total such as "12500.5" rather than
     * the raw column, and turi picks the currency suffix in the adapter ("1" for $, "0" for сўм).
     */
    private String Id, tovar_id, tovar_nomi, tovar_blokdagi_soni, soni, blok_soni, narxi, summaa_sum, turi, vaqti;

    /**
     * The parameter order differs from the query's column order: narxi, summaa_sum and turi come
     * before vaqti, so callers pass the time last.
     */
    public KorzinaNote(String id, String tovar_id, String tovar_nomi, String tovar_blokdagi_soni, String soni, String blok_soni, String narxi, String summaa_sum, String turi, String vaqti) {
        Id = id;
        this.tovar_id = tovar_id;
        this.tovar_nomi = tovar_nomi;
        this.tovar_blokdagi_soni = tovar_blokdagi_soni;
        this.soni = soni;
        this.blok_soni = blok_soni;
        this.narxi = narxi;
        this.summaa_sum = summaa_sum;
        this.turi = turi;
        this.vaqti = vaqti;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getTovar_id() {
        return tovar_id;
    }

    public void setTovar_id(String tovar_id) {
        this.tovar_id = tovar_id;
    }

    public String getTovar_nomi() {
        return tovar_nomi;
    }

    public void setTovar_nomi(String tovar_nomi) {
        this.tovar_nomi = tovar_nomi;
    }

    public String getTovar_blokdagi_soni() {
        return tovar_blokdagi_soni;
    }

    public void setTovar_blokdagi_soni(String tovar_blokdagi_soni) {
        this.tovar_blokdagi_soni = tovar_blokdagi_soni;
    }

    public String getSoni() {
        return soni;
    }

    public void setSoni(String soni) {
        this.soni = soni;
    }

    /**
     * blok_soni is the value the edit action copies into the SavdoNote it builds.
     */
    public String getBlok_soni() {
        return blok_soni;
    }

    public void setBlok_soni(String blok_soni) {
        this.blok_soni = blok_soni;
    }

    public String getNarxi() {
        return narxi;
    }

    public void setNarxi(String narxi) {
        this.narxi = narxi;
    }

    public String getSummaa_sum() {
        return summaa_sum;
    }

    public void setSummaa_sum(String summaa_sum) {
        this.summaa_sum = summaa_sum;
    }

    public String getTuri() {
        return turi;
    }

    public void setTuri(String turi) {
        this.turi = turi;
    }

    public String getVaqti() {
        return vaqti;
    }

    public void setVaqti(String vaqti) {
        this.vaqti = vaqti;
    }
}
