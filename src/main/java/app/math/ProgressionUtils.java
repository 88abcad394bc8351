/*
 * Computes the last element of an integer arithmetic progression from first towards last with a
 * nonzero step, using remainders normalised to the range 0 to step - 1.
 */
package app.math;

public abstract class ProgressionUtils {

    public static final C7.b defaultInstance = new C7.b(0);

    // Last element reached from first towards last with the given step.
    public static final int lastProgressionValue(int first, int last, int step) {
        // The remainder terms are shifted into 0 to step - 1 because Java's % keeps the sign of
        // the dividend. For example, with first 0, last 10 and step 3: 10 mod 3 is 1 and 0 mod 3
        // is 0, so diff is 1 and the result is 9.
        if (step > 0) {
            if (first >= last) {
                return last;
            }
            int positiveStep = step;
            int lastRem = last % positiveStep;
            int lastMod = lastRem < 0 ? lastRem + positiveStep : lastRem;
            int firstRem = first % positiveStep;
            int diff = (lastMod - (firstRem < 0 ? firstRem + positiveStep : firstRem)) % positiveStep;
            return last - (diff < 0 ? diff + positiveStep : diff);
        }
        // Only a zero step reaches this test, so zero is rejected before any division by it.
        if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        }
        if (first <= last) {
            return last;
        }
        int negativeStep = -step;
        int firstRem = first % negativeStep;
        int firstMod = firstRem < 0 ? firstRem + negativeStep : firstRem;
        int lastRem = last % negativeStep;
        int diff = (firstMod - (lastRem < 0 ? lastRem + negativeStep : lastRem)) % negativeStep;
        // For a negative step the offset is added instead. For example, with first 10, last 0 and
        // step -3: 10 mod 3 is 1 and 0 mod 3 is 0, so diff is 1 and the result is 1, matching 10,
        // 7, 4, 1.
        return (diff < 0 ? diff + negativeStep : diff) + last;
    }
}
