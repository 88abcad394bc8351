/*
 * Deletes the object member or array element named by the pointer's last token, after resolving
 * the pointer's parent container. Parents that are neither object nor array are left untouched.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import so.plotline.insights.JsonPatch.JsonPointer;

public class RemoveOperation extends PatchOperation {
    public RemoveOperation(JsonPointer path) {
        super();
        this.path = path;
    }

    @Override
    public String getOp() {
        return "remove";
    }

    @Override
    public void apply(PatchTarget target) {
        JsonElement element = target.getElement();
        JsonElement container = this.path.getParent().resolve(element);

        if (container.isJsonObject()) {
            container.getAsJsonObject().remove(this.path.getLastToken());
        } else if (container.isJsonArray()) {
            JsonArray array = container.getAsJsonArray();
            // A numeric token picks the element; a non-numeric token other than "-" makes
            // Integer.valueOf throw NumberFormatException.
            int index = this.path.getLastToken().equals("-") ? array.size() : Integer.valueOf(this.path.getLastToken());

            // Later elements shift left; for example [a,b,c] with token 0 becomes [b,c].
            array.remove(index);
        }
    }
}
