package com.valsaria.common.azure.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The instance metadata document; only its compute section is bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VmInstance {

    private VmInstanceCompute compute;

    public VmInstanceCompute getCompute() {
        return compute;
    }
}
