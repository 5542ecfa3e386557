/*
 * Holds one mutable boolean, false until setFlag changes it.
 */
package unnamed;

public class FlagHolder {

    private boolean _flag = false;

    public final boolean getFlag() {
        return _flag;
    }

    public final void setFlag(final boolean flag) {
        _flag = flag;
    }
    
}
