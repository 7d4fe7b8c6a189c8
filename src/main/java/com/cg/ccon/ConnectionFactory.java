/*
 * Opens HTTP or HTTPS connections for URL strings, choosing the path by the scheme prefix, and
 * routes each through its own proxy and proxy Authenticator. Proxies and credentials come from
 * system properties read once in the constructor; the setters can replace them before later
 * connect calls. For HTTPS the connection also gets the SSLSocketFactory and HostnameVerifier
 * fixed at construction. The factory is built from an optional PKCS12 client certificate and an
 * optional TrustManager; the default TrustManager is one that accepts a server by the SHA-1 hash
 * of its certificate. Each connect call replaces the JVM-wide default Authenticator, so all code
 * in the process sees the most recent one.
 */
package com.cg.ccon;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class ConnectionFactory {

    /**
     * System property names that initProxy and initProxySSL read; host and port must both be
     * non-empty before a proxy is used, and user and password must both be non-empty before an
     * Authenticator is made.
     */
    public final static String KEY_PROXY_HOST = "http.proxyHost",  // connecting via..
            KEY_PROXY_PORT = "http.proxyPort",              // .. http
            KEY_PROXY_HOST_SSL = "https.proxyHost",         // connecting through a proxy
            KEY_PROXY_PORT_SSL = "https.proxyPort",         // .. over https.
            KEY_PROXY_USER = "http.proxyUser",
            KEY_PROXY_PASS = "http.proxyPassword",
            KEY_PROXY_USER_SSL = "https.proxyUser",
            KEY_PROXY_PASS_SSL = "https.proxyPassword";

    /**
     * Accepts a server only when the SHA-1 hash of the DER encoding of its first certificate
     * equals one of the configured hashes; acceptance rests on that match alone.
     */
    @Deprecated
    private final static class ServerCertTrustManager implements X509TrustManager {

        // byte-array for each valid hash
        byte[][] trusted = null;

        /**
         * Each hash is trimmed and parsed to 20 bytes, so a hash that is not exactly 40 characters
         * after trimming makes construction fail with IllegalArgumentException.
         */
        ServerCertTrustManager(String[] ValidHashes) {
            // init hashvalues
            trusted = new byte[ValidHashes.length][];
            for (int i = 0; i < trusted.length; i++) {
                trusted[i] = parseHash(ValidHashes[i].trim());
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String type) throws CertificateException {
            throw new CertificateException("Client Authentication not supported.");
        }

        /**
         * Any failure while hashing is wrapped in a CertificateException, so the handshake fails
         * rather than going on. An empty certs array ends up this way too, because certs[0] throws
         * inside the try.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            if (certs == null) {
                throw new CertificateException(getClass().getName() + ": Cannot validate server certificate.");
            }
            Logger.getLogger(getClass().getName()).log(Level.FINEST, "trying to validate ''{0}'' ''{1}'' certs!", new Object[]{ certs.length, authType });
            // find cert of remote-host: the first of the chain, the only one whose key the handshake proves
            try {
                // A new digest is taken on each call, so nothing is shared between handshakes.
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

                X509Certificate cert = certs[0];
                Logger.getLogger(getClass().getName()).log(Level.ALL, "checking " + cert);    // log certs
                sha1.update(cert.getEncoded());
                // A mismatch falls out of the try to the final throw, so a certificate is only
                // accepted through this return.
                if (checkTrust(sha1.digest())) {
                    Logger.getLogger(getClass().getName()).log(Level.FINE, "cert validated successfully!");
                    return;
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, ex.getLocalizedMessage(), ex);
                throw new CertificateException(ex);
            }
            // invalid certificate!
            throw new CertificateException(getClass().getName() + ": Cannot validate server certificate.");
        }

        /**
         * Scans the trusted hashes from last to first and returns true on the first one whose 20
         * bytes all equal certhash; an empty trusted array gives false.
         */
        private boolean checkTrust(byte[] certhash) {
            for (int j = trusted.length; --j >= 0;) {
                int i = 0;
                // The loop breaks on the first differing byte, so i reaches 20 only when all 20
                // bytes match. For example, a mismatch at byte 3 leaves i at 3 and moves on to the
                // next hash.
                for (; i < 20; i++) {
                    if (certhash[i] != trusted[j][i]) {
                        break;
                    }
                }
                if (i == 20) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        private static final String hexString = "0123456789ABCDEF";

        /**
         * Turns 40 hex characters into 20 bytes, two characters per byte, with the high nibble
         * first. For example, "3C" at positions 0 and 1 gives (3 << 4) | 12 = 0x3C. Letters are
         * looked up in hexString, so they are expected in uppercase.
         */
        private static byte[] parseHash(String hash) {
            byte[] b = new byte[20];
            char[] tmp;
            if (hash.length() != 40) {
                throw new IllegalArgumentException("Invalid Hashsize");
            }
            tmp = hash.toCharArray();
            for (int i = 0; i < 20; i++) {
                // Characters 2i and 2i+1 make byte i; (i << 1) | 1 is 2i+1 because 2i is always
                // even.
                b[i] = (byte) ((hexString.indexOf(tmp[i << 1]) << 4) |
                        hexString.indexOf(tmp[(i << 1) | 1]));
            }
            return b;
        }
    }
    /**
     * A null Authenticator here is passed on to Authenticator.setDefault and clears the JVM-wide
     * default.
     */
    private Authenticator authenticator = null, authenticatorSSL = null;
    private final HostnameVerifier hostnameVerifier;
    /**
     * Never null: setProxy and setProxySSL map null back to Proxy.NO_PROXY.
     */
    private Proxy proxy = Proxy.NO_PROXY, proxySSL = Proxy.NO_PROXY;
    /**
     * Stays null when neither a client certificate nor a trust manager is given; HTTPS connections
     * then keep their default socket factory.
     */
    private SSLSocketFactory sslFactory = null;

    /**
     * A null or empty hash list means no custom trust manager, so SSLContext falls back to the
     * JVM's default trust store. A null verifier lets the main constructor choose one.
     */
    @Deprecated
    ConnectionFactory(String ClientCertFileName, String ClientCertAccessCode,
            String[] ValidServerCertHashes) throws NoSuchAlgorithmException, KeyStoreException,
            FileNotFoundException, IOException, CertificateException,
            UnrecoverableKeyException, KeyManagementException {
        this(ClientCertFileName, ClientCertAccessCode,
                ValidServerCertHashes == null || ValidServerCertHashes.length == 0 ? null : new ServerCertTrustManager(ValidServerCertHashes),
                null);
    }

    /**
     * Three SSL setups: a client certificate file gives a context with its keys plus the trust
     * manager; a trust manager alone gives a context with no client keys; neither leaves
     * sslFactory null. The hostname verifier is the given one if non-null, an accept-all verifier
     * when the trust manager is a ServerCertTrustManager, and otherwise the JDK default.
     */
    ConnectionFactory(String ClientCertFileName, String ClientCertAccessCode,
            TrustManager trustManager, HostnameVerifier hostnameVerifier) throws NoSuchAlgorithmException, KeyStoreException, FileNotFoundException, IOException, CertificateException, UnrecoverableKeyException, KeyManagementException {

        if (ClientCertFileName != null) {
            sslFactory = getSocketFactory(ClientCertFileName, ClientCertAccessCode, trustManager);
        } else if (trustManager != null) {
            // no client certificate, but the given trust manager still checks the server
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered during the handshake.
            ctx.init(null, new TrustManager[]{trustManager}, null);
            sslFactory = ctx.getSocketFactory();
        }

        // Proxies and authenticators are read from system properties only here, so property
        // changes made later need setProxy or setAuthenticator to take effect.
        initProxy();   // set previous/default proxy(ies) (if any)
        initProxySSL();

        // a server certificate matched by its hash identifies the host by itself
        this.hostnameVerifier = hostnameVerifier != null ? hostnameVerifier
                : trustManager instanceof ServerCertTrustManager ? new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        } : HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Returns null when the string is not a valid URL or the connection cannot be opened. No
     * request is sent yet; that happens in Getter.perform.
     */
    HttpURLConnection connect(String remote) {
        // create host-object
        URL target = null;
        try {
            target = new URL(remote);
        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            return null;
        }
        Logger.getLogger(getClass().getName()).log(Level.FINEST, "target ''{0}''", target);
        if (!remote.startsWith("https://")) {
            return connectHTTP(target);
        } else {
            return connectHTTPS(target);
        }
    }

    HttpURLConnection connectHTTP(URL target) {
        try {
            // This changes the default for the whole JVM, so it also affects other connections
            // that have not yet asked for proxy credentials.
            Authenticator.setDefault(getAuthenticator());

            Logger.getLogger(getClass().getName()).log(Level.FINE, "proxy ''{0}''", getProxy());
            return (HttpURLConnection) target.openConnection(getProxy());
        } catch (IOException ex) {
            Logger.getLogger(ConnectionFactory.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            return null;
        }
    }

    /**
     * The cast assumes target is an https URL, which connect guarantees.
     */
    HttpsURLConnection connectHTTPS(URL target) {
        try {
            Authenticator.setDefault(getAuthenticatorSSL());

            Logger.getLogger(getClass().getName()).log(Level.FINE, "ssl proxy ''{0}''", getProxySSL());
            HttpsURLConnection conn = (HttpsURLConnection) target.openConnection(getProxySSL());
            if (sslFactory != null) {
                conn.setSSLSocketFactory(sslFactory);
            }
            // The constructor always assigns a non-null verifier, so this only guards against a
            // change to that logic.
            assert hostnameVerifier != null : "HostnameVerifier is null!";
            conn.setHostnameVerifier(hostnameVerifier);

            return conn;
        } catch (IOException ex) {
            Logger.getLogger(ConnectionFactory.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            return null;
        }
    }

    Authenticator getAuthenticator() {
        return authenticator;
    }

    Authenticator getAuthenticatorSSL() {
        return authenticatorSSL;
    }

    Proxy getProxy() {
        return proxy;
    }

    Proxy getProxySSL() {
        return proxySSL;
    }

    /**
     * Loads the client certificate as a PKCS12 keystore, with the access code used both to open
     * the store and to unlock its keys. When trustManager is null, SSLContext uses the JVM's
     * default trust managers.
     */
    private SSLSocketFactory getSocketFactory(String ClientCertFilename,
            String ClientCertAccessCode, TrustManager trustManager) throws NoSuchAlgorithmException,
            KeyStoreException, FileNotFoundException, IOException, CertificateException,
            UnrecoverableKeyException, KeyManagementException {

        // client certificate gets loaded via this KeyManagerFactory and KeyStore
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] code;
        InputStream is = null;
        // With an access code, the file name is first looked up as a classpath resource and then
        // as a file path. Without one, it is read only from the file system and loaded with a null
        // password.
        try {
            // read client certificate
            if (ClientCertAccessCode != null) {
                code = ClientCertAccessCode.toCharArray();
                is = getClass().getResourceAsStream(ClientCertFilename);
                if (is == null) {
                    is = new FileInputStream(ClientCertFilename);
                }
                ks.load(is, code);
                kmf.init(ks, code);
            } else {
                is = new FileInputStream(ClientCertFilename);
                ks.load(is, null);
                kmf.init(ks, null);
            }
        } finally {
            // close stream
            CommunityConnector.close(is);
        }

        // initialize SSL Context
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The null SecureRandom makes SSLContext use its default source of randomness.
        ctx.init(kmf.getKeyManagers(),
                trustManager == null ? null : new TrustManager[]{trustManager},
                null);

        // grab socketFactory from context
        return ctx.getSocketFactory();
    }

    /**
     * A port that is not a number is logged and leaves Proxy.NO_PROXY in place. For example,
     * http.proxyPort=8080 with a non-empty http.proxyHost gives an HTTP proxy on port 8080, while
     * "80a" gives no proxy.
     */
    private void initProxy() {   // init/get old "system-wide" proxy for internal use
        String  pHost = System.getProperty(KEY_PROXY_HOST),
                pPort = System.getProperty(KEY_PROXY_PORT); //"http.proxyPort" is a string..
        if (pHost != null && !pHost.isEmpty() && pPort != null && !pPort.isEmpty()) {
            try {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(pHost, Integer.valueOf(pPort)));
                Logger.getLogger(getClass().getName()).log(Level.FINE, "using system proxy: ''{0}''", proxy);
                setProxy(proxy);
            } catch (NumberFormatException ex) {
                Logger.getLogger(getClass().getName()).config("http.proxyPort doesn't contain a valid number!\nNo proxy will be used!");
            }
        }

        // proxy authentication established?
        final String pUser = System.getProperty(KEY_PROXY_USER);
        final String pPass = System.getProperty(KEY_PROXY_PASS);
        // The user and password are captured at construction, so the Authenticator keeps answering
        // with these values even if the properties change later.
        if (pUser != null && !pUser.isEmpty() &&
                pPass != null && !pPass.isEmpty()) {
            setAuthenticator(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(pUser, pPass.toCharArray());
                }
            });
        }
    }

    /**
     * Mirrors initProxy for https.* properties. The proxy type is HTTP because HTTPS traffic is
     * tunnelled through an HTTP proxy with CONNECT.
     */
    private void initProxySSL() {

        // secure proxy-connect established?
        String  pHostSSL = System.getProperty(KEY_PROXY_HOST_SSL),
                pPortSSL = System.getProperty(KEY_PROXY_PORT_SSL); //"https.proxyPort" is a string..
        if (pHostSSL != null && !pHostSSL.isEmpty() && pPortSSL != null && !pPortSSL.isEmpty()) {
            try {
                setProxySSL(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(pHostSSL, Integer.valueOf(pPortSSL))));
            } catch (NumberFormatException ex) {
                Logger.getLogger(getClass().getName()).config("https.proxyPort doesn't contain a valid number!\nNo proxy(ssl) will be used!");
            }
        }

        // proxy authentication established (for ssl)?
        final String pUserSSL = System.getProperty(KEY_PROXY_USER_SSL);
        final String pPassSSL = System.getProperty(KEY_PROXY_PASS_SSL);
        if (pUserSSL != null && !pUserSSL.isEmpty() &&
                pPassSSL != null && !pPassSSL.isEmpty()) {
            setAuthenticatorSSL(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(pUserSSL, pPassSSL.toCharArray());
                }
            });
        }
    }

    /**
     * Takes effect only for connections opened after this call, since connectHTTP installs the
     * value on each connect.
     */
    void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    void setAuthenticatorSSL(Authenticator authenticatorSSL) {
        this.authenticatorSSL = authenticatorSSL;
    }

    /**
     * Null switches back to a direct connection instead of storing null, so openConnection always
     * gets a non-null Proxy.
     */
    void setProxy(Proxy proxy) {
        if (proxy != null) {
            this.proxy = proxy;
            Logger.getLogger(getClass().getName()).log(Level.INFO, "using proxy: ''{0}''", proxy);
        } else {
            this.proxy = Proxy.NO_PROXY;
        }
    }

    void setProxySSL(Proxy proxySSL) {
        if (proxySSL != null) {
            this.proxySSL = proxySSL;
            Logger.getLogger(getClass().getName()).log(Level.INFO, "using ssl-proxy: ''{0}''", proxySSL);
        } else {
            this.proxySSL = Proxy.NO_PROXY;
        }
    }
}
