package so.plotline.insights.JsonPatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonPatchTest {

    private static JsonElement json(String s) {
        return JsonParser.parseString(s);
    }

    @Test
    public void appliesEachOperationToACopy() {
        JsonElement doc = json("{\"a\":1,\"list\":[1,2,3],\"obj\":{\"k\":\"v\"}}");
        JsonPatch patch = JsonPatch.parse2("["
                + "{\"op\":\"add\",\"path\":\"/list/1\",\"value\":9},"
                + "{\"op\":\"add\",\"path\":\"/list/-\",\"value\":4},"
                + "{\"op\":\"remove\",\"path\":\"/a\"},"
                + "{\"op\":\"replace\",\"path\":\"/obj/k\",\"value\":\"w\"},"
                + "{\"op\":\"move\",\"from\":\"/obj\",\"path\":\"/moved\"}]");

        JsonElement result = patch.apply(doc);

        assertEquals(json("{\"list\":[1,9,2,3,4],\"moved\":{\"k\":\"w\"}}"), result);
        // the source document is left as it was
        assertEquals(json("{\"a\":1,\"list\":[1,2,3],\"obj\":{\"k\":\"v\"}}"), doc);
        // the serialized patch (pointers written by JsonPointerAdapter) parses back to the same patch
        assertEquals(result, JsonPatch.parse2(patch.toString()).apply(doc));
    }

    @Test
    public void badPointerIsRefused() {
        JsonElement doc = json("{\"list\":[1,2]}");
        // a pointer through a member that does not exist
        JsonPatch missing = JsonPatch.parse2("[{\"op\":\"add\",\"path\":\"/nope/x\",\"value\":1}]");
        assertThrows(NullPointerException.class, () -> missing.apply(doc));
        // an array step that is not an index
        JsonPatch notIndex = JsonPatch.parse2("[{\"op\":\"remove\",\"path\":\"/list/first\"}]");
        assertThrows(NumberFormatException.class, () -> notIndex.apply(doc));
        assertEquals(json("{\"list\":[1,2]}"), doc);
        // an operation without a path is not parsed at all
        assertNull(JsonPatch.parse2("[{\"op\":\"remove\"}]"));
    }
}
