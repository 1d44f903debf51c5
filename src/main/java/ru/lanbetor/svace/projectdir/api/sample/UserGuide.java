/*
 * Documentation page whose resource and display name are fixed at construction, with the HTML path
 * handed to StaticPageExtention.
 */
package ru.lanbetor.svace.projectdir.api.sample;

public class UserGuide extends StaticPageExtention {

	final private String resource;
	final private String name;
	
	public UserGuide(String resource, String name, String pathToHtml) {
		super(pathToHtml);
		this.resource = resource;
		this.name = name;
	}

	@Override
	public String getResourse() {
		return resource;
	}

	@Override
	public String getName() {
		return name;
	}
}
