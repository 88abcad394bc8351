/*
 * Subclass of CoreComponent; both constructors call the superclass constructor with 0.
 */
package app.base;

import app.core.CoreComponent;

public class BaseComponent extends CoreComponent {

  public BaseComponent() {
    super(0);
  }

  public BaseComponent(int kind) {
    super(0);
  }

}
