/*
 * Registers one UserGuide extension per row of a fixed table with the given server.
 */
package ru.lanbetor.svace.projectdir.api.sample;

import java.util.Arrays;
import java.util.List;

import ru.lanbetor.svace.projectdir.network.web.ExtentableHttpd;

public class UserGuideCreator {

	/**
	 * Each row holds resource, display name and HTML path relative to the distribution directory,
	 * in the order UserGuide takes them.
	 */
	private final List<String[]> guides = Arrays.asList(
			new String[]{"guide", "Svace user guide", "docs/Svace-user-guide.html"}
		  , new String[]{"server guide", "Svace server setup guide", "docs/Svace-server-setup-guide.html"}
	);
	
	public void createAndRegister(ExtentableHttpd httpd) {
		for (String[] cur: guides) {
			httpd.registerExtension(new UserGuide (cur[0], cur[1], cur[2]));
		}
	}
	
}
