/*
 * Stand-in for the company's API server, which can't be had here. It serves only the endpoints
 * that ApiClient calls, doing their work for real on this machine: accounts given at start, random
 * tokens that expire, an RSA key pair made at start, the query script of stubs/ (or a file named at
 * start) encrypted with the project's query-script key, and uploaded report zips read back into
 * database descriptions. As a licence server it always refuses.
 *
 * Run: java -cp <test classpath> com.meldatix.stubs.ApiStandIn PORT [--account LOGIN:PASSWORD[:deactivated]]...
 *      [--expires SECONDS] [--script FILE]
 * Or:  ... com.meldatix.stubs.ApiStandIn --encrypt PLAIN_SCRIPT ENCRYPTED_OUT  (the bundled query script)
 */
package com.meldatix.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiStandIn implements AutoCloseable {

    private static final Pattern FOLDER = Pattern.compile("^(.+)@(.*)\\[(.*)\\]\\((.*)\\)/$");
    private static final Pattern SCRIPT_VERSION = Pattern.compile("^--#([^:#]+)#");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> serverIds = new ConcurrentHashMap<>();
    private final AtomicLong databaseIds = new AtomicLong();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final long tokenSeconds;
    private final Path script;
    private final KeyPair keyPair;

    private static class Session {
        final String login;
        final Instant expires;

        Session(String login, Instant expires) {
            this.login = login;
            this.expires = expires;
        }
    }

    /**
     * @param accounts each "login:password", or "login:password:deactivated"
     */
    public ApiStandIn(int port, long tokenSeconds, Path script, List<String> accounts) throws IOException, GeneralSecurityException {
        this.tokenSeconds = tokenSeconds;
        this.script = script;
        for (String account : accounts) {
            String[] parts = account.split(":");
            this.accounts.put(parts[0], parts);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    /**
     * The requests served so far, as "METHOD /path".
     */
    public List<String> getRequests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            requests.add(route);
            if (route.equals("POST /auth/login")) {
                login(exchange);
                return;
            }
            Session session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            if (session == null || Instant.now().isAfter(session.expires)) {
                json(exchange, 401, Map.of("error", "Unauthorized", "message", "Full authentication is required"));
                return;
            }
            switch (route) {
                case "POST /auth/refresh":
                    signIn(exchange, session.login);
                    break;
                case "GET /encryption/key/binary":
                    bytes(exchange, keyPair.getPublic().getEncoded());
                    break;
                case "GET /license-restrictions":
                    json(exchange, 200, Map.of("licensed", false, "importable", false));
                    break;
                case "GET /query-script/info":
                    json(exchange, 200, Map.of("version", scriptVersion()));
                    break;
                case "GET /query-script/latest":
                    bytes(exchange, encrypt(Files.readAllBytes(script)));
                    break;
                case "POST /zip/batch/automated-upload":
                    upload(exchange);
                    break;
                default:
                    json(exchange, 404, Map.of("error", "Not Found"));
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<?, ?> credentials = JSON.readValue(exchange.getRequestBody(), Map.class);
        String[] account = accounts.get(String.valueOf(credentials.get("login")));
        if (account == null || !account[1].equals(credentials.get("password"))) {
            json(exchange, 401, Map.of("error", "Unauthorized", "message", "Bad credentials"));
        } else if (account.length > 2 && account[2].equals("deactivated")) {
            json(exchange, 401, Map.of("error", "Unauthorized", "message", "DisabledException: User is disabled"));
        } else {
            signIn(exchange, account[0]);
        }
    }

    private void signIn(HttpExchange exchange, String login) throws IOException {
        byte[] random = new byte[24];
        RANDOM.nextBytes(random);
        String token = "Bearer " + java.util.Base64.getUrlEncoder().encodeToString(random);
        sessions.put(token, new Session(login, Instant.now().plusSeconds(tokenSeconds)));
        exchange.getResponseHeaders().add("Authorization", token);
        exchange.getResponseHeaders().add("Expires", Long.toString(tokenSeconds));
        json(exchange, 200, Map.of("id", (long) new ArrayList<>(accounts.keySet()).indexOf(login) + 1, "email", login));
    }

    private String scriptVersion() throws IOException {
        try (var lines = Files.lines(script)) {
            Matcher matcher = SCRIPT_VERSION.matcher(lines.findFirst().orElse(""));
            return matcher.find() ? matcher.group(1) : null;
        }
    }

    /**
     * A random 12-byte IV, then the script under AES/GCM with the project's query-script key.
     */
    static byte[] encrypt(byte[] plain) throws IOException, GeneralSecurityException {
        byte[] key;
        try (InputStream in = ApiStandIn.class.getResourceAsStream("/" + System.getProperty("migvfx.query.key", "query.key"))) {
            key = in.readAllBytes();
        }
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain);
        byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, result, iv.length, sealed.length);
        return result;
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] zip = multipartPart(exchange, "zip");
        if (zip == null) {
            json(exchange, 400, Map.of("error", "Bad Request", "message", "No part named zip"));
            return;
        }
        Map<String, Map<String, Object>> databases = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Matcher folder = FOLDER.matcher(entry.getName());
                if (folder.matches()) {
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("id", databaseIds.incrementAndGet());
                    info.put("dbEngine", folder.group(1));
                    info.put("name", folder.group(4));
                    info.put("host", folder.group(2));
                    info.put("serverId", serverIds.computeIfAbsent(folder.group(2), host -> serverIds.size() + 1L));
                    databases.put(entry.getName(), info);
                } else if (entry.getName().endsWith("/dbengine_version.csv")) {
                    String folderName = entry.getName().substring(0, entry.getName().lastIndexOf('/') + 1);
                    String[] row = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split(",", 2);
                    databases.get(folderName).put("dbEngineVersion", row.length > 1 ? row[1] : null);
                }
            }
        }
        json(exchange, 200, Map.of("message", databases.size() + " database(s) imported",
                "databaseInfo", new ArrayList<>(databases.values())));
    }

    /**
     * The body of the named part of a multipart/form-data request, or null.
     */
    private static byte[] multipartPart(HttpExchange exchange, String name) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) {
            return null;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + boundary.group(1);
        int start = text.indexOf(delimiter.substring(2));
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf(delimiter, headersEnd);
            if (headersEnd < 0 || end < 0) {
                return null;
            }
            if (text.substring(start, headersEnd).contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, end);
            }
            start = end + 2;
        }
        return null;
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, status, JSON.writeValueAsBytes(body));
    }

    private static void bytes(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("--encrypt")) {
            Files.write(Paths.get(args[2]), encrypt(Files.readAllBytes(Paths.get(args[1]))));
            return;
        }
        List<String> accounts = new ArrayList<>();
        long expires = 3600;
        Path script = Paths.get("stubs/queries.sql");
        for (int i = 1; i < args.length; i += 2) {
            switch (args[i]) {
                case "--account": accounts.add(args[i + 1]); break;
                case "--expires": expires = Long.parseLong(args[i + 1]); break;
                case "--script": script = Paths.get(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        ApiStandIn standIn = new ApiStandIn(Integer.parseInt(args[0]), expires, script, accounts);
        System.out.println("API stand-in listening on http://localhost:" + standIn.getPort());
    }
}
