/*
 * Starts a real SvaceHTTPD inside the test JVM and checks which request parts reach an extension's
 * processRequest. setUp prepares a Management directory, opens it, picks a free web port,
 * registers EchoExtension and starts the server. Each test then sends one request through the JDK
 * HttpClient and compares the echoed text. Because the extension builds its answer from uri, q, p
 * and an uploaded file, one string shows how the path was stripped and decoded and where each
 * parameter was placed.
 */
package ru.lanbetor.svace.projectdir.network.web;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.projectdir.log.PrintStreamLogger;
import ru.lanbetor.svace.projectdir.network.config.ServerConfig;
import ru.lanbetor.svace.projectdir.network.newserver.Management;

/**
 * Starts SvaceHTTPD on a free port and checks that requests reach a registered extension.
 */
public class SvaceHTTPDTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Management management;
    private SvaceHTTPD httpd;
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Answers "/echo/..." with the uri, the GET parameter "q", the POST parameter "p" and the
     * contents of the uploaded "file".
     */
    private static class EchoExtension extends SvaceHTTPDExtension {

        @Override
        public String getResourse() {
            return "echo";
        }

        @Override
        public NanoHTTPD.Response processRequest(String uri, Map<String, String> headers, Map<String, String> getParms, Map<String, String> postParms) {
            // A missing parameter prints as "null", because Map.get returns null and string
            // concatenation turns it into that word.
            String text = uri + " q=" + getParms.get("q") + " p=" + postParms.get("p");
            String file = postParms.get("file");
            // For an upload, "file" holds the path of a temporary copy, and the echo reads that
            // copy back.
            if (file != null) {
                try {
                    text += " file=" + Files.readString(new File(file).toPath());
                } catch (IOException e) {
                    // processRequest declares no checked exceptions, so the read failure is
                    // wrapped.
                    throw new RuntimeException(e);
                }
            }
            return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", text);
        }

        @Override
        public String getName() {
            return "Echo";
        }

        @Override
        public HttpdExtentionType type() {
            return HttpdExtentionType.Documentation;
        }
    }

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("server");
        Management.setUp(root);
        // Opened only after Management.setUp has prepared the directory, and closed in tearDown
        // after the server stops.
        management = new Management(root, null, true, new PrintStreamLogger(System.out));
        ServerConfig config = ServerConfig.createDefaultConfig();
        // The port is found by binding port 0 and then released, and it must be set before
        // SvaceHTTPD is built; requests then use httpd.getPort().
        try (ServerSocket socket = new ServerSocket(0)) {
            config.WEB_SERVER_PORT.setVal(socket.getLocalPort());
        }
        httpd = new SvaceHTTPD(config, management);
        // Registered before start, so the first request can already reach the extension.
        httpd.registerExtension(new EchoExtension());
        httpd.start();
    }

    @After
    public void tearDown() {
        // The HTTP server stops before Management closes, so no request runs against a closed
        // Management.
        httpd.stop();
        management.close();
    }

    private String send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Every request in these tests must get 200 before its body is compared.
        assertEquals(200, response.statusCode());
        return response.body();
    }

    private HttpRequest.Builder request(String pathAndQuery) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpd.getPort() + pathAndQuery));
    }

    @Test
    public void getIsAnsweredByExtension() throws Exception {
        // The "/echo" prefix is removed and the path decoded, so "/echo/a%25b" gives "/a%b". The
        // query "q=x+y" decodes "+" to a space, and with no body p is null.
        assertEquals("/a%b q=x y p=null", send(request("/echo/a%25b?q=x+y").GET()));
    }

    @Test
    public void postFormFieldReachesPostParms() throws Exception {
        // The body is split on '&' before it is decoded, so "p=a%26b" keeps its encoded ampersand
        // and gives "a&b". The path "/echo" alone leaves an empty uri, hence the leading space.
        assertEquals(" q=1 p=a&b", send(request("/echo?q=1")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("p=a%26b"))));
    }

    @Test
    public void uploadReachesPostParmsFile() throws Exception {
        // A multipart body with boundary XyZ, CRLF line ends and a closing "--XyZ--", holding the
        // text field p and a file part named file.
        String body = "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"p\"\r\n\r\n"
                + "field\r\n"
                + "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"r.svres\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n"
                + "<svres/>\r\n"
                + "--XyZ--\r\n";
        // No query string gives q=null. p comes from the form part, and file is the uploaded
        // content read back from its temporary path.
        assertEquals(" q=null p=field file=<svres/>", send(request("/echo")
                .header("Content-Type", "multipart/form-data; boundary=XyZ")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))));
    }
}
