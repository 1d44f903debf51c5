/*
 * Holds the svace server settings as typed property fields grouped under two sections, common and
 * networking, each created with a default value and help text. Instances come only from the static
 * factories, since the constructor is private. createDefaultConfig and dump keep the defaults, and
 * readFromFile overlays values from a config file. fromFile also checks that the svace
 * distribution can run when analysis is enabled, then records the distribution in the shared run
 * environment. main prints every setting with its default to standard output.
 */
package ru.lanbetor.svace.projectdir.network.config;

import java.io.File;
import java.io.IOException;

import ru.lanbetor.svace.projectdir.util.svacerun.SvaceExecutor;
import ru.lanbetor.svace.settings.AbstractSettings;
import ru.lanbetor.svace.settings.BoolProp;
import ru.lanbetor.svace.settings.BoolPropI;
import ru.lanbetor.svace.settings.IntProp;
import ru.lanbetor.svace.settings.IntPropI;
import ru.lanbetor.svace.settings.Section;
import ru.lanbetor.svace.settings.SectionI;
import ru.lanbetor.svace.settings.SettingsPrintConfig;
import ru.lanbetor.svace.settings.StringProp;
import ru.lanbetor.svace.settings.StringPropI;
import ru.lanbetor.svace.util.CommonStaticScope;

/**
 * "Tool configuration for svace server init" - a structured representation of
 * the svace server settings.
 */
public class ServerConfig extends AbstractSettings {
    private ServerConfig() {
        super("Svace remote analysis server config");
        // initializeElements is called from this body rather than from the superclass constructor
        // because Java assigns the property fields only after super returns, so here every field
        // already holds its object.
        initializeElements();
    }

    public final SectionI MAIN_SERVER_SETTINGS = new Section("Common svace server settings");
    public final StringPropI SERVER_DB_CONNECTION = new StringProp("", "Svace server DB connection", "Svace server will interpret entered data as JDBC connection string and will "
            + "store all user management data and all projects histories on given server. " + "If unset, Svace will use SQLite DB engine and will store all data as files in server directory.");
    public final StringPropI SERVER_DB_DRIVER = new StringProp(
            "",
            "Svace server DB driver",
            "Svace server will interpret entered data as a name of JDBC driver used for SERVER_DB_CONNECTION. " + "If SERVER_DB_CONNECTION is unset, this field will be ignored."
    );
    public final BoolPropI ALLOW_ANALYSIS = new BoolProp(true, "Allow svace server to accept analysis tasks.", "You may disable it if you want svace server to work only as history server");
    /**
     * Default is 3 concurrent analyses; per the help texts, 0 removes the cap, and
     * REFUSE_TO_ANALYZE_IF_LIMIT_IS_REACH decides between refusing and queueing once the cap is
     * reached.
     */
    public final IntPropI SIMULTANEOUS_ANALYSIS_LIMIT = new IntProp(3, "The maximum number of 'svace analyze' commands that can be run", "by the server simultaneously.", "Set to 0 to disable the limit.");
    public final BoolPropI REFUSE_TO_ANALYZE_IF_LIMIT_IS_REACH = new BoolProp(false,
                                        "If true than analysis server will refuse to analyze projects after limit is reached.",
                                        "Otheriwse all exceed analysis will be added to queue");
    public final BoolPropI REJECT_CLIENT_CONFIGS = new BoolProp(false, "If set up to true then", " remote analysis server won't use setting and warning configs from client.");
    public final BoolPropI ALLOW_ANALYSIS_LOGS_TRANSFER = new BoolProp(true, "Allow svace server to send entire analysis log to clients.", "You may disable it if you want svace server to use less network traffic.");
    public final IntPropI TRANSFER_ANALYSIS_LOGS_EVERY_MS = new IntProp(1600, "Svace server will send analysis logs every time interval in ms.", "ALLOW_ANALYSIS_LOGS_TRANSFER must be enabled.",
            "If set up to 0 than all log data will be transferred.");
    public final BoolPropI ALLOW_WEB_HISTORY_ACCESS = new BoolProp(true, "Allow users to access server's history database using web-api or web interface.");
    public final BoolPropI OLD_WEB_SERVER_IS_VISIBLE = new BoolProp(false, "Visibility of old server web from root page.");
    /**
     * The default works out to 6 * 60 * 60 = 21600 seconds.
     */
    public final IntPropI EXPIRE_TIME = new IntProp(6*60*60, "Maximum time in seconds of inactivity. By default it is 6 hours. Set 0 to disable the limit.");
    public final BoolPropI ALLOW_WEB_MONITORING = new BoolProp(true, "Serve a small stats web page on an extra port.");
    public final BoolPropI DEBUG_MODE = new BoolProp(false, "Enable debugging features");

