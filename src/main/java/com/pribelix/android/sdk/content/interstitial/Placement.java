/*
 * Fixed set of interstitial placements. Each one is tied to a human-readable label, which toString
 * returns and fromString maps back to the constant.
 */
package com.pribelix.android.sdk.content.interstitial;

public enum Placement {

    PLACEMENT_APP_OPEN ("App Open"),
    PLACEMENT_FEEDBACK ("Feedback"),
    PLACEMENT_PUSH_OPEN ("Push Open"),
    PLACEMENT_STORE_LAUNCH ("Store Launch"),
    PLACEMENT_1 ("Placement 1"),
    PLACEMENT_2 ("Placement 2"),
    PLACEMENT_3 ("Placement 3"),
    PLACEMENT_4 ("Placement 4"),
    PLACEMENT_5 ("Placement 5"),
    PLACEMENT_6 ("Placement 6"),
    PLACEMENT_7 ("Placement 7"),
    PLACEMENT_8 ("Placement 8"),
    PLACEMENT_9 ("Placement 9"),
    PLACEMENT_A ("Placement A"),
    PLACEMENT_B ("Placement B"),
    PLACEMENT_C ("Placement C"),
    PLACEMENT_D ("Placement D"),
    PLACEMENT_E ("Placement E"),
    PLACEMENT_F ("Placement F");

    private String placement;
    Placement(String placement) {
        this.placement = placement;
    }
    public String toString() { return this.placement; }
    /**
     * Matches on the label, not on the constant name, and ignores case. For example, "app open"
     * gives PLACEMENT_APP_OPEN, but "PLACEMENT_APP_OPEN" gives null.
     */
    public static Placement fromString(String placement) {
        if(placement != null) {
            for(Placement b : Placement.values()) {
                if(placement.equalsIgnoreCase(b.placement)) {
                    return b;
                }
            }
        }

        // Reached for null input or any unknown label, so callers must handle null.
        return null;
    }
}
