/*
 * Serves the old history web interface: plain paths are answered with static files from a resource
 * cache, and paths starting with "/api" are dispatched to a method object chosen by the 'act'
 * parameter. The constructor only reads configuration. initAPI must then be called exactly once to
 * fill the shared method map with the built-in actions and any script actions found in the scripts
 * directory. processRequest resolves the caller's session from the sid cookie, runs the chosen
 * method, and turns any exception into a 400 response in JSON or plain text. The static assemble
 * helpers and jsonise build JSON fragments by hand into a StringBuilder for the method classes.
 */
package ru.lanbetor.svace.projectdir.api.sample;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.simple.JSONObject;

import ru.lanbetor.svace.exception.SvaceIllegalStateException;
import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceAuthException;
import ru.lanbetor.svace.projectdir.api.SvaceCodeToken;
import ru.lanbetor.svace.projectdir.api.SvaceLocation;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.SvaceWarningEntryTraceElement;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_advancedcompare;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_authenticate;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_branches;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_close;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_compare_svace2svace;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_file_tree;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_filterbounds;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_get_actions;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_get_warning;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_history;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_list;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_mult_status_change;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_refresh;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_reftokens;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_snapshots;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_source;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_start_review;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_tokens;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_trace;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_update;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_update_attribute;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_updatedprojects;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_upload_svres;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIMethod_whoami;
import ru.lanbetor.svace.projectdir.api.sample.methods.APIRunScriptMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_clearcache;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_createPG;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_createproject;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_deletePG;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_deleteproject;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_getPGinfo;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_getPGs;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_getprojectinfo;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_modifyPG;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_modifybranches;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_modifyproject;
import ru.lanbetor.svace.projectdir.api.sample.methods.admin.APIMethod_shutdown;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_activeuserlist;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_permissiongrant;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_permissionlist;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_permissionrevoke;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_rolecreate;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_roledelete;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_rolelist;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_usercreate;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_userdelete;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_userlist;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_usermodify;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_userroleadd;
import ru.lanbetor.svace.projectdir.api.sample.methods.users.APIMethod_userroleremove;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.log.TimeLoggerWrapper;
import ru.lanbetor.svace.projectdir.network.config.ServerConfig;
import ru.lanbetor.svace.projectdir.network.web.HttpdExtentionType;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.network.web.SvaceHTTPDExtension;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * Simple web API to the Svace server. Serves static resources and dispatches API requests
 * to registered {@link WebAPIMethod} implementations by the 'act' parameter.
 */
public class WebAPI extends SvaceHTTPDExtension {

    /** Reference to master class. */
    public final API svaceAPI;
    /** Registered API methods by action name. */
    private final Map<String, WebAPIMethod> methods = CollectionUtils.createHashMap();
    /** Json response format. */
    public static final String FORMAT_JSON = "json";
    /** Svres response format. */
    public static final String FORMAT_SVRES = "svres";
    /** Head snapshot names. */
    public static final String HEAD_SNAPSHOT = "HEAD";

    public static final String USER_ATTRIBUTE_PREFIX = "user_";

    /**
     * Created by the constructor through createTimeWrapper. It receives the script registration
     * messages and the request errors logged by processRequest.
     */
    private final ILogger logger;

    /** Port for the connection. */
    public final int port;

    /**
     * The extension's resource name; the redirect and the generated docs in this class both use
     * paths under /history.
     */
    @Override
    public String getResourse() {
        return "history";
    }

    @Override
    public String getName() {
        return "Old history web interface";
    }

    /**
     * Taken from the OLD_WEB_SERVER_IS_VISIBLE setting when the object is built.
     */
    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public HttpdExtentionType type() {
        return HttpdExtentionType.HistoryServer;
    }

    /**
     * Read from WEB_API_SCRIPTS_DIR; initAPI scans it for script actions.
     */
    private final String scriptsDir;
    private final boolean isVisible;
    /**
     * Override directory for the static files; it may be null, as main passes, and it is handed
     * straight to the ResourceCache.
     */
    private final File HTMLDir;
    /**
     * Supplies the static resources in processRequest; refreshCache empties it.
     */
    private final ResourceCache cache;

    /**
     * Prints the API reference to stdout without running a server: it passes a null API and a null
     * HTML directory, which works because initAPI and generateDocs never touch svaceAPI.
     */
    public static void main(String[] args) {
        WebAPI webAPI = new WebAPI(null, null, ServerConfig.createDefaultConfig());
        webAPI.initAPI();
        webAPI.generateDocs(System.out);
    }

