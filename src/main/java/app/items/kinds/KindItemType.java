package app.items.kinds;

import app.items.ItemType;

/**
 * An item type named by its kind number.
 */
public final class KindItemType extends ItemType {
  public final int kind;

  public KindItemType(int kind) {
    this.kind = kind;
  }
}
