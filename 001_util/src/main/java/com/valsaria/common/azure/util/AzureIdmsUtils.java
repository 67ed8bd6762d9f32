/*
 * Reads the Azure Instance Metadata Service for the current VM and returns either the raw JSON or
 * its subscription id or plan. queryImds sends one GET with the Metadata header and a five-second
 * limit and returns the response text or null. getVmInstanceMetadata passes that text through, and
 * the other two getters deserialize it into VmInstance and read its compute section. Nothing is
 * cached, so every getter call makes its own network request, and every failure ends as null
 * rather than an exception.
 */
package com.valsaria.common.azure.util;

import com.valsaria.common.azure.model.VmInstance;
import com.valsaria.common.azure.model.VmInstancePlan;
import com.valsaria.common.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureIdmsUtils {

    private static final Logger logger = LoggerFactory.getLogger(AzureIdmsUtils.class.getName());

    /**
     * Base URL only; queryImds appends the api-version query parameter built from
     * IMDS_API_VERSION.
     */
    public static final String IMDS_INSTANCE_ENDPOINT = "http://169.254.169.254/metadata/instance";
    public static final String IMDS_API_VERSION = "2021-02-01";
    public static final String VM_INSTANCE_COMPUTE_KEY = "compute";
    public static final String VM_INSTANCE_PLAN_KEY = "plan";
    public static final String VM_INSTANCE_SUBSCRIPTION_ID_KEY = "subscriptionId";

    /**
     * Retrieve azure vm instance metadata
     */
    public static String getVmInstanceMetadata() {
        return queryImds();
    }

    /**
     * Retrieve azure vm subscription id
     */
    public static String getSubscriptionId() {
        // This is a fresh HTTP round trip, so calling getSubscriptionId and getVmInstancePlan back
        // to back queries the service twice.
        String metadata = getVmInstanceMetadata();
        if (metadata != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // A body that fails to bind throws an IOException and yields null. A body that
                // binds but lacks a compute section takes the branch further down.
                VmInstance vmInstance = mapper.readValue(metadata.getBytes(), VmInstance.class);
                if (vmInstance != null && vmInstance.getCompute() != null) {
                    if (vmInstance.getCompute().getSubscriptionId() != null) {
                        logger.debug("VM instance subscription is {}", vmInstance.getCompute().getSubscriptionId());
                        return vmInstance.getCompute().getSubscriptionId();
                    } else {
                        logger.debug("VM instance subscription id is null");
                        return null;
                    }
                } else {
                    logger.debug("VM instance metadata has no compute section");
                    return null;
                }
            } catch (IOException ex) {
                logger.debug("Error reading VM instance metadata", ex);
                return null;
            }
        } else {
            // A null here covers unreachable service, timeouts, 404 and empty 200 responses alike,
            // so it is logged only at trace level.
            logger.trace("VM instance metadata is null");
            return null;
        }
    }

    /**
     * Retrieve azure vm plan information
     */
    public static VmInstancePlan getVmInstancePlan() {
        String metadata = getVmInstanceMetadata();
        if (metadata != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Same parsing path as getSubscriptionId, but it returns the nested VmInstancePlan
                // object instead of a string.
                VmInstance vmInstance = mapper.readValue(metadata.getBytes(), VmInstance.class);
                if (vmInstance != null && vmInstance.getCompute() != null) {
                    if (vmInstance.getCompute().getPlan() != null) {
                        logger.debug("VM instance plan is {}", vmInstance.getCompute().getPlan());
                        return vmInstance.getCompute().getPlan();
                    } else {
                        logger.debug("VM instance plan is null");
                        return null;
                    }
                } else {
                    logger.debug("VM instance metadata has no compute section");
                    return null;
                }
            } catch (IOException ex) {
                logger.debug("Error reading VM instance metadata", ex);
                return null;
            }
        } else {
            logger.trace("VM instance metadata is null");
            return null;
        }
    }

    private static String queryImds() {
        HttpGet httpGet = null;
        // Given in seconds and multiplied by 1000 below, because RequestConfig takes milliseconds,
        // giving 5000 ms each for connecting, leasing a connection and reading the socket.
        int requestTimeout = 5;
        try {
            // Joining gives the azure.imds.endpoint system property (IMDS_INSTANCE_ENDPOINT when it
            // is unset), then ?api-version=, then IMDS_API_VERSION. If build() rejects the result,
            // the catch below returns null before any request is sent.
            URIBuilder uriBuilder = new URIBuilder(
                StringUtils.join(new String[]{System.getProperty("azure.imds.endpoint", IMDS_INSTANCE_ENDPOINT), "?api-version=", IMDS_API_VERSION})
            );
            httpGet = new HttpGet(uriBuilder.build());
            // The metadata service expects this header on every request.
            httpGet.setHeader("Metadata", "True");
            logger.debug("Azure Instance Metadata Service at endpoint {}", uriBuilder.toString());
        } catch (Exception e) {
            logger.error("Failed to build request to the Azure Instance Metadata Service", e);
            return null;
        }
        // set request timeouts for the get
        RequestConfig requestConfig = RequestConfig.custom()
        .setConnectTimeout(requestTimeout * 1000)
        .setConnectionRequestTimeout(requestTimeout * 1000)
        .setSocketTimeout(requestTimeout * 1000)
        .build();
        // Both the client and the response are closed when the block exits, on every return and on
        // exceptions.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
            CloseableHttpResponse response = httpClient.execute(httpGet)) {
            final int statusCode = response.getStatusLine().getStatusCode();

            HttpEntity entity = response.getEntity();

            // The body is read before the status is checked; only a 200 with a body returns it, and
            // an error status gives null.
            String content = null;
            if (entity!=null) {
                content = EntityUtils.toString(entity);
            }
            // all is good, log response
            if (null != entity && HttpStatus.SC_OK == statusCode) {
                if ( content != null && content.length() > 0 ) {
                    logger.debug("Request completed on {}, result: {}", httpGet.getURI(), content);
                    return content;
                } else {
                    logger.error("Request completed on {} with null or empty response", httpGet.getURI());
                    return null;
                }
            } else if (HttpStatus.SC_OK == statusCode) {
                logger.debug("Request completed on {} with status code {}", httpGet.getURI(), statusCode);
                return null;
            } else if (HttpStatus.SC_NOT_FOUND == statusCode) {
                logger.debug("Request failed on {} with status code {}, Not Found", httpGet.getURI(), statusCode);
                return null;
            } else if (HttpStatus.SC_BAD_REQUEST == statusCode) {
                logger.debug("Request failed on {} with status code {}, Bad Request", httpGet.getURI(), statusCode);
                return null;
            } else {
                logger.debug("Request failed on {} with status code {}, No Response", httpGet.getURI(), statusCode);
                return null;
            }
        } catch (Exception ex) {
            // Connection failures, timeouts and body read errors all end up here and become null.
            logger.trace("Failed to query the Azure Instance Metadata Service", ex);
            return null;
        }
    }
}
