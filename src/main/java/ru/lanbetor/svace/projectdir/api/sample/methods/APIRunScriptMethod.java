/*
 * Turns executable files in a directory into web API methods. findScripts runs each file with
 * "--api", reads a JSON description of one action and its parameters, and builds an instance
 * holding the file, name, description and parameter set. When invoked, run starts the same file
 * with "--run", writes the request parameters, session ID and server port to its standard input as
 * JSON, and returns the script's standard output as the JSON response. A non-zero exit makes the
 * request fail with the script's error output.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.FileUtils;

public class APIRunScriptMethod extends WebAPIMethod {
	
	/**
	 * Returns a map from action name to method, in the order the files were listed. An empty path,
	 * an unusable svace distribution directory or a missing script directory each give an empty
	 * map; all but the empty path are logged.
	 */
	public static Map<String, APIRunScriptMethod> findScripts(ILogger logger, String webApiScriptDirPath) {
		if (webApiScriptDirPath.isEmpty())
            return Collections.emptyMap();
        // The distribution directory is only checked for existence; scripts are located through
        // webApiScriptDirPath alone.
        File svaceDist = CommonStaticScope.getRunEnv().getSvaceDist();
        if (svaceDist == null || !(svaceDist.exists() && svaceDist.isDirectory())) {
            logger.logError("Some problem in svace environment variables");
            return Collections.emptyMap();
        }
        File webApiScriptDir = new File(webApiScriptDirPath);
        if (!(webApiScriptDir.exists() && webApiScriptDir.isDirectory())) {
            logger.logInfo("There is no web API script directory " + webApiScriptDir + ", nothing to run.");
            return Collections.emptyMap();
        }
        File[] files = webApiScriptDir.listFiles();
        Map<String, APIRunScriptMethod> foundScripts = CollectionUtils.createLinkedHashMap();
        for (File f : files) {
            // Subdirectories and files without execute permission are skipped without logging.
            if (f.isDirectory() || !f.canExecute())
                continue;
            APIRunScriptMethod method = createScriptMethod(f, logger);
            if (method != null) {
                String methodName = method.getName();
                // On a name clash, the script seen first keeps the name and later ones are only
                // logged. File.listFiles gives no guaranteed order, so which script wins depends
                // on the file system.
                if (foundScripts.containsKey(methodName)) {
                    logger.logError("Several scrips have the same act name " + methodName + " : " + f.getPath()
                            + " and " + foundScripts.get(methodName).getScriptFile().getPath());
                }
                else
                    foundScripts.put(methodName, method);
            }

        }
        return foundScripts;
	}
	
	/**
	 * Expects output such as {"act": {"desc": "...", "params": {"p": {"desc": "...", "is_req":
	 * true, "type": "get"}}}}, with exactly one top-level key, which is the action name. Any shape
	 * mismatch surfaces as a ClassCastException or IOException, and the script is skipped by
	 * returning null.
	 */
	private static APIRunScriptMethod createScriptMethod(File f, ILogger logger) {
        final String INCORRECT_SCRIPT_API_FORMAT = "Incorrect script API format";
        try {
            Process p = Runtime.getRuntime().exec(new String[] { f.getPath(), "--api" });
            // Standard output is read to its end before waitFor, so that read returns only once
            // the script closes its output.
            String answer = FileUtils.readInputStream(p.getInputStream());
            p.waitFor();
            // A non-zero exit is logged together with the error stream, and the output read above
            // is still parsed.
            if (p.exitValue() != 0) {
                String error = FileUtils.readInputStream(p.getErrorStream());
                logger.logError("Could not extract api for script " + f.getPath() + ":\n" + error);
            };

            @SuppressWarnings("unchecked")
            Map<String, ?> act = (Map<String, ?>) JSONValue.parseWithException(answer);
            if (act.size() != 1)
                throw new IOException(INCORRECT_SCRIPT_API_FORMAT);
            Map.Entry<String, ?> actEntry = act.entrySet().iterator().next();
            String actName = actEntry.getKey();
            @SuppressWarnings("unchecked")
            Map<String, ?> actProps = (Map<String, ?>) actEntry.getValue();

            String actDesc = (String) actProps.get("desc");

            @SuppressWarnings("unchecked")
            Map<String, ?> params = (Map<String, ?>) actProps.get("params");
            // "params" may be absent, which gives an action with no parameters.
            if (params == null)
                params = Collections.emptyMap();

            Set<MethodParameter> methodParams = CollectionUtils.createLinkedHashSet();

            for (Map.Entry<String, ?> param : params.entrySet()) {
                String paramName = param.getKey();
                @SuppressWarnings("unchecked")
                Map<String, ?> paramInfo = (Map<String, ?>) param.getValue();
                String paramDesc = (String) paramInfo.get("desc");
                Boolean isReq = (Boolean) paramInfo.get("is_req");
                String type = (String) paramInfo.get("type");
                MethodParameter.ARGTYPE methodParamType;
                // Only "get" and "post" are accepted; any other type rejects the whole script.
                switch (type) {
                case "get":
                    methodParamType = MethodParameter.ARGTYPE.GET;
                    break;
                case "post":
                    methodParamType = MethodParameter.ARGTYPE.POST;
                    break;
                default:
                    throw new IOException(INCORRECT_SCRIPT_API_FORMAT);
                }
                methodParams.add(new MethodParameter(paramName, paramDesc, isReq, methodParamType));
            }
            return new APIRunScriptMethod(f, actName, actDesc, methodParams);

        } catch (ClassCastException | IOException | InterruptedException | ParseException e) {
            logger.logError("Could not extract api for script " + f.getPath(), e);
            return null;
        }
    }
	
	
	private final File scriptFile;
    private final String name;
    private final String desc;
    private final Set<MethodParameter> params;
	
    public APIRunScriptMethod(File scriptFile, String name, String desc, Set<MethodParameter> params) {
        this.scriptFile = scriptFile;
        this.name = name;
        this.desc = desc;
        this.params = params;
    }
    
	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress,
            SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        if (!scriptFile.exists())
            throw new SvaceAPIException("Script " + scriptFile.getPath() + " does not exist.");
        if (!scriptFile.canExecute())
            throw new SvaceAPIException("Script " + scriptFile.getPath() + " is not executable.");
        try {
            // For GET a=1 and POST b=x, the script receives
            // {"params":{"a":"1","b":"x"},"sid":...,"port":...} with the session ID and server
            // port filled in; key order follows the HashMap.
            final Process p = Runtime.getRuntime().exec(new String[] { scriptFile.getPath(), "--run" });
            StringBuilder buffer = new StringBuilder();
            buffer.append("{\"params\":{");
            Map<String, String> parms = CollectionUtils.createHashMap();
            parms.putAll(getParms);
            // POST values are added last, so a key present in both maps keeps its POST value.
            parms.putAll(postParms);
            boolean first = true;
            for (Map.Entry<String, String> param : parms.entrySet()) {
                if (!first) {
                    buffer.append(',');
                }
                first = false;
                // Keys and values go through JSONValue.escape, so quotes or backslashes in them do
                // not break the JSON text.
                buffer.append('"')
                        .append(JSONValue.escape(param.getKey()))
                        .append('"');
                buffer.append(':');
                buffer.append('"')
                        .append(JSONValue.escape(param.getValue()))
                        .append('"');
            }
            buffer.append("},\"sid\":\"")
                    .append(session.getID())
                    .append("\",\"port\":")
                    .append(context.port)
                    .append('}');
            // Closing the stream after printing signals end of input, so a script that reads all
            // of stdin can go on.
            PrintStream scriptIn = new PrintStream(p.getOutputStream(), false, StandardCharsets.UTF_8.name());
            scriptIn.print(buffer.toString());
            scriptIn.close();
            // Standard error is drained on its own thread while this thread reads standard output,
            // so a script writing a lot to either pipe does not stall on a full buffer.
            FutureTask<String> errorReader = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() throws IOException {
                    return FileUtils.readInputStream(p.getErrorStream());
                }
            });
            new Thread(errorReader).start();
            String answer = FileUtils.readInputStream(p.getInputStream());
            p.waitFor();
            if (p.exitValue() != 0) {
                // get waits for the reader thread; an IOException from that thread reaches the
                // catch below wrapped in ExecutionException.
                String error = errorReader.get();
                throw new SvaceAPIException("Script error: " + error);
            }
            // The answer is returned without parsing, so the script must produce valid JSON
            // itself.
            return new Response(Response.Status.OK, "application/json", answer);
        } catch (IOException | InterruptedException | ExecutionException e) {
            throw new SvaceAPIException("Exception: " + e.toString());
        }
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public Set<MethodParameter> getParameters() {
		return params;
	}

	@Override
	public NamedResponseField getResponseType() {
		return null;//script return directly now
	}
	
	public File getScriptFile() {
		return scriptFile;
	}
	
	public String getName() {
		return name;
	}

}
