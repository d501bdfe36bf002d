/*
 * Reads a billing check reply made of a verify flag and an out_key string, with unknown keys
 * ignored.
 */
package com.torromex.sqba.network.response.sqba;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckBillingResponse {

    /**
     * Missing keys leave verify false and outKey null.
     */
    @JsonProperty("verify")
    private boolean verify;

    @JsonProperty("out_key")
    private String outKey;

    public boolean isVerify() {
        return verify;
    }

    public String getOutKey() {
        return outKey;
    }
}
