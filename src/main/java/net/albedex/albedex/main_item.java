/*
 * Holds the data for one list row made of two pictures: a left one in the plain fields and a right
 * one in the fields ending in 2. It has no logic of its own and is only filled through the
 * constructor or setters and read through getters. main_item_adapter reads it to choose each
 * side's image file, grey filter, percentage and progress bar.
 */
package net.albedex.albedex;

public class main_item {

    /**
     * The adapter builds file names from name, such as name + "_my.png", and treats an empty name2
     * as no right picture.
     */
    private String name;
    private String opis;
    /**
     * The adapter tests visible, download and work as 0 or 1 flags: download 1 loads a stored
     * file, and work 1 picks the own-work file and shows the percentage.
     */
    private int visible;
    private int download;
    private int work;
    /**
     * ids is what a tap on this side writes to First5.ids; id and id2 go to First.tek_l_id and
     * First.tek_r_id.
     */
    private int ids;
    /**
     * colors is shown as the value of the side's progress bar.
     */
    private int colors;
    private int id;
    private int id2;
    /**
     * pix_ok and pix_all give the shown percentage pix_ok × 100 / pix_all, which the adapter
     * computes only when pix_all is not 0.
     */
    private int pix_ok;
    private int pix_all;
    private int pix_ok2;
    private int pix_all2;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpis() {
        return opis;
    }

    public void setOpis(String opis) {
        this.opis = opis;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public int getColors() {
        return colors;
    }

    public void setColors(int colors) {
        this.colors = colors;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId2() {
        return id2;
    }

    public void setId2(int id2) {
        this.id2 = id2;
    }

    public int getPix_ok() {
        return pix_ok;
    }

    public void setPix_ok(int pix_ok) {
        this.pix_ok = pix_ok;
    }

    public int getPix_all() {
        return pix_all;
    }

    public void setPix_all(int pix_all) {
        this.pix_all = pix_all;
    }

    public int getPix_ok2() {
        return pix_ok2;
    }

    public void setPix_ok2(int pix_ok2) {
        this.pix_ok2 = pix_ok2;
    }

    public int getPix_all2() {
        return pix_all2;
    }

    public void setPix_all2(int pix_all2) {
        this.pix_all2 = pix_all2;
    }

    public int getWork() {
        return work;
    }

    public void setWork(int work) {
        this.work = work;
    }

    public int getIds() {
        return ids;
    }

    public void setIds(int ids) {
        this.ids = ids;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getOpis2() {
        return opis2;
    }

    public void setOpis2(String opis2) {
        this.opis2 = opis2;
    }

    public int getVisible2() {
        return visible2;
    }

    public void setVisible2(int visible2) {
        this.visible2 = visible2;
    }

    public int getDownload2() {
        return download2;
    }

    public void setDownload2(int download2) {
        this.download2 = download2;
    }

    public int getColors2() {
        return colors2;
    }

    public void setColors2(int colors2) {
        this.colors2 = colors2;
    }

    public int getWork2() {
        return work2;
    }

    public void setWork2(int work2) {
        this.work2 = work2;
    }

    public int getIds2() {
        return ids2;
    }

    public void setIds2(int ids2) {
        this.ids2 = ids2;
    }

    /**
     * The right picture's fields are declared after their accessors and mirror the left ones one
     * for one; id2 and the pix_…2 counts are declared above.
     */
    private String name2;
    private String opis2;
    private int visible2;
    private int download2;
    private int work2;
    private int ids2;
    private int colors2;

    /**
     * Argument order differs from the field declarations. For each side it runs id, name, opis,
     * visible, download, colors, work, ids, pix_ok, pix_all, with the left side first. Swapping
     * two int arguments still compiles, so callers must keep this order.
     */
    public main_item (int id, String name, String opis, int visible, int download,
                      int colors, int work, int ids, int pix_ok, int pix_all,
                      int id2, String name2, String opis2, int visible2, int download2,
                      int colors2, int work2, int ids2, int pix_ok2, int pix_all2){
        this.id=id;
        this.name = name;
        this.opis = opis;
        this.visible = visible;
        this.download = download;
        this.colors = colors;
        this.work = work;
        this.ids = ids;
        this.id2=id2;
        this.name2 = name2;
        this.opis2 = opis2;
        this.visible2 = visible2;
        this.download2 = download2;
        this.colors2 = colors2;
        this.work2 = work2;
        this.ids2 = ids2;
        // The counters are assigned last, but each goes to its own field, so the order of
        // assignment has no effect.
        this.pix_all = pix_all;
        this.pix_all2 = pix_all2;
        this.pix_ok = pix_ok;
        this.pix_ok2 = pix_ok2;
    }
}
