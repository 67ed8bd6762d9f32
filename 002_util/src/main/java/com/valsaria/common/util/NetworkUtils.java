/*
 * Checks whether a local TCP port can be bound and fetches the certificates an HTTPS server
 * presents, returning each as PEM text. The port check opens a ServerSocket and closes it right
 * away. getCaCerts can replace certificate trust checks and hostname checks before connecting. It
 * then checks each certificate's validity period and Base64-encodes it between BEGIN/END markers.
 */
package com.valsaria.common.util;

import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {
    private static Logger logger = LoggerFactory.getLogger(NetworkUtils.class.getName());

    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----\n";
    /**
     * The platform line separator is used both for the MIME line breaks and for the lines around
     * the PEM markers.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static boolean isTcpPortAvailable(int port) {
        // A null bind address makes the other overload use new ServerSocket(port), which binds on
        // all local addresses.
        return isTcpPortAvailable(port, null);
    }
    /**
     * Check if the given local port is available to bind.
     */
    public static boolean isTcpPortAvailable(int port, InetAddress bindAddress) {
        // Try-with-resources closes a successful bind at once, so true only means the port was
        // free at this moment. Any IOException, such as the port being in use, gives false.
        try (ServerSocket serverSocket = (bindAddress != null ? new ServerSocket(port, 0, bindAddress) : new ServerSocket(port))) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static List<String> getCaCerts(String urlString, boolean trustHost, boolean skipHostnameVerification) throws Exception {
        List<String> caCerts = new ArrayList<>();
        logger.debug("Getting the CA certificates using the URL string: {}", urlString);
        URL destinationURL = new URL(urlString);
        // The cast requires an https URL; an http URL yields a plain HttpURLConnection and a
        // ClassCastException.
        HttpsURLConnection urlConnection = (HttpsURLConnection) destinationURL.openConnection();
        if (trustHost) {
            SSLContext sc = SSLContext.getInstance("SSL");
            // The empty check methods accept any client or server chain, so certificates can be
            // read even when default validation would reject them.
            sc.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {}

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {}
            }
            }, new SecureRandom());
            // The socket factory and hostname verifier must be set before connect(), which
            // performs the handshake.
            urlConnection.setSSLSocketFactory(sc.getSocketFactory());
        }
        if (skipHostnameVerification) {
            urlConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
        urlConnection.connect();
        Certificate[] certificates = urlConnection.getServerCertificates();
        // A server that sends no certificates gives an empty list.
        if (certificates != null && certificates.length > 0) {
            for (Certificate certificate : certificates) {
                if (certificate instanceof X509Certificate) {
                    try {
                        ((X509Certificate)certificate).checkValidity();
                        // Lines are broken every 64 characters, so a 1200-byte certificate becomes
                        // 1600 Base64 characters on 25 lines.
                        Base64.Encoder encoder = Base64.getMimeEncoder(64, LINE_SEPARATOR.getBytes());
                        byte[] rawCertificateText = certificate.getEncoded();
                        String encodedCertText = new String(encoder.encode(rawCertificateText));
                        // END_CERT already ends with a newline, so each entry ends with one.
                        String base64Certificate =  BEGIN_CERT
                                + LINE_SEPARATOR
                                + encodedCertText
                                + LINE_SEPARATOR
                                + END_CERT;
                        caCerts.add(base64Certificate);
                    } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                        String errorMessage = null;
                        if (e instanceof CertificateExpiredException) {
                            errorMessage = "Certificate is expired";
                        } else {
                            errorMessage = "Certificate is not yet valid";
                        }
                        logger.warn(errorMessage, e);
                        // The original exception is rethrown after logging, so callers can still
                        // tell the two cases apart.
                        throw e;
                    }
                } else {
                    String errorMessage = StringUtils.join("Unknown certificate type: ", certificate);
                    logger.error(errorMessage);
                    // A certificate that is not X.509 also aborts the whole call.
                    throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED_TYPE, errorMessage);
                }
            }
        }
        return caCerts;
    }
}
