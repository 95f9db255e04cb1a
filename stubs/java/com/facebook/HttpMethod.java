// STAND-IN: Facebook SDK's HttpMethod (facebook-core, not served here).
package com.facebook;

public enum HttpMethod {
    /**
     * The SDK's enum also has POST and DELETE.
     */
    GET
}
