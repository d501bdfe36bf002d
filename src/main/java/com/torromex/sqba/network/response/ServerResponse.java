/*
 * Generic envelope wrapping every API reply: an error code and message, an action string and the
 * typed payload under the response key. Unknown keys are ignored.
 */
package com.torromex.sqba.network.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerResponse<T> {

    /**
     * A primitive int, so a reply without error_code reads as 0.
     */
    @JsonProperty("error_code")
    private int errorCode;

    @JsonProperty("error_message")
    private String errorMessage;

    @JsonProperty("action")
    private String action;

    @JsonProperty("response")
    private T responseData;

    public String getAction() {
        return action;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getResponseData() {
        return responseData;
    }
}
