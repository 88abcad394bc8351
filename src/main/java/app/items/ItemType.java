package app.items;

/**
 * An entry of app.ui.ItemTypeTable.
 */
public abstract class ItemType {
}
