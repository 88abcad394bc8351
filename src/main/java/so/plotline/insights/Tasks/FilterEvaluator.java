/*
 * Tests an event's JSON properties against named composite filters. getMatchingNames runs
 * matchesComposite on each filter and collects the names that pass, skipping filters whose JSON is
 * malformed. matchesComposite turns each property condition into a "true" or "false" entry, keeps
 * the logical operator entries between them in their original order, and leaves the final
 * combination to FilterLogic.evaluate.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.ValueComparator;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FilterLogic;
import so.plotline.insights.Models.PropertyFilter;

public class FilterEvaluator {
    /**
     * Names come back in filter order; the list is empty when nothing matches or filters is empty.
     */
    public static ArrayList<String> getMatchingNames(ArrayList<JSONObject> filters, JSONObject event) {
        ArrayList<String> names = new ArrayList<>();

        for (JSONObject filter : filters) {
            try {
                if (matchesComposite(filter, event)) {
                    names.add(filter.getString("name"));
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return names;
    }

    public static Boolean matchesComposite(JSONObject filter, JSONObject event) throws JSONException {
        String type = filter.getString("type");
        // Any other type never matches.
        if (type.equals("COMPOSITE_CODE_EVENT")) {

            // Get list of filters to be checked
            List<PropertyFilter> filterList = PropertyFilter.fromJsonArray(filter.getJSONArray("propertyFilters"));

            // A filter without conditions matches every event.
            if (filterList.size() == 0) {
                return true;
            }

            // Collect evaluated property results and operators in order
            ArrayList<PropertyFilter> operatorsAndValues = new ArrayList<>();
            for (PropertyFilter fil : filterList) {
                // Holds the evaluated result of this property filter
                PropertyFilter fil1 = new PropertyFilter(
                        "Evaluated", null, null, null, null, null
                );

                // Entries whose type is neither PROPERTY nor OPERATOR are skipped; a null type
                // throws NullPointerException, which getMatchingNames does not catch.
                switch (fil.type) {
                    case "PROPERTY":
                        if (fil.operator == null) {
                            // A condition without an operator fails the whole filter, not just
                            // this condition.
                            return false;
                        }

                        String eventVal = null;
                        // A missing property leaves eventVal null, which makes EXISTS false and
                        // DOES_NOT_EXIST true; getString returns non-string values as text, so a
                        // number 5 is read as "5".
                        if(event.has(fil.property)) {
                            eventVal = event.getString(fil.property);
                        }

                        switch (fil.operator) {
                            case "EXISTS":
                                fil1.value = String.valueOf(eventVal != null); break;
                            case "DOES_NOT_EXIST":
                                fil1.value = String.valueOf(eventVal == null); break;
                            case "EQUALS":
                                // Exact, case-sensitive string comparison; both EQUALS and
                                // NOT_EQUALS are false when the property is missing.
                                fil1.value = String.valueOf(eventVal != null && eventVal.equals(fil.value)); break;
                            case "NOT_EQUALS":
                                fil1.value = String.valueOf(eventVal != null && !eventVal.equals(fil.value)); break;
                            case "LESS_THAN":
                                // The ordering operators need both values and use only the sign of
                                // ValueComparator.compare.
                                fil1.value = String.valueOf(eventVal != null && fil.value != null && ValueComparator.compare(eventVal, fil.value) < 0); break;
                            case "LESS_THAN_OR_EQUALS":
                                fil1.value = String.valueOf(eventVal != null && fil.value != null && ValueComparator.compare(eventVal, fil.value) <= 0); break;
                            case "GREATER_THAN":
                                fil1.value = String.valueOf(eventVal != null && fil.value != null && ValueComparator.compare(eventVal, fil.value) > 0); break;
                            case "GREATER_THAN_OR_EQUALS":
                                fil1.value = String.valueOf(eventVal != null && fil.value != null && ValueComparator.compare(eventVal, fil.value) >= 0); break;
                            case "CONTAINS":
                                // String.contains is case-sensitive: "Premium" contains "mium" but
                                // not "MIUM".
                                fil1.value = String.valueOf(eventVal != null && fil.value != null && eventVal.contains(fil.value)); break;
                            case "DOES_NOT_CONTAIN":
                                fil1.value = String.valueOf(eventVal != null && fil.value != null && !eventVal.contains(fil.value)); break;
                            case "IS_ONE_OF":
                                if(fil.value == null || eventVal == null) {
                                    fil1.value = String.valueOf(false); break;
                                }
                                // The list is split on commas without trimming: with "red,blue" an
                                // event value "blue" matches, but with "red, blue" the second item
                                // is " blue" and does not.
                                List<String> stringList = Arrays.asList(fil.value.split(","));
                                fil1.value = String.valueOf(eventVal != null && fil.value != null && stringList.contains(eventVal)); break;
                            case "IS_NOT_ONE_OF":
                                // Unlike NOT_EQUALS and DOES_NOT_CONTAIN, a missing property or
                                // value here yields true.
                                if(fil.value == null || eventVal == null) {
                                    fil1.value = String.valueOf(true); break;
                                }
                                List<String> stringList1 = Arrays.asList(fil.value.split(","));
                                fil1.value = String.valueOf(eventVal != null && fil.value != null && !stringList1.contains(eventVal)); break;
                            case "REGEX_MATCH":
                                if(fil.value == null || eventVal == null) {
                                    fil1.value = String.valueOf(false); break;
                                } else {
                                    try {
                                        // matches needs the whole value to fit, so pattern "ab"
                                        // fails on "abc"; an invalid pattern yields false instead
                                        // of an exception.
                                        Pattern pattern = Pattern.compile(fil.value);
                                        fil1.value = String.valueOf(pattern.matcher(eventVal).matches());
                                    } catch (Exception e) {
                                        fil1.value = String.valueOf(false);
                                    }
                                }
                                break;
                            default:
                                // An operator string not listed above counts as satisfied.
                                fil1.value = String.valueOf(true); break;
                        }
                        operatorsAndValues.add(fil1);
                        break;

                    case "OPERATOR":
                        if (fil.logicalOperator == null) {
                            return false;
                        }
                        // Operator entries are passed through unchanged, keeping their place
                        // between the evaluated results.
                        operatorsAndValues.add(fil);
                        break;
                }
            }

            // Combine the evaluated results with the operators
            return FilterLogic.evaluate(operatorsAndValues);
        }
        return false;
    }
}
