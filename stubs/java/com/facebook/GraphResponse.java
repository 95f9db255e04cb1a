// STAND-IN: Facebook SDK's GraphResponse (facebook-core, not served here).
package com.facebook;

import org.json.JSONObject;

/**
 * Holds the JSON body and request error it is built with, returning each unchanged.
 */
public class GraphResponse {
    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        this.json = json;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return json;
    }
}
