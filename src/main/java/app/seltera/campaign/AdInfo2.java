/*
 * Carries an ad entry's id, label, type and URL; the no-argument constructor leaves them at 0 or
 * null, and only label and type can be read.
 */
package app.seltera.campaign;

public class AdInfo2 {
    private int id;
    private String label;
    private int type;
    private String url;

    public AdInfo2() {

    }

    public AdInfo2(int aid, String lbl, int typ, String url) {
        this.id = aid;
        this.label = lbl;
        this.type = typ;
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }
}
