package ru.lanbetor.svace.projectdir.network.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.util.Streams;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small stand-in replacement for the outside NanoHTTPD library (the modified 2.1 copy the web
 * side was written against), written from its callers here. It has only the members they call.
 * The JDK's com.sun.net.httpserver does the sockets, HTTP parsing and threads, and
 * commons-fileupload reads multipart/form-data uploads.
 */
public abstract class NanoHTTPD {

    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    public NanoHTTPD(int port) {
        this.port = port;
    }

    /**
     * Called for each request on a pool thread.
     */
    public abstract Response serve(IHTTPSession session);

    /**
     * Binds the port on all interfaces and returns; requests are served in the background.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        HttpSession session = null;
        try {
            Response response;
            try {
                session = new HttpSession(exchange);
                response = serve(session);
            } catch (HttpSession.BadRequestException e) {
                response = new Response(Response.Status.BAD_REQUEST, "text/plain", e.getMessage());
            }
            if (response == null) {
                response = new Response(Response.Status.INTERNAL_ERROR, "text/plain", "No response");
            }
            send(exchange, response);
        } finally {
            exchange.close();
            if (session != null) {
                session.deleteTempFiles();
            }
        }
    }

    private static void send(HttpExchange exchange, Response response) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.putAll(response.headers);
        // A Content-Type header added by the caller wins over the mime argument.
        if (response.mimeType != null && headers.keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
            headers.set("Content-Type", response.mimeType);
        }
        try (InputStream data = response.data) {
            // For sendResponseHeaders -1 means no body and 0 means a chunked body of unknown size.
            if ("HEAD".equals(exchange.getRequestMethod()) || response.length == 0) {
                exchange.sendResponseHeaders(response.status.code, -1);
            } else {
                exchange.sendResponseHeaders(response.status.code, Math.max(response.length, 0));
                data.transferTo(exchange.getResponseBody());
            }
        }
    }

    private static void decodeParameters(String encoded, Map<String, String> target) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            target.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public enum Method {
        GET, PUT, POST, DELETE, HEAD, OPTIONS
    }

    public interface IHTTPSession {

        Method getMethod();

        /**
         * The decoded path with its leading '/', without the query.
         */
        String getUri();

        /**
         * Request headers with lower-case names (first value of each), plus "http-client-ip".
         */
        Map<String, String> getHeaders();

        /**
         * The raw query string, or null when there is none.
         */
        String getQueryParameterString();

        /**
         * Decoded query parameters.
         */
        Map<String, String> getParms();

        /**
         * Form fields of the body; a mutable map filled by parseBody.
         */
        Map<String, String> getPostParms();

