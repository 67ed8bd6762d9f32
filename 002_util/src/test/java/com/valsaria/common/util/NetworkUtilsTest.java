/*
 * Tests the port check and the certificate fetch of NetworkUtils. The port test holds a port with
 * a ServerSocket and expects it to be reported busy until the socket closes. The certificate tests
 * first build a self-signed RSA key pair with the JDK's keytool in a temporary PKCS12 store, then
 * serve it from a local HTTPS server and compare what getCaCerts returns with the stored
 * certificate. makeKeyStore must run before startServer, because the server's key manager is built
 * from that store.
 */
package com.valsaria.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkUtilsTest {

    @TempDir
    Path dir;

    @Test
    void portHeldBySocketIsNotAvailableUntilClosed() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        // The port is bound with no address given, yet it must also count as busy when the
        // loopback address is checked.
        try (ServerSocket held = new ServerSocket(0)) {
            port = held.getLocalPort();
            assertFalse(NetworkUtils.isTcpPortAvailable(port));
            assertFalse(NetworkUtils.isTcpPortAvailable(port, loopback));
        }
        // Holds as long as no other process takes the port between the close and this check.
        assertTrue(NetworkUtils.isTcpPortAvailable(port));
        assertTrue(NetworkUtils.isTcpPortAvailable(port, loopback));
    }

    @Test
    void caCertsAreReturnedAsPem() throws Exception {
        // The certificate starts one day ago and is valid for 30 days, so it is valid now.
        KeyStore keyStore = makeKeyStore("-1d", "30");
        HttpsServer server = startServer(keyStore);
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
            List<String> pems = NetworkUtils.getCaCerts(url, true, true);
            // keytool writes a chain with just the one self-signed certificate, so exactly one PEM
            // comes back.
            assertEquals(1, pems.size());
            String pem = pems.get(0);
            assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"));
            assertTrue(pem.endsWith("-----END CERTIFICATE-----\n"));
            // With the markers removed, the MIME decoder skips the line breaks in the base64 body,
            // and the decoded bytes must equal the DER form of the stored certificate.
            String body = pem.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "");
            assertArrayEquals(keyStore.getCertificate("server").getEncoded(), Base64.getMimeDecoder().decode(body));

            // With the second argument false, the same self-signed server fails the TLS handshake
            // instead of returning certificates.
            assertThrows(SSLHandshakeException.class, () -> NetworkUtils.getCaCerts(url, false, true));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void expiredCertificateIsRejected() throws Exception {
        // The certificate starts 10 days ago and is valid for 1 day, so it ran out 9 days ago;
        // getCaCerts then throws CertificateExpiredException even with both flags true.
        HttpsServer server = startServer(makeKeyStore("-10d", "1"));
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertThrows(CertificateExpiredException.class, () -> NetworkUtils.getCaCerts(url, true, true));
        } finally {
            server.stop(0);
        }
    }

    private KeyStore makeKeyStore(String startDate, String validityDays) throws Exception {
        // Each store is named after its start date, so the two certificates never share a file.
        Path file = dir.resolve("server" + startDate + ".p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-startdate", startDate, "-validity", validityDays,
                "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero exit fails the test here, before an empty or missing store is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    private static HttpsServer startServer(KeyStore keyStore) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key password is the store password, as keytool sets it for a PKCS12 store.
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness take the defaults; the server only needs to
        // present its key.
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // getCaCerts leaves its connection open without a request: serve each connection on its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // 204 with length -1 answers with no body and closes the exchange at once.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
