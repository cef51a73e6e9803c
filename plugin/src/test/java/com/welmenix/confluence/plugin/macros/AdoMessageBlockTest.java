/*
 * Checks that createBlockMessage puts the type into the aui-message class and HTML-escapes <, >, "
 * and & in the title and body.
 */
package com.welmenix.confluence.plugin.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AdoMessageBlockTest {

    @Test
    void blockEscapesTitleAndBodyAndCarriesType() {
        assertEquals("<div class=\"aui-message aui-message-error\"><p class=\"title\"><strong>a&lt;b&gt;</strong></p>"
            + "<p>&quot;x&quot; &amp; y</p></div>", AdoMessageBlock.createBlockMessage("error", "a<b>", "\"x\" & y"));
    }
}
