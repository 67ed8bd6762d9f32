package com.valsaria.common.azure.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The marketplace plan of the VM, from the compute section of the instance metadata document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VmInstancePlan {

    private String name;
    private String product;
    private String publisher;

    public String getName() {
        return name;
    }

    public String getProduct() {
        return product;
    }

    public String getPublisher() {
        return publisher;
    }

    @Override
    public String toString() {
        return "VmInstancePlan{name=" + name + ", product=" + product + ", publisher=" + publisher + "}";
    }
}
