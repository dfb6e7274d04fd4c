/*
 * Defines three tag value kinds, each holding a lowercase label that toString returns and
 * fromString maps back to its constant, ignoring case.
 */
package com.pribelix.android.sdk.tracking.tag;

public enum TagType {

    STRING("string"),
    NUMERIC("numeric"),
    TIMESTAMP("timestamp");

    private String type;

    TagType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

    public static TagType fromString(String type) {
        if (type != null) {
            for (TagType tagType : TagType.values()) {
                if (type.equalsIgnoreCase(tagType.type)) {
                    return tagType;
                }
            }
        }
        // Null or unmatched input returns null, not an exception.
        return null;
    }
}
