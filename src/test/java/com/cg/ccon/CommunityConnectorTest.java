/*
 * Drives CommunityConnector end to end against a CommunityServer started on loopback for each
 * test, with the accounts alice and bob (both with password secret) and a data folder under the
 * test's temporary directory. Each test seeds that folder with messages, profiles or update files
 * and calls the connector. It then checks the files the server wrote or deleted, the connector's
 * return values, status codes and error state, and the exact order of listener events. Every
 * started server is kept in a list and stopped after each test, and the HTTPS tests share one
 * keystore that keytool makes once per class.
 */
package com.cg.ccon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertIterableEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.CommunityServer;

class CommunityConnectorTest {

    /**
     * Password for both the keystore and its key; the tests and the server's --tls option pass it
     * for both.
     */
    private static final String KEYSTORE_PASSWORD = "changeit";
    @TempDir
    static Path keys;
    @TempDir
    Path tmp;
    /**
     * Servers started by the current test; stop() shuts each one down afterwards so that none of
     * them carries into the next test.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    /** Records the listener's events. */
    static final class Events implements ProgressCallback {
        /**
         * One string per callback in arrival order, so tests can compare the whole sequence by
         * list equality.
         */
        final List<String> seen = new ArrayList<>();

        public void fatalErrorOccured(String message) { seen.add("fatal " + message); }
        public void messageCountAvailable(int count, long size) { seen.add("count " + count + " " + size); }
        public void transferFailed(String id) { seen.add("failed " + id); }
        public void transferFinished(boolean error) { seen.add("finished " + error); }
        public void transferSuccesful(String id) { seen.add("success " + id); }
    }

