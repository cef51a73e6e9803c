/** Stand-in for the host program (Confluence): how a delete is done. The stand-in has no notifications or events. */
package com.atlassian.confluence.core;

public interface DeleteContext {
}
