package com.welmenix.confluence.plugin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.welmenix.confluence.plugin.license.TestPluginLicenseManager;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stub.ado.AdoServer;
import stub.confluence.HostServices;
import stub.confluence.host.Host;

/**
 * Test helper: the stand-in host with this plug-in on a free port, and HTTP calls to it as one of
 * the seed users (password = user name) or anonymously (user null). Redirects are not followed.
 * The plug-in is loaded in a class loader of its own; talk to it over HTTP or through the host services.
 */
public final class HostTestSupport implements AutoCloseable {

    /** Seed users: site admin, admin of space ADO, plain user. */
    public static final String ADMIN = "admin";
    public static final String SPACE_ADMIN = "spaceadmin";
    public static final String USER = "user";

    /** Seed space and its pages (ids in seed order). */
    public static final String SPACE_KEY = "ADO";
    public static final long PAGE_HOME = 1000;
    public static final long PAGE_MODELS = 1001;
    public static final long PAGE_PROPERTIES = 1002;
    public static final long PAGE_MODEL_LISTS = 1003;
    public static final long PAGE_MIGRATED = 1004;
    public static final long PAGE_PUBLISHED = 1005;

    /** Token identity of the ADO server stand-in started by startWithAdoServer. */
    private static final String ADO_REST_ID = "confluence";
    private static final String ADO_REST_SECRET = "secret";

    private final Host m_aHost;
    private final HttpClient m_aClient = HttpClient.newHttpClient();
    private AdoServer m_aAdo;

    private HostTestSupport(Host aHost) {
        m_aHost = aHost;
    }

    /** A host whose plug-in licence is the given one (null: none). */
    public static HostTestSupport start(PluginLicenseManager aLicence) throws Exception {
        return new HostTestSupport(Host.start(0, aLicence));
    }

    /**
     * A licensed host and the ADO server stand-in on free ports; the admin has PUT the global settings
     * pointing at the server (sExtraSettings: more JSON members, e.g. "\"adoCache\":\"true\"", or "").
     */
    public static HostTestSupport startWithAdoServer(String sExtraSettings) throws Exception {
        return startWithAdoServer(TestPluginLicenseManager.valid(), sExtraSettings);
    }

    /** As startWithAdoServer(String), with the given licence (null: none). */
    public static HostTestSupport startWithAdoServer(PluginLicenseManager aLicence, String sExtraSettings) throws Exception {
        HostTestSupport aHost = start(aLicence);
        aHost.m_aAdo = AdoServer.start(0, ADO_REST_ID, ADO_REST_SECRET);
        String sSettings = "{\"adoWebBaseUrl\":\"" + aHost.m_aAdo.baseUrl() + "\",\"adoWebRestId\":\"" + ADO_REST_ID
                + "\",\"adoWebRestSecret\":\"" + ADO_REST_SECRET + "\",\"adoLanguages\":\"en,de\""
                + (sExtraSettings.isEmpty() ? "" : "," + sExtraSettings) + "}";
        HttpResponse<String> aResponse = aHost.send("PUT", "/rest/ado/1.0/", ADMIN, "application/json", sSettings);
        if (aResponse.statusCode() != 204) {
            aHost.close();
            throw new IllegalStateException("PUT of the global settings: " + aResponse.statusCode());
        }
        return aHost;
    }

    /** The ADO server stand-in (startWithAdoServer only). */
    public AdoServer ado() {
        return m_aAdo;
    }

    public HostServices services() {
        return m_aHost.services();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + m_aHost.port();
    }

    /** aHeaders: more request headers as name, value pairs (e.g. "Accept-Language", "en", as browsers send). */
    public HttpResponse<String> get(String sPath, String sUser, String... aHeaders) throws IOException, InterruptedException {
        return send("GET", sPath, sUser, null, null, aHeaders);
    }

    /** A GET whose answer is kept as bytes (images). */
    public HttpResponse<byte[]> getBytes(String sPath, String sUser, String... aHeaders) throws IOException, InterruptedException {
        return m_aClient.send(request("GET", sPath, sUser, null, null, aHeaders), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** sBody null sends no body; sContentType is then ignored. aHeaders as in get. */
    public HttpResponse<String> send(String sMethod, String sPath, String sUser, String sContentType, String sBody,
            String... aHeaders) throws IOException, InterruptedException {
        return m_aClient.send(request(sMethod, sPath, sUser, sContentType, sBody, aHeaders), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest request(String sMethod, String sPath, String sUser, String sContentType, String sBody,
            String... aHeaders) {
        HttpRequest.Builder aBuilder = HttpRequest.newBuilder(URI.create(baseUrl() + sPath))
                .method(sMethod, sBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(sBody));
        if (aHeaders.length > 0) {
            aBuilder.headers(aHeaders);
        }
        if (sBody != null && sContentType != null) {
            aBuilder.header("Content-Type", sContentType);
        }
        if (sUser != null) {
            aBuilder.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((sUser + ":" + sUser).getBytes(StandardCharsets.UTF_8)));
        }
        return aBuilder.build();
    }

    /** True if the bytes start with the PNG signature. */
    public static boolean isPng(byte[] aBytes) {
        return aBytes.length > 8 && (aBytes[0] & 0xFF) == 0x89 && aBytes[1] == 'P' && aBytes[2] == 'N' && aBytes[3] == 'G';
    }

    @Override
    public void close() throws Exception {
        if (m_aAdo != null) {
            m_aAdo.stop();
        }
        m_aHost.stop();
    }
}
