/*
 * Reads the integer status from a JSON reply; an absent key leaves 0 and other keys are ignored.
 */
package com.torromex.sqba.network.response.sqba;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PrivacyAgreementResponse {

    @JsonProperty("status")
    private int status;

    public int getStatus() {
        return status;
    }
}
