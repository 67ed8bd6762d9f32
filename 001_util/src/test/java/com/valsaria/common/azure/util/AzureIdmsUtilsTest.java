/*
 * Tests AzureIdmsUtils against an HTTP server on the loopback address, whose URL reaches the
 * library through the azure.imds.endpoint system property. The server starts once for the class.
 * Each test calls answer to set the status and body the server returns, then calls the library. It
 * checks the parsed result and also what the request carried: the Metadata header and the query
 * string. The cases cover a full document, missing sections, and failures such as bad JSON, an
 * empty body, error statuses and a refused connection, which all give null.
 */
package com.valsaria.common.azure.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.valsaria.common.azure.model.VmInstancePlan;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AzureIdmsUtilsTest {

    /**
     * Carries fields that no model class binds (location, network), so a passing read shows that
     * unknown fields are skipped.
     */
    private static final String DOCUMENT = "{\"compute\": {\"location\": \"westeurope\", \"subscriptionId\": \"sub-1\","
            + " \"plan\": {\"name\": \"plan-a\", \"product\": \"offer-b\", \"publisher\": \"maker-c\"}},"
            + " \"network\": {\"interface\": []}}";

    private static HttpServer server;
    /**
     * Status and body are written by the test thread and read by the server's handler thread,
     * while header and query flow the other way, so all four are volatile.
     */
    private static volatile int status;
    private static volatile String body;
    private static volatile String metadataHeader;
    private static volatile String query;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the endpoint
        // URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/metadata/instance", exchange -> {
            metadataHeader = exchange.getRequestHeaders().getFirst("Metadata");
            query = exchange.getRequestURI().getQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so an empty text gives a
            // response with no body at all rather than a chunked empty one.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Set only after start, because the chosen port is known only once the server is bound.
        System.setProperty("azure.imds.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/metadata/instance");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        // Cleared so the endpoint does not leak into other tests running in the same JVM.
        System.clearProperty("azure.imds.endpoint");
    }

    private static void answer(int code, String text) {
        status = code;
        body = text;
    }

    @Test
    void readsTheMetadataDocument() {
        answer(200, DOCUMENT);
        assertEquals(DOCUMENT, AzureIdmsUtils.getVmInstanceMetadata());
        // The library must send this exact header value and query, or a real metadata service
        // would answer 400.
        assertEquals("True", metadataHeader);
        assertEquals("api-version=2021-02-01", query);
        assertEquals("sub-1", AzureIdmsUtils.getSubscriptionId());
        VmInstancePlan plan = AzureIdmsUtils.getVmInstancePlan();
        assertEquals("plan-a", plan.getName());
        assertEquals("offer-b", plan.getProduct());
        assertEquals("maker-c", plan.getPublisher());
    }

    @Test
    void missingSectionsGiveNull() {
        answer(200, "{\"network\": {}}");
        assertNull(AzureIdmsUtils.getSubscriptionId());
        assertNull(AzureIdmsUtils.getVmInstancePlan());
        // A compute section without subscriptionId or plan still yields null for both, not an
        // empty plan object.
        answer(200, "{\"compute\": {\"location\": \"westeurope\"}}");
        assertNull(AzureIdmsUtils.getSubscriptionId());
        assertNull(AzureIdmsUtils.getVmInstancePlan());
    }

    @Test
    void failedRequestsGiveNull() throws Exception {
        answer(200, "not json");
        assertNull(AzureIdmsUtils.getSubscriptionId());
        assertNull(AzureIdmsUtils.getVmInstancePlan());
        answer(200, "");
        assertNull(AzureIdmsUtils.getVmInstanceMetadata());
        answer(404, "{\"error\": \"Not found\"}");
        assertNull(AzureIdmsUtils.getVmInstanceMetadata());
        answer(400, "{\"error\": \"Bad request\"}");
        assertNull(AzureIdmsUtils.getVmInstanceMetadata());
        assertNull(AzureIdmsUtils.getSubscriptionId());

        int closedPort;
        // The socket binds a free port and releases it when the block ends, so requests to that
        // port are refused unless something else takes it in between.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The endpoint is put back in finally so that tests running later still reach the server.
        String endpoint = System.getProperty("azure.imds.endpoint");
        System.setProperty("azure.imds.endpoint", "http://127.0.0.1:" + closedPort + "/metadata/instance");
        try {
            assertNull(AzureIdmsUtils.getVmInstanceMetadata());
        } finally {
            System.setProperty("azure.imds.endpoint", endpoint);
        }
    }
}
