package com.welmenix.confluence.plugin.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** The index text of pages with the plug-in's macros, found through GET /search?text=. */
class MacroArtefactExtractorTest extends HostTestBase {

    private static final String REPO = "10000000-0000-4000-8000-000000000001";

    @Test
    void seedPagesAreFoundByTheirArtefactKeys() throws Exception {
        // model image with useLatestVersion=true on "Models", properties macro with false on "Properties and queries"
        assertEquals("[1001]", search("ADOIT" + REPO + "40000000-0000-4000-8000-000000000003show_latest_version"));
        assertEquals("[1002]", search("ADOIT" + REPO + "50000000-0000-4000-8000-000000000001"));
        // the chart macro is not indexed
        assertEquals("[]", search("ADOIT" + REPO + "40000000-0000-4000-8000-000000000004"));
    }

    private static String search(String sKey) throws Exception {
        String sText = Base64.getEncoder().encodeToString(sKey.getBytes(StandardCharsets.UTF_8));
        JSONArray aFound = new JSONArray(host.get("/search?text=" + URLEncoder.encode(sText, StandardCharsets.UTF_8), HostTestSupport.USER).body());
        return IntStream.range(0, aFound.length()).mapToObj(i -> aFound.getJSONObject(i).get("id").toString()).collect(Collectors.joining(",", "[", "]"));
    }
}
