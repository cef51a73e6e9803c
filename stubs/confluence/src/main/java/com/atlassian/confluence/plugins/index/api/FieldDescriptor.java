/** Stand-in for the host program (Confluence): a named field of a search index entry (the plug-in adds none). */
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
}