        /**
         * Reads a url-encoded or multipart/form-data body into getPostParms. Each uploaded file is
         * saved to a temporary file, deleted after the response, whose path is put into files under
         * the form field name.
         */
        void parseBody(Map<String, String> files) throws IOException, ResponseException;
    }

    public static final class ResponseException extends Exception {

        private final Response.Status status;

        public ResponseException(Response.Status status, String message) {
            super(message);
            this.status = status;
        }

        public Response.Status getStatus() {
            return status;
        }
    }

    public static class Response {

        public enum Status {
            /**
             * Only four statuses exist in this stub; NanoHTTPD 2.1's Response.Status also has
             * others, such as UNAUTHORIZED(401), FORBIDDEN(403) and NOT_FOUND(404).
             */
            OK(200), REDIRECT(301), BAD_REQUEST(400), INTERNAL_ERROR(500);

            private final int code;

            Status(int code) {
                this.code = code;
            }
        }

        private final Status status;
        private final String mimeType;
        private final InputStream data;
        /**
         * Body size, or -1 for a stream of unknown size.
         */
        private final long length;
        private final Headers headers = new Headers();

        public Response(Status status, String mimeType, String text) {
            this(status, mimeType, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
        }

        public Response(Status status, String mimeType, byte[] body) {
            this(status, mimeType, new ByteArrayInputStream(body == null ? new byte[0] : body), body == null ? 0 : body.length);
        }

        /**
         * The stream is sent and then closed.
         */
        public Response(Status status, String mimeType, InputStream body) {
            this(status, mimeType, body == null ? InputStream.nullInputStream() : body, body == null ? 0 : -1);
        }

        private Response(Status status, String mimeType, InputStream data, long length) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.length = length;
        }

        /**
         * Headers are multi-valued: adding a name twice sends it twice.
         */
        public void addHeader(String name, String value) {
            headers.add(name, value);
        }

        public void addCookie(String cookie) {
            addHeader("Set-Cookie", cookie);
        }
    }

    private static class HttpSession implements IHTTPSession {

        /**
         * Thrown while reading the request line, before serve is called.
         */
        static class BadRequestException extends Exception {
            BadRequestException(String message) {
                super(message);
            }
        }

        private final HttpExchange exchange;
        private final Method method;
        private final Map<String, String> headers = new HashMap<>();
        private final Map<String, String> parms = new HashMap<>();
        private final Map<String, String> postParms = new HashMap<>();
        private final List<Path> tempFiles = new ArrayList<>();

        HttpSession(HttpExchange exchange) throws BadRequestException {
            this.exchange = exchange;
            try {
                method = Method.valueOf(exchange.getRequestMethod());
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("BAD REQUEST: unsupported method " + exchange.getRequestMethod());
            }
            try {
                decodeParameters(exchange.getRequestURI().getRawQuery(), parms);
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("BAD REQUEST: " + e.getMessage());
            }
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
            }
            headers.put("http-client-ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        }

        @Override
        public Method getMethod() {
            return method;
        }

        @Override
        public String getUri() {
            String path = exchange.getRequestURI().getPath();
            return path == null ? "" : path;
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public String getQueryParameterString() {
            return exchange.getRequestURI().getRawQuery();
        }

        @Override
        public Map<String, String> getParms() {
            return parms;
        }

        @Override
        public Map<String, String> getPostParms() {
            return postParms;
        }

        @Override
        public void parseBody(Map<String, String> files) throws IOException, ResponseException {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            try {
                if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                    parseMultipart(contentType, files);
                } else {
                    decodeParameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), postParms);
                }
            } catch (FileUploadException | IllegalArgumentException e) {
                throw new ResponseException(Response.Status.BAD_REQUEST, "BAD REQUEST: " + e.getMessage());
            }
        }

        private void parseMultipart(String contentType, Map<String, String> files) throws IOException, FileUploadException {
            FileItemIterator parts = new FileUpload().getItemIterator(new UploadContext() {
                @Override
                public String getCharacterEncoding() {
                    return StandardCharsets.UTF_8.name();
                }

                @Override
                public String getContentType() {
                    return contentType;
                }

                @Override
                public long contentLength() {
                    String length = exchange.getRequestHeaders().getFirst("Content-Length");
                    return length == null ? -1 : Long.parseLong(length.trim());
                }

                @Override
                @Deprecated
                public int getContentLength() {
                    return (int) Math.min(contentLength(), Integer.MAX_VALUE);
                }

                @Override
                public InputStream getInputStream() {
                    return exchange.getRequestBody();
                }
            });
            while (parts.hasNext()) {
                FileItemStream part = parts.next();
                try (InputStream in = part.openStream()) {
                    if (part.isFormField()) {
                        postParms.put(part.getFieldName(), Streams.asString(in, StandardCharsets.UTF_8.name()));
                    } else {
                        Path file = Files.createTempFile("upload", ".tmp");
                        tempFiles.add(file);
                        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                        files.put(part.getFieldName(), file.toString());
                    }
                }
            }
        }

        void deleteTempFiles() {
            for (Path file : tempFiles) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException e) {
                    // A leftover temporary file is harmless.
                }
            }
        }
    }
}
