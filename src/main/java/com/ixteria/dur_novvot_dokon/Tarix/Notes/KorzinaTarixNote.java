package com.ixteria.dur_novvot_dokon.Tarix.Notes;

/**
 * Mutable holder of nine strings for one cart-history line: id, product id, product name, firmasi,
 * quantity, price, total, qaysi and time, with a plain getter and setter for each. Nothing is
 * parsed, validated or computed, so jami is stored as given and is never checked against soni
 * times narxi. Any field is null if the constructor receives null. The three history adapters bind
 * BuyurtmaTarixNote, TolovTarixNote and KorzinaNote rather than this type.
 */
public class KorzinaTarixNote {
    private String Id, tovar_id, tovar_nomi, firmasi, soni, narxi, jami, qaysi, vaqti;

    public KorzinaTarixNote(String id, String tovar_id, String tovar_nomi, String firmasi, String soni, String narxi, String jami, String qaysi, String vaqti) {
        Id = id;
        this.tovar_id = tovar_id;
        this.tovar_nomi = tovar_nomi;
        this.firmasi = firmasi;
        this.soni = soni;
        this.narxi = narxi;
        this.jami = jami;
        this.qaysi = qaysi;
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

    public String getFirmasi() {
        return firmasi;
    }

    public void setFirmasi(String firmasi) {
        this.firmasi = firmasi;
    }

    public String getSoni() {
        return soni;
    }

    public void setSoni(String soni) {
        this.soni = soni;
    }

    public String getNarxi() {
        return narxi;
    }

    public void setNarxi(String narxi) {
        this.narxi = narxi;
    }

    public String getJami() {
        return jami;
    }

    public void setJami(String jami) {
        this.jami = jami;
    }

    public String getQaysi() {
        return qaysi;
    }

    public void setQaysi(String qaysi) {
        this.qaysi = qaysi;
    }

    public String getVaqti() {
        return vaqti;
    }

    public void setVaqti(String vaqti) {
        this.vaqti = vaqti;
    }
}
