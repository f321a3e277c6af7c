/*
 * Pairs each verification type with a lowercase name and an integer code, and maps a code back to
 * its constant.
 */
package com.eltevel.usersrv.model;

public enum VerifyType {
    NONE("none", 0),
    PERSON("person", 1),
    ORG("org", 2);
    private String vtypeName;
    private int vtypeValue;

    VerifyType(String name, int value) {
        vtypeName = name;
        vtypeValue = value;
    }

    public String getVtypeName() {
        return vtypeName;
    }

    public int getVtypeValue() {
        return vtypeValue;
    }

    public static VerifyType extractByVtypeValue(int value) {
        for (VerifyType type : VerifyType.values()) {
            if (type.vtypeValue == value) {
                return type;
            }
        }

        // Unknown codes such as 5 fall back to NONE, the same result as code 0.
        return NONE;
    }
}
