/*
 * Holds the database connection settings kept in a db.conf file under the given root, and turns
 * them into a length-prefixed connection descriptor. loadSettings starts from sampleSettings
 * defaults and either writes them to a new file or overlays an existing file on them.
 * makeJDBCString then needs a non-empty driver class, which it loads by reflection. It uses
 * JDBC_STRING as is when set, and otherwise assembles a URL from the driver name, host, port and
 * extra params. Every "{confpath}" in the chosen string is replaced with the root's absolute path.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db;

import java.io.File;
import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.settings.AbstractSettings;
import ru.lanbetor.svace.settings.IntProp;
import ru.lanbetor.svace.settings.IntPropI;
import ru.lanbetor.svace.settings.Section;
import ru.lanbetor.svace.settings.SectionI;
import ru.lanbetor.svace.settings.StringProp;
import ru.lanbetor.svace.settings.StringPropI;

/**
 * Класс для работы с настройками подключения к базе данных
 *
 */
public class DBConnectionSettings extends AbstractSettings {
    /**
     * Directory whose absolute path, plus a separator, replaces the locTemplate macro in
     * makeConnectionString.
     */
    private final File root;

    public final SectionI CONNECTION_SECTION = new Section("This section describes svace directory's database connection settings");

    public final StringPropI DRIVER_CLASS = new StringProp("org.sqlite.JDBC", "This field configures JDBC driver for database connection");

    public final StringPropI JDBC_STRING = new StringProp("jdbc:sqlite:" + locTemplate + "svace.db", "This field allows user to set up jdbc connection string. Alternatively, user must set up other connection parameters in this file. " + locTemplate + " macro is replaced with this config's parent directory location.");

    public final StringPropI JDBC_DRIVER_NAME = new StringProp("sqlite", "This field allows user to set up jdbc connection string. Alternatively, user must set up other connection parameters in this file.");

    public final StringPropI JDBC_USER = new StringProp("", "This field allows user to set up database's username. May be empty.");

    public final StringPropI JDBC_PASSWORD = new StringProp("", "This field allows user to set up password. May be empty.");

    public final StringPropI JDBC_HOST = new StringProp("", "This field allows user to set up database server's host. May be empty.");

    public final IntPropI JDBC_PORT = new IntProp(0, "This field allows user to set up database server's port. May be empty.");

    public final StringPropI JDBC_EXTRA_PARAMS = new StringProp(locTemplate+"svace.db", "This field allows user to set up extra connection params. " + locTemplate + " macro is replaced with this config's parent directory location.");

    public final SectionI DATABASE_SECTION = new Section("This section describes common database settings");

    public final StringPropI TABLE_PREFIX = new StringProp("", "This field sets up prefix svace will use for database names. For example, in mysql this must be database name with tailing dot.");

    /**
     * A compile-time constant, so the instance field initializers above can use it even though it
     * is declared after them.
     */
    private static final String locTemplate = "{confpath}";

    private DBConnectionSettings(File root) {
        super("Svace database config");
        this.root = root;
        initializeElements();
    }

    public static DBConnectionSettings sampleSettings(File root) {
        DBConnectionSettings result = new DBConnectionSettings(root);
        // Sample defaults point at warnings.db rather than the svace.db in the field defaults, so
        // JDBC_STRING becomes "jdbc:sqlite:{confpath}warnings.db".
        String dbLoc = locTemplate + "warnings.db";
        // По умолчанию используется база данных SQLite в каталоге конфигурации
        result.JDBC_EXTRA_PARAMS.setVal(dbLoc);
        result.JDBC_STRING.setVal("jdbc:sqlite:"+result.JDBC_EXTRA_PARAMS.getVal());
        return result;
    }