    /** A keystore for localhost: the stand-in's key, the client certificate and the trust of both. */
    @BeforeAll
    static void keystore() throws Exception {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystoreFile(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
        // A non-zero keytool exit fails here, before any HTTPS test runs against a missing
        // keystore.
        assertEquals(0, keytool.waitFor());
    }

    private static String keystoreFile() {
        return keys.resolve("community.p12").toString();
    }

    private static KeyStore loadKeystore() throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(keystoreFile()))) {
            keystore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        return keystore;
    }

    private String httpsUrl() throws Exception {
        // Starts a TLS server that requires a client certificate and returns the servlet URL on
        // its port.
        return "https://127.0.0.1:" + start("--tls", keystoreFile(), KEYSTORE_PASSWORD) + "/controller";
    }

    @AfterEach
    void stop() {
        servers.forEach(server -> server.stop(0));
    }

    /** Starts the stand-in for alice and bob and returns its port. */
    private int start(String... options) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below. The options go after
        // the accounts because the server takes every other argument as USER:PASSWORD.
        List<String> args = new ArrayList<>(List.of("0", data().toString(), "alice:secret", "bob:secret"));
        args.addAll(List.of(options));
        HttpServer server = CommunityServer.start(args.toArray(new String[0]));
        servers.add(server);
        return server.getAddress().getPort();
    }

    private String url(int port) {
        return "http://127.0.0.1:" + port + "/controller";
    }

    private Path data() {
        return tmp.resolve("data");
    }

    private static CommunityConnector connector(String user, String password, String url) throws Exception {
        // The partner is the other user: bob for alice, and alice for anyone else. The trailing
        // nulls give no client certificate, no passphrase and no trust manager.
        return new CommunityConnector(user, password, user.equals("alice") ? "bob" : "alice", url, null, null, null, null);
    }

    private Path waiting(String user, String name, String text) throws IOException {
        // A message waiting for a user is just a file under data/messages/USER, which the server
        // lists and serves.
        Path inbox = Files.createDirectories(data().resolve("messages").resolve(user));
        return Files.writeString(inbox.resolve(name), text);
    }

    private static String sha1(byte[] bytes) throws Exception {
        // Upper-case hex, the same form the server compares with its Hash header.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    private static String sha1(String text) throws Exception {
        return sha1(text.getBytes(StandardCharsets.UTF_8));
    }

    private static long count(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.count();
        }
    }

    @Test
    void prepareUrlAddsTheCommandToTheServletPath() {
        String cmd = "command=listAvailable&request=send";
        assertEquals("http://h/controller?" + cmd, CommunityConnector.prepareUrl("http://h/", Command.listAvailable));
        assertEquals("http://h/server?" + cmd, CommunityConnector.prepareUrl("http://h/server", Command.listAvailable));
        assertEquals("http://h/ccp/controller?" + cmd, CommunityConnector.prepareUrl("http://h/ccp", Command.listAvailable));
        assertEquals("http://h/server?a=b&" + cmd, CommunityConnector.prepareUrl("http://h/server?a=b", Command.listAvailable));
        assertEquals("http://h/controller?command=hello", CommunityConnector.prepareUrl("http://h/controller?command=hello", Command.listAvailable));
        assertEquals("http://h/ccp", CommunityConnector.prepareUrl("http://h/ccp", null));
    }

    @Test
    void connectionCheck() throws Exception {
        // Good credentials against a running plain HTTP server make the check pass.
        assertTrue(connector("alice", "secret", url(start())).connectionCheck());
    }

    @Test
    void sendMessage() throws Exception {
        Path file = Files.writeString(tmp.resolve("order.edi"), "UNH+1+ORDERS'");
        // The id becomes the stored file name, because the server names a received message after
        // its Message-ID header with any angle brackets removed.
        String id = CommunityConnector.createMessageId();
        Events events = new Events();
        String url = url(start());
        assertTrue(connector("alice", "secret", url).sendMessage(file.toString(), id, events));
        // Sent from alice, the message lands in bob's folder because bob is the partner.
        assertEquals("UNH+1+ORDERS'", Files.readString(data().resolve("messages/bob/" + id)));
        // A single send reports no count event, only a success carrying the file path and then
        // finished with no error.
        assertEquals(List.of("success " + file, "finished false"), events.seen);
        // a POST with no payload goes out without a body
        assertEquals(200, new Poster((HttpURLConnection) new URL(url).openConnection(), null).getResponseCode());
    }

    @Test
    void sendMessages() throws Exception {
        String[] files = {Files.writeString(tmp.resolve("a.edi"), "a").toString(),
            Files.writeString(tmp.resolve("b.edi"), "bb").toString()};
        MessageIdCallback ids = new MessageIdCallback() {
            // Ids are the bare file names, so the stored paths are known in advance.
            public String getMessageID(File file) { return file.getName(); }
            public String getMessageID(String file) { return getMessageID(new File(file)); }
        };
        Events events = new Events();
        assertTrue(connector("alice", "secret", url(start())).sendMessages(files, ids, events));
        assertEquals("a", Files.readString(data().resolve("messages/bob/a.edi")));
        assertEquals("bb", Files.readString(data().resolve("messages/bob/b.edi")));
        // For a batch, the count comes first with size -1, then one success per file in the order
        // given.
        assertEquals(List.of("count 2 -1", "success " + files[0], "success " + files[1], "finished false"), events.seen);
    }

    @Test
    void fetchListing() throws Exception {
        waiting("alice", "m1", "hello");
        // Each listing line is the size, a tab and the name; 5 is the byte length of hello.
        assertIterableEquals(List.of("5\tm1"), connector("alice", "secret", url(start())).fetchListing());
    }

    @Test
    void receiveFilesStoresEscapedNamesAndConfirmsEach() throws Exception {
        // The colon is not kept on disk: the asserts below expect this message stored locally as
        // a_b.
        waiting("alice", "a:b", "first");
        waiting("alice", "c", "second");
        Path inbox = Files.createDirectories(tmp.resolve("inbox"));
        Events events = new Events();
        assertTrue(connector("alice", "secret", url(start())).receiveFiles(inbox.toString(), events));
        assertEquals("first", Files.readString(inbox.resolve("a_b")));
        assertEquals("second", Files.readString(inbox.resolve("c")));
        // An empty server folder shows that each received message was confirmed and deleted.
        assertEquals(0, count(data().resolve("messages/alice")));
        // The count event carries the listing's totals: 2 messages and 5 + 6 = 11 bytes for first
        // and second. Success events name the local files.
        assertEquals(List.of("count 2 11", "success " + inbox.resolve("a_b"), "success " + inbox.resolve("c"),
                "finished false"), events.seen);
    }

    @Test
    void receiveFileThenConfirmIt() throws Exception {
        Path message = waiting("alice", "m1", "payload");
        CommunityConnector connector = connector("alice", "secret", url(start()));
        // receiveFile returns the local path and the SHA-1 of what arrived, and the server keeps
        // the message until confirmFile sends that hash.
        String[] received = connector.receiveFile("m1", tmp.toFile());
        assertEquals("payload", Files.readString(Path.of(received[0])));
        assertEquals(sha1("payload"), received[1]);
        assertTrue(Files.exists(message));
        assertTrue(connector.confirmFile("m1", received[1]));
        assertFalse(Files.exists(message));
    }

    @Test
    void confirmFileWithAWrongHashOrAnUnknownName() throws Exception {
        Path message = waiting("alice", "m1", "payload");
        CommunityConnector connector = connector("alice", "secret", url(start()));
        // A hash that doesn't match the stored bytes gets 409 and false, and the message stays.
        assertFalse(connector.confirmFile("m1", sha1("other")));
        assertEquals(409, connector.getResponseCode());
        assertTrue(Files.exists(message));
        // 404: the name is not in the listing, so it counts as received
        assertTrue(connector.confirmFile("gone", sha1("other")));
    }

    @Test
    void updateCheckFindsTheNewestClientAndFetchesIt() throws Exception {
        // Update files are named by their version number, and the server offers the largest one,
        // 7.
        Path updates = Files.createDirectories(data().resolve("updates/Connector/linux"));
        Files.writeString(updates.resolve("5"), "old client");
        Files.writeString(updates.resolve("7"), "new client");
        CommunityConnector connector = connector("alice", "secret", url(start()));
        // With version 6 installed, the server's 7 is newer, so updateCheck returns true.
        connector.setClientVersion("Connector", "linux", 6);
        assertTrue(connector.updateCheck());
        assertEquals(7, connector.getAvailableClientVersion());
        // getAvailableClientURL points back at the same server under /updates, which it serves
        // without a command; 10 is the byte length of new client.
        Getter client = connector.fetchUrl(connector.getAvailableClientURL());
        assertArrayEquals("new client".getBytes(StandardCharsets.UTF_8), client.getInputStream().readAllBytes());
        assertEquals("10", client.getResponseProperty("Content-length"));

        // No update files exist for windows, so the server answers 404 and the check fails.
        connector.setClientVersion("Connector", "windows", 6);
        assertFalse(connector.updateCheck());
    }

    @Test
    void getProfiles() throws Exception {
        // alice gets one empty profile file and bob gets none. The server returns only the count,
        // so 1 gives true and 0 gives false.
        Files.writeString(Files.createDirectories(data().resolve("profiles/alice")).resolve("orders"), "");
        String url = url(start());
        assertTrue(connector("alice", "secret", url).getProfiles());
        assertFalse(connector("bob", "secret", url).getProfiles());
    }

    @Test
    void proxyCarriesRequestsToAHostThatDoesNotResolve() throws Exception {
        int port = start();
        Path file = Files.writeString(tmp.resolve("order.edi"), "via proxy");
        // The .invalid host cannot resolve, so the send can only succeed through the proxy, which
        // here is the same server answering the absolute-URI request itself.
        CommunityConnector connector = connector("alice", "secret", "http://community.invalid:" + port + "/controller");
        connector.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        // A null listener is accepted.
        assertTrue(connector.sendMessage(file.toString(), "m1", null));
        assertEquals("via proxy", Files.readString(data().resolve("messages/bob/m1")));
    }

    @Test
    void proxyFromTheSystemProperties() throws Exception {
        waiting("alice", "m1", "hello");
        int port = start();
        CommunityConnector connector;
        // The properties are cleared right after construction, so the later listing only works if
        // the connector took the proxy from them when it was built.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            connector = connector("alice", "secret", "http://community.invalid:" + port + "/controller");
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertIterableEquals(List.of("5\tm1"), connector.fetchListing());
    }

    @Test
    void proxyCredentials() throws Exception {
        waiting("alice", "m1", "hello");
        // This server demands the Basic proxy credentials carol:pw on any request with an absolute
        // URI, which is how proxied requests arrive.
        int port = start("--proxy-auth", "carol:pw");
        CommunityConnector connector = connector("alice", "secret", "http://community.invalid:" + port + "/controller");
        connector.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        // Without proxy credentials the listing fails with null and 407; after setProxyAuth the
        // same connector succeeds.
        assertNull(connector.fetchListing());
        assertEquals(407, connector.getResponseCode());
        connector.setProxyAuth("carol", "pw");
        assertIterableEquals(List.of("5\tm1"), connector.fetchListing());
    }

    @Test
    void sessionCookieStandsInForThePasswordUntilDisconnect() throws Exception {
        CommunityConnector connector = connector("alice", "secret", url(start()));
        // The first listing logs in with Basic credentials, and the server answers with a session
        // cookie. With the password set to null, the second listing gets in on that cookie alone.
        assertNotNull(connector.fetchListing());
        connector.setAuth("alice", null);
        assertNotNull(connector.fetchListing());
        // disconnect drops the session, so the next request carries neither a password nor a
        // cookie and gets 401.
        connector.disconnect();
        assertNull(connector.fetchListing());
        assertEquals(401, connector.getResponseCode());
    }

    @Test
    void wrongPasswordIsFatal() throws Exception {
        CommunityConnector connector = connector("alice", "wrong", url(start()));
        // A 401 caused by bad credentials marks the error as fatal, and the message is the
        // localized 401_message text.
        assertNull(connector.fetchListing());
        assertTrue(connector.isFatalError());
        assertEquals(401, connector.getResponseCode());
        assertEquals(CommunityConnector.locale.getString("401_message"), connector.getErrorMessage());
    }

    @Test
    void retryLimitAgainstAClosedPort() throws Exception {
        int port;
        // Binding and then closing a socket gives a loopback port with nothing listening on it, so
        // every connection attempt is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        CommunityConnector connector = connector("alice", "secret", url(port));
        assertFalse(connector.connectionCheck());
        assertTrue(connector.isFatalError());
        // The message formats the retrylimit text with 3, the number of tries made.
        assertEquals(MessageFormat.format(CommunityConnector.locale.getString("retrylimit"), 3), connector.getErrorMessage());
        // the next operation has all its tries again, and its first success is no failure
        connector.setTargetUrl(url(start()));
        assertTrue(connector.connectionCheck());
        assertFalse(connector.isFatalError());
    }

    @Test
    void olderServerIsSpokenToWithAs2Headers() throws Exception {
        // With --old the server refuses hello with 400 and uses AS2- header names instead of CCP-,
        // yet sending, receiving and confirming still work.
        String url = url(start("--old"));
        Path file = Files.writeString(tmp.resolve("order.edi"), "old server");
        assertTrue(connector("alice", "secret", url).sendMessage(file.toString(), "m1", null));
        Path inbox = Files.createDirectories(tmp.resolve("inbox"));
        assertTrue(connector("bob", "secret", url).receiveFiles(inbox.toString(), null));
        assertEquals("old server", Files.readString(inbox.resolve("m1")));
        // The folder is empty after receiveFiles, so the confirmations went through with AS2-
        // headers too.
        assertEquals(0, count(data().resolve("messages/bob")));
    }

    private static X509TrustManager trustManager() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusts the certificate in the generated keystore; the first manager of the default
        // algorithm is cast to X509TrustManager.
        trust.init(loadKeystore());
        return (X509TrustManager) trust.getTrustManagers()[0];
    }

    @Test
    void httpsWithAClientCertificateAndATrustManager() throws Exception {
        X509TrustManager trustManager = trustManager();
        String url = httpsUrl();
        Path file = Files.writeString(tmp.resolve("order.edi"), "over TLS");
        // alice sends with the client certificate and the trust manager; bob's listing shows 8,
        // the byte length of over TLS.
        assertTrue(new CommunityConnector("alice", "secret", "bob", url, keystoreFile(), KEYSTORE_PASSWORD, trustManager, null)
                .sendMessage(file.toString(), "m1", null));
        assertIterableEquals(List.of("8\tm1"),
                new CommunityConnector("bob", "secret", "alice", url, keystoreFile(), KEYSTORE_PASSWORD, trustManager, null).fetchListing());
    }

    @Test
    void httpsWithPinnedServerCertificateHashes() throws Exception {
        // The pin is the upper-case hex SHA-1 of the server certificate's encoded bytes, passed to
        // the seven-argument constructor in place of a trust manager. A pin that matches nothing
        // makes the check fail.
        String pinned = sha1(loadKeystore().getCertificate("localhost").getEncoded());
        String url = httpsUrl();
        assertTrue(new CommunityConnector("alice", "secret", "bob", url, keystoreFile(), KEYSTORE_PASSWORD,
                new String[] {pinned}).connectionCheck());
        assertFalse(new CommunityConnector("alice", "secret", "bob", url, keystoreFile(), KEYSTORE_PASSWORD,
                new String[] {sha1("another certificate")}).connectionCheck());
    }

    @Test
    void httpsWithoutAClientCertificateFailsTheCheck() throws Exception {
        String url = httpsUrl();
        CommunityConnector connector = connector("alice", "secret", url);
        // The server requires a client certificate, so without one the handshake fails and both
        // calls fail.
        assertFalse(connector.connectionCheck());
        assertNull(connector.fetchListing());
        // a trust manager given without a client certificate still checks the server
        X509TrustManager trust = trustManager();
        List<String> checked = new ArrayList<>();
        // Delegates to the real trust manager while recording the subject of each server
        // certificate it is asked to check.
        X509TrustManager recording = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                trust.checkClientTrusted(chain, type);
            }
            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                checked.add(chain[0].getSubjectX500Principal().getName());
                trust.checkServerTrusted(chain, type);
            }
            public X509Certificate[] getAcceptedIssuers() { return trust.getAcceptedIssuers(); }
        };
        // Still false for lack of a client certificate, but the recorded CN=localhost shows that
        // the given manager was consulted for the server's chain.
        assertFalse(new CommunityConnector("alice", "secret", "bob", url, null, null, recording, null).connectionCheck());
        assertTrue(checked.contains("CN=localhost"));
    }
}