    /**
     * Writes a fixed preamble, then a block per registered method with its name, description,
     * parameters and response field. While doing so it collects each response type and everything
     * reachable from it, then prints an OBJECTS section with the fields of every non-primitive
     * collected type. Call initAPI first, or the METHODS section is empty.
     */
    private void generateDocs(PrintStream out) {
        out.println("Methods are called by requesting an '/history/api' resource with an 'act' get parameter with the value of method name. All methods (except 'auth' and 'close') do require correct cookies set by 'auth' method.");
        out.println("Responses are JSON objects (if not mentioned otherwise) All successfull responses usually have a format of '{\"status\":\"OK\", %data%}', where data is a field with some name and some type. All type are listed in the end of this doc. Some responses may have no such 'data'.");
        out.println("Non-successful responses do most likely look like {\"status\":\"ERROR\", \"error\"=%errormessage%}. These errors are returned with 400 Bad Request HTTP code. Some errors may contain some extra fields.");
        out.println();
        out.println("METHODS");

        // Insertion-ordered set on top of a queue: add skips a type that is already contained, and
        // on first insertion it recursively adds each dependency's type. Because a type is queued
        // before its dependencies are visited, cycles stop. For example, A depends on B and C and
        // B depends on A: the queue grows [A], [A,B], A is skipped, then [A,B,C]. add always
        // returns true.
        class refClassSet extends ConcurrentLinkedQueue<FieldType> {
            private static final long serialVersionUID = -8681116495277139224L;

            @Override
            public boolean add(FieldType e) {
                boolean had = this.contains(e);
                if (!had) {
                    super.add(e);
                    for (final NamedResponseField ref : e.getDependencies()) {
                        add(ref.type);
                    }
                    return true;
                }
                return true;
            }
        }
        final refClassSet referencedClasses = new refClassSet();

        for (final Map.Entry<String, WebAPIMethod> entry : methods.entrySet()) {
            final WebAPIMethod method = entry.getValue();
            out.println(entry.getKey());
            out.println("\t" + method.getDescription());
            out.println("Parameters:");
            final Set<MethodParameter> parameters = method.getParameters();
            // An empty parameter set prints the single word "none" rather than an empty list.
            if (!parameters.isEmpty()) {
                for (final MethodParameter parameter : parameters) {
                    out.print("\t" + parameter.name);
                    out.println("\t" + (parameter.isRequired ? "required " : "optional ") + parameter.type.toString() + " parameter.");
                    out.println("\t\t" + parameter.description);
                }
            } else {
                out.println("\tnone");
            }
            out.println("Response:");
            final NamedResponseField response = method.getResponseType();
            // A method with no response field prints "empty" and contributes no types to the
            // OBJECTS section.
            if (response == null) {
                out.println("\tempty");
            } else {
                printResponseField(response, out);
                referencedClasses.add(response.type);
            }
            out.println();
        }
        out.println("OBJECTS");
        // Primitive types are still queued, and their dependencies traversed, but they get no
        // object block of their own.
        for (final FieldType type : referencedClasses) {
            if (!type.isPrimitive) {
                out.println(type.name + " := {");
                for (final NamedResponseField dep : type.getDependencies()) {
                    printResponseField(dep, out);
                }

                out.println("}\n");
            }
        }

    }

    /**
     * Prints one line as tab, quoted field name, " : ", type name and a trailing comma, plus a "//
     * desc" remark when a description exists. For a field named status whose type name is string
     * and whose desc is null, this gives \t"status" : string,
     */
    void printResponseField(final NamedResponseField field, final PrintStream out) {
        out.print("\t\"" + field.name + "\" : " + field.type.name + ",");
        if (field.desc != null) {
            out.print("\t // " + field.desc);
        }
        out.println();
    }

    /**
     * api may be null, as in main. The configuration values are copied once here, so later config
     * changes do not reach this instance.
     */
    public WebAPI(API api, File overrideHTMLDir, ServerConfig config) {

        svaceAPI = api;
        HTMLDir = overrideHTMLDir;
        scriptsDir = config.WEB_API_SCRIPTS_DIR.getVal();
        port = config.WEB_SERVER_PORT.getVal();
        isVisible = config.OLD_WEB_SERVER_IS_VISIBLE.isOn();
        cache = new ResourceCache(HTMLDir);
        logger = createTimeWrapper();
    }

