/*
 * Drives the site-wide settings endpoint of the HostTestBase host. Results are read back both
 * through GET and, via stored, straight from the global plugin settings. A PUT is checked as a
 * whole and refused with 400 if any part is wrong. GET blanks every secret and reports isSecretSet
 * and isPasswordSet instead. PUTting a blank secret back keeps the stored one, so the GET body can
 * be sent back unchanged. reset deletes the settings after each test, so each test starts from
 * defaults.
 */
package com.welmenix.confluence.plugin.rest.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The global settings, GET/PUT/DELETE/OPTIONS /rest/ado/1.0/, without an ADO server. */
class GlobalSettingsTest extends HostTestBase {

    private static final String PATH = "/rest/ado/1.0/";
    /**
     * Stored keys are this prefix, the field name and ".ADOIT"; see stored.
     */
    private static final String KEY = "com.welmenix.confluence.plugin.config.AdoPluginConfig.";
    /**
     * restrictedRightsGroup is a JSON string holding an array, hence the double escaping. The
     * threshold 12 is above the pool size 10, which the validation requires.
     */
    private static final String SETTINGS = "{\"adoWebBaseUrl\":\"http://127.0.0.1:9/\",\"adoWebRestId\":\"confluence\","
            + "\"adoWebRestSecret\":\"secret\",\"adoLanguages\":\"en,de\",\"adoPoolSize\":\"10\",\"adoThreshold\":\"12\","
            + "\"restrictedRightsGroup\":\"[{\\\"uid\\\":\\\"g1\\\",\\\"order\\\":1,\\\"confluenceGroup\\\":\\\"ado-editors\\\","
            + "\\\"restIdentifier\\\":\\\"editors\\\",\\\"restSecret\\\":\\\"groupsecret\\\"}]\"}";

    @AfterEach
    void reset() throws Exception {
        // Restores defaults so no test sees another's settings.
        host.send("DELETE", PATH, HostTestSupport.ADMIN, null, null);
    }

    @Test
    void putStoresGetBlanksSecretsAndPuttingItBackKeepsThem() throws Exception {
        assertEquals(204, put(SETTINGS).statusCode());

        HttpResponse<String> aGet = host.get(PATH, HostTestSupport.ADMIN);
        assertEquals(200, aGet.statusCode());
        JSONObject aJson = new JSONObject(aGet.body());
        assertEquals("http://127.0.0.1:9/", aJson.getString("adoWebBaseUrl"));
        assertEquals("confluence", aJson.getString("adoWebRestId"));
        assertEquals("10", aJson.getString("adoPoolSize"));
        // The secret is blanked on read, and only the flag shows it exists.
        assertEquals("", aJson.getString("adoWebRestSecret"));
        assertTrue(aJson.getBoolean("isSecretSet"));
        // Web REST credentials are set, not the basic password.
        assertFalse(aJson.getBoolean("isPasswordSet"));
        JSONObject aGroup = new JSONArray(aJson.getString("restrictedRightsGroup")).getJSONObject(0);
        assertEquals("editors", aGroup.getString("restIdentifier"));
        // Group secrets inside the nested array are blanked too.
        assertEquals("", aGroup.getString("restSecret"));

        // Sends the blanked GET body back unchanged.
        assertEquals(204, put(aGet.body()).statusCode());
        // The blank secrets did not overwrite the stored ones, at top level or inside the group.
        assertEquals("secret", stored("adoWebRestSecret"));
        assertEquals("groupsecret", new JSONArray(stored("restrictedRightsGroup")).getJSONObject(0).getString("restSecret"));
        assertEquals("http://127.0.0.1:9/", stored("adoWebBaseUrl"));
    }

