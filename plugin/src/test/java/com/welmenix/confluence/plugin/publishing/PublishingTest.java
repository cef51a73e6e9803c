/*
 * Tests publishing end to end through one host with the ADO server, acting mainly as the space
 * admin. start() adds an archive page and PUTs a configuration with two jobs, one on the
 * applications query and one on the processes query. reset() runs before each test: it trashes the
 * generated pages, restores both saved queries and resets the space index setting. Tests drive the
 * REST endpoints for settings, publish and delete, and start scheduled jobs through
 * /admin/jobs/{id}/run, which answers with JSON holding an outcome. Host, pages and configuration
 * are shared static state, so a test that changes the stored configuration puts config back in a
 * finally block.
 */
package com.welmenix.confluence.plugin.publishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.confluence.pages.Page;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.confluence.MemoryPageManager;

/**
 * Publishing settings, publish now and delete, the scheduled publishing job (with the space sync job
 * it relies on), through the host as the space admin, with the ADO server stand-in (token auth, default global rights off).
 */
class PublishingTest {

    private static final String REPO = "10000000-0000-4000-8000-000000000001";
    private static final String Q_APPS = "60000000-0000-4000-8000-000000000001";
    private static final String Q_PROCS = "60000000-0000-4000-8000-000000000002";
    private static final String Q_USERS = "60000000-0000-4000-8000-000000000003";
    private static final String JOB_APPS = "70000000-0000-4000-8000-000000000001";
    private static final String JOB_PROCS = "70000000-0000-4000-8000-000000000002";
    private static final String CRM = "50000000-0000-4000-8000-000000000001";
    private static final String SETTINGS = "/rest/ado/1.0/publishingSettings/ADO";
    /**
     * A global plug-in setting holding the space index; the publishing job aborts while it is
     * null.
     */
    private static final String SPACES_KEY = "adoit.publishing.spaces";
    /**
     * Scheduler job keys, used as the id segment of the run endpoint.
     */
    private static final String SYNC = "adoit-coisSyncPublishingSpaces";
    private static final String PUBLISHING = "adoit-coisPublishing";

    private static HostTestSupport host;
    private static MemoryPageManager pages;
    private static PluginSettings settings;
    /**
     * Kept as a string because the index setting is compared to it with assertEquals.
     */
    private static String spaceId;
    /**
     * Set in start before config is built, since config() writes it in as the archive target.
     */
    private static long archiveId;
    /**
     * The JSON first PUT in start, reused to restore the stored settings after tests that change
     * them.
     */
    private static String config;

