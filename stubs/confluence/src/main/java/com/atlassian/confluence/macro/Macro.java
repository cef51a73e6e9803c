/** Stand-in for the host program (Confluence): a macro that renders storage-format parameters to HTML. */
package com.atlassian.confluence.macro;

import java.util.Map;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

public interface Macro {
    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();

    enum BodyType {
        NONE
    }

    enum OutputType {
        BLOCK
    }
}
