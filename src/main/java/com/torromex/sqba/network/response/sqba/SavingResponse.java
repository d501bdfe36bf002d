/*
 * Reads the active value as an Integer, so an absent key stays null and can be told apart from 0.
 */
package com.torromex.sqba.network.response.sqba;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SavingResponse {

    @JsonProperty("active")
    private Integer active;

    public Integer getActive() {
        return active;
    }
}
