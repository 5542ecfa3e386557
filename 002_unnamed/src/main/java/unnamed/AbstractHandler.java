/*
 * Base RecordFilter that stores an int type and an item list for subclasses.
 */
package unnamed;

import java.util.ArrayList;

public abstract class AbstractHandler implements RecordFilter {
    protected int type;
    protected ArrayList items;

    public AbstractHandler(final int type, final ArrayList items) {
        this.type = type;
        this.items = items;
    }
}
