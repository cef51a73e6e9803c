/*
 * Stand-in for the ADO modelling server: the sample data set (resources stub/ado/*.json) and the JSON
 * bodies the server's REST API builds from it.
 */
package stub.ado;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Read-only sample data; every answer is built from it, the language and the request's base URL. */
final class AdoData {

  final String defaultLanguage;
  final List<String> languages = new ArrayList<>();
  final JSONObject metamodel;
  final List<JSONObject> repos = new ArrayList<>();
  /** sName of every class and model type → its metamodel entry, with "_id" (its key) and "_model". */
  private final Map<String, JSONObject> types = new HashMap<>();

  AdoData() {
    JSONObject aRepos = load("repos.json");
    metamodel = load("metamodel.json").getJSONObject("metamodel");
    defaultLanguage = aRepos.getString("defaultLanguage");
    aRepos.getJSONArray("languages").forEach(l -> languages.add((String) l));
    for (String kind : new String[] {"classes", "modeltypes"}) {
      JSONObject aTypes = metamodel.getJSONObject(kind);
      for (String sId : aTypes.keySet())
        types.put(aTypes.getJSONObject(sId).getString("sName"),
            new JSONObject().put("_id", sId).put("_model", kind.equals("modeltypes")).put("def", aTypes.getJSONObject(sId)));
    }
    for (Object o : aRepos.getJSONArray("repos")) {
      JSONObject aRepo = (JSONObject) o;
      for (String kind : new String[] {"models", "objects"})
        for (Object a : aRepo.getJSONArray(kind))
          ((JSONObject) a).put("_kind", kind);
      repos.add(aRepo);
    }
  }

