package app.ui2;

public abstract class RoutingModeMap {
    public static final int[] $SwitchMap$app$ui2$RoutingMode;

    static {
        // Indexed by enum ordinal; entries left at 0 take a switch's default branch.
        int[] map = new int[RoutingMode.values().length];
        try {
            // Reading the constant fails if it no longer exists in the enum; PUSH's slot maps to case 1.
            map[RoutingMode.PUSH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$ui2$RoutingMode = map;
    }
}
