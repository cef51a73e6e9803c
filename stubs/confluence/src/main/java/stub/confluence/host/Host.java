/**
 * Stand-in for the host program (Confluence): starts a host on 127.0.0.1 with the plug-in found on the class path
 * (see Plugin), the seed data of stub/confluence/seed.json, HTTP Basic login and the plug-in's servlets, REST
 * resource, pages, scheduler, web items, search index and space actions (see HostServlet).
 * main() reads the system properties host.port (8090), host.readOnly (false) and host.anonymous (false); it always
 * runs with the host's own licence stand-in, which has no licence.
 */
package stub.confluence.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.upm.api.license.PluginLicenseManager;

import stub.confluence.HostServices;
import stub.confluence.MemorySpacePermissionManager;

public final class Host {
    private static final Logger LOG = LoggerFactory.getLogger(Host.class);
    static final String REALM = "Basic realm=\"Confluence stand-in\"";

    private final Plugin plugin;
    private final Map<String, String> passwords = new HashMap<>();
    private final Server server;

    public static void main(String[] args) throws Exception {
        Host host = new Host(Integer.getInteger("host.port", 8090), null);
        host.services().getAccessModeService().setReadOnly(Boolean.getBoolean("host.readOnly"));
        host.services().getSpacePermissionManager().setAnonymousAccess(Boolean.getBoolean("host.anonymous"));
        LOG.info("Host runs at http://127.0.0.1:{}/", host.port());
        host.server.join();
    }

    /**
     * Starts a host for tests: port 0 takes a free port; licence null means the host's own (no licence). Read-only
     * mode and anonymous access are off; switch them through services().
     */
    public static Host start(int port, PluginLicenseManager licence) throws Exception {
        return new Host(port, licence);
    }

    private Host(int port, PluginLicenseManager licence) throws Exception {
        plugin = new Plugin(licence);
        seed();
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new LoginFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        plugin.servlets.forEach((path, servlet) -> handler.addServlet(new ServletHolder(servlet), path));
        plugin.restResources.forEach((path, resources) -> {
            ResourceConfig config = new ResourceConfig().register(JacksonFeature.class).register(new RestGate(this))
                    .property(ServerProperties.WADL_FEATURE_DISABLE, true).property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
            resources.forEach(config::register);
            handler.addServlet(new ServletHolder(new ServletContainer(config)), path + "/*");
        });
        handler.addServlet(new ServletHolder(new HostServlet(this, plugin)), "/");
        server.setHandler(handler);
        server.start();
        services().getScheduler().start();
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public HostServices services() {
        return plugin.services;
    }

    public void stop() throws Exception {
        services().getScheduler().stop();
        server.stop();
        plugin.close();
    }

    /** True when anonymous visitors may use the site (the global USECONFLUENCE grant without a group). */
    @SuppressWarnings("deprecation")
    boolean anonymousAllowed() {
        List<SpacePermission> grants = services().getSpacePermissionManager().getGlobalPermissions(MemorySpacePermissionManager.USE_CONFLUENCE);
        return grants.stream().anyMatch(grant -> grant.getGroup() == null);
    }

    boolean isSiteAdmin(ConfluenceUser user) {
        return user != null && services().getPermissionManager().isSiteAdmin(user.getName());
    }

    private void seed() throws IOException {
        String product = "adoit";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("product.properties")) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                product = properties.getProperty("product", product);
            }
        }
        JSONObject seed;
        try (InputStream in = Host.class.getResourceAsStream("/stub/confluence/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${product}", product));
        }
        HostServices services = services();
        for (Object group : seed.getJSONArray("groups")) {
            services.getGroupManager().addGroup((String) group);
        }
        for (JSONObject user : objects(seed.getJSONArray("users"))) {
            String name = user.getString("name");
            services.getGroupManager().addUser(name);
            passwords.put(name, user.getString("password"));
            for (Object group : user.getJSONArray("groups")) {
                services.getGroupManager().addMembership(name, (String) group);
            }
            if (user.optBoolean("siteAdmin")) {
                services.getPermissionManager().addSiteAdmin(name);
            }
        }
        for (JSONObject spaceSeed : objects(seed.getJSONArray("spaces"))) {
            Space space = services.getSpaceManager().addSpace(spaceSeed.getString("key"), spaceSeed.getString("name"));
            for (Object admin : spaceSeed.getJSONArray("admins")) {
                services.getPermissionManager().addSpaceAdmin(space.getKey(), (String) admin);
            }
            for (JSONObject page : objects(spaceSeed.getJSONArray("pages"))) {
                Page parent = page.has("parent") ? services.getPageManager().getPage(space.getKey(), page.getString("parent")) : null;
                services.getPageManager().addPage(space, page.getString("title"), page.getString("body"), parent);
            }
            for (JSONObject template : objects(spaceSeed.getJSONArray("templates"))) {
                services.getPageTemplateManager().addTemplate(template.getString("title"), template.getString("body"), space);
            }
        }
    }

    private static List<JSONObject> objects(JSONArray array) {
        return IntStream.range(0, array.length()).mapToObj(array::getJSONObject).collect(Collectors.toList());
    }

    /** HTTP Basic login: sets the request's user (none: anonymous) for its thread, 401 on a wrong password. */
    private final class LoginFilter implements Filter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            ConfluenceUser user = null;
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String[] pair;
                try {
                    pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                } catch (IllegalArgumentException e) {
                    pair = new String[0];
                }
                if (pair.length < 2 || !pair[1].equals(passwords.get(pair[0]))) {
                    ((HttpServletResponse) response).setHeader("WWW-Authenticate", REALM);
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                user = services().getGroupManager().getUser(pair[0]);
            }
            AuthenticatedUserThreadLocal.set(user);
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }
    }
}