    public final SectionI NETWORKING_SETTINGS = new Section("Some settings for networking fine-tuning");
    public final IntPropI SERVER_PORT = new IntProp(55135, "Svace server will listen to this port.");
    public final IntPropI WEB_SERVER_PORT = new IntProp(8060, "The port served by the web server (enabled by any of the ALLOW_WEB_* options).");
    public final IntPropI SERVER_CONNECTIONS_LIMIT = new IntProp(0, "The maximum number of simultaneous connections handled by the server.", "Set to 0 for unlimited connections.");
    public final IntPropI WAITING_CONNECTIONS_LIMIT = new IntProp(0, "The maximum number of connections that can be queued",
            "while the server is busy and can't handle them.", "When set to 0, the default value is used (50 in openjdk-6)");
    public final StringPropI WEB_API_SCRIPTS_DIR = new StringProp("",
            "Script web API directory. Every executable file in this directory will be considered as web API act. Empty value means do not use script directory at all.");
    public final IntPropI WARNING_HISTORY_LIMIT = new IntProp(25, "The maximum number of changes in warning status history loaded from svace warnings database.");

    /**
     * Reads the file as readFromFile does, then verifies the distribution before returning unless
     * analysis is disabled or ignoreDistribErrors is set.
     */
    public static ServerConfig fromFile(File config, boolean ignoreDistribErrors, File distrib) throws IOException {
        ServerConfig result = readFromFile(config);
        // The check applies only to servers that accept analysis tasks; with ALLOW_ANALYSIS off,
        // distrib is not used until the run environment is updated.
        if (result.ALLOW_ANALYSIS.isOn() && !ignoreDistribErrors) {
            String distribPath = distrib.getAbsolutePath();
            if (distribPath.isEmpty()) {
                throw new IOException("Svace distributive path (SVACE_DISTRIB_PATH) is not set in server config. Aborting.");
            }
            try {
                // A trial run of svace with --version in the distribution directory; any
                // IOException from it is replaced by a message asking to fix the path or turn
                // analysis off.
                SvaceExecutor.svaceExecute(new String[] {"--version"}, new File(distribPath), new File(distribPath), null, null);
            } catch (IOException e) {
                throw new IOException("Svace distributive path (SVACE_DISTRIB_PATH) does not contain svace executable. Please set correct path to distribution or disable analysis. Aborting.");
            }
        }
        // Reached after a successful check or when the check is skipped, so on every normal return
        // the shared environment gets distrib.
        CommonStaticScope.getRunEnv().setSvaceDist(distrib);
        return result;
    }

    /**
     * Starts from a fresh instance holding every default and lets applyFile overwrite the values
     * the file sets, so settings absent from the file keep their defaults.
     */
    public static ServerConfig readFromFile(File config) throws IOException {
        ServerConfig result = new ServerConfig();
        result.applyFile(config);
        return result;
    }

    @Override
    protected String getToolName() {
        return "svace server init";
    }

    /**
     * Nothing is read; every property keeps the default given in its declaration.
     */
    public static ServerConfig createDefaultConfig() {
        ServerConfig defaultConfig = new ServerConfig();
        return defaultConfig;
    }

    /**
     * Stores all settings with their default values.
     *
     * @param target - the file to write
     * @return the resulting config object
     * @throws IOException
     */
    public static ServerConfig dump(File target) throws IOException {
        // A fresh instance is used so the file receives default values, not values from any loaded
        // config; the same object is returned for callers that want those defaults in memory.
        ServerConfig result = new ServerConfig();
        result.saveSpecifiedElems(target, result.getSettingsElementList());
        return result;
    }

    /**
     * Prints all settings with their default values to standard output.
     *
     * @param args
     */
    public static void main(String[] args) {
        // Prints with a default SettingsPrintConfig; args are not read.
        new ServerConfig().saveSpecifiedElemsToStream(System.out, new ServerConfig().getSettingsElementList(), new SettingsPrintConfig());
    }
}
