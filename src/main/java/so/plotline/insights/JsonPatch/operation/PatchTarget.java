/*
 * Mutable holder for the tree being patched, so an operation can swap the root itself, as replace
 * does.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;

public class PatchTarget {
    public JsonElement element;

    public PatchTarget(JsonElement element) {
        this.element = element;
    }

    public JsonElement getElement() {
        return element;
    }

    public void setElement(JsonElement element) {
        this.element = element;
    }
}
