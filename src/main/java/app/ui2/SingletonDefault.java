/*
 * An IntTagBase subclass passing 0 to its parent, with a shared INSTANCE created when the class
 * loads.
 */
package app.ui2;

import app.common.IntTagBase;

public final class SingletonDefault extends IntTagBase {
    public static final SingletonDefault INSTANCE = new SingletonDefault();

    public SingletonDefault() {
        super(0);
    }
}
