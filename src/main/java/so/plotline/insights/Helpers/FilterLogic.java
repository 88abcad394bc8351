package so.plotline.insights.Helpers;

import java.util.ArrayList;

import so.plotline.insights.Models.PropertyFilter;

/**
 * Combines evaluated filter results ("true"/"false" in value) with the OPERATOR entries between
 * them. AND binds tighter than OR; two results with no operator between them are joined by AND.
 */
public class FilterLogic {
    public static Boolean evaluate(ArrayList<PropertyFilter> operatorsAndValues) {
        boolean anyGroup = false;
        boolean group = true;
        boolean groupStarted = false;
        for (PropertyFilter f : operatorsAndValues) {
            if ("OPERATOR".equals(f.type)) {
                if ("OR".equalsIgnoreCase(f.logicalOperator) && groupStarted) {
                    anyGroup |= group;
                    group = true;
                    groupStarted = false;
                }
            } else {
                group &= Boolean.parseBoolean(f.value);
                groupStarted = true;
            }
        }
        if (groupStarted) anyGroup |= group;
        return anyGroup || !hasValues(operatorsAndValues);
    }

    private static boolean hasValues(ArrayList<PropertyFilter> list) {
        for (PropertyFilter f : list) {
            if (!"OPERATOR".equals(f.type)) return true;
        }
        return false;
    }
}
