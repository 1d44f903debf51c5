/*
 * Contract for an HTTP server to which extensions can be registered.
 */
package ru.lanbetor.svace.projectdir.network.web;

public interface ExtentableHttpd {

    public void registerExtension(SvaceHTTPDExtension handle);

}
