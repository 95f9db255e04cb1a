// STAND-IN: Firebase Realtime Database's DatabaseException (firebase-database, not served here).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
