/*
 * HTTP server on NanoHTTPD that sends each request to the registered extension whose resource
 * matches the first segment of the URI path, and otherwise serves a welcome page. Registering an
 * extension adds it to the resource map and hands it this server's log streams. start() renders
 * the welcome page from the visible extensions, grouped by type, before the listener starts.
 * Extensions registered after that are routed but are not listed until the page is built again.
 */
package ru.lanbetor.svace.projectdir.network.web;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lanbetor.svace.projectdir.network.config.ServerConfig;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.Utils;

public class SvaceHTTPD extends NanoHTTPD implements ExtentableHttpd {

    private final ExtentableHttpdImpl extensions = new ExtentableHttpdImpl();
    /**
     * Stays empty until start() builds it, and is returned for every request whose key matches no
     * extension.
     */
    byte[] indexPage = new byte[0];
    private final PrintStream log;
    private final PrintStream errlog;
    private final int port;

    public SvaceHTTPD(ServerConfig config, Management mgr) throws IOException {
        super(config.WEB_SERVER_PORT.getVal());
        log = mgr.getLogStream("http");
        errlog = mgr.getLogStream("http.err");
        port = config.WEB_SERVER_PORT.getVal();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        Method method = session.getMethod();
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                // Parses the request body, putting body entries into the map. A read failure
                // becomes a 500 response, and a NanoHTTPD ResponseException keeps its own status.
                session.parseBody(files);
            } catch (IOException ioe) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return new Response(re.getStatus(), "text/plain", re.getMessage());
            }
        }

        String GET = session.getQueryParameterString();
        // The client address is read from the header entry "http-client-ip".
        log.println("[HTTP] [" + new Date() + "] [" + session.getHeaders().get("http-client-ip")
                + "] " + session.getMethod().toString() + " "
                + session.getUri() + ((GET != null && !GET.isEmpty()) ? ("?" + GET) : ""));
        if (session.getPostParms() != null) {
            for (Map.Entry<String, String> postParam : session.getPostParms().entrySet()) {
                log.println("  [post param] " + postParam.getKey() + " = " + postParam.getValue());
            }
        }

        String key;
        String uri = session.getUri();
        // Splits the path into a routing key and the rest. For example, "/history/a/b" becomes key
        // "history" and uri "/a/b", "/docs" becomes key "docs" and uri "", and "/" gives an empty
        // key.
        if (!uri.isEmpty()) {
            uri = uri.substring(1);
        }
        int index = uri.indexOf('/');
        if (index > 0) {
            key = uri.substring(0, index);
            uri = uri.substring(index);
        } else {
            key = uri;
            uri = "";
        }

        // Merges the parsed body entries into the post parameters, so the extension receives them
        // together.
        if (!files.isEmpty()) {
            session.getPostParms().putAll(files);
        }

        SvaceHTTPDExtension processor = extensions.getByResource(key);

        if (processor != null) {
            try {
                return processor.processRequest(uri, session.getHeaders(), session.getParms(), session.getPostParms());
            } catch (Throwable e) {
                log.println("[HTTP] " + new Date() + " " +
                        "Error: " + e + " Request: " + session.getQueryParameterString());
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "Internal error");
            }
        } else {
            return new Response(Response.Status.OK, "text/html", indexPage);
        }
    }

    @Override
    public void start() throws IOException {
        // Builds the page before the listener starts, so no request sees the empty page.
        indexPage = Utils.toUTF8(createWelcomePage());
        super.start();
    }

    public String createWelcomePage() {
        StringBuilder indexBuilder = new StringBuilder();
        indexBuilder.append("<html><head><title>Svace web interface</title></head><body>");

        showExtentionsOfType(indexBuilder, HttpdExtentionType.Documentation, "Documentation:");
        showExtentionsOfType(indexBuilder, HttpdExtentionType.HistoryServer, "History:");
        indexBuilder.append("<br><br>");
        showExtentionsOfType(indexBuilder, HttpdExtentionType.RemoteServer, "Remote analysis:");

        indexBuilder.append("</body></html>");
        return indexBuilder.toString();
    }

    /**
     * Adds a link to the History section only. It is never registered, so serve never sends a
     * request to it.
     */
    private static class FakeExtentionForNewWebClient extends SvaceHTTPDExtension {

        @Override
        public String getResourse() {
            return "history/svacelight/index.html";
        }

        @Override
        public Response processRequest(String uri, Map<String, String> headers, Map<String, String> getParms, Map<String, String> postParms) {
            throw new IllegalArgumentException();
        }

        @Override
        public String getName() {
            return "New history web interface";
        }

        @Override
        public HttpdExtentionType type() {
            return HttpdExtentionType.HistoryServer;
        }


    }

    /**
     * Writes one titled section. The HistoryServer section always has the extra link, so it is
     * never empty, while any other type with no visible extensions is left out.
     */
    private void showExtentionsOfType(StringBuilder indexBuilder, HttpdExtentionType type, String header) {
        List<SvaceHTTPDExtension> list =
                CollectionUtils.createArrayList();
        list.addAll(filterVisibleByType(extensions.allExtentions(), type));
        if (type.equals(HttpdExtentionType.HistoryServer)) {
            list.add(new FakeExtentionForNewWebClient());
        }

        if (list.isEmpty()) {
            return;
        }
        indexBuilder.append("<b>");
        indexBuilder.append(header);
        indexBuilder.append("</b>");
        for (SvaceHTTPDExtension ext : list) {
            showExtention(indexBuilder, ext);
        }
        indexBuilder.append("<br><br>");
    }

    private void showExtention(StringBuilder indexBuilder, SvaceHTTPDExtension ext) {
        indexBuilder.append("<br>");
        // Each link points to "/" plus the extension's resource string.
        indexBuilder.append("<a href=").append("\"").append('/').append(ext.getResourse()).append("\"").append("\\>");
        indexBuilder.append(ext.getName());
        indexBuilder.append("</a>");
    }

    /**
     * Keeps the visible extensions of the given type in the order of the input collection.
     */
    public static List<SvaceHTTPDExtension> filterVisibleByType(
            Collection<SvaceHTTPDExtension> extensionList, HttpdExtentionType type) {
        return extensionList.stream()
                .filter(SvaceHTTPDExtension::isVisible)
                .filter(ext->ext.type().equals(type))
                .collect(CollectionUtils.toList());
    }

    @Override
    public void registerExtension(SvaceHTTPDExtension extension) {
        extensions.registerExtension(extension);
        // Gives the extension this server's streams and turns its logging on.
        extension.setLogger(this.log, errlog);
    }

    public int getPort() {
        return port;
    }
}
