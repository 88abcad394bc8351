/*
 * Base type for JSON patch operations; each subclass names its op and edits a PatchTarget in place
 * through apply.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.annotations.SerializedName;

import so.plotline.insights.JsonPatch.JsonPointer;

public abstract class PatchOperation {

    @SerializedName("op")
    public String op;

    public JsonPointer path;

    public abstract String getOp();
    public PatchOperation() {
        this.op = getOp();
    }

    public abstract void apply(PatchTarget element);
}