    /**
     * The inner logger checks logEnabled on every call, so toggling logging takes effect at once.
     * ERROR messages go to logError with an "[ERROR][HTTP]" prefix; every other type goes to log,
     * prefixed with its type and "[HTTP]".
     */
    private ILogger createTimeWrapper() {
        return new TimeLoggerWrapper(new ILogger() {

            @Override
            public void log(String message, MessageType type) {
                if (WebAPI.this.logEnabled) {
                    if (type == MessageType.ERROR)
                        WebAPI.this.logError("[ERROR][HTTP] " + message);
                    else
                        WebAPI.this.log("[" + type + "][HTTP] " + message);
                }
            }


        });
    }

    /**
     * Must run once before requests are served; a second call finds the map non-empty and throws
     * SvaceIllegalStateException.
     */
    public void initAPI() {

        if (!methods.isEmpty()) {
            throw new SvaceIllegalStateException();
        }

        methods.put("auth", new APIMethod_authenticate());
        // get_actions is given the method map itself while it is still being filled, not a
        // finished snapshot.
        methods.put("get_actions", new APIMethod_get_actions(methods));
        methods.put("close", new APIMethod_close());
        methods.put("whoami", new APIMethod_whoami());
        methods.put("branches", new APIMethod_branches());
        methods.put("get_snapshots", new APIMethod_snapshots());
        methods.put("get_warnings", new APIMethod_list());
        methods.put("get_modified_projects", new APIMethod_updatedprojects());
        methods.put("multiple_status_change", new APIMethod_mult_status_change());
        methods.put("refresh_warnings", new APIMethod_refresh());
        methods.put("start_review", new APIMethod_start_review());
        methods.put("put_review", new APIMethod_update());
        methods.put("put_attribute", new APIMethod_update_attribute());
        methods.put("upload_svres", new APIMethod_upload_svres());
        methods.put("get_all_reviews", new APIMethod_history());
        methods.put("get_warning_trace", new APIMethod_trace());
        methods.put("get_warning", new APIMethod_get_warning());
        methods.put("source", new APIMethod_source());
        methods.put("get_tokens", new APIMethod_tokens());
        methods.put("get_ref_tokens", new APIMethod_reftokens());
        methods.put("get_file_tree", new APIMethod_file_tree());
        methods.put("get_value_filter", new APIMethod_filterbounds());
        methods.put("get_projects", new APIMethod_getPGs());
        methods.put("get_project_group_info", new APIMethod_getPGinfo());
        methods.put("get_project_info", new APIMethod_getprojectinfo());
        methods.put("create_project_group", new APIMethod_createPG());
        methods.put("modify_project_group", new APIMethod_modifyPG());
        methods.put("delete_project_group", new APIMethod_deletePG());
        methods.put("create_project", new APIMethod_createproject());
        methods.put("modify_project", new APIMethod_modifyproject());
        methods.put("delete_project", new APIMethod_deleteproject());
        methods.put("modify_branches", new APIMethod_modifybranches());
        methods.put("get_user_list", new APIMethod_userlist());
        methods.put("create_user", new APIMethod_usercreate());
        methods.put("modify_user", new APIMethod_usermodify());
        methods.put("delete_user", new APIMethod_userdelete());
        methods.put("get_role_list", new APIMethod_rolelist());
        methods.put("create_role", new APIMethod_rolecreate());
        methods.put("delete_role", new APIMethod_roledelete());
        methods.put("get_role_permission_list", new APIMethod_permissionlist());
        methods.put("grant_role_permission", new APIMethod_permissiongrant());
        methods.put("revoke_role_permission", new APIMethod_permissionrevoke());
        methods.put("add_user_role", new APIMethod_userroleadd());
        methods.put("remove_user_role", new APIMethod_userroleremove());
        methods.put("get_warnings_compare", new APIMethod_advancedcompare());
        methods.put("get_warnings_compare_svace2svace", new APIMethod_compare_svace2svace());
        methods.put("get_active_user_list", new APIMethod_activeuserlist());
        methods.put("shutdown", new APIMethod_shutdown());
        methods.put("dropcache", new APIMethod_clearcache());

        // Script actions are added after all built-ins, so a script whose name matches a built-in
        // (or anything already registered) is logged as an error and skipped; built-ins always
        // win.
        final Map<String, APIRunScriptMethod> scripts = APIRunScriptMethod.findScripts(logger, scriptsDir);
        for (Map.Entry<String, APIRunScriptMethod> e : scripts.entrySet()) {
            final String methodName = e.getKey();
            final APIRunScriptMethod scriptAct = e.getValue();
            if (methods.containsKey(methodName)) {
                logger.logError("Could not add method " + methodName + " for file " + scriptAct.getScriptFile().getPath() + " : method with the same name has been registered already");
                continue;
            }
            logger.logInfo("Added web API script method " + methodName);
            methods.put(methodName, scriptAct);
        }
    }

