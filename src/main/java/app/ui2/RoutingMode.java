package app.ui2;

/**
 * Routing modes that RoutingModeMap switches on; PUSH is the one it names.
 */
public enum RoutingMode {
    PUSH
}
