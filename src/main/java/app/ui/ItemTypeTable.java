/*
 * Holds one shared array of nine KindItemType instances. Array index and kind differ, so index 0
 * holds kind 4 and index 8 holds kind 1.
 */
package app.ui;

import app.items.ItemType;
import app.items.kinds.KindItemType;

public abstract class ItemTypeTable {

  public static final ItemType[] types = new ItemType[] {
    new KindItemType(4),
    new KindItemType(8),
    new KindItemType(2),
    new KindItemType(5),
    new KindItemType(6),
    new KindItemType(7),
    new KindItemType(0),
    new KindItemType(3),
    new KindItemType(1)
  };
}
