/*
 * Lists the server directory versions; each constant holds the string written to the version file
 * and the upgrader that moves a directory on to the next version.
 */
package ru.lanbetor.svace.projectdir.network.newserver.upgrade;

public enum SVACE_DIR_VERSION {
    ONE("1", new Upgrade1to2()),
    TWO("2", new Upgrade2to3()),
    /**
     * THREE has no upgrader, so getUpgrader returns null for it.
     */
    THREE("3",null)
    ;

    private final String stringRepr;
    private final ServerDirUpgrader upgrader;

    SVACE_DIR_VERSION(String ver, ServerDirUpgrader upgr) {
        stringRepr = ver;
        upgrader = upgr;
    }


    public ServerDirUpgrader getUpgrader() {
        return upgrader;
    }
    public String getVersionFileString() {
        return stringRepr;
    }

    @Override
    public String toString() {
        return stringRepr;
    }
}
