/*
 * Parses the entries of a composite filter from a JSON array into flat records of six nullable
 * strings. PROPERTY and OPERATOR entries share this one shape and are told apart by type.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a composite filter: a PROPERTY test (property, operator, value) or an OPERATOR
 * (logicalOperator AND/OR) joining the tests around it.
 */
public class PropertyFilter {
    public String type;
    public String property;
    public String operator;
    public String value;
    public String logicalOperator;
    public String dataType;

    public PropertyFilter(String type, String property, String operator, String value,
                          String logicalOperator, String dataType) {
        this.type = type;
        this.property = property;
        this.operator = operator;
        this.value = value;
        this.logicalOperator = logicalOperator;
        this.dataType = dataType;
    }

    /** Absent keys stay null. */
    public static List<PropertyFilter> fromJsonArray(JSONArray array) {
        List<PropertyFilter> filters = new ArrayList<>();
        // Order is kept, since an OPERATOR entry joins the tests on either side of it. Entries
        // that are not objects are skipped, and the array must not be null.
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            filters.add(new PropertyFilter(str(o, "type"), str(o, "property"), str(o, "operator"),
                    str(o, "value"), str(o, "logicalOperator"), str(o, "dataType")));
        }
        return filters;
    }

    private static String str(JSONObject o, String key) {
        // isNull is true for an absent key or a JSON null, so both become null rather than the
        // empty string that optString would give.
        return o.isNull(key) ? null : o.optString(key);
    }
}
