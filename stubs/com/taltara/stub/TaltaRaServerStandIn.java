/*
 * Stand-in for the TaltaRa server, which cannot be had here: a small HTTP server on localhost that
 * answers the requests of the client stand-ins in stubs/ from a data folder:
 *   users.json                        email to password
 *   <project>/project.json            the project's fields and "members" (email to role)
 *   <project>/<type>/<name>.json      metadata objects; eTag is a hash of the file's bytes and
 *                                     updatedAt its last-modified time
 * Start: java -cp "target/classes:target/lib/*" com.taltara.stub.TaltaRaServerStandIn <folder> <port>
 */
package com.taltara.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TaltaRaServerStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final File data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TaltaRaServerStandIn(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TaltaRaServerStandIn server = new TaltaRaServerStandIn(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("TaltaRa server stand-in on http://localhost:" + server.getPort() + ", data in " + args[0]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body = null;
        try {
            body = MAPPER.writeValueAsBytes(answer(exchange));
        } catch (Status ex) {
            status = ex.code;
        } catch (Exception ex) {
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private JsonNode answer(HttpExchange exchange) throws IOException, Status, NoSuchAlgorithmException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        if (method.equals("POST") && exchange.getRequestURI().getPath().equals("/authn/login")) {
            JsonNode credentials = MAPPER.readTree(exchange.getRequestBody());
            JsonNode users = MAPPER.readTree(new File(data, "users.json"));
            String email = credentials.path("email").asText();
            if (!users.has(email) || !users.get(email).asText().equals(credentials.path("password").asText())) {
                throw new Status(401);
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, email);
            return MAPPER.createObjectNode().put("token", token);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String email = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (email == null) {
            throw new Status(401);
        }
        if (!path[0].equals("projects")) {
            throw new Status(404);
        }
        if (path.length == 1 && method.equals("POST")) {
            return createProject(email, MAPPER.readTree(exchange.getRequestBody()));
        }
        if (path.length == 1) {
            ArrayNode projects = MAPPER.createArrayNode();
            File[] folders = data.listFiles(File::isDirectory);
            Arrays.sort(folders);
            for (File folder : folders) {
                ObjectNode project = project(folder);
                if (project != null && project.path("members").has(email)) {
                    projects.add(served(project));
                }
            }
            return projects;
        }
        File folder = new File(data, path[1]);
        ObjectNode project = project(folder);
        if (project == null || !project.path("members").has(email)) {
            throw new Status(404);
        }
        if (path.length == 2) {
            return served(project);
        }
        if (path.length == 3 && path[2].equals("membership")) {
            return MAPPER.createObjectNode().put("role", project.path("members").path(email).asText());
        }
        if (path.length == 4 && path[2].equals("metadata")) {
            ArrayNode objects = MAPPER.createArrayNode();
            File[] files = new File(folder, path[3]).listFiles(File::isFile);
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    objects.add(metadataObject(file));
                }
            }
            return objects;
        }
        if (path.length == 5 && path[2].equals("metadata")) {
            File file = new File(folder, path[3] + File.separator + path[4] + ".json");
            if (!file.isFile()) {
                throw new Status(404);
            }
            return metadataObject(file);
        }
        throw new Status(404);
    }

    private JsonNode createProject(String email, JsonNode request) throws IOException {
        long now = System.currentTimeMillis();
        ObjectNode project = MAPPER.createObjectNode();
        project.put("id", UUID.randomUUID().toString().substring(0, 8));
        project.put("title", request.path("title").asText());
        if (request.hasNonNull("description")) {
            project.put("description", request.get("description").asText());
        }
        project.put("status", "ENABLED");
        project.put("createdAt", now);
        project.put("modifiedAt", now);
        project.put("demo", false);
        project.put("public", false);
        project.putObject("members").put(email, "OWNER");
        File folder = new File(data, project.get("id").asText());
        folder.mkdirs();
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(new File(folder, "project.json"), project);
        return served(project);
    }

    private static ObjectNode project(File folder) throws IOException {
        File file = new File(folder, "project.json");
        return file.isFile() ? (ObjectNode) MAPPER.readTree(file) : null;
    }

    /**
     * The project's fields without its members.
     */
    private static JsonNode served(ObjectNode project) {
        ObjectNode served = project.deepCopy();
        served.remove("members");
        return served;
    }

    private static JsonNode metadataObject(File file) throws IOException, NoSuchAlgorithmException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        ObjectNode object = (ObjectNode) MAPPER.readTree(bytes);
        object.put("name", file.getName().replaceFirst("\\.json$", ""));
        object.put("eTag", String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes))));
        object.put("updatedAt", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC).withNano(0)));
        return object;
    }

    private static class Status extends Exception {
        final int code;

        Status(int code) {
            this.code = code;
        }
    }
}
