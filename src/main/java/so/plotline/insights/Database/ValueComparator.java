package so.plotline.insights.Database;

/** Orders two stored values: as numbers when both are numbers, else as text. */
public class ValueComparator {
    public static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
