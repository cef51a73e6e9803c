/** Stand-in for the host program (Confluence): where a web item is shown; the plug-in's conditions read nothing from it. */
package com.atlassian.confluence.plugin.descriptor.web;

public class WebInterfaceContext {
}