  private static JSONObject load(String sName) {
    try (InputStream in = AdoData.class.getResourceAsStream("/stub/ado/" + sName)) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** "{ABC}" and "abc" compare equal. */
  static String bare(String sId) {
    return sId.replace("{", "").replace("}", "").toLowerCase(Locale.ROOT);
  }

  /** Language subtag of the first Accept-Language entry ("de-AT,en;q=0.5" gives "de"), or null. */
  static String requestedLanguage(String sHeader) {
    if (sHeader == null || sHeader.isBlank())
      return null;
    return sHeader.split(",")[0].split(";")[0].trim().split("[-_]")[0].toLowerCase(Locale.ROOT);
  }

  /** The language an answer is given in: the requested one if the data has it, else the default. */
  String language(String sHeader) {
    String sLang = requestedLanguage(sHeader);
    return languages.contains(sLang) ? sLang : defaultLanguage;
  }

  /** A text given as {"en":…,"de":…} in the chosen language; a plain value as is. */
  String text(Object aValue, String sLang) {
    if (aValue instanceof JSONObject) {
      JSONObject aTexts = (JSONObject) aValue;
      return aTexts.has(sLang) ? aTexts.getString(sLang) : aTexts.optString(defaultLanguage);
    }
    return aValue == null ? "" : aValue.toString();
  }

  JSONObject repo(String sId) {
    for (JSONObject aRepo : repos)
      if (bare(aRepo.getString("id")).equals(bare(sId)))
        return aRepo;
    return null;
  }

  /** Any model or object of the repository with that ID, deleted ones included. */
  JSONObject artefact(JSONObject aRepo, String sId) {
    for (String kind : new String[] {"models", "objects"})
      for (Object o : aRepo.getJSONArray(kind))
        if (bare(((JSONObject) o).getString("id")).equals(bare(sId)))
          return (JSONObject) o;
    return null;
  }

  /** All artefacts that are not deleted: models first, then objects. */
  List<JSONObject> artefacts(JSONObject aRepo) {
    List<JSONObject> aResult = new ArrayList<>();
    for (String kind : new String[] {"models", "objects"})
      for (Object o : aRepo.getJSONArray(kind))
        if (!((JSONObject) o).optBoolean("deleted"))
          aResult.add((JSONObject) o);
    return aResult;
  }

  String artefactType(JSONObject aArtefact) {
    if (aArtefact.getString("_kind").equals("models"))
      return "DIAGRAM";
    return type(aArtefact).getJSONObject("def").optBoolean("bRepositoryClass") ? "REPOSITORY_OBJECT" : "MODINST";
  }

  private JSONObject type(JSONObject aArtefact) {
    return types.get(aArtefact.getString("metaName"));
  }

  /** ID of the class or model type, as a key of metamodel.classes/modeltypes. */
  String typeId(JSONObject aArtefact) {
    return type(aArtefact).getString("_id");
  }

  /** Display name of the artefact's class or model type. */
  String typeName(JSONObject aArtefact, String sLang) {
    return text(type(aArtefact).getJSONObject("def").getJSONObject("aDisplayName"), sLang);
  }

  String name(JSONObject aArtefact, String sLang) {
    return text(aArtefact.getJSONObject("attributes").opt("NAME"), sLang);
  }

  /** Follows the "successor" chain to the latest version. */
  JSONObject latest(JSONObject aRepo, JSONObject aArtefact) {
    JSONObject aNext;
    while (aArtefact.has("successor") && (aNext = artefact(aRepo, aArtefact.getString("successor"))) != null)
      aArtefact = aNext;
    return aArtefact;
  }

  /** id, name, type, metaName, artefactType and link of an artefact; what trees, searches and targets list. */
  JSONObject ref(JSONObject aRepo, JSONObject aArtefact, String sLang, String sBase) {
    return new JSONObject()
        .put("id", aArtefact.getString("id"))
        .put("name", name(aArtefact, sLang))
        .put("type", typeName(aArtefact, sLang))
        .put("metaName", aArtefact.getString("metaName"))
        .put("artefactType", artefactType(aArtefact))
        .put("link", new JSONObject().put("href", sBase + "#/repos/" + bare(aRepo.getString("id")) + "/"
            + aArtefact.getString("_kind") + "/" + bare(aArtefact.getString("id"))));
  }

  JSONObject icon(JSONObject aArtefact, String sBase) {
    String sPath = aArtefact.getString("_kind").equals("models") ? "modeltypes" : "classes";
    return new JSONObject().put("typeId", typeId(aArtefact))
        .put("href", sBase + "rest/2.0/metamodel/" + sPath + "/" + bare(typeId(aArtefact)) + "/icon");
  }

  /** The requested attributes the artefact has, as [{metaName, value}]. */
  JSONArray attributes(JSONObject aArtefact, List<String> aNames, String sLang) {
    JSONArray aResult = new JSONArray();
    JSONObject aAttributes = aArtefact.getJSONObject("attributes");
    for (String sName : aNames)
      if (aAttributes.has(sName))
        aResult.put(new JSONObject().put("metaName", sName).put("value", text(aAttributes.get(sName), sLang)));
    return aResult;
  }

  /** The body of GET …/{models|objects}/{id}: the artefact with all attributes and both sides of its relations. */
  JSONObject item(JSONObject aRepo, JSONObject aArtefact, String sLang, String sBase) {
    String sId = bare(aArtefact.getString("id"));
    JSONObject aItem = ref(aRepo, aArtefact, sLang, sBase)
        .put("icon", icon(aArtefact, sBase))
        .put("rest_links", new JSONArray().put(new JSONObject().put("rel", "self").put("href", sBase + "rest/2.0/repos/"
            + bare(aRepo.getString("id")) + "/" + aArtefact.getString("_kind") + "/" + sId)))
        .put("attributes", attributes(aArtefact, new ArrayList<>(aArtefact.getJSONObject("attributes").keySet()), sLang));
    if (aArtefact.optBoolean("deleted"))
      aItem.put("deleted", true);

    Map<String, JSONArray> aRelations = new HashMap<>();
    JSONObject aOwn = aArtefact.getJSONObject("relations");
    for (String sRel : aOwn.keySet())
      for (Object sTarget : aOwn.getJSONArray(sRel)) {
        JSONObject aTarget = artefact(aRepo, (String) sTarget);
        if (aTarget != null)
          aRelations.computeIfAbsent(sRel, k -> new JSONArray()).put(ref(aRepo, aTarget, sLang, sBase).put("direction", "OUTGOING"));
      }
    for (JSONObject aSource : artefacts(aRepo)) {
      JSONObject aSourceRels = aSource.getJSONObject("relations");
      for (String sRel : aSourceRels.keySet())
        for (Object sTarget : aSourceRels.getJSONArray(sRel))
          if (bare((String) sTarget).equals(sId))
            aRelations.computeIfAbsent(sRel, k -> new JSONArray()).put(ref(aRepo, aSource, sLang, sBase).put("direction", "INCOMING"));
    }
    JSONArray aRelationArray = new JSONArray();
    aRelations.forEach((k, v) -> aRelationArray.put(new JSONObject().put("metaName", k).put("targets", v)));
    aItem.put("relations", aRelationArray);
    return new JSONObject().put("item", aItem);
  }

  /** A group of a model or object tree ("models" or "objects" is both the artefact list key and the kind). */
  JSONObject group(JSONObject aRepo, JSONObject aGroup, String sKind, boolean bRecursive, boolean bIcons,
      List<String> aAttributes, String sLang, String sBase) {
    JSONObject aResult = new JSONObject().put("id", aGroup.getString("id")).put("name", text(aGroup.get("name"), sLang));
    JSONArray aMembers = new JSONArray();
    for (Object sId : aGroup.getJSONArray(sKind)) {
      JSONObject aArtefact = artefact(aRepo, (String) sId);
      if (aArtefact == null || aArtefact.optBoolean("deleted"))
        continue;
      JSONObject aMember = ref(aRepo, aArtefact, sLang, sBase);
      if (bIcons)
        aMember.put("icon", icon(aArtefact, sBase));
      if (!aAttributes.isEmpty())
        aMember.put("attributes", attributes(aArtefact, aAttributes, sLang));
      aMembers.put(aMember);
    }
    aResult.put(sKind, aMembers);
    JSONArray aSubgroups = new JSONArray();
    for (Object o : aGroup.getJSONArray("subgroups")) {
      JSONObject aSub = (JSONObject) o;
      aSubgroups.put(bRecursive ? group(aRepo, aSub, sKind, true, bIcons, aAttributes, sLang, sBase)
          : new JSONObject().put("id", aSub.getString("id")).put("name", text(aSub.get("name"), sLang)));
    }
    return aResult.put("subgroups", aSubgroups);
  }

  /** Depth-first search for a group by ID in a tree. */
  static JSONObject findGroup(JSONObject aGroup, String sId) {
    if (bare(aGroup.getString("id")).equals(bare(sId)))
      return aGroup;
    for (Object o : aGroup.getJSONArray("subgroups")) {
      JSONObject aFound = findGroup((JSONObject) o, sId);
      if (aFound != null)
        return aFound;
    }
    return null;
  }

  /**
   * The artefacts matching every filter of {"filters":[…]}. A filter is {"attrName":A,"values":[…],"op":O}
   * (A = ID or an attribute's metaName; O = OP_EQ, OP_NEQ or OP_LIKE), {"metaName": name or [names]}
   * or {"artefactType": type or [types]}.
   */
  List<JSONObject> search(JSONObject aRepo, JSONObject aQuery) {
    List<JSONObject> aResult = new ArrayList<>();
    JSONArray aFilters = aQuery.optJSONArray("filters");
    ARTEFACTS:
    for (JSONObject aArtefact : artefacts(aRepo)) {
      if (aFilters != null)
        for (Object f : aFilters)
          if (!matches(aArtefact, (JSONObject) f))
            continue ARTEFACTS;
      aResult.add(aArtefact);
    }
    return aResult;
  }

  private boolean matches(JSONObject aArtefact, JSONObject aFilter) {
    if (aFilter.has("metaName"))
      return strings(aFilter.get("metaName")).contains(aArtefact.getString("metaName"));
    if (aFilter.has("artefactType"))
      return strings(aFilter.get("artefactType")).contains(artefactType(aArtefact));
    if (!aFilter.has("attrName"))
      return true;
    String sAttr = aFilter.getString("attrName");
    List<String> aCandidates = new ArrayList<>();
    if (sAttr.equals("ID"))
      aCandidates.add(bare(aArtefact.getString("id")));
    else if (aArtefact.getJSONObject("attributes").has(sAttr)) {
      Object aValue = aArtefact.getJSONObject("attributes").get(sAttr);
      if (aValue instanceof JSONObject)
        for (String sLang : ((JSONObject) aValue).keySet())
          aCandidates.add(((JSONObject) aValue).getString(sLang));
      else
        aCandidates.add(aValue.toString());
    }
    String sOp = aFilter.optString("op", "OP_EQ");
    boolean bHit = false;
    for (String sWanted : strings(aFilter.has("values") ? aFilter.get("values") : aFilter.opt("value"))) {
      String sValue = (sAttr.equals("ID") ? bare(sWanted) : sWanted).toLowerCase(Locale.ROOT);
      for (String sCandidate : aCandidates) {
        String sHave = sCandidate.toLowerCase(Locale.ROOT);
        bHit |= sOp.equals("OP_LIKE") ? sHave.contains(sValue.replace("*", "").replace("%", "")) : sHave.equals(sValue);
      }
    }
    return sOp.equals("OP_NEQ") ? !bHit : bHit;
  }

  private static List<String> strings(Object aValue) {
    List<String> aResult = new ArrayList<>();
    if (aValue instanceof JSONArray)
      ((JSONArray) aValue).forEach(v -> aResult.add(String.valueOf(v)));
    else if (aValue != null)
      aResult.add(aValue.toString());
    return aResult;
  }

  /** The raw metamodel; each aDisplayName that has the requested language keeps only that language. */
  JSONObject metamodel(String sRequestedLang) {
    JSONObject aCopy = new JSONObject(metamodel.toString());
    if (sRequestedLang != null)
      narrow(aCopy, sRequestedLang);
    return new JSONObject().put("metamodel", aCopy);
  }

  private static void narrow(JSONObject aObject, String sLang) {
    for (String sKey : aObject.keySet()) {
      Object aValue = aObject.get(sKey);
      if (!(aValue instanceof JSONObject))
        continue;
      JSONObject aChild = (JSONObject) aValue;
      if (sKey.equals("aDisplayName") && aChild.has(sLang))
        aObject.put(sKey, new JSONObject().put(sLang, aChild.get(sLang)));
      else
        narrow(aChild, sLang);
    }
  }

  /** The key of the class or model type ("classes" or "modeltypes") with that ID, or null. */
  String metamodelKey(String sKind, String sId) {
    for (String sKey : metamodel.getJSONObject(sKind).keySet())
      if (bare(sKey).equals(bare(sId)))
        return sKey;
    return null;
  }
}
