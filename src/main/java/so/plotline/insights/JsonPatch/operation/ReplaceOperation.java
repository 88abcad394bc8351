/*
 * Overwrites the value at a JSON pointer inside a Gson tree, as the "replace" patch operation.
 * apply resolves the parent, sets an object member or an array slot, and when the parent is
 * neither object nor array it replaces the whole root held by the PatchTarget.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import so.plotline.insights.JsonPatch.JsonPointer;

public class ReplaceOperation extends PatchOperation {
    @SerializedName("value")
    public JsonElement value;

    public ReplaceOperation(JsonPointer path, JsonElement value) {
        super();
        this.path = path;
        this.value = value;
    }

    @Override
    public String getOp() {
        return "replace";
    }

    @Override
    public void apply(PatchTarget target) {
        JsonElement tree = target.getElement();
        JsonElement replaceObject = this.path.getParent().resolve(tree);
        if (replaceObject.isJsonObject()) {
            // Sets the member on an object, adding it if it is absent.
            replaceObject.getAsJsonObject().add(this.path.getLastToken(), this.value);
        } else if (replaceObject.isJsonArray()) {
            JsonArray replaceArray = replaceObject.getAsJsonArray();
            int pos = this.path.getLastToken().equals("-") ? replaceArray.size() : Integer.valueOf(this.path.getLastToken());
            // An index inside the array overwrites that slot; an index at or past the end,
            // including "-", appends instead, so [a,b] with token 5 becomes [a,b,value].
            if (pos < replaceArray.size()) {
                replaceArray.set(pos, this.value);
            } else {
                replaceArray.add(this.value);
            }
        } else {
            // Case that replace operation operate to root
            target.setElement(this.value);
        }
    }
}
