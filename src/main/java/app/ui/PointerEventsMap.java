/*
 * Maps PointerEvents ordinals to case numbers 1 to 4 for switch statements, and ordinals not
 * listed stay 0. Each entry is guarded by its own NoSuchFieldError catch, so a constant missing
 * from the runtime enum is skipped instead of failing class initialisation.
 */
package app.ui;

import com.facebook.react.uimanager.PointerEvents;

public abstract class PointerEventsMap {

  public static final int[] $SwitchMap$com$facebook$react$uimanager$PointerEvents;

  static {
    // Sized from the runtime enum, so every ordinal it reports is in range.
    int[] ordinals = new int[PointerEvents.values().length];
    try {
      ordinals[PointerEvents.BOX_ONLY.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      ordinals[PointerEvents.BOX_NONE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      ordinals[PointerEvents.NONE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      ordinals[PointerEvents.AUTO.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$facebook$react$uimanager$PointerEvents = ordinals;
  }

}
