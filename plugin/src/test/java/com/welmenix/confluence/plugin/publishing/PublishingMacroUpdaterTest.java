/*
 * Calls PublishingMacroUpdater.performPublishingMacroUpdate directly, with no host. update()
 * builds a PublishingJob whose repo id is "R" and a saved-query result from an id, a meta name and
 * an artefact type, then returns the rewritten template. macro() writes storage-format macros, and
 * params() reads named parameters back out of the result. The cases show which macros each
 * artefact type rewrites: objects change the properties macros for objects, diagrams change the
 * model macros, a modelling instance changes none, and a body that cannot be parsed gives null.
 */
package com.welmenix.confluence.plugin.publishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.json.jsonorg.JSONObject;
import com.welmenix.confluence.plugin.EAdoProduct;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The macro rewriting publishing applies to a template body for one saved-query result (product adoit). */
class PublishingMacroUpdaterTest {

    /** Properties macro for objects, properties macro for models, model viewer, and a macro of another plug-in. */
    private static final String TEMPLATE = "<p>Intro&nbsp;text</p>"
            + macro("m1", "adoit properties macro", "repoId", "r0", "artefactId", "a0", "artefactType", "objects",
                    "objectClass", "C_OLD", "product", "adoit", "useLatestVersion", "true")
            + macro("m2", "adoit properties macro", "repoId", "r0", "artefactId", "a0", "artefactType", "models",
                    "objectClass", "MT_OLD", "product", "adoit")
            + macro("m3", "adoit model viewer", "repoId", "r0", "modelId", "a0")
            + macro("m4", "other macro", "repoId", "r0", "modelId", "a0");

    @Test
    void objectResultRewritesOnlyPropertiesMacrosForObjects() {
        // The result id comes with braces; the assertions below expect it stored without them.
        String sOut = update(TEMPLATE, "{50000000-0000-4000-8000-000000000001}", "C_APPLICATION", "REPOSITORY_OBJECT");
        // m1 takes repo R, the bare id and the result's meta name as its class, while product and
        // useLatestVersion keep their values.
        assertEquals("R|50000000-0000-4000-8000-000000000001|C_APPLICATION|adoit|true",
                params(sOut, "m1", "repoId", "artefactId", "objectClass", "product", "useLatestVersion"));
        // The models properties macro, the viewer and the other plug-in's macro keep their old
        // values for an object result.
        assertEquals("r0|a0|MT_OLD", params(sOut, "m2", "repoId", "artefactId", "objectClass"));
        assertEquals("r0|a0", params(sOut, "m3", "repoId", "modelId"));
        assertEquals("r0|a0", params(sOut, "m4", "repoId", "modelId"));
        // The &nbsp; comes back as the character U+00A0, so entities are decoded on output. The
        // body still starts with the intro and ends with the last macro, with nothing wrapped
        // around it.
        assertTrue(sOut.startsWith("<p>Intro\u00a0text</p><ac:structured-macro") && sOut.endsWith("</ac:structured-macro>"), sOut);
    }

    /** An empty parameter and one whose text holds an entity get the new value alone; the text after them stays. */
    @Test
    void emptyAndEntityParametersAreReplacedWhole() {
        // repoId is empty and artefactId holds the entity &amp;; the paragraph after the macro
        // must survive the rewrite.
        String sOut = update(macro("m1", "adoit properties macro", "repoId", "", "artefactType", "objects", "artefactId", "a&amp;0",
                "product", "adoit") + "<p>kept</p>", "{50000000-0000-4000-8000-000000000001}", "C_APPLICATION", "REPOSITORY_OBJECT");
        // artefactType keeps "objects", because it decides which macros are rewritten, not what
        // they point at.
        assertEquals("R|50000000-0000-4000-8000-000000000001|objects|adoit",
                params(sOut, "m1", "repoId", "artefactId", "artefactType", "product"));
        assertTrue(sOut.endsWith("<p>kept</p>"), sOut);
    }

