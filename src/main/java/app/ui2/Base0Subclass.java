/*
 * An IntTagBase subclass whose constructor always passes 0 to its parent.
 */
package app.ui2;

import app.common.IntTagBase;

public final class Base0Subclass extends IntTagBase {
    public Base0Subclass() {
        super(0);
    }
}