    /**
     * Считать конфигурацию базы из файла proj_root/db.conf<br>
     * Если файла не существует, то создает новый с конфигурацией по-умолчанию
     *
     * @param root корневой каталог .svace
     * @return Настройки подключения к базе данных
     */
    public static DBConnectionSettings loadSettings(File root) {
        DBConnectionSettings result = sampleSettings(root);
        File dbConfig = new File(root, "db.conf");
        try {
            if (!dbConfig.exists()) {
                result.savePatch(dbConfig);
            } else {
                // Both values are blanked before the file is applied, so a file that does not set
                // them leaves them empty instead of inheriting the sample SQLite path;
                // makeJDBCString then falls back to building the URL from parts.
                result.JDBC_STRING.setVal("");
                result.JDBC_EXTRA_PARAMS.setVal("");
                result.applyFile(dbConfig);
            }
        } catch (IOException e) {
            // The IOException is wrapped as the cause; loadSettings declares no throws, so callers
            // get this as an unchecked failure.
            throw new SvaceProjectException("Config file problem", "Check config", e);
        }
        return result;
    }

    /**
     * Сформировать строку подключения, учитывая установленные параметры конфигурационного файла
     *
     * @return Строка подключения
     * @throws SvaceProjectException
     */
    public String makeJDBCString() throws SvaceProjectException {
        if (containsValue(DRIVER_CLASS)) {
            try {
                Class.forName(DRIVER_CLASS.getVal()).newInstance();
            } catch (Exception e) {
                // Any failure to load or instantiate the class ends up here, and the original
                // exception is not attached.
                throw new SvaceProjectException("Could not load JDBC driver: " + DRIVER_CLASS.getVal(), "Please make sure it is accessible in your enviroment or change svace project directory settings");
            }

            if (containsValue(JDBC_STRING)) {
                // A full JDBC_STRING takes priority and is passed without user or password, so
                // JDBC_USER and JDBC_PASSWORD are ignored in this branch.
                return makeConnectionString(root, JDBC_STRING.getVal(), null, null);
            } else {
                StringBuilder resultBuilder = new StringBuilder("jdbc:");
                if (!containsValue(JDBC_DRIVER_NAME)) {
                    return null;
                } else {
                    resultBuilder.append(JDBC_DRIVER_NAME.getVal());
                    if (containsValue(JDBC_HOST)) {
                        resultBuilder.append("://").append(JDBC_HOST.getVal()).append(':').append(JDBC_PORT.getVal());
                    }
                    if (containsValue(JDBC_EXTRA_PARAMS)) {
                        resultBuilder.append(':').append(JDBC_EXTRA_PARAMS.getVal());
                    }
                    return makeConnectionString(root, resultBuilder.toString(), JDBC_USER.getVal(), JDBC_PASSWORD.getVal());
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Empty and null count alike as unset; only string properties are checked, so JDBC_PORT never
     * affects the branches above.
     */
    boolean containsValue(StringPropI prop) {
        String val = prop.getVal();
        if (val == null || val.isEmpty())
            return false;
        return true;
    }

    private String makeConnectionString(File path, String JDBCString, String user, String pass) {
        StringBuilder resultBuilder = new StringBuilder();
        // An empty URL yields null rather than an encoded empty part.
        if (JDBCString == null || JDBCString.isEmpty()) {
            return null;
        } else {
            if (JDBCString.contains(locTemplate)) {
                JDBCString = JDBCString.replace(locTemplate, path.getAbsolutePath() + File.separator);
            }
            // Каждая часть записывается как "<длина>:<значение>"
            resultBuilder.append(JDBCString.length()).append(':').append(JDBCString);
            // Credentials are added only when both are non-empty. For example, "jdbc:sqlite:a.db"
            // with user "u" and password "pw" encodes as "16:jdbc:sqlite:a.db1:u2:pw", while a
            // user with an empty password gives just "16:jdbc:sqlite:a.db".
            if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
                resultBuilder.append(user.length()).append(':').append(user);
                resultBuilder.append(pass.length()).append(':').append(pass);
            }
            return resultBuilder.toString();
        }
    }

}
