/*
 * Holds the code string from a JSON reply; other keys are ignored and a missing code leaves null.
 */
package com.torromex.sqba.network.response.sqba;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GenerateCodeResponse {

    @JsonProperty("code")
    private String code;

    public String getCode() {
        return code;
    }

}
