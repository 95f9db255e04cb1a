// STAND-IN: Facebook SDK's GameRequestContent (facebook-share, not served here).
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    private final List<String> recipients;

    private GameRequestContent(List<String> recipients) {
        this.recipients = recipients;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static class Builder {
        private List<String> recipients;

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        /** The dialog's title; the stand-in shows no dialog to put it in. */
        public Builder setTitle(String title) {
            return this;
        }

        /** The request's text; the stand-in shows no dialog to put it in. */
        public Builder setMessage(String message) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(recipients);
        }
    }
}
