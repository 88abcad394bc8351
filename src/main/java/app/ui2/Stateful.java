/*
 * A contract for an object that reports whether it is enabled and can apply itself.
 */
package app.ui2;

public interface Stateful {
    boolean isEnabled();

    void apply();
}
