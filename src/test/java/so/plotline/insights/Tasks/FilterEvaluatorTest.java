/*
 * Checks FilterEvaluator on composite code-event filters built from JSON by small helpers. prop
 * makes a PROPERTY test, op makes a logical OPERATOR, and composite puts them in order under a
 * name in propertyFilters. getMatchingNames returns the names of the composites an event's
 * properties satisfy, and matchesComposite tests a single one.
 */
package so.plotline.insights.Tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Composite event filters: property tests, numeric comparison and AND/OR logic. */
@RunWith(RobolectricTestRunner.class)
public class FilterEvaluatorTest {

    private static JSONObject prop(String property, String operator, String value) throws Exception {
        return new JSONObject().put("type", "PROPERTY").put("property", property).put("operator", operator).put("value", value);
    }

    private static JSONObject op(String logical) throws Exception {
        return new JSONObject().put("type", "OPERATOR").put("logicalOperator", logical);
    }

    private static JSONObject composite(String name, JSONObject... filters) throws Exception {
        return new JSONObject().put("type", "COMPOSITE_CODE_EVENT").put("name", name)
                .put("propertyFilters", new JSONArray(Arrays.asList(filters)));
    }

    @Test
    public void matchingNamesFollowPropertyTestsAndLogic() throws Exception {
        // amount is stored as the string "10", so GREATER_THAN must compare it as a number to
        // pass.
        JSONObject event = new JSONObject().put("plan", "pro").put("amount", "10");
        // amount 10 > 9 only as numbers; "plan = free OR amount > 9 AND plan = pro" is true with AND first.
        JSONObject numeric = composite("numeric", prop("amount", "GREATER_THAN", "9"));
        JSONObject orAnd = composite("orAnd", prop("plan", "EQUALS", "free"), op("OR"),
                prop("amount", "GREATER_THAN", "9"), op("AND"), prop("plan", "EQUALS", "pro"));
        // The event has no city, so EXISTS fails and so does the AND, which leaves "and" out of
        // the result.
        JSONObject and = composite("and", prop("plan", "EQUALS", "pro"), op("AND"), prop("city", "EXISTS", null));

        ArrayList<String> names = FilterEvaluator.getMatchingNames(
                new ArrayList<>(Arrays.asList(numeric, orAnd, and)), event);

        // Names come back in the order of the input list.
        assertEquals(Arrays.asList("numeric", "orAnd"), names);
    }

    @Test
    public void malformedEntriesFailTheCompositeOrAreSkipped() throws Exception {
        JSONObject event = new JSONObject().put("plan", "pro");
        // A PROPERTY without an operator or an OPERATOR without a logicalOperator makes the
        // composite false; an empty filter list is true; a type other than COMPOSITE_CODE_EVENT is
        // false.
        assertFalse(FilterEvaluator.matchesComposite(composite("x", new JSONObject().put("type", "PROPERTY").put("property", "plan")), event));
        assertFalse(FilterEvaluator.matchesComposite(composite("x", new JSONObject().put("type", "OPERATOR")), event));
        assertTrue(FilterEvaluator.matchesComposite(composite("x"), event));
        assertFalse(FilterEvaluator.matchesComposite(new JSONObject().put("type", "OTHER").put("name", "y"), event));
        // A filter without a name is logged and skipped.
        assertEquals(0, FilterEvaluator.getMatchingNames(
                new ArrayList<>(Arrays.asList(new JSONObject().put("type", "COMPOSITE_CODE_EVENT").put("propertyFilters", new JSONArray()))), event).size());
    }
}
