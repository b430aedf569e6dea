/*
 * Holds one list entry as seven strings: a registration id and name, an entry id and name, two
 * debt amounts and a time, each with a getter and setter. The four-argument constructor leaves the
 * two debt fields and the time null; only the seven-argument form fills them.
 */
package com.ixteria.dur_novvot_dokon.MainMenuWindow.royh;

public class Press_royh_list {

    String Reg_id;
    String Reg_nomi;
    String Id;
    /**
     * Shown in each adapter row and upper-cased during filtering, so it must be non-null for a
     * search over the list to run.
     */
    String Nomi;

    public String getQarzi_naqd() {
        return Qarzi_naqd;
    }

    public void setQarzi_naqd(String qarzi_naqd) {
        Qarzi_naqd = qarzi_naqd;
    }

    public String getQarzi_perech() {
        return Qarzi_perech;
    }

    public void setQarzi_perech(String qarzi_perech) {
        Qarzi_perech = qarzi_perech;
    }

    String Qarzi_naqd;
    String Qarzi_perech;
    String Vaqti;

    public Press_royh_list(String reg_id, String reg_nomi, String id, String nomi, String qarzi_naqd, String qarzi_perech, String vaqti) {
        Reg_id = reg_id;
        Reg_nomi = reg_nomi;
        Id = id;
        Nomi = nomi;
        Qarzi_naqd = qarzi_naqd;
        Qarzi_perech = qarzi_perech;
        Vaqti = vaqti;
    }

    public String getVaqti() {
        return Vaqti;
    }

    public void setVaqti(String vaqti) {
        Vaqti = vaqti;
    }

    public Press_royh_list(String reg_id, String reg_nomi, String id, String nomi) {
        Reg_id = reg_id;
        Reg_nomi = reg_nomi;
        Id = id;
        Nomi = nomi;
    }

    public String getReg_id() {
        return Reg_id;
    }

    public void setReg_id(String reg_id) {
        Reg_id = reg_id;
    }

    public String getReg_nomi() {
        return Reg_nomi;
    }

    public void setReg_nomi(String reg_nomi) {
        Reg_nomi = reg_nomi;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getNomi() {
        return Nomi;
    }

    public void setNomi(String nomi) {
        Nomi = nomi;
    }


}
