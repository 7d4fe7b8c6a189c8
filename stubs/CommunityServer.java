/*
 * A stand-in for the community message server, which is outside code that can't be had here.
 * It plays the server's part for the tests and the README's example, from its data folder:
 *   DATA/messages/USER/NAME                        messages waiting for USER
 *   DATA/profiles/USER/*                           USER's profiles (only counted)
 *   DATA/updates/COMPONENT/PLATFORM/VERSION        client update files
 *
 * Usage: java stubs/CommunityServer.java PORT DATA_DIR USER:PASSWORD... [--old] [--proxy-auth USER:PASSWORD]
 *        [--tls KEYSTORE PASSWORD]
 *   --old         an older server: it does not know "hello" and uses "AS2-" header names
 *   --proxy-auth  requests sent to it as an HTTP proxy must carry these proxy credentials
 *   --tls         HTTPS with the key of this PKCS#12 keystore, requiring a client certificate that it trusts
 * It listens on loopback only and logs one line per request.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * One handler answers every path. It takes the command from the raw query and the user from the
 * prefixed From header, then lets serve map the request to a status, turning any IOException or
 * RuntimeException into 500 and logging one line per exchange. Requests without a command get 200,
 * or a file when the path starts with /updates/. Commands need Basic credentials that match an
 * account, which also open a session held in memory, or a cookie for that session. Messages,
 * profiles and updates are plain files under the data folder, and confirmFile deletes a message
 * only when the upper-case SHA-1 in the Hash header matches.
 */
public final class CommunityServer implements HttpHandler {

    private static final String SESSION = "CCPSESSION";
    private static final Set<String> COMMANDS = Set.of("hello", "Receive", "listAvailable", "pollFile",
            "confirmFile", "getProfiles", "checkVersion");

    private final Path data;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private boolean old = false;
    private String prefix = "CCP-";
    private String proxyAuth = null;

    private CommunityServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/CommunityServer.java PORT DATA_DIR USER:PASSWORD... [--old]"
                    + " [--proxy-auth USER:PASSWORD] [--tls KEYSTORE PASSWORD]");
            System.exit(2);
        }
        HttpServer server = start(args);
        System.out.println("community stand-in listening on " + server.getAddress());
    }

    /** Starts the stand-in with the arguments of main; port 0 takes a free port. */
    public static HttpServer start(String... args) throws IOException, GeneralSecurityException {
        CommunityServer handler = new CommunityServer(Paths.get(args[1]));
        SSLContext tls = null;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--old")) {
                handler.old = true;
                handler.prefix = "AS2-";
            } else if (args[i].equals("--proxy-auth")) {
                handler.proxyAuth = basic(args[++i]);
            } else if (args[i].equals("--tls")) {
                tls = sslContext(Paths.get(args[++i]), args[++i].toCharArray());
            } else {
                String[] account = args[i].split(":", 2);
                handler.accounts.put(account[0], account[1]);
            }
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server;
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                    ssl.setNeedClientAuth(true);
                    params.setSSLParameters(ssl);
                }
            });
            server = https;
        }
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static SSLContext sslContext(Path keystore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private static String basic(String userAndPassword) {
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String command = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("command=")) {
                command = param.substring("command=".length());
            }
        }
        Headers in = ex.getRequestHeaders();
        String user = in.getFirst(prefix + "From");
        int status;
        try {
            status = serve(ex, command, user);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            status = reply(ex, 500, null);
        }
        System.out.println(ex.getRequestMethod() + " command=" + command + " user=" + user
                + " cookie=" + (in.getFirst("Cookie") != null) + " -> " + status);
        ex.close();
    }

    private int serve(HttpExchange ex, String command, String user) throws IOException {
        Headers in = ex.getRequestHeaders();
        if (proxyAuth != null && ex.getRequestURI().isAbsolute()
                && !proxyAuth.equals(in.getFirst("Proxy-Authorization"))) {
            ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
            return reply(ex, 407, null);
        }
        if (command == null) {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/updates/")) {
                return reply(ex, 200, null);
            }
            return replyFile(ex, data.resolve(path.substring(1)));
        }
        if (!COMMANDS.contains(command) || old && command.equals("hello")) {
            return reply(ex, 400, null);
        }
        if (!loggedIn(ex, user)) {
            return reply(ex, 401, null);
        }
        Path inbox = data.resolve("messages").resolve(user);
        Path file = inbox.resolve(String.valueOf(in.getFirst(prefix + "Filename")));
        switch (command) {
            case "hello":
                ex.getResponseHeaders().set(prefix + "Version", "2.0");
                return reply(ex, 200, null);
            case "Receive":
                String to = in.getFirst(prefix + "To");
                if (to == null || !accounts.containsKey(to)) {
                    return reply(ex, 404, null);
                }
                Path target = data.resolve("messages").resolve(to);
                Files.createDirectories(target);
                String name = in.getFirst("Message-ID").replaceAll("^<|>$", "");
                try (InputStream body = ex.getRequestBody()) {
                    Files.copy(body, target.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
                return reply(ex, 200, null);
            case "listAvailable":
                StringBuilder listing = new StringBuilder();
                for (Path message : list(inbox)) {
                    listing.append(Files.size(message)).append('\t').append(message.getFileName()).append('\n');
                }
                return reply(ex, 200, listing.toString().getBytes(StandardCharsets.UTF_8));
            case "pollFile":
                return replyFile(ex, file);
            case "confirmFile":
                if (!Files.isRegularFile(file)) {
                    return reply(ex, 404, null);
                }
                if (!sha1(Files.readAllBytes(file)).equals(in.getFirst(prefix + "Hash"))) {
                    return reply(ex, 409, null);
                }
                Files.delete(file);
                return reply(ex, 200, null);
            case "getProfiles":
                ex.getResponseHeaders().set("ProfileCount", String.valueOf(list(data.resolve("profiles").resolve(user)).size()));
                return reply(ex, 200, null);
            default: // checkVersion
                String updates = "updates/" + in.getFirst("ClientComponent") + "/" + in.getFirst("ClientPlatform");
                long newest = -1;
                for (Path update : list(data.resolve(updates))) {
                    newest = Math.max(newest, Long.parseLong(update.getFileName().toString()));
                }
                if (newest < 0) {
                    return reply(ex, 404, null);
                }
                ex.getResponseHeaders().set("VersionAvailable", String.valueOf(newest));
                ex.getResponseHeaders().set("ComponentURL", (ex instanceof HttpsExchange ? "https://" : "http://") + in.getFirst("Host") + "/" + updates + "/" + newest);
                return reply(ex, 200, null);
        }
    }

    /** Good Basic credentials of the user in the From header start a session; without them a session cookie of that user lets in. */
    private boolean loggedIn(HttpExchange ex, String user) {
        if (user == null) {
            return false;
        }
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            if (!accounts.containsKey(user) || !authorization.equals(basic(user + ":" + accounts.get(user)))) {
                return false;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/");
            return true;
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        for (String cookie : cookies == null ? List.<String>of() : cookies) {
            for (String pair : cookie.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION) && user.equals(sessions.get(kv[1]))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file's bytes, or 404 when there is none. */
    private static int replyFile(HttpExchange ex, Path file) throws IOException {
        return Files.isRegularFile(file) ? reply(ex, 200, Files.readAllBytes(file)) : reply(ex, 404, null);
    }

    private static int reply(HttpExchange ex, int status, byte[] body) throws IOException {
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            ex.getResponseBody().write(body);
        }
        return status;
    }
}
