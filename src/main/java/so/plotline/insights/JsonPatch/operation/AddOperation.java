/*
 * Adds a JSON value into a Gson tree at the place named by a JSON pointer, as the "add" patch
 * operation. apply resolves the pointer's parent container, then either sets a member on an object
 * or inserts into an array so that later elements shift right; any other parent is left unchanged.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

import so.plotline.insights.JsonPatch.JsonPointer;

public class AddOperation  extends PatchOperation{
    @SerializedName("value")
    public JsonElement value;

    public AddOperation(JsonPointer path, JsonElement value){
        super();
        this.value = value;
        this.path = path;
    }

    @Override
    public String getOp() {
        return "add";
    }

    @Override
    public void apply(PatchTarget target) {
        JsonElement tree = target.getElement();
        JsonElement objectToBeModified = this.path.getParent().resolve(tree);

        if (objectToBeModified.isJsonObject()) {
            // On an object, an existing member with the same name is replaced by the new value.
            objectToBeModified.getAsJsonObject().add(this.path.getLastToken(), this.value);
        } else if (objectToBeModified.isJsonArray()) {
            JsonArray array = objectToBeModified.getAsJsonArray();
            // "-" means append, so for a three-element array the index is 3; any other token must
            // parse as an integer or Integer.valueOf throws NumberFormatException.
            int index = this.path.getLastToken().equals("-") ? array.size() : Integer.valueOf(this.path.getLastToken());

            // The array is drained into a list so the value can be inserted at the index and then
            // re-appended in order; for example [a,b] with token 1 becomes [a,value,b].
            ArrayList<JsonElement> temp = new ArrayList<>();
            Iterator<JsonElement> origIterator = array.iterator();
            while (origIterator.hasNext()) {
                JsonElement e = origIterator.next();
                origIterator.remove();
                temp.add(e);
            }
            temp.add(index, this.value);
            for (JsonElement e : temp) {
                array.add(e);
            }
        }
    }
}
