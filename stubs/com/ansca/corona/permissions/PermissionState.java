/*
 * Stand-in for the Corona engine's com.ansca.corona.permissions.PermissionState.
 */
package com.ansca.corona.permissions;

public enum PermissionState {
    /** The app's manifest does not request the permission. */
    MISSING,
    GRANTED,
    DENIED
}
