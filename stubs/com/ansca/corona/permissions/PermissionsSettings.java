/*
 * Stand-in for the Corona engine's com.ansca.corona.permissions.PermissionsSettings: what a
 * permission request asks for.
 */
package com.ansca.corona.permissions;

public class PermissionsSettings {
    private final String permission;

    public PermissionsSettings(String permission) {
        this.permission = permission;
    }

    String getPermission() {
        return permission;
    }

    /** Nothing in this stand-in waits on a request being serviced, so there is nothing to mark. */
    public void markAsServiced() {
    }
}
