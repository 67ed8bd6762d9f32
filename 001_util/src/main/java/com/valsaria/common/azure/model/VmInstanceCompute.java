/*
 * Binds the subscription id and the marketplace plan of the compute section; unknown fields such
 * as location are ignored instead of failing the read.
 */
package com.valsaria.common.azure.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The compute section of the instance metadata document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VmInstanceCompute {

    private String subscriptionId;
    private VmInstancePlan plan;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public VmInstancePlan getPlan() {
        return plan;
    }
}
