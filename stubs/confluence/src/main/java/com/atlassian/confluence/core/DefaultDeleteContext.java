/**
 * Stand-in for the host program (Confluence): delete options. The stand-in sends no notifications or events, so the
 * options switch nothing.
 */
package com.atlassian.confluence.core;

public final class DefaultDeleteContext implements DeleteContext {
    private DefaultDeleteContext() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder suppressEvents(boolean suppress) {
            return this;
        }

        public Builder suppressNotifications(boolean suppress) {
            return this;
        }

        public DeleteContext build() {
            return new DefaultDeleteContext();
        }
    }
}
