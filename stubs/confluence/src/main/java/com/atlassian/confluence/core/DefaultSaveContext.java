/**
 * Stand-in for the host program (Confluence): save options. The stand-in sends no notifications or events and keeps
 * no watches, so the options switch nothing.
 */
package com.atlassian.confluence.core;

public final class DefaultSaveContext implements SaveContext {
    public static final SaveContext SUPPRESS_NOTIFICATIONS = new DefaultSaveContext();

    private DefaultSaveContext() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder suppressAutowatch(boolean suppress) {
            return this;
        }

        public Builder suppressEvents(boolean suppress) {
            return this;
        }

        public Builder suppressNotifications(boolean suppress) {
            return this;
        }

        public SaveContext build() {
            return new DefaultSaveContext();
        }
    }
}