    @Test
    void communityEditionPasswordIsBlankedAndKept() throws Exception {
        put(SETTINGS);
        // A body with only basic credentials replaces the web settings: the base URL comes back
        // empty and isSecretSet is false.
        assertEquals(204, put("{\"adoBasicUser\":\"admin\",\"adoBasicPassword\":\"pw\"}").statusCode());
        String sGet = host.get(PATH, HostTestSupport.ADMIN).body();
        JSONObject aJson = new JSONObject(sGet);
        assertEquals("", aJson.getString("adoBasicPassword"));
        assertTrue(aJson.getBoolean("isPasswordSet"));
        assertFalse(aJson.getBoolean("isSecretSet"));
        assertEquals("", aJson.getString("adoWebBaseUrl"));
        // The blank password in the GET body keeps the stored one, as with the web secret.
        assertEquals(204, put(sGet).statusCode());
        assertEquals("pw", stored("adoBasicPassword"));
        assertEquals("admin", stored("adoBasicUser"));
    }

    @Test
    void deleteResetsTheSettings() throws Exception {
        put(SETTINGS);
        assertEquals(204, host.send("DELETE", PATH, HostTestSupport.ADMIN, null, null).statusCode());
        JSONObject aJson = new JSONObject(host.get(PATH, HostTestSupport.ADMIN).body());
        assertEquals("", aJson.getString("adoWebBaseUrl"));
        // After DELETE the pool size falls back to its default of 20.
        assertEquals("20", aJson.getString("adoPoolSize"));
        assertFalse(aJson.getBoolean("isSecretSet"));
        // The stored secret itself is cleared, not just the flag.
        assertEquals("", stored("adoWebRestSecret"));
    }

    @Test
    void onlySiteAdminsMayReadOrChange() throws Exception {
        put(SETTINGS);
        for (String sUser : new String[] {HostTestSupport.SPACE_ADMIN, HostTestSupport.USER}) {
            assertEquals(401, host.get(PATH, sUser).statusCode());
            // The changed secrets would show in stored if this PUT got through.
            assertEquals(401, host.send("PUT", PATH, sUser, "application/json", SETTINGS.replace("secret", "other")).statusCode());
            assertEquals(401, host.send("DELETE", PATH, sUser, null, null).statusCode());
        }
        assertEquals("secret", stored("adoWebRestSecret"));
    }

    @Test
    void invalidSettingsAreRefused() throws Exception {
        put(SETTINGS);
        // threshold not above pool size, unknown language, both credential kinds, no secret at all
        assertEquals(400, put(SETTINGS.replace("\"12\"", "\"10\"")).statusCode());
        // A space after the comma makes " de" an unknown language.
        assertEquals(400, put(SETTINGS.replace("en,de", "en, de")).statusCode());
        // Adds a basic password next to the web secret, so both kinds of credentials are present.
        assertEquals(400, put(SETTINGS.replace("{\"adoWeb", "{\"adoBasicPassword\":\"pw\",\"adoWeb")).statusCode());
        assertEquals(400, put("{not json").statusCode());
        // Clears the stored secret so the next PUT has nothing to fall back on.
        host.send("DELETE", PATH, HostTestSupport.ADMIN, null, null);
        // The web secret value becomes empty, and with nothing stored it is refused.
        assertEquals(400, put(SETTINGS.replace("secret", "")).statusCode());
        // Nothing from the refused PUT was stored.
        assertEquals("", stored("adoWebBaseUrl"));
    }

    @Test
    void optionsAnswersEmpty() throws Exception {
        HttpResponse<String> aResponse = host.send("OPTIONS", PATH, HostTestSupport.ADMIN, null, null);
        assertEquals(200, aResponse.statusCode());
        assertEquals("", aResponse.body());
    }

    private static HttpResponse<String> put(String sBody) throws Exception {
        return host.send("PUT", PATH, HostTestSupport.ADMIN, "application/json", sBody);
    }

    private static String stored(String sField) {
        // Reads the raw stored value, which the REST GET would blank.
        return (String) host.services().getPluginSettingsFactory().createGlobalSettings().get(KEY + sField + ".ADOIT");
    }
}
