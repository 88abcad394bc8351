package so.plotline.insights.JsonPatch;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class to store a JSON Pointer
 */
public class JsonPointer {
	public List<String> tokens;

	public JsonPointer(String str) {
       	tokens = new ArrayList<>(Arrays.asList(str.split("/")));
       	// remove blank token in first place (as the first character is a /, split()
        // adds a "" in the first place)
		if (tokens.size() > 0) {
			tokens.remove(0);
		}
		for (int i = 0; i < tokens.size(); i++) {
			tokens.set(i, tokens.get(i).replace("~1", "/").replace("~0", "~"));
		}
	}

	public JsonPointer(List<String> parts) {
		tokens = new ArrayList<>(parts);
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) { return false; }
		if (!(other instanceof JsonPointer)) { return false; }
		JsonPointer otherPointer = (JsonPointer) other;
		if (otherPointer.tokens.size() != this.tokens.size()) { return false; }

		boolean result = true;
		for (int i = 0; i < tokens.size(); i++) {
			result = result && tokens.get(i).equals(otherPointer.tokens.get(i));
		}
		return result;
	}

	@Override
	public String toString() {
		if (tokens.size() == 0) {
			return "/";
		}

		StringBuilder builder = new StringBuilder();
		for (String token : tokens) {
			builder.append("/");
			builder.append(token.replace("~", "~0").replace("/", "~1"));
		}
		return builder.toString();
	}

	/**
     * Find the node in the object tree corresponding to the JSON Pointer
	 * @param root Root of object tree for which we want to find the node
     * @return the corresponding JsonElement in the tree
	 */
	public JsonElement resolve(JsonElement root) {
		JsonElement current = root;
        for (String token : tokens) {
			if (current.isJsonObject()) {
			    current = current.getAsJsonObject().get(token);
			} else if (current.isJsonArray()) {
				current = current.getAsJsonArray().get(Integer.parseInt(token));
			}
		}
		return current;
	}

	public JsonPointer getParent() {
		if (tokens.size() == 0) {
			return this;
		}
		return new JsonPointer(tokens.subList(0, tokens.size() - 1));
	}

    /**
     * Get the last part of the path
     */
	public String getLastToken() {
		if (tokens.size() == 0) {
			return null;
		}
        return tokens.get(tokens.size() - 1);
	}
}
