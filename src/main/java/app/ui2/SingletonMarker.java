/*
 * An IntTagBase subclass passing 0 to its parent, with a shared INSTANCE created when the class
 * loads.
 */
package app.ui2;

import app.common.IntTagBase;

public final class SingletonMarker extends IntTagBase {
    public static final SingletonMarker INSTANCE = new SingletonMarker();

    public SingletonMarker() {
        super(0);
    }
}