    @Test
    void modelResultRewritesModelMacrosAndPropertiesMacrosForModels() {
        // A diagram result: the meta name goes into the models properties macro, and the id goes
        // into both that macro and the viewer.
        String sOut = update(TEMPLATE, "{40000000-0000-4000-8000-000000000001}", "MT_BUSINESS_PROCESS_DIAGRAM", "DIAGRAM");
        // The properties macro for objects is left unchanged by a model result.
        assertEquals("r0|a0|C_OLD", params(sOut, "m1", "repoId", "artefactId", "objectClass"));
        assertEquals("R|40000000-0000-4000-8000-000000000001|MT_BUSINESS_PROCESS_DIAGRAM",
                params(sOut, "m2", "repoId", "artefactId", "objectClass"));
        assertEquals("R|40000000-0000-4000-8000-000000000001", params(sOut, "m3", "repoId", "modelId"));
        // The other plug-in's macro is left alone even though it also has a modelId parameter.
        assertEquals("r0|a0", params(sOut, "m4", "repoId", "modelId"));
    }

    @Test
    void modellingInstanceChangesNothingAndBrokenContentGivesNull() {
        // A MODINST result rewrites nothing: repo and id stay r0 and a0 in all three adoit macros.
        String sOut = update(TEMPLATE, "{50000000-0000-4000-8000-000000000005}", "C_ACTIVITY", "MODINST");
        for (String sMacro : new String[] { "m1", "m2", "m3" }) {
            // The model viewer keeps its id in modelId, while the properties macros keep it in
            // artefactId.
            assertEquals("r0|a0", params(sOut, sMacro, "repoId", sMacro.equals("m3") ? "modelId" : "artefactId"));
        }
        // An unclosed paragraph makes the updater return null instead of a body.
        assertNull(update("<p>open", "{40000000-0000-4000-8000-000000000001}", "MT_BUSINESS_PROCESS_DIAGRAM", "DIAGRAM"));
    }

    private static String update(String sTemplate, String sId, String sMetaName, String sArtefactType) {
        PublishingJob aJob = new PublishingJob();
        // The setter name is kept as it is; "R" is the repo id that every rewritten macro must
        // carry.
        aJob.setsRepoId("R");
        JSONObject aResult = new JSONObject();
        aResult.put("id", sId);
        aResult.put("metaName", sMetaName);
        aResult.put("artefactType", sArtefactType);
        return PublishingMacroUpdater.performPublishingMacroUpdate(sTemplate, EAdoProduct.ADOIT, aJob, aResult);
    }

    /**
     * aParams alternates names and values and must hold an even count; an odd count reads past the
     * array's end. Values are inserted as written, so entities stay escaped. For example,
     * macro("m3", "adoit model viewer", "repoId", "r0") gives one structured-macro with a single
     * repoId parameter holding r0.
     */
    private static String macro(String sId, String sName, String... aParams) {
        StringBuilder aMacro = new StringBuilder("<ac:structured-macro ac:name=\"" + sName + "\" ac:macro-id=\"" + sId + "\">");
        for (int i = 0; i < aParams.length; i += 2) {
            aMacro.append("<ac:parameter ac:name=\"").append(aParams[i]).append("\">").append(aParams[i + 1]).append("</ac:parameter>");
        }
        return aMacro.append("</ac:structured-macro>").toString();
    }

    /** The named parameters of the macro with that macro-id, joined by "|". */
    private static String params(String sBody, String sMacroId, String... aNames) {
        // The reluctant .*? stops at the first closing tag after the id, so only that macro is
        // searched. Without DOTALL, a macro spanning lines is not found.
        Matcher aMacro = Pattern.compile("macro-id=\"" + sMacroId + "\".*?</ac:structured-macro>").matcher(sBody);
        if (!aMacro.find()) {
            // If the macro is missing, the whole body is returned, so the failing assertEquals
            // shows it.
            return sBody;
        }
        StringBuilder aValues = new StringBuilder();
        for (String sName : aNames) {
            // [^<]* takes the text up to the next tag, so an empty parameter yields "".
            Matcher aParam = Pattern.compile("ac:name=\"" + sName + "\">([^<]*)<").matcher(aMacro.group());
            // The first value gets no separator, and a missing parameter adds the text "null". For
            // example, names repoId, artefactId and objectClass on m2 give "r0|a0|MT_OLD".
            aValues.append(aValues.length() == 0 ? "" : "|").append(aParam.find() ? aParam.group(1) : null);
        }
        return aValues.toString();
    }
}
