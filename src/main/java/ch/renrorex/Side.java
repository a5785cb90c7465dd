package ch.renrorex;

/**
 * Body side of a service or tarpo: left, right, both, none given, or not recognised.
 */
public enum Side {
    L,
    R,
    B,
    NONE,
    UNKNOWN;

    /**
     * Null or blank gives NONE; L, R and B in any case give that side; anything else UNKNOWN.
     */
    public static Side fromString(String side) {
        if (side == null || side.trim().isEmpty()) {
            return NONE;
        }
        switch (side.trim().toUpperCase()) {
            case "L":
                return L;
            case "R":
                return R;
            case "B":
                return B;
            default:
                return UNKNOWN;
        }
    }
}