    @BeforeAll
    static void start() throws Exception {
        host = HostTestSupport.startWithAdoServer("");
        pages = host.services().getPageManager();
        settings = host.services().getPluginSettingsFactory().createGlobalSettings();
        spaceId = String.valueOf(host.services().getSpaceManager().getSpace(HostTestSupport.SPACE_KEY).getId());
        // Created before config is built, because config needs this page's id as its archive
        // target.
        archiveId = pages.addPage(host.services().getSpaceManager().getSpace(HostTestSupport.SPACE_KEY), "Archived artefacts",
                "<p>Archive</p>", pages.getPage(HostTestSupport.PAGE_HOME)).getId();
        config = config(job("1005", Q_APPS, REPO, JOB_APPS) + "," + job("1005", Q_PROCS, REPO, JOB_PROCS));
        // 204 means the settings were valid and stored.
        assertEquals(204, host.send("PUT", SETTINGS, HostTestSupport.SPACE_ADMIN, "application/json", config).statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** No generated pages, the saved queries as seeded, the space index as the PUT left it. */
    @BeforeEach
    void reset() {
        // Removes every page with an Artefact ID, so each test starts without generated pages.
        generated().forEach(p -> pages.trashPage(p, null));
        // Several tests replace these queries on the ADO server; restoring them keeps the tests
        // independent.
        host.ado().setSavedQuery(Q_APPS, "{\"filters\":[{\"metaName\":\"C_APPLICATION\"}]}");
        host.ado().setSavedQuery(Q_PROCS, "{\"filters\":[{\"metaName\":[\"MT_BUSINESS_PROCESS_DIAGRAM\",\"MT_ANALYSIS_DATA\",\"C_ACTIVITY\"]}]}");
        // Writes the index back in case a test cleared it.
        settings.put(SPACES_KEY, spaceId);
    }

    @Test
    void settingsAreStoredAndReturnedWithTheirReport() throws Exception {
        // The GET answers with an array: a validation report serialised as a JSON string, then the
        // configuration object.
        HttpResponse<String> aResponse = host.get(SETTINGS, HostTestSupport.SPACE_ADMIN);
        assertEquals(200, aResponse.statusCode());
        JSONArray aBody = new JSONArray(aResponse.body());
        assertTrue(new JSONObject(aBody.getString(0)).getBoolean("valid"), aResponse.body());
        JSONObject aConfig = aBody.getJSONObject(1);
        assertEquals(String.valueOf(archiveId), aConfig.getString("sArchivetarget"));
        assertEquals(JOB_PROCS, aConfig.getJSONArray("aPublishingJobList").getJSONObject(1).getString("sPublishingJobId"));
        // The second mapping in the list is MT_BUSINESS_PROCESS_DIAGRAM to template 101.
        assertEquals("101", aConfig.getJSONArray("aClassTemplateMappingList").getJSONObject(1).getString("sConfluenceTemplatePage"));
        // The plain user is refused with 401.
        assertEquals(401, host.get(SETTINGS, HostTestSupport.USER).statusCode());
    }

    @Test
    void invalidSettingsAreRefusedWithTheReportOfEachField() throws Exception {
        // Invalid on purpose: the publishing flag is left out, the archive target is 999, there is
        // no default model template, two mappings are given, and one job has target 999 while
        // another uses a different repository.
        String sConfig = "{\"sPublishingLanguage\":\"fr\",\"sArchivetarget\":\"999\",\"sDefaultObjectTemplateMapping\":\"1005\","
                + "\"aClassTemplateMappingList\":[" + mapping("C_NOTE", "100") + "," + mapping("C_APPLICATION", "999") + "],"
                + "\"aPublishingJobList\":[" + job("999", Q_USERS, REPO, "job-1") + ","
                + job("1005", Q_APPS, "10000000-0000-4000-8000-000000000009", JOB_APPS) + "]}";
        HttpResponse<String> aResponse = host.send("PUT", SETTINGS, HostTestSupport.SPACE_ADMIN, "application/json", sConfig);
        assertEquals(400, aResponse.statusCode());
        JSONObject aReport = new JSONObject(aResponse.body());
        assertFalse(aReport.getBoolean("valid"));
        // Missing values are reported as "null or empty" or "null", and present ones are echoed.
        assertEquals("null or empty", aReport.getString("bPublishingEnabled"));
        assertEquals("fr", aReport.getString("sPublishingLanguage"));
        assertEquals("999", aReport.getString("sArchivetarget"));
        assertEquals("null", aReport.getString("sDefaultModelTemplateMapping"));
        assertEquals("1005", aReport.getString("sDefaultObjectTemplateMapping"));
        // Matched as exact maps, so an entry lists only the keys the report gives for it: C_NOTE
        // has no template page, while C_APPLICATION carries 999.
        assertEquals(List.of(Map.of("sClassModelType", "C_NOTE"),
                Map.of("sClassModelType", "C_APPLICATION", "sConfluenceTemplatePage", "999")),
                aReport.getJSONArray("aClassTemplateMappingList").toList());
        // The first job entry has no sRepoId key and the second has no sPublishingTarget key.
        assertEquals(List.of(Map.of("sPublishingTarget", "999", "sPublishingJobId", "job-1", "sSavedQuery", Q_USERS),
                Map.of("sRepoId", "10000000-0000-4000-8000-000000000009", "sSavedQuery", Q_APPS, "sPublishingJobId", JOB_APPS)),
                aReport.getJSONArray("aPublishingJobList").toList());
        // a space that does not exist is reported, although the pages named are valid
        aResponse = host.send("PUT", "/rest/ado/1.0/publishingSettings/NOPE", HostTestSupport.ADMIN, "application/json", config);
        assertEquals(400, aResponse.statusCode());
        // The unknown key is reported under "space".
        assertEquals("NOPE", new JSONObject(aResponse.body()).getString("space"));
        // the stored configuration is kept
        assertEquals(String.valueOf(archiveId),
                new JSONArray(host.get(SETTINGS, HostTestSupport.SPACE_ADMIN).body()).getJSONObject(1).getString("sArchivetarget"));
    }

    /** Each job's saved query is checked in its own repository; an invalid job is refused and skipped, the others publish. */
    @Test
    void jobsAreCheckedOneByOne() throws Exception {
        // A second target page that a job can point at and that is then taken away.
        Page aTarget = pages.addPage(host.services().getSpaceManager().getSpace(HostTestSupport.SPACE_KEY), "Second target",
                "<p>Target</p>", pages.getPage(HostTestSupport.PAGE_HOME));
        String sArchiveJob = "70000000-0000-4000-8000-000000000003";
        try {
            // Three jobs: apps to 1005, processes to the new page, and a third on another query in
            // a second repository.
            assertEquals(204, host.send("PUT", SETTINGS, HostTestSupport.SPACE_ADMIN, "application/json", config(job("1005", Q_APPS, REPO, JOB_APPS)
                    + "," + job(String.valueOf(aTarget.getId()), Q_APPS, REPO, JOB_PROCS)
                    + "," + job("1005", "60000000-0000-4000-8000-000000000004", "10000000-0000-4000-8000-000000000002", sArchiveJob))).statusCode());
            // Trashing the target makes the second job invalid once it is stored.
            pages.trashPage(aTarget, null);
            // Publishing that job alone is refused with 400.
            assertEquals(400, publish(JOB_PROCS, "false").statusCode());
            // The scheduled run still succeeds and skips only the invalid job.
            assertEquals("SUCCESS", runJob(PUBLISHING).getString("outcome"));
            // "Old CRM" is expected only here, so it must come from the third job's query in the
            // second repository.
            assertEquals(Set.of("CRM System", "ERP", "Old CRM"), titles());
        } finally {
            // Restores the shared two-job configuration even if an assertion failed.
            host.send("PUT", SETTINGS, HostTestSupport.SPACE_ADMIN, "application/json", config);
        }
    }

    @Test
    void publishingJobWithoutSpaceIndexStartsTheSyncJobAndWaits() throws Exception {
        // Clears the index so the publishing job finds none.
        settings.put(SPACES_KEY, null);
        JSONObject aRun = runJob(PUBLISHING);
        assertEquals("ABORTED", aRun.getString("outcome"));
        assertEquals("Space index not initialized", aRun.getString("message"));
        // An aborted run creates no pages.
        assertTrue(generated().isEmpty());
        // Polls up to 100 times 50 ms, about five seconds, for the sync job to write the index.
        for (int i = 0; i < 100 && settings.get(SPACES_KEY) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(spaceId, settings.get(SPACES_KEY));
    }

    @Test
    void publishNowCreatesOnePagePerResultFromTheMappedTemplate() throws Exception {
        // The trailing false is the republish flag; the body is the plain text "success".
        HttpResponse<String> aResponse = publish(JOB_APPS, "false");
        assertEquals(200, aResponse.statusCode());
        assertEquals("success", aResponse.body());
        assertEquals(Set.of("CRM System", "ERP"), titles());
        Page aCrm = pages.getPage(HostTestSupport.SPACE_KEY, "CRM System");
        // The generated page is placed under HostTestSupport.PAGE_PUBLISHED.
        assertEquals(HostTestSupport.PAGE_PUBLISHED, aCrm.getParent().getId());
        // The page property keeps the braces, while the macro parameter checked below holds the
        // bare id.
        assertEquals("{" + CRM + "}", property(aCrm, "Artefact ID"));
        assertEquals(JOB_APPS, property(aCrm, "Publishing Job ID"));
        assertEquals(REPO, property(aCrm, "Repo ID"));
        assertEquals("ADOIT", property(aCrm, "Product"));
        assertEquals("CRM System", property(aCrm, "Artefact name"));
        // template 100 names ERP; the page's macro names its own artefact
        assertTrue(aCrm.getBodyAsString().startsWith("<p>Application published from the ADO server.</p>"), aCrm.getBodyAsString());
        assertTrue(aCrm.getBodyAsString().contains("<ac:parameter ac:name=\"artefactId\">" + CRM + "</ac:parameter>"), aCrm.getBodyAsString());
        // indexed through the plug-in's extractor: the Base64 of product, repository, artefact and latest-version tag
        String sKey = Base64.getEncoder().encodeToString(("ADOIT" + REPO + CRM + "show_latest_version").getBytes(StandardCharsets.UTF_8));
        // Base64 can hold +, / and =, so the text is URL encoded. The trailing comma stops a
        // longer id with the same prefix from matching.
        assertTrue(host.get("/search?text=" + URLEncoder.encode(sKey, StandardCharsets.UTF_8), HostTestSupport.ADMIN).body().contains("\"id\":" + aCrm.getId() + ","));
        // signed with the global REST identity although global rights are off (the ADO stand-in checks the token)
        assertTrue(host.ado().requests().contains("GET rest/2.0/repos/" + REPO + "/search/saved-queries/" + Q_APPS
                + "?&type-of-request=publish&range-end=-1"), host.ado().requests().toString());
    }

    @Test
    void scheduledRunPublishesEveryJobAndThePagesRenderTheirArtefacts() throws Exception {
        // Runs the sync job first, then publishing; both must report SUCCESS.
        assertEquals("SUCCESS", runJob(SYNC).getString("outcome"));
        assertEquals("SUCCESS", runJob(PUBLISHING).getString("outcome"));
        // the analysis data model and the modelling instance are left out
        assertEquals(Set.of("CRM System", "ERP", "Order handling", "Order handling (Business process diagram)"), titles());
        long lCrm = pages.getPage(HostTestSupport.SPACE_KEY, "CRM System").getId();
        long lModel = pages.getPage(HostTestSupport.SPACE_KEY, "Order handling").getId();
        String sModel = "40000000-0000-4000-8000-000000000001";
        assertTrue(view(lCrm, "display").contains("data-artefact-id=\"" + CRM + "\""));
        assertTrue(view(lCrm, "pdf").contains("<td class=\"confluenceTd\">Manages customer contacts and sales.</td>"));
        assertTrue(view(lModel, "display").contains("data-model-id=\"" + sModel + "\""));
        String sPdf = view(lModel, "pdf");
        // The PDF image is a temporary download whose name starts with the model id and an
        // underscore.
        assertTrue(sPdf.contains("<img class='confluence-embedded-image' src='/download/temp/" + sModel + "_"), sPdf);
        assertTrue(sPdf.contains("<th class=\"confluenceTh\">Process owner</th>"), sPdf);
    }

    @Test
    void laterRunsRenameAndRepublishWithoutDuplicating() throws Exception {
        // After the first publish the page is edited by hand: title, name property and body.
        publish(JOB_APPS, "false");
        Page aCrm = pages.getPage(HostTestSupport.SPACE_KEY, "CRM System");
        aCrm.setTitle("CRM");
        aCrm.getEntity().getProperties().setStringProperty("Artefact name", "CRM");
        aCrm.setBodyAsString("<p>edited</p>");

        // A run without republish restores the title and the name property, keeps the edited body,
        // and adds no pages.
        assertEquals(200, publish(JOB_APPS, "false").statusCode());
        assertEquals(Set.of("CRM System", "ERP"), titles());
        assertEquals("CRM System", property(aCrm, "Artefact name"));
        assertEquals("<p>edited</p>", aCrm.getBodyAsString());

        // With republish true the body is rebuilt from the template, and there are still two
        // generated pages.
        assertEquals(200, publish(JOB_APPS, "true").statusCode());
        assertEquals(2, generated().size());
        assertTrue(aCrm.getBodyAsString().contains("<ac:parameter ac:name=\"artefactId\">" + CRM + "</ac:parameter>"));
    }

    @Test
    void pageWhoseArtefactLeftTheQueryIsArchivedByItsOwnJobAndComesBack() throws Exception {
        publish(JOB_APPS, "false");
        Page aCrm = pages.getPage(HostTestSupport.SPACE_KEY, "CRM System");
        // Narrows the applications query to the page named ERP, so CRM no longer matches.
        host.ado().setSavedQuery(Q_APPS, "{\"filters\":[{\"attrName\":\"NAME\",\"values\":[\"ERP\"]}]}");
        publish(JOB_PROCS, "false"); // a single-job run indexes only that job's pages
        // CRM still sits under HostTestSupport.PAGE_PUBLISHED.
        assertEquals(HostTestSupport.PAGE_PUBLISHED, aCrm.getParent().getId());
        publish(JOB_APPS, "false");
        // Its own job moves CRM under the archive page, and ERP stays under
        // HostTestSupport.PAGE_PUBLISHED.
        assertEquals(archiveId, aCrm.getParent().getId());
        assertEquals(HostTestSupport.PAGE_PUBLISHED, pages.getPage(HostTestSupport.SPACE_KEY, "ERP").getParent().getId());

        // With the query restored, a full run moves the same CRM page back instead of creating a
        // new one.
        host.ado().setSavedQuery(Q_APPS, "{\"filters\":[{\"metaName\":\"C_APPLICATION\"}]}");
        assertEquals("SUCCESS", runJob(PUBLISHING).getString("outcome"));
        assertEquals(HostTestSupport.PAGE_PUBLISHED, aCrm.getParent().getId());
        // Exactly one generated CRM page exists, and it is the original object.
        assertEquals(List.of(aCrm), generated().stream().filter(p -> p.getTitle().equals("CRM System")).collect(Collectors.toList()));
    }

    @Test
    void pageFoundByAnotherJobChangesOwner() throws Exception {
        publish(JOB_APPS, "false");
        // The applications query now matches nothing, and the processes query matches the
        // applications.
        host.ado().setSavedQuery(Q_APPS, "{\"filters\":[{\"metaName\":\"C_NONE\"}]}");
        host.ado().setSavedQuery(Q_PROCS, "{\"filters\":[{\"metaName\":\"C_APPLICATION\"}]}");
        assertEquals("SUCCESS", runJob(PUBLISHING).getString("outcome"));
        assertEquals(Set.of("CRM System", "ERP"), titles());
        // The pages keep their titles, and each now names the processes job as its owner.
        generated().forEach(p -> assertEquals(JOB_PROCS, property(p, "Publishing Job ID")));
    }

    @Test
    void deleteTrashesThePagesOfTheJob() throws Exception {
        // Publishes both jobs so that deleting one of them leaves pages that can be checked.
        runJob(PUBLISHING);
        HttpResponse<String> aResponse = host.get("/rest/ado/1.0/delete/ADO/" + JOB_APPS, HostTestSupport.SPACE_ADMIN);
        assertEquals(200, aResponse.statusCode());
        assertEquals("success", aResponse.body());
        // Deleting the applications job leaves only the processes job's pages.
        assertEquals(Set.of("Order handling", "Order handling (Business process diagram)"), titles());
    }

    @Test
    void missingJobLockedSpaceAndBadFlagAreAnswered() throws Exception {
        String sMissing = "70000000-0000-4000-8000-000000000009";
        // An unknown job id gives 404 for publish and for delete.
        assertEquals(404, publish(sMissing, "false").statusCode());
        assertEquals(404, host.get("/rest/ado/1.0/delete/ADO/" + sMissing, HostTestSupport.SPACE_ADMIN).statusCode());
        // The flag is compared by exact text, so "True" is refused with 400.
        assertEquals(400, publish(JOB_APPS, "True").statusCode());
        // Holding the space's publishing lock makes publish and delete answer 202 without running.
        ClusterLock aLock = host.services().getClusterLockService()
                .getLockForName(PublishingPageManager.class.getName() + ".publishing." + HostTestSupport.SPACE_KEY);
        assertTrue(aLock.tryLock());
        try {
            assertEquals(202, publish(JOB_APPS, "false").statusCode());
            assertEquals(202, host.get("/rest/ado/1.0/delete/ADO/" + JOB_APPS, HostTestSupport.SPACE_ADMIN).statusCode());
        } finally {
            // Released in finally so later tests can publish.
            aLock.unlock();
        }
        // While the lock was held nothing was published.
        assertTrue(generated().isEmpty());
    }

    /** The publishing settings with the given jobs (JSON objects, comma separated). */
    private static String config(String sJobs) {
        // Both defaults and two mappings, templates 100 and 101. The values are concatenated
        // without escaping, so they must hold no quotes.
        return "{\"bPublishingEnabled\":true,\"sPublishingLanguage\":\"en\",\"sArchivetarget\":\"" + archiveId + "\","
                + "\"sDefaultModelTemplateMapping\":\"101\",\"sDefaultObjectTemplateMapping\":\"100\","
                + "\"aClassTemplateMappingList\":[" + mapping("C_APPLICATION", "100") + "," + mapping("MT_BUSINESS_PROCESS_DIAGRAM", "101") + "],"
                + "\"aPublishingJobList\":[" + sJobs + "]}";
    }

    private static String mapping(String sType, String sTemplate) {
        return "{\"sClassModelType\":\"" + sType + "\",\"sConfluenceTemplatePage\":\"" + sTemplate + "\"}";
    }

    private static String job(String sTarget, String sQuery, String sRepo, String sId) {
        return "{\"sPublishingTarget\":\"" + sTarget + "\",\"sSavedQuery\":\"" + sQuery + "\",\"sRepoId\":\"" + sRepo
                + "\",\"sPublishingJobId\":\"" + sId + "\"}";
    }

    /**
     * The republish flag is the last path segment.
     */
    private static HttpResponse<String> publish(String sJobId, String sRepublish) throws Exception {
        return host.get("/rest/ado/1.0/publish/ADO/" + sJobId + "/" + sRepublish, HostTestSupport.SPACE_ADMIN);
    }

    private static JSONObject runJob(String sJobId) throws Exception {
        // A POST with no body and no content type, sent as the admin; the answer holds the run's
        // outcome and, when aborted, a message.
        return new JSONObject(host.send("POST", "/admin/jobs/" + sJobId + "/run", HostTestSupport.ADMIN, null, null).body());
    }

    private static String view(long lPageId, String sOutputType) throws Exception {
        // Viewed as the admin, without checking the status.
        return host.get("/pages/viewpage.action?pageId=" + lPageId + "&outputType=" + sOutputType, HostTestSupport.ADMIN).body();
    }

    private static String property(Page aPage, String sName) {
        return aPage.getEntity().getProperties().getStringProperty(sName);
    }

    /** Current pages of the space that publishing made. */
    private static List<Page> generated() {
        // A page counts as generated when it carries an Artefact ID property.
        return pages.getPages(host.services().getSpaceManager().getSpace(HostTestSupport.SPACE_KEY), true).stream()
                .filter(p -> property(p, "Artefact ID") != null).collect(Collectors.toList());
    }

    private static Set<String> titles() {
        // A set hides duplicate titles, so tests that need a count use generated().size().
        return generated().stream().map(Page::getTitle).collect(Collectors.toSet());
    }
}
