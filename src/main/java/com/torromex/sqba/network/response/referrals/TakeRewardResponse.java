/*
 * Carries the reward count and the last reward id from a JSON reply, ignoring other keys.
 */
package com.torromex.sqba.network.response.referrals;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TakeRewardResponse {

    /**
     * Both numbers stay 0 when their key is absent, so a real 0 cannot be told apart from a
     * missing key.
     */
    @JsonProperty("reward_count")
    private int rewardCount;

    @JsonProperty("last_reward_id")
    private int lastRewardId;

    public int getRewardCount() {
        return rewardCount;
    }

    public int getLastRewardId() {
        return lastRewardId;
    }
}
