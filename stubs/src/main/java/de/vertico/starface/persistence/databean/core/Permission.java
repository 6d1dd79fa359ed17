/* Stand-in for the PBX host's permission catalogue: each permission with its numeric id and name. */
package de.vertico.starface.persistence.databean.core;

public enum Permission {
    ADMINISTRATION(1, "administration"),
    TELEPHONY(2, "telephony"),
    UCI_AUTOPROVISIONING(3, "uci_autoprovisioning"),
    WINCLIENT_TERMINAL_SERVER(4, "winclient_terminal_server"),
    MS_TEAMS_INTEGRATION(5, "ms_teams_integration");

    private final int permissionId;
    private final String name;

    Permission(int permissionId, String name) {
        this.permissionId = permissionId;
        this.name = name;
    }

    /** The permission with this id, or null when there is none. */
    public static Permission getPermission(int permissionId) {
        for (Permission permission : values()) {
            if (permission.permissionId == permissionId) {
                return permission;
            }
        }
        return null;
    }

    public int getPermissionId() {
        return permissionId;
    }

    public String getName() {
        return name;
    }
}
