/** Stand-in for the host program (Confluence): how a save is done. The stand-in has no notifications, events or watches. */
package com.atlassian.confluence.core;

public interface SaveContext {
}
