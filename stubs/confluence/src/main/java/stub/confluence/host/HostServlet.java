/**
 * Stand-in for the host program (Confluence): the host's own pages around the plug-in.
 * GET /login.action (the login page), GET /pages/viewpage.action?pageId=N[&outputType=display|pdf|word|html_export]
 * (renders the page and runs the plug-in's macros in it), GET /download/temp/... (files written through
 * ExportDownloadResourceManager), POST /admin/jobs/{jobId}/run (site admins: runs a job now, answers its outcome),
 * GET /webitems?section=&spaceKey= (the plug-in's web items the current user may see), GET /search?text= (pages whose
 * indexed text holds the words), and the plug-in's xwork actions, e.g. /spaces/ado-header-settings.action?key=SPACE
 * (space admins).
 */
package stub.confluence.host;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;

import stub.confluence.HostServices;

final class HostServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(HostServlet.class);
    private static final Pattern MACRO = Pattern.compile(
            "<ac:structured-macro\\b([^>]*?)(?:/>|>(.*?)</ac:structured-macro>)", Pattern.DOTALL);
    private static final Pattern NAME = Pattern.compile("\\bac:name=\"([^\"]*)\"");
    private static final Pattern PARAMETER = Pattern.compile("<ac:parameter\\s+ac:name=\"([^\"]*)\"\\s*>(.*?)</ac:parameter>", Pattern.DOTALL);
    private static final Pattern BODY = Pattern.compile(
            "<ac:(plain-text|rich-text)-body>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</ac:(?:plain-text|rich-text)-body>", Pattern.DOTALL);
    private static final Pattern JOB_RUN = Pattern.compile("/admin/jobs/([^/]+)/run");

    private final transient Host host;
    private final transient Plugin plugin;
    private final transient HostServices services;

    HostServlet(Host host, Plugin plugin) {
        this.host = host;
        this.plugin = plugin;
        this.services = plugin.services;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        boolean get = request.getMethod().equals("GET");
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Matcher job = JOB_RUN.matcher(path);
        try {
            if (path.equals("/login.action") && get) {
                loginPage(request, response, user);
            } else if (path.startsWith("/download/temp/") && get) {
                byte[] bytes = services.getExportDownloadResourceManager().getResource(path);
                if (bytes == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                } else {
                    String type = URLConnection.guessContentTypeFromName(path);
                    response.setContentType(type == null ? "application/octet-stream" : type);
                    response.getOutputStream().write(bytes);
                }
            } else if (user == null && !host.anonymousAllowed()) {
                if (path.endsWith(".action")) {
                    response.sendRedirect(services.getLoginUriProvider().getLoginUri(URI.create(fullUrl(request))).toASCIIString());
                } else {
                    response.setHeader("WWW-Authenticate", Host.REALM);
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                }
            } else if (path.equals("/pages/viewpage.action") && get) {
                viewPage(request, response);
            } else if (job.matches() && request.getMethod().equals("POST")) {
                runJob(response, user, job.group(1));
            } else if (path.equals("/webitems") && get) {
                webItems(request, response, user);
            } else if (path.equals("/search") && get) {
                JSONArray found = new JSONArray();
                String text = request.getParameter("text");
                for (ContentEntityObject content : services.getIndexer().search(text == null ? "" : text)) {
                    found.put(new JSONObject().put("id", content.getId()).put("title", content.getTitle())
                            .put("spaceKey", content instanceof Page && ((Page) content).getSpace() != null ? ((Page) content).getSpace().getKey() : JSONObject.NULL));
                }
                json(response, found.toString());
            } else if (plugin.actions.containsKey(path)) {
                action(request, response, user, plugin.actions.get(path));
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void loginPage(HttpServletRequest request, HttpServletResponse response, ConfluenceUser user) throws IOException {
        String destination = request.getParameter("os_destination");
        String text = user == null
                ? "Log in with HTTP Basic authentication (user name and password)."
                : "Logged in as " + user.getName() + ", who may not open the page asked for.";
        if (user == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setHeader("WWW-Authenticate", Host.REALM);
        }
        html(response, "Log in", "<p>" + escape(text) + "</p>"
                + (destination == null ? "" : "<p>Page asked for: " + escape(destination) + "</p>"));
    }

    private void viewPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String outputType = request.getParameter("outputType") == null ? "display" : request.getParameter("outputType");
        if (!outputType.matches("display|pdf|word|html_export")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown outputType");
            return;
        }
        Page page;
        try {
            page = services.getPageManager().getPage(Long.parseLong(String.valueOf(request.getParameter("pageId"))));
        } catch (NumberFormatException e) {
            page = null;
        }
        if (page == null || !page.isCurrent() || services.getPageManager().isTrashed(page)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ConversionContext context = new ConversionContext(page, null, outputType);
        Matcher matcher = MACRO.matcher(page.getBodyAsString() == null ? "" : page.getBodyAsString());
        StringBuffer body = new StringBuffer();
        while (matcher.find()) {
            Matcher name = NAME.matcher(matcher.group(1));
            Macro macro = name.find() ? plugin.macros.get(name.group(1)) : null;
            // A macro that the plug-in does not define is skipped here, so its raw storage markup
            // stays in the page output, unlike Confluence, which shows an unknown-macro error box
            // in its place.
            if (macro == null) {
                continue;
            }
            String inner = matcher.group(2) == null ? "" : matcher.group(2);
            Map<String, String> parameters = new HashMap<>();
            Matcher parameter = PARAMETER.matcher(inner);
            while (parameter.find()) {
                parameters.put(parameter.group(1), unescape(parameter.group(2)));
            }
            Matcher macroBody = BODY.matcher(inner);
            context.setProperty("macroName", name.group(1));
            String output;
            try {
                output = macro.execute(parameters, macroBody.find() ? macroBody.group(2) : null, context);
            } catch (Exception e) {
                LOG.warn("Macro {} on page {} failed", name.group(1), page.getId(), e);
                output = "<div class=\"error\">Error rendering macro '" + escape(name.group(1)) + "': " + escape(String.valueOf(e.getMessage())) + "</div>";
            }
            matcher.appendReplacement(body, Matcher.quoteReplacement(output == null ? "" : output));
        }
        matcher.appendTail(body);
        html(response, page.getTitle(), "<h1>" + escape(page.getTitle()) + "</h1><div id=\"main-content\" data-space-key=\""
                + escape(context.getSpaceKey()) + "\">" + body + "</div>");
    }

    private void runJob(HttpServletResponse response, ConfluenceUser user, String id) throws IOException {
        if (!host.isSiteAdmin(user)) {
            response.sendError(user == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        JobId jobId = JobId.of(id);
        if (services.getScheduler().getScheduledJob(jobId) == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        JobRunnerResponse outcome = services.getScheduler().runJob(jobId);
        json(response, new JSONObject().put("jobId", id).put("outcome", outcome.getRunOutcome().name())
                .put("message", outcome.getMessage() == null ? JSONObject.NULL : outcome.getMessage()).toString());
    }

    private void webItems(HttpServletRequest request, HttpServletResponse response, ConfluenceUser user) throws IOException {
        String section = request.getParameter("section");
        String spaceKey = request.getParameter("spaceKey");
        Space space = spaceKey == null ? null : services.getSpaceManager().getSpace(spaceKey);
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("space", space);
        JSONArray items = new JSONArray();
        for (Plugin.WebItem item : plugin.webItems) {
            if (section != null && !section.equals(item.section)
                    || item.section.startsWith("system.admin") && !host.isSiteAdmin(user)
                    || item.link.contains("$space") && space == null) {
                continue;
            }
            boolean shown;
            try {
                shown = item.condition.test(context);
            } catch (RuntimeException e) {
                LOG.warn("Condition of web item {} failed", item.key, e);
                shown = false;
            }
            if (shown) {
                items.put(new JSONObject().put("key", item.key).put("section", item.section)
                        .put("link", space == null ? item.link : item.link.replace("$space.key", space.getKey())));
            }
        }
        json(response, items.toString());
    }

    private void action(HttpServletRequest request, HttpServletResponse response, ConfluenceUser user, Element action) throws Exception {
        Space space = services.getSpaceManager().getSpace(String.valueOf(request.getParameter("key")));
        if (space == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (user == null) {
            response.sendRedirect(services.getLoginUriProvider().getLoginUri(URI.create(fullUrl(request))).toASCIIString());
        } else if (!services.getPermissionManager().hasPermission(user, Permission.ADMINISTER, space)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(plugin.runAction(action, request.getParameterMap()));
        }
    }

    private static String fullUrl(HttpServletRequest request) {
        return request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
    }

    private static void html(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write("<!DOCTYPE html><html><head><title>" + escape(title) + "</title></head><body>" + body + "</body></html>");
    }

    private static void json(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(json);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Decodes only the five named XML entities, so a numeric character reference in a parameter
     * reaches the macro undecoded, unlike Confluence, which parses storage format as XML and
     * decodes such references.
     */
    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
