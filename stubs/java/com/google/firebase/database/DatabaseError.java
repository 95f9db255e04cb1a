// STAND-IN: Firebase Realtime Database's DatabaseError (firebase-database, not served here).
package com.google.firebase.database;

/**
 * A failed read or write. The in-memory database has no rules and no connection to lose, so it
 * never fails; the type is here for the listeners that take it.
 */
public class DatabaseError {
    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message, null);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
