/*
 * Keeps the action_data value as JSON text rather than binding it to a type; other keys are
 * ignored.
 */
package com.torromex.sqba.network.response.sqba;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UseGeneratedCodeResponse {

    private String actionDataObject;

    public String getActionDataObject() {
        return actionDataObject;
    }

    @JsonSetter("action_data")
    private void setActionDataObject(JsonNode actionData) {
        // toString() renders the node as JSON, so {"a":1} is stored as that text; an absent key
        // leaves the field null.
        actionDataObject = actionData.toString();
    }
}
