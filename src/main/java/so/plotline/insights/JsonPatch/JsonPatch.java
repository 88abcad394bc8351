/*
 * Holds an ordered list of patch operations built from a JSON array of objects with op, path and,
 * depending on the op, value or from, and applies them in order to a deep copy of a Gson element,
 * leaving the source unchanged. Converting the patch back to a string goes through Gson with an
 * adapter for JsonPointer.
 */
package so.plotline.insights.JsonPatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.LinkedList;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.JsonPatch.gson.JsonPointerAdapter;
import so.plotline.insights.JsonPatch.operation.AddOperation;
import so.plotline.insights.JsonPatch.operation.MoveOperation;
import so.plotline.insights.JsonPatch.operation.PatchOperation;
import so.plotline.insights.JsonPatch.operation.PatchTarget;
import so.plotline.insights.JsonPatch.operation.RemoveOperation;
import so.plotline.insights.JsonPatch.operation.ReplaceOperation;

/**
 * A JSON Patch is a list of operations to be applied to a json document
 */
@Instrumented
public class JsonPatch extends LinkedList<PatchOperation> {
    /**
     * Applies all operations to a copy of the given element and returns the result
     */
    public JsonElement apply(JsonElement source) {
        // deep copy and wrap with PatchTarget
        JsonElement copy = new JsonParser().parse(source.toString());
        PatchTarget target = new PatchTarget(copy);

        // Operations run in list order and each one sees the changes made before it; an exception
        // from any of them stops the rest and reaches the caller, since apply catches nothing.
        for (PatchOperation op : this) {
            op.apply(target);
        }
        return target.getElement();
    }

    /**
     * Input that is not an array of objects, or that lacks op or path, or a from on a move, is
     * logged and makes the whole parse return null rather than a partial patch.
     */
    public static JsonPatch parse2(String serialized) {
        try {
            JsonPatch patch = new JsonPatch();
            for (JsonElement op : new JsonParser().parse(serialized).getAsJsonArray()) {
                String type = op.getAsJsonObject().getAsJsonPrimitive("op").getAsString();
                JsonPointer path = new JsonPointer(op.getAsJsonObject().getAsJsonPrimitive("path").getAsString());

                // Op names other than add, remove, replace and move are skipped without an error,
                // though their path has already been parsed.
                switch (type) {
                    // adding element
                    case "add":
                        // A missing value is not an error here; get returns null and the operation
                        // is built with it.
                        JsonElement value = op.getAsJsonObject().get("value");
                        patch.add(new AddOperation(path, value));
                        break;
                    case "remove":
                        patch.add(new RemoveOperation(path));
                        break;
                    case "replace":
                        value = op.getAsJsonObject().get("value");
                        patch.add(new ReplaceOperation(path, value));
                        break;
                    case "move":
                        JsonPointer from = new JsonPointer(op.getAsJsonObject().getAsJsonPrimitive("from").getAsString());
                        // The source pointer comes first, then the destination path.
                        patch.add(new MoveOperation(from, path));
                        break;
                }
            }
            return patch;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    @Override
    public String toString() {
        GsonBuilder b = new GsonBuilder();
        // Registers the adapter so JsonPointer fields are written by it rather than by Gson's
        // default reflective form.
        b.registerTypeAdapter(JsonPointer.class, new JsonPointerAdapter());

        Gson g = b.create();

        if (null == g) {
            return g.toJson(this);
        }
        return GsonInstrumentation.toJson(g, this);
    }
}
