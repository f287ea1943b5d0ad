/*
 * Holds an id, name and priority set once by the constructor; only the name can be read.
 */
package app.seltera.category;

public class AdPayload {
    private int id;
    private String name;
    private int priority;

    public AdPayload(int ID, String NAME, int priority) {
        this.id = ID;
        name = NAME;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }
}
