package com.welmenix.confluence.plugin.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.message.I18nResolver;
import com.welmenix.confluence.plugin.EAdoProduct;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AdoMessageBlockTest {

    @Test
    void blockEscapesTitleAndBodyAndCarriesType() {
        assertEquals("<div class=\"aui-message aui-message-error\"><p class=\"title\"><strong>a&lt;b&gt;</strong></p>"
            + "<p>&quot;x&quot; &amp; y</p></div>", AdoMessageBlock.createBlockMessage("error", "a<b>", "\"x\" & y"));
        assertTrue(AdoMessageBlock.createBlockMessage("t", "b").startsWith("<div class=\"aui-message aui-message-info\">"));
        assertTrue(AdoMessageBlock.getAdoWebErrorBlockContent().startsWith("<div class=\"aui-message aui-message-error\">"));
    }

    @Test
    void unauthorizedTextComesFromI18nWithProduct() {
        Map<String, String> aTexts = Map.of(
            "com.welmenix.confluence.plugin.common.error.unauthorized.title", "No access to _PRODUCT_",
            "com.welmenix.confluence.plugin.common.error.unauthorized.body", "Ask for _PRODUCT_ rights");
        I18nResolver i18n = aTexts::get;
        assertEquals(AdoMessageBlock.createBlockMessage("warning", "No access to ADONIS", "Ask for ADONIS rights"),
            AdoMessageBlock.getUnauthorizedMessage(EAdoProduct.ADONIS, i18n));
    }
}
