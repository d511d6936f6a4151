/*
 * Stand-in for the Corona engine's com.ansca.corona.permissions.PermissionsSettings: what a
 * permission request asks for.
 */
package com.ansca.corona.permissions;

public class PermissionsSettings {
    private final String permission;
    private boolean serviced;

    public PermissionsSettings(String permission) {
        this.permission = permission;
    }

    String getPermission() {
        return permission;
    }

    public void markAsServiced() {
        serviced = true;
    }
}
