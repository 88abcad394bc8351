/*
 * Moves a value inside a Gson tree from the "from" pointer to the "path" pointer. apply resolves
 * the value and both parent containers against the tree before changing anything. It then deletes
 * the value at the source and inserts it at the destination, using the same drain-and-reinsert
 * step as the add operation.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Iterator;

import so.plotline.insights.JsonPatch.JsonPointer;

public class MoveOperation extends PatchOperation {
    public final JsonPointer from;

    public MoveOperation(JsonPointer from, JsonPointer path) {
        super();
        this.path = path;
        this.from = from;
    }

    @Override
    public String getOp() {
        return "move";
    }

    @Override
    public void apply(PatchTarget target) {
        JsonElement tree = target.getElement();
        // The moved element is captured before removal, so the reference is still available to
        // insert after it leaves its source container.
        JsonElement originalObject = from.resolve(tree);
        JsonElement fromContainer = this.from.getParent().resolve(tree);
        // Both containers are resolved before the removal, so when source and destination share an
        // array the destination index applies to the shortened array; [a,b,c] moved from /1 to /2
        // becomes [a,c] and then [a,c,b].
        JsonElement pathContainer = this.path.getParent().resolve(tree);

        if (fromContainer.isJsonObject()) {
            fromContainer.getAsJsonObject().remove(from.getLastToken());
        } else if (fromContainer.isJsonArray()) {
            JsonArray replaceArray = fromContainer.getAsJsonArray();
            int index = this.from.getLastToken().equals("-") ? replaceArray.size() : Integer.valueOf(this.from.getLastToken());

            // Removing at the index shifts later elements left by one.
            replaceArray.remove(index);
        }

        if (pathContainer.isJsonObject()) {
            pathContainer.getAsJsonObject().add(this.path.getLastToken(), originalObject);
        } else if (pathContainer.isJsonArray()) {
            JsonArray array = pathContainer.getAsJsonArray();
            int index = this.path.getLastToken().equals("-") ? array.size() : Integer.valueOf(this.path.getLastToken());

            // Elements are taken out into a list, the moved value is inserted at the index, and
            // everything is appended back in order.
            ArrayList<JsonElement> temp = new ArrayList<>();
            Iterator<JsonElement> origIterator = array.iterator();
            while (origIterator.hasNext()) {
                JsonElement e = origIterator.next();
                origIterator.remove();
                temp.add(e);
            }
            temp.add(index, originalObject);
            for (JsonElement e : temp) {
                array.add(e);
            }
        }
    }
}
