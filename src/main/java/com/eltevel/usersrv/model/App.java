/*
 * Resolves a name to an App constant ignoring case; unmatched or null names fall back to other.
 */
package com.eltevel.usersrv.model;

public enum App {
    ums, other;

    public static App extractByName(String name) {
        for (App app : App.values()) {
            if (app.name().equalsIgnoreCase(name)) {
                return app;
            }
        }
        return other;
    }
}
