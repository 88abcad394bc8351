/*
 * Lets Gson carry a JsonPointer as a plain JSON string instead of an object with fields, with the
 * pointer's toString and string constructor doing the conversion both ways.
 */
package so.plotline.insights.JsonPatch.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import so.plotline.insights.JsonPatch.JsonPointer;

/**
 * Writes a JsonPointer as its string form ("/a/0/b") and reads it back.
 */
public class JsonPointerAdapter implements JsonSerializer<JsonPointer>, JsonDeserializer<JsonPointer> {
    @Override
    public JsonElement serialize(JsonPointer src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    @Override
    public JsonPointer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A JSON object or JSON null element makes getAsString throw rather than yield a pointer.
        return new JsonPointer(json.getAsString());
    }
}
