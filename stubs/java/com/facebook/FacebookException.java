// STAND-IN: Facebook SDK's FacebookException (facebook-core, not served here).
package com.facebook;

public class FacebookException extends RuntimeException {
}
