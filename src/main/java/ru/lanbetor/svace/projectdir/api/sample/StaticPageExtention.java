/*
 * Abstract documentation extension that answers any request with one HTML file from the Svace
 * distribution directory, leaving resource and name to subclasses.
 */
package ru.lanbetor.svace.projectdir.api.sample;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

import ru.lanbetor.svace.projectdir.network.web.HttpdExtentionType;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.network.web.SvaceHTTPDExtension;
import ru.lanbetor.svace.util.CommonStaticScope;

public abstract class StaticPageExtention extends SvaceHTTPDExtension {
	
	final private String pathToHtml;

	StaticPageExtention(String pathToHtml){
		this.pathToHtml = pathToHtml;
	}
	
	@Override
	public HttpdExtentionType type() {
		return HttpdExtentionType.Documentation;
	}
	
	@Override
	public NanoHTTPD.Response processRequest(String uri, Map<String, String> headers, Map<String, String> getParms, Map<String, String> postParms) {
		  // The uri and parameters are ignored; the path is rebuilt on each request, for example
		  // "docs/Svace-user-guide.html" under the distribution path.
		  String guide = 
				  CommonStaticScope.getRunEnv().getSvaceDist().getPath()+ "/" + pathToHtml; 
		  FileInputStream fis = null;
		  try {
			  fis = new FileInputStream(guide);
		  } catch (FileNotFoundException e) {
			  // A missing file yields a BAD_REQUEST page with a link back to the root instead of
			  // an exception.
			  return new NanoHTTPD.Response(NanoHTTPD.Response.Status.BAD_REQUEST, "text/html", "<html><body>Svace user guide is not found!" 
				  			+ "<br><a href=/>Go back</a></body></html>");
		  }
		  return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/html", fis);
	 }
	
}
