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

import stub.confluence.HostServices;
import stub.confluence.host.Host;

/**
 * Test helper: the stand-in host with this plug-in on a free port, and HTTP calls to it as one of
 * the seed users (password = user name) or anonymously (user null). Redirects are not followed.
 * The plug-in is loaded in a class loader of its own, so objects from bean() are of the plug-in's
 * classes; talk to it over HTTP or through the host services.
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

    private final Host m_aHost;
    private final HttpClient m_aClient = HttpClient.newHttpClient();

    private HostTestSupport(Host aHost) {
        m_aHost = aHost;
    }

    /** A host whose plug-in licence is the given one (null: none). */
    public static HostTestSupport start(PluginLicenseManager aLicence) throws Exception {
        return new HostTestSupport(Host.start(0, aLicence));
    }

    /** A host with a paid, valid licence. */
    public static HostTestSupport startLicensed() throws Exception {
        return start(TestPluginLicenseManager.valid());
    }

    public Host host() {
        return m_aHost;
    }

    public HostServices services() {
        return m_aHost.services();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + m_aHost.port();
    }

    public HttpResponse<String> get(String sPath, String sUser) throws IOException, InterruptedException {
        return send("GET", sPath, sUser, null, null);
    }

    /** sBody null sends no body; sContentType is then ignored. */
    public HttpResponse<String> send(String sMethod, String sPath, String sUser, String sContentType, String sBody)
            throws IOException, InterruptedException {
        HttpRequest.Builder aBuilder = HttpRequest.newBuilder(URI.create(baseUrl() + sPath))
                .method(sMethod, sBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(sBody));
        if (sBody != null && sContentType != null) {
            aBuilder.header("Content-Type", sContentType);
        }
        if (sUser != null) {
            aBuilder.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((sUser + ":" + sUser).getBytes(StandardCharsets.UTF_8)));
        }
        return m_aClient.send(aBuilder.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws Exception {
        m_aHost.stop();
    }
}
