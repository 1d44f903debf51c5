/*
 * Answers source-navigation queries for one token group in a snapshot, returning its definition,
 * its declaration or its usages as a JSON token list. run parses token_group as a long and
 * dispatches on the "what" parameter to svaceAPI.getDefinition, getDeclaration or getUsage.
 * Definition and declaration lookups yield at most one token, and a null result is raised as an
 * error. Tokens are written by WebAPI.assembleTokenEntry into a "tokens" array, matching the
 * FieldTypeToken array declared in getResponseType.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceCodeToken;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeToken;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * API method used to search definition, declaration or usage.
 */
public class APIMethod_reftokens extends WebAPIMethod {

    @Override
    public NanoHTTPD.Response run(
        Map<String, String> getParms,
        Map<String, String> postParms,
        String remoteAddress,
        SvaceUserSession session,
        WebAPI context
    ) throws SvaceAPIException {
        // These parameters are not checked for presence. A missing "what" falls through to the
        // final error branch, and a missing token_group fails in the parse below.
        String what = getParms.get("what");
        String group = getParms.get("token_group");
        final long projectID = getProject(getParms);
        final String snapshot = getSnapshot(getParms);
        long groupID;
        try {
            // Long.parseLong throws NumberFormatException for null as well as for bad text, so an
            // absent token_group is reported as "Illegal token group ID received: null".
            groupID = Long.parseLong(group);
        } catch (NumberFormatException NFE) {
            throw new SvaceAPIException(
                "Illegal token group ID received: " + group
            );
        }

        final Collection<SvaceCodeToken> res;
        if ("def".equals(what)) {
            final SvaceCodeToken definition = context.svaceAPI.getDefinition(session, projectID, snapshot, groupID);
            if (definition == null) {
                throw new SvaceAPIException("Failed to find requested definition");
            }
            // The single lookup result is wrapped in a one-element list so all three branches feed
            // the same serialization loop.
            res = Collections.singletonList(definition);
        } else if ("decl".equals(what)) {
            final SvaceCodeToken declaration = context.svaceAPI.getDeclaration(session, projectID, snapshot, groupID);
            if (declaration == null) {
                throw new SvaceAPIException("Failed to find requested declaration");
            }
            res = Collections.singletonList(declaration);
        } else if ("usage".equals(what)) {
            // The usage list is passed to the loop as returned. Unlike the two lookups above, it
            // is not checked for null.
            res = context.svaceAPI.getUsage(session, projectID, snapshot, groupID);
        } else {
            throw new SvaceAPIException("You should tell whart you want");
        }

        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\", \"tokens\":[");
        boolean notfirst = false;

        for (SvaceCodeToken token : res) {
            // Tokens without a file hash are skipped. Since notfirst is set only after a token is
            // kept, skipping the first tokens still leaves no leading comma.
            if (token.location.hash == null) {
                continue;
            }

            if (notfirst) {
                builder.append(',');
            }

            notfirst = true;
            WebAPI.assembleTokenEntry(builder, token);
        }
        builder.append("]}");

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
    }

    @Override
    public String getDescription() {
        return "This method generates source code navigation information: it may find definition/declaration/usage for the specified token.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        describeProjectParameter(result);
        describeSnapshotParameter(result);
        result.add(new MethodParameter("what", "Request type. May be 'def' for definition search, 'decl' for declaration search, 'usage' for usage search.", true, MethodParameter.ARGTYPE.GET));
        result.add(new MethodParameter("token_group", "Numerical ID of token group you want data for. You can obtain it from the interesting TOKEN object.", true, MethodParameter.ARGTYPE.GET));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return new NamedResponseField("tokens", "List of markup tokens found by your request.", new FieldTypeArray(new FieldTypeToken()));
    }
}
