/*
 * Describes, as JSON, every API method in the map passed to the constructor. For each map key it
 * writes the method's description and, for each of its parameters, the description, the required
 * flag and "get" or "post". The map is stored, not copied, so entries added to it later appear in
 * later responses. Because json-simple's JSONObject is a HashMap, the output key order does not
 * follow the map's order.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter.ARGTYPE;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;

/**
 * This class is initalized with the map of API methods it describes
 */
public class APIMethod_get_actions extends WebAPIMethod {
	private final Map<String, WebAPIMethod> methods;
	public APIMethod_get_actions(Map<String, WebAPIMethod> methods) {
		this.methods = methods;
	}
	@Override
	public boolean isSessionRequired() {
		// Callable without an open session.
		return false;
	}

	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context)
			throws SvaceAPIException {
		JSONObject response = new JSONObject();
		JSONObject actions = new JSONObject();
		response.put("status", "OK");
		response.put("actions", actions);
		for (Map.Entry<String, WebAPIMethod> elem : methods.entrySet()) {
			String actName = elem.getKey();
			WebAPIMethod api = elem.getValue();
			JSONObject props = new JSONObject();
			// props is attached before it is filled; the same object is then filled, so its
			// contents still appear in the output.
			actions.put(actName, props);
			props.put("desc", api.getDescription());
			JSONObject jsonParams = new JSONObject();
			props.put("params", jsonParams);
			Set<MethodParameter> parameters = api.getParameters();
			for (MethodParameter param : parameters) {
				JSONObject jsonParam = new JSONObject();
				jsonParams.put(param.name, jsonParam);
				jsonParam.put("desc", param.description);
				jsonParam.put("is_req", param.isRequired);
				// Any parameter type other than GET is reported as "post".
				jsonParam.put("type", param.type == ARGTYPE.GET ? "get" : "post");
			}
		}
		Response result = new Response(Response.Status.OK, "application/json", response.toJSONString());
		return result;
	}


	@Override
	public String getDescription() {
		return "Get the list of available acts in json format";
	}


	@Override
	public Set<MethodParameter> getParameters() {
		return Collections.emptySet();
	}


	@Override
	public NamedResponseField getResponseType() {
		return null;
	}
}
