/*
 * Admin web handler that empties the server's resource cache. run first requires a POST "arg"
 * parameter to be present. It then checks the session for admin permission, calls the context's
 * refreshCache, and answers with a fixed JSON status object.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.admin;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_clearcache extends WebAPIMethod {
    @Override
    public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        // Only presence is tested: any non-null value, including an empty string, passes this
        // check.
        String arg = postParms.get("arg");
        if (arg == null) {
            // the cache cannot be cleared without an explicit 'arg' POST parameter
            throw new SvaceAPIException("While performing a cache cleanup, 'arg' parameter with 'var' value is required. This is done to slightly protect you from CSRF");
        }
        // This runs after the arg check, so a request without arg fails with that message even for
        // a non-admin session. The two null arguments are passed as given.
        context.svaceAPI.validateSession(session, Permission.ADMIN, null, null);
        // The refresh is reached only once validateSession has returned without throwing.
        context.refreshCache();
        NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", "{\"status\": \"OK\"}");
        return r;
    }

    @Override
    public String getDescription() {
        return "This method is used to drom resource cache on the server. May be useful for submitting new resource into UI.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        // The set is left empty: "arg" is read by run but is not declared here.
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return null;
    }

}
