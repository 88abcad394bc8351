/*
 * Extends Stateful without adding any methods of its own.
 */
package app.ui2;

public interface ToggleableStateful extends Stateful {
}
