/*
 * Holds the referral link read from a JSON reply; unknown keys are ignored and a missing link
 * leaves null.
 */
package com.torromex.sqba.network.response.referrals;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetReferralLinkResponse {

    @JsonProperty("link")
    private String link;

    public String getLink() {
        return link;
    }

}
