package com.ixteria.dur_novvot_dokon.Tarix.Notes;

/**
 * Mutable holder of five strings for one order-history entry: id, name, sum, a type code and time,
 * with a getter and setter for each. BuyurtmaTovarTarixAdapter shows nomi, summa_sum and vaqti and
 * picks the currency suffix by comparing turi with "0". No value is validated or converted here.
 */
public class BuyurtmaTarixNote {
    private String Id,nomi,summa_sum,turi,vaqti;

    public BuyurtmaTarixNote(String id, String nomi, String summa_sum, String turi, String vaqti) {
        Id = id;
        this.nomi = nomi;
        this.summa_sum = summa_sum;
        this.turi = turi;
        this.vaqti = vaqti;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getNomi() {
        return nomi;
    }

    public void setNomi(String nomi) {
        this.nomi = nomi;
    }

    public String getSumma_sum() {
        return summa_sum;
    }

    public void setSumma_sum(String summa_sum) {
        this.summa_sum = summa_sum;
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
