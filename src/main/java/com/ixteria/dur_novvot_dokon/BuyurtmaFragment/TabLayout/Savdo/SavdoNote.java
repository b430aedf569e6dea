/*
 * Holds one product row of the sale list, with every value kept as a string. getSavdoList builds
 * each note from the local product table and the summed open order count. SavdoAdapter reads the
 * name, both prices and zak_soni to draw a row, and Check_qoldiq later replaces qoldiq with the
 * stock reported by the server.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo;

public class SavdoNote {
    /**
     * getSavdoList always passes an empty string here.
     */
    private String Id;
    private String tovar_id;
    private String tovar_nomi;
    private String valyuta_turi;
    /**
     * Som price text: the raw column text for valyuta_turi "1" rows, otherwise a float product
     * such as "31250.0".
     */
    private String narxi_s;
    /**
     * Dollar price text: two decimals with a dot for valyuta_turi "1" rows, otherwise the raw
     * column text.
     */
    private String narxi_val;
    private String blokdagi_soni;
    private String time;
    /**
     * "0" when the column is empty; overwritten with the normalized server answer after a
     * successful check.
     */
    private String qoldiq;
    /**
     * When this equals "0" the adapter hides the count label; otherwise it shows "Дона: " followed
     * by the count.
     */
    private String zak_soni;

    public SavdoNote(String id, String tovar_id, String tovar_nomi, String valyuta_turi, String narxi_s, String narxi_val, String blokdagi_soni, String time, String qoldiq, String zak_soni) {
        Id = id;
        this.tovar_id = tovar_id;
        this.tovar_nomi = tovar_nomi;
        this.valyuta_turi = valyuta_turi;
        this.narxi_s = narxi_s;
        this.narxi_val = narxi_val;
        this.blokdagi_soni = blokdagi_soni;
        this.time = time;
        this.qoldiq = qoldiq;
        this.zak_soni = zak_soni;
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

    public String getValyuta_turi() {
        return valyuta_turi;
    }

    public void setValyuta_turi(String valyuta_turi) {
        this.valyuta_turi = valyuta_turi;
    }

    public String getNarxi_s() {
        return narxi_s;
    }

    public void setNarxi_s(String narxi_s) {
        this.narxi_s = narxi_s;
    }

    public String getNarxi_val() {
        return narxi_val;
    }

    public void setNarxi_val(String narxi_val) {
        this.narxi_val = narxi_val;
    }

    public String getBlokdagi_soni() {
        return blokdagi_soni;
    }

    public void setBlokdagi_soni(String blokdagi_soni) {
        this.blokdagi_soni = blokdagi_soni;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getQoldiq() {
        return qoldiq;
    }

    public void setQoldiq(String qoldiq) {
        this.qoldiq = qoldiq;
    }

    public String getZak_soni() {
        return zak_soni;
    }

    public void setZak_soni(String zak_soni) {
        this.zak_soni = zak_soni;
    }
}
