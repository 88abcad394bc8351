package app.core;

/**
 * Base of app.base.BaseComponent: keeps the kind that the subclass passes to it.
 */
public class CoreComponent {
  public final int kind;

  public CoreComponent(int kind) {
    this.kind = kind;
  }
}
