package com.ixteria.dur_novvot_dokon.Tarix.Notes;

/**
 * Holder of six strings for one payment-history entry: id, shop name, three amounts and time, with
 * a getter and setter for each. The fields are package-private, so code in the Notes package can
 * read or change them without the accessors. TolovTarixAdapter joins Summa_sum, Summa_val and
 * Summa_plastik into one text line without formatting or adding them, so each is shown exactly as
 * stored.
 */
public class TolovTarixNote {
    String Id, Dokon_nomi, Summa_sum, Summa_val, Summa_plastik, Vaqti;

    public TolovTarixNote(String id, String dokon_nomi, String summa_sum, String summa_val, String summa_plastik, String vaqti) {
        Id = id;
        Dokon_nomi = dokon_nomi;
        Summa_sum = summa_sum;
        Summa_val = summa_val;
        Summa_plastik = summa_plastik;
        Vaqti = vaqti;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getDokon_nomi() {
        return Dokon_nomi;
    }

    public void setDokon_nomi(String dokon_nomi) {
        Dokon_nomi = dokon_nomi;
    }

    public String getSumma_sum() {
        return Summa_sum;
    }

    public void setSumma_sum(String summa_sum) {
        Summa_sum = summa_sum;
    }

    public String getSumma_val() {
        return Summa_val;
    }

    public void setSumma_val(String summa_val) {
        Summa_val = summa_val;
    }

    public String getSumma_plastik() {
        return Summa_plastik;
    }

    public void setSumma_plastik(String summa_plastik) {
        Summa_plastik = summa_plastik;
    }

    public String getVaqti() {
        return Vaqti;
    }

    public void setVaqti(String vaqti) {
        Vaqti = vaqti;
    }
}
