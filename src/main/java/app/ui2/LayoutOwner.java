package app.ui2;

/**
 * The owner that a DrawState is built for.
 */
public final class LayoutOwner {
}
