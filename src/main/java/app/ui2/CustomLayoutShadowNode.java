/*
 * A LayoutShadowNode subclass that adds nothing to inherited layout behavior.
 */
package app.ui2;

import com.facebook.react.uimanager.LayoutShadowNode;

public final class CustomLayoutShadowNode extends LayoutShadowNode {
}
