package ru.lanbetor.svace.projectdir.api.management;

/**
 * This is the internal class that represents a role.
 */
public class SvaceRole {
    /**
     * This is the id of the group this role belongs to
     */
    public final long gID;
    public final String name;
    public final String description;

    /**
     * The default constructor.
     *
     * @param name        is a role name;
     * @param description is the role short description;
     * @param gID         is a role group id;
     */
    public SvaceRole(String name, String description, long gID) {
        this.name = name;
        // Unlike project and group descriptions, this one is stored as given and may be null.
        this.description = description;
        this.gID = gID;
    }
}
