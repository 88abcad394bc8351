package app.common;

/**
 * Base of the ui2 singletons: keeps the int that each subclass passes to it.
 */
public class IntTagBase {
    public final int tag;

    public IntTagBase(int tag) {
        this.tag = tag;
    }
}