    /**
     * Any uri beginning with "/api" goes to dispatch. Everything else is either a static file or a
     * redirect to /history/index.html.
     */
    @Override
    public NanoHTTPD.Response processRequest(String uri, Map<String, String> headers, Map<String, String> getParms, Map<String, String> postParms) {
        if (!uri.startsWith("/api")) {
            // "/" alone has length 1 and falls straight through to the redirect.
            if (uri.length() > 1) {
                // drop the query string before looking up the resource
                if (uri.indexOf('?') != -1) {
                    uri = uri.substring(0, uri.indexOf('?'));
                }
                // Paths containing ".." are never looked up; like missing resources, they get the
                // redirect.
                if (!uri.contains("..")) {
                    InputStream stream = cache.getResource(uri);
                    if (stream != null) {
                        // The MIME type is picked by suffix, defaulting to text/html. For example,
                        // "/js/app.js?v=3" is cut to "/js/app.js" and served as
                        // application/javascript.
                        String mime = "text/html";
                        if (uri.endsWith(".js")) {
                            mime = "application/javascript";
                        } else if (uri.endsWith(".css")) {
                            mime = "text/css";
                        } else if (uri.endsWith(".jpg")) {
                            mime = "image/jpeg";
                        } else if (uri.endsWith(".png")) {
                            mime = "image/png";
                        } else if (uri.endsWith(".gif")) {
                            mime = "image/gif";
                        } else if (uri.endsWith(".svg")) {
                            mime = "image/svg+xml";
                        }
                        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, mime, stream);
                    }
                }
            }
            // The REDIRECT status is paired with a zero-delay Refresh header and a clickable link,
            // so the browser reaches index.html either way.
            NanoHTTPD.Response result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.REDIRECT,
                    "text/html", "<html><body><a href=/history/index.html>Click if you are not redirected automatically</a></body></html>");
            result.addHeader("Refresh", "0; url=/history/index.html");
            return result;
        }
        try {

            // The elapsed milliseconds cover method lookup, session resolution and the method run,
            // and are returned in the X-Svace-Slowpoke-Index header.
            long start = System.currentTimeMillis();
            final String action = getParms.get("act");
            final WebAPIMethod method = methods.get(action);
            // An unknown or missing act ends in the error branch below, with the requested name in
            // the message.
            if (method == null) {
                throw new SvaceAPIException("Unsupported action: " + action);
            }

            // An authentication failure is rethrown only for methods that require a session; other
            // methods run with a null session.
            SvaceUserSession session = null;
            try {
                session = getSession(headers);
            } catch (SvaceAuthException e) {
                if (method.isSessionRequired())
                    throw e;
            }

            // The client address comes from the "http-client-ip" header, and this extension is
            // passed along so the method can reach svaceAPI and the logger.
            NanoHTTPD.Response result = method.run(getParms, postParms, headers.get("http-client-ip"), session, this);
            if (result == null) {
                throw new SvaceAPIException("Internall error occurred");
            }
            long time = System.currentTimeMillis() - start;
            result.addHeader("X-Svace-Slowpoke-Index", String.valueOf(time));
            return result;
        } catch (Exception e) {
            boolean authError = e instanceof SvaceAuthException;
            String format = getParms.get("format");
            // Without a format parameter the error is JSON; any value other than "json" gives the
            // raw exception message as text/plain.
            if (format == null) format = FORMAT_JSON;

            String mime;
            String text;
            if (FORMAT_JSON.equals(format)) {
                mime = "application/json";
                // For example, an auth failure with message x becomes {"status":"ERROR",
                // "error":"x", "authError":"1"}; a null message becomes "error":null through
                // jsonise.
                final StringBuilder builder = new StringBuilder("{\"status\":\"ERROR\", \"error\":");
                jsonise(e.getMessage(), builder);
                builder.append(", \"authError\":\"" + (authError ? "1" : "0") + "\"}");
                text = builder.toString();
            } else {
                text = e.getMessage();
                mime = "text/plain";
            }
            NanoHTTPD.Response res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.BAD_REQUEST, mime, text);
            // On an auth error, the sid and sidset cookies are expired with a date in the past so
            // the browser forgets the session, and nothing is logged. Other errors are logged
            // twice: once as the exception and once as an ERROR message.
            if (authError) {
                res.addHeader("Set-cookie", "sid=no; expires=Thu, 01 Jan 1970 00:00:00 GMT; HttpOnly");
                res.addHeader("Set-cookie", "sidset=0; expires=Thu, 01 Jan 1970 00:00:00 GMT");
            } else {
                logger.log(e);
            }
            if (!authError) {
                logger.log(e.getMessage(), ILogger.MessageType.ERROR);
            }
            return res;
        }
    }

    /**
     * Produces {"name":...}, with the branch escaped or written as null.
     */
    public static void assembleBranchEntry(StringBuilder builder, String branch) {
        builder.append('{');
        builder.append("\"name\":");
        jsonise(branch, builder);
        builder.append("}");
    }

    /**
     * line is appended as a bare number and the strings go through jsonise, so null names become
     * null. snapshot_override appears only when set, so clients must treat it as optional.
     */
    public static void assembleLocation(StringBuilder builder, SvaceLocation warnLocation) {
        builder.append('{');
        builder.append("\"file_path\":");
        jsonise(warnLocation.fullName, builder);
        builder.append(",\"short_name\":");
        jsonise(warnLocation.shortName, builder);
        builder.append(",\"line\":");
        builder.append(warnLocation.line);
        builder.append(",\"hash\":");
        jsonise(warnLocation.hash, builder);
        if (warnLocation.snapshotOverride != null) {
            builder.append(",\"snapshot_override\":");
            jsonise(warnLocation.snapshotOverride, builder);
        }
        builder.append("}");
    }

    /**
     * Follows the single children link recursively, producing nested "child" objects; the nesting
     * depth equals the length of the chain, and the field is left out at the last element.
     */
    public static void assembleTraceEntry(StringBuilder builder, SvaceWarningEntryTraceElement entry) {
        builder.append("{\"message\":");
        jsonise(entry.message, builder);
        builder.append(",\"location\":");
        assembleLocation(builder, entry.location);
        if (entry.children != null) {
            builder.append(",\"child\":");
            assembleTraceEntry(builder, entry.children);
        }
        builder.append("}");
    }

    /**
     * type is the ordinal of tokenType, so reordering that enum's constants changes the numbers
     * clients receive.
     */
    public static void assembleTokenEntry(StringBuilder builder, SvaceCodeToken entry) {
        builder.append("{\"token_group\":");
        builder.append(entry.groupID);
        builder.append(",\"type\":");
        builder.append(entry.tokenType.ordinal());
        builder.append(",\"location\":");
        assembleLocation(builder, entry.location);
        builder.append(",\"offset\":");
        builder.append(entry.offset);
        builder.append(",\"length\":");
        builder.append(entry.length);
        builder.append("}");
    }

    /**
     * A null input becomes a bare null literal. Otherwise the text is escaped with json-simple's
     * JSONObject.escape and wrapped in quotes, so a"b becomes "a\"b".
     */
    public static void jsonise(String input, StringBuilder output) {
        if (input == null) {
            output.append("null");
        } else {
            output.append("\"").append(JSONObject.escape(input)).append("\"");
        }
    }

    /**
     * Reads the "cookie" header and takes the text after the first "sid=" up to the next ';' or
     * the end of the string. For example, "theme=x; sid=abc; sidset=1" yields abc. If "sid=" is
     * absent, indexOf returns -1, idxS becomes 3, and the check below treats it as no session id.
     * In both no-cookie cases svaceAPI.getSessionByID receives null and decides the outcome.
     */
    private SvaceUserSession getSession(Map<String, String> request) throws SvaceAuthException {
        String cookieString = request.get("cookie");
        if (cookieString == null)
            return svaceAPI.getSessionByID(null);
        final int idxS = cookieString.indexOf("sid=") + 4;
        if (idxS < 4)
            return svaceAPI.getSessionByID(null);
        int idxE = cookieString.indexOf(';', idxS);
        if (idxE < 0)
            idxE = cookieString.length();
        String id = cookieString.substring(idxS, idxE);
        return svaceAPI.getSessionByID(id);
    }

    /**
     * Gives method implementations, which receive this extension in run, the same HTTP-prefixed
     * logger.
     */
    public ILogger getLogger() {
        return logger;
    }

    /**
     * Drops the cached static resources so they are loaded again on later requests.
     */
    public void refreshCache() {
        cache.drop();
    }
}
