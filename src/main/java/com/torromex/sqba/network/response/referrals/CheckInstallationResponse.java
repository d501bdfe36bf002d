/*
 * Reads the install_by_ref number from a JSON reply, ignoring other keys, and exposes it as a
 * boolean.
 */
package com.torromex.sqba.network.response.referrals;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckInstallationResponse {

    @JsonProperty("install_by_ref")
    private int code;

    public boolean isInstalledByRef() {
        // Any nonzero value, such as 2 or -1, counts as installed; a missing key leaves 0 and
        // gives false.
        return code != 0;
    }

}
