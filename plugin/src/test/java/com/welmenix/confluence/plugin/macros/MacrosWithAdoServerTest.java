/*
 * Renders the seeded macro pages through one shared host, once as page view ("display") and once
 * as PDF export ("pdf"), and checks the HTML that comes back. The host is started with the ADO
 * server before the first test and closed after the last. page() fetches a page and fails on a
 * non-200 status or an error block. images() collects the img sources from that HTML. assertPng()
 * then fetches each source and checks that it is a PNG, so each image test covers both the markup
 * and the image bytes behind it.
 */
package com.welmenix.confluence.plugin.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The macros of the seed pages 1001 to 1003 in page view and in pdf export, against the ADO server stand-in. */
class MacrosWithAdoServerTest {

    /**
     * Captures the src value of an img tag, whether it is quoted with single or double quotes. The
     * tag must start with "<img " followed by a space. For <img class='x' src='/a.png'> group 1 is
     * "/a.png".
     */
    private static final Pattern IMG = Pattern.compile("<img [^>]*src=['\"]([^'\"]+)['\"]");

    /**
     * Shared by every test in the class; set in startHost and used by all the helpers.
     */
    private static HostTestSupport host;

    @BeforeAll
    static void startHost() throws Exception {
        // Runs once for the class, so all tests render against the same host and the same seeded
        // pages.
        host = HostTestSupport.startWithAdoServer("");
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }

    /**
     * The output type picks the render mode. The whole body is used as the failure message, so a
     * failed render shows the page it produced.
     */
    private static String page(long nPageId, String sOutputType) throws Exception {
        HttpResponse<String> aResponse = host.get("/pages/viewpage.action?pageId=" + nPageId + "&outputType=" + sOutputType,
                HostTestSupport.USER);
        assertEquals(200, aResponse.statusCode());
        assertFalse(aResponse.body().contains("class=\"error\""), aResponse.body());
        return aResponse.body();
    }

    /**
     * Returns the sources in document order and keeps duplicates; HTML without images gives an
     * empty list.
     */
    private static List<String> images(String sHtml) {
        List<String> aSources = new ArrayList<>();
        // Each find() continues after the previous match, so every img tag is visited once.
        for (Matcher m = IMG.matcher(sHtml); m.find();) {
            aSources.add(m.group(1));
        }
        return aSources;
    }

    private static void assertPng(String sPath) throws Exception {
        // Fetched as the plain user with an English Accept-Language header; the path is the
        // failure message, so a failing image names itself.
        HttpResponse<byte[]> aImage = host.getBytes(sPath, HostTestSupport.USER, "Accept-Language", "en");
        assertEquals(200, aImage.statusCode(), sPath);
        assertTrue(HostTestSupport.isPng(aImage.body()), sPath);
    }

    @Test
    void imageMacrosInPageViewShowModelImagesThroughTheProxy() throws Exception {
        List<String> aImages = images(page(HostTestSupport.PAGE_MODELS, "display"));
        // The models page must yield exactly three images, one per image macro.
        assertEquals(3, aImages.size(), aImages.toString());
        for (String sImage : aImages) {
            // In page view every image must point at the plug-in's proxy servlet, not straight at
            // the ADO server.
            assertTrue(sImage.startsWith("/plugins/servlet/ado-connector/adoit/rest/"), sImage);
            assertPng(sImage);
        }
    }

    @Test
    void imageMacrosInPdfEmbedTitledPngs() throws Exception {
        String sHtml = page(HostTestSupport.PAGE_MODELS, "pdf");
        // The export must show each model's title.
        for (String sTitle : List.of("Order handling", "Application landscape", "Analysis data")) {
            assertTrue(sHtml.contains(sTitle), sTitle);
        }
        List<String> aImages = images(sHtml);
        assertEquals(3, aImages.size(), aImages.toString());
        for (String sImage : aImages) {
            // In PDF the images are temporary downloads on the host, not proxy links, and each one
            // must still serve a PNG.
            assertTrue(sImage.startsWith("/download/temp/"), sImage);
            assertPng(sImage);
        }
    }

    @Test
    void listAndQueryMacrosInPageViewCarryTheirSettings() throws Exception {
        String sProperties = page(HostTestSupport.PAGE_PROPERTIES, "display");
        // The properties macro hands the class's metamodel mapping to the page.
        assertTrue(sProperties.contains("class=\"ado-properties\""), sProperties);
        // The mapping is JSON inside an HTML attribute, so its quotes appear as &quot;.
        assertTrue(sProperties.contains("&quot;className&quot;:&quot;C_APPLICATION&quot;"), sProperties);
        // The saved query id reaches the page as a data attribute.
        assertTrue(sProperties.contains("data-query-id=\"60000000-0000-4000-8000-000000000001\""), sProperties);
        assertTrue(sProperties.contains("class=\"ado-search\""), sProperties);
        String sLists = page(HostTestSupport.PAGE_MODEL_LISTS, "display");
        assertTrue(sLists.contains("class=\"ado-model-list\""), sLists);
        assertTrue(sLists.contains("class=\"ado-model-search\""), sLists);
    }

    @Test
    void listAndHeaderMacrosInPdfAreTables() throws Exception {
        String sProperties = page(HostTestSupport.PAGE_PROPERTIES, "pdf");
        // In PDF each property becomes a header cell and a data cell in the same table row.
        assertTrue(sProperties.contains("<th class=\"confluenceTh\">Description</th><td class=\"confluenceTd\">Manages customer contacts and sales.</td>"),
                sProperties);
        assertTrue(sProperties.contains("Jane Doe"), sProperties);
        // The table and search macros show nothing in exports.
        assertTrue(sProperties.contains("<h2>Table</h2><h2>Search</h2>"), sProperties);

        String sLists = page(HostTestSupport.PAGE_MODEL_LISTS, "pdf");
        assertTrue(sLists.contains("<h1>Process and architecture models</h1>"), sLists);
        // A model row holds the link text, then a status cell.
        assertTrue(sLists.contains(">Application landscape</a></td><td class=\"confluenceTd\">In progress</td>"), sLists);
        assertFalse(sLists.contains("Legacy landscape"), "deleted models are not listed");
        assertTrue(sLists.contains("<h1>Find a model</h1>"), sLists);
    }
}
