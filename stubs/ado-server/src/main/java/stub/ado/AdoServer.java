/*
 * Stand-in for the ADO modelling server: a small HTTP server on 127.0.0.1 that answers the REST requests
 * the plug-in sends (token or Basic authentication, trees, artefacts, search, saved queries, search jobs,
 * metamodel, icons and model images) from the sample data in AdoData.
 */
package stub.ado;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Start with {@link #main} (system properties ado.port, ado.restId, ado.restSecret, ado.basicUser,
 * ado.basicPassword) or {@link #start(int, String, String)} from tests. Paths are served below any context
 * path, i.e. from the first "/rest/" on.
 */
public final class AdoServer {

  private static final String JSON = "application/json; charset=UTF-8";
  private static final String TEXT = "text/plain; charset=UTF-8";

  private final AdoData data = new AdoData();
  private final Map<String, String> restUsers = new ConcurrentHashMap<>();
  private final String basicUser;
  private final String basicPassword;
  /** Search jobs by bare ID: {"id","repo","query","attributes"}. */
  private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private final HttpServer http;
  private final ExecutorService pool;
  private volatile List<String> versions = List.of("2.0", "2.1", "3.0");

  private AdoServer(int nPort, String sRestId, String sRestSecret, String sBasicUser, String sBasicPassword) throws IOException {
    restUsers.put(sRestId, sRestSecret);
    basicUser = sBasicUser;
    basicPassword = sBasicPassword;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
    pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "ado-stand-in");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    http.start();
  }

  public static void main(String[] args) throws IOException {
    AdoServer aServer = start(Integer.getInteger("ado.port", 8091), System.getProperty("ado.restId", "confluence"),
        System.getProperty("ado.restSecret", "secret"), System.getProperty("ado.basicUser", "admin"),
        System.getProperty("ado.basicPassword", "admin"));
    System.out.println("ADO server stand-in listening on " + aServer.baseUrl());
  }

  /** Port 0 picks a free port. Basic credentials are admin/admin. */
  public static AdoServer start(int nPort, String sRestId, String sRestSecret) throws IOException {
    return start(nPort, sRestId, sRestSecret, "admin", "admin");
  }

  public static AdoServer start(int nPort, String sRestId, String sRestSecret, String sBasicUser, String sBasicPassword)
      throws IOException {
    return new AdoServer(nPort, sRestId, sRestSecret, sBasicUser, sBasicPassword);
  }

  public int port() {
    return http.getAddress().getPort();
  }

  /** "http://127.0.0.1:port/", usable as the plug-in's ADO web base URL. */
  public String baseUrl() {
    return "http://127.0.0.1:" + port() + "/";
  }

  /** Accepts one more token identifier (e.g. of a restricted rights group). */
  public void addRestUser(String sIdentifier, String sSecret) {
    restUsers.put(sIdentifier, sSecret);
  }

  /** Gives the saved query with that ID (in any repository) a new definition, e.g. {"filters":[…]}. */
  public void setSavedQuery(String sQueryId, String sQueryJson) {
    for (JSONObject aRepo : data.repos)
      for (Object o : aRepo.getJSONArray("savedQueries"))
        if (AdoData.bare(((JSONObject) o).getString("id")).equals(AdoData.bare(sQueryId)))
          ((JSONObject) o).put("query", new JSONObject(sQueryJson));
  }

  /** The REST versions served (default 2.0, 2.1, 3.0); an older server serves fewer, e.g. "2.0" alone. */
  public void setVersions(String... aVersions) {
    versions = List.of(aVersions);
  }

  /** Requests received so far, as "METHOD rest/…[?query]", path and query as sent (raw). */
  public List<String> requests() {
    synchronized (requests) {
      return new ArrayList<>(requests);
    }
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  private static final class Res {
    final int status;
    final String type;
    final byte[] body;

    Res(int nStatus, String sType, byte[] aBody) {
      status = nStatus;
      type = sType;
      body = aBody;
    }
  }

  private static Res json(int nStatus, JSONObject aBody) {
    return new Res(nStatus, JSON, aBody.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static Res text(int nStatus, String sBody) {
    return new Res(nStatus, TEXT, sBody.getBytes(StandardCharsets.UTF_8));
  }

  private static Res notFound() {
    return text(404, "Not Found");
  }

  private void handle(HttpExchange aExchange) throws IOException {
    Res aRes;
    try {
      String sRawPath = aExchange.getRequestURI().getRawPath();
      String sRawQuery = aExchange.getRequestURI().getRawQuery();
      int nRest = sRawPath.indexOf("/rest/");
      List<String> aSegments = new ArrayList<>();
      if (nRest >= 0)
        for (String s : sRawPath.substring(nRest + 6).split("/"))
          if (!s.isEmpty())
            aSegments.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8).replace("{", "").replace("}", ""));
      requests.add(aExchange.getRequestMethod() + " " + sRawPath.substring(nRest + 1) + (sRawQuery == null ? "" : "?" + sRawQuery));
      if (nRest < 0) {
        aRes = notFound();
      } else {
        String sBase = "http://" + aExchange.getRequestHeaders().getFirst("Host") + sRawPath.substring(0, nRest + 1);
        aRes = route(aExchange.getRequestMethod(), aSegments, params(sRawQuery), aExchange.getRequestHeaders(), sBase,
            new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      }
    } catch (JSONException | IllegalArgumentException e) {
      aRes = text(400, "Bad Request: " + e.getMessage());
    } catch (Exception e) {
      aRes = text(500, e.toString());
    }
    aExchange.getResponseHeaders().set("Content-Type", aRes.type);
    aExchange.sendResponseHeaders(aRes.status, aRes.body.length == 0 ? -1 : aRes.body.length);
    if (aRes.body.length > 0)
      aExchange.getResponseBody().write(aRes.body);
    aExchange.close();
  }

  /** Query parameters, each name and value URL-decoded once; repeated names keep all values. */
  private static Map<String, List<String>> params(String sRawQuery) {
    Map<String, List<String>> aParams = new LinkedHashMap<>();
    if (sRawQuery != null)
      for (String sPair : sRawQuery.split("&")) {
        if (sPair.isEmpty())
          continue;
        int nEq = sPair.indexOf('=');
        String sName = URLDecoder.decode(nEq < 0 ? sPair : sPair.substring(0, nEq), StandardCharsets.UTF_8);
        String sValue = nEq < 0 ? "" : URLDecoder.decode(sPair.substring(nEq + 1), StandardCharsets.UTF_8);
        aParams.computeIfAbsent(sName, k -> new ArrayList<>()).add(sValue);
      }
    return aParams;
  }

  private static String first(Map<String, List<String>> aParams, String sName) {
    List<String> aValues = aParams.get(sName);
    return aValues == null || aValues.isEmpty() ? null : aValues.get(0);
  }

  /**
   * TRUE for valid Basic credentials or a valid token, FALSE for wrong ones, null when the request
   * carries neither.
   */
  private Boolean authorised(Headers aHeaders, Map<String, List<String>> aParams) throws GeneralSecurityException {
    String sAuthorization = aHeaders.getFirst("Authorization");
    if (sAuthorization != null && sAuthorization.startsWith("Basic ")) {
      String sCredentials;
      try {
        sCredentials = new String(Base64.getDecoder().decode(sAuthorization.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        return false;
      }
      return sCredentials.equals(basicUser + ":" + basicPassword);
    }
    String sId = aHeaders.getFirst("x-axw-rest-identifier");
    String sToken = aHeaders.getFirst("x-axw-rest-token");
    if (sId == null && sToken == null)
      return null;
    String sSecret = sId == null ? null : restUsers.get(sId);
    String sTimestamp = aHeaders.getFirst("x-axw-rest-timestamp");
    String sGuid = aHeaders.getFirst("x-axw-rest-guid");
    if (sSecret == null || sToken == null || sTimestamp == null || sGuid == null)
      return false;
    // Signed data: the three x-axw-rest-* values under their header names, then the decoded query
    // parameters (a parameter of the same name replaces the header value).
    Map<String, List<String>> aSigned = new LinkedHashMap<>();
    aSigned.put("x-axw-rest-timestamp", List.of(sTimestamp));
    aSigned.put("x-axw-rest-guid", List.of(sGuid));
    aSigned.put("x-axw-rest-identifier", List.of(sId));
    aSigned.putAll(aParams);
    return sToken.equals(token(sSecret, aSigned));
  }

  /** Base64(HMAC-SHA512(secret, names and values and the secret, sorted by the US collator, joined)). */
  static String token(String sSecret, Map<String, List<String>> aData) throws GeneralSecurityException {
    List<String> aItems = new ArrayList<>();
    aData.forEach((k, v) -> {
      aItems.add(k);
      aItems.addAll(v);
    });
    aItems.add(sSecret);
    aItems.sort(Collator.getInstance(Locale.US));
    Mac aMac = Mac.getInstance("HmacSHA512");
    aMac.init(new SecretKeySpec(sSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
    return Base64.getEncoder().encodeToString(aMac.doFinal(String.join("", aItems).getBytes(StandardCharsets.UTF_8)));
  }

  private static Matcher match(String sRegex, String sPath) {
    Matcher m = Pattern.compile(sRegex).matcher(sPath);
    return m.matches() ? m : null;
  }

  private Res route(String sMethod, List<String> aSegments, Map<String, List<String>> aParams, Headers aHeaders,
      String sBase, String sBody) throws GeneralSecurityException {
    String sPath = String.join("/", aSegments);
    Boolean bAuth = authorised(aHeaders, aParams);
    if (sPath.equals("connection") || sPath.equals("connection/auth")) {
      if (Boolean.TRUE.equals(bAuth))
        return text(200, "Authorized Access Granted");
      return bAuth == null && sPath.equals("connection") ? text(200, "Connection established") : text(401, "Unauthorized");
    }
    if (!Boolean.TRUE.equals(bAuth))
      return text(401, "Unauthorized");
    if (aSegments.isEmpty() || !versions.contains(aSegments.get(0)))
      return notFound();
    String sVersion = aSegments.get(0);
    String sTail = String.join("/", aSegments.subList(1, aSegments.size()));
    String sLang = data.language(aHeaders.getFirst("Accept-Language"));
    Matcher m;

    if ((m = match("repos/([^/]+)/search/jobs(?:/([^/]+))?", sTail)) != null)
      return searchJob(sMethod, m.group(1), m.group(2), aParams, sBody, sLang, sBase);
    if (!sMethod.equals("GET"))
      return text(405, "Method Not Allowed");

    if (sTail.equals("version"))
      return json(200, new JSONObject().put("version", sVersion));
    if (sTail.equals("metamodel"))
      return json(200, data.metamodel(AdoData.requestedLanguage(aHeaders.getFirst("Accept-Language"))));
    // The icon this stub returns is a generated 16×16 PNG filled entirely with a colour derived
    // from the type ID, not the class or model type's own icon as the ADO server delivers it;
    // callers can only rely on the content type and on a colour that stays the same for a given
    // ID.
    if ((m = match("metamodel/(classes|modeltypes)/([^/]+)/icon", sTail)) != null)
      return data.metamodelKey(m.group(1), m.group(2)) == null ? notFound()
          : png(16, 16, 16, colour(m.group(2)));
    if (sTail.equals("repos")) {
      JSONArray aRepos = new JSONArray();
      for (JSONObject aRepo : range(data.repos, aParams))
        aRepos.put(new JSONObject().put("id", aRepo.getString("id")).put("name", data.text(aRepo.get("name"), sLang)));
      return json(200, new JSONObject().put("repos", aRepos));
    }
    if ((m = match("repos/([^/]+)(/.*)", sTail)) == null)
      return notFound();
    JSONObject aRepo = data.repo(m.group(1));
    if (aRepo == null)
      return notFound();
    String sRepoTail = m.group(2);
    List<String> aAttributes = aParams.getOrDefault("attribute", List.of());

    if ((m = match("/(modelgroups|objectgroups)/([^/]+)", sRepoTail)) != null) {
      String sKind = m.group(1).equals("modelgroups") ? "models" : "objects";
      JSONObject aRoot = aRepo.getJSONObject(m.group(1));
      JSONObject aGroup = m.group(2).equals("root") ? aRoot : AdoData.findGroup(aRoot, m.group(2));
      if (aGroup == null)
        return notFound();
      return json(200, new JSONObject().put("locale", sLang).put("group", data.group(aRepo, aGroup, sKind,
          "true".equals(first(aParams, "recursive")), "true".equals(first(aParams, "icon")), aAttributes, sLang, sBase)));
    }
    if ((m = match("/(models|objects)/([^/]+)(/latest)?", sRepoTail)) != null) {
      JSONObject aArtefact = artefact(aRepo, m.group(1), m.group(2), m.group(3) != null, sVersion);
      return aArtefact == null ? notFound() : json(200, data.item(aRepo, aArtefact, sLang, sBase));
    }
    if ((m = match("/models/([^/]+)(/latest)?/image", sRepoTail)) != null) {
      JSONObject aModel = artefact(aRepo, "models", m.group(1), m.group(2) != null, sVersion);
      // For a model that exists and is not deleted, this stub answers with a generated white
      // 320×200 PNG framed 3 pixels wide in a colour derived from the model ID, not a rendering of
      // the model's diagram as the ADO server produces. Tests can therefore check status, content
      // type and which model was asked for, but not what the diagram shows.
      return aModel == null ? notFound() : aModel.optBoolean("deleted") ? text(410, "Gone")
          : png(320, 200, 3, colour(aModel.getString("id")));
    }
    if ((m = match("/models/([^/]+)/views(?:/([^/]+)/image)?", sRepoTail)) != null) {
      JSONObject aModel = artefact(aRepo, "models", m.group(1), false, sVersion);
      if (aModel == null || sVersion.equals("2.0"))
        return notFound();
      if (aModel.optBoolean("deleted"))
        return text(410, "Gone");
      JSONArray aViews = new JSONArray();
      for (Object sTypeId : aModel.getJSONArray("views")) {
        String sKey = data.metamodelKey("modeltypes", (String) sTypeId);
        if (m.group(2) != null && AdoData.bare(sKey).equals(AdoData.bare(m.group(2))))
          return png(320, 200, 3, colour(sKey));
        aViews.put(new JSONObject().put("id", sKey)
            .put("name", data.text(data.metamodel.getJSONObject("modeltypes").getJSONObject(sKey).get("aDisplayName"), sLang)));
      }
      return m.group(2) != null ? notFound() : json(200, new JSONObject().put("items", aViews));
    }
    if (sRepoTail.equals("/search")) {
      String sQuery = first(aParams, "query");
      // A query that arrives still URL-encoded (CE sends it encoded twice) is decoded once more.
      if (sQuery != null && !sQuery.trim().startsWith("{"))
        sQuery = URLDecoder.decode(sQuery, StandardCharsets.UTF_8);
      return json(200, items(aRepo, sQuery == null ? new JSONObject() : new JSONObject(sQuery), aAttributes, aParams, sLang, sBase));
    }
    if (sRepoTail.equals("/search/saved-queries")) {
      List<JSONObject> aQueries = new ArrayList<>();
      for (Object o : aRepo.getJSONArray("savedQueries"))
        if (!"PUBLISHED".equals(first(aParams, "scope")) || ((JSONObject) o).optBoolean("published"))
          aQueries.add((JSONObject) o);
      JSONArray aItems = new JSONArray();
      for (JSONObject aQuery : range(aQueries, aParams))
        aItems.put(new JSONObject().put("id", aQuery.getString("id")).put("name", data.text(aQuery.get("name"), sLang)));
      return json(200, new JSONObject().put("items", aItems));
    }
    if ((m = match("/search/saved-queries/([^/]+)", sRepoTail)) != null) {
      for (Object o : aRepo.getJSONArray("savedQueries"))
        if (AdoData.bare(((JSONObject) o).getString("id")).equals(AdoData.bare(m.group(1))))
          return json(200, items(aRepo, ((JSONObject) o).getJSONObject("query"), aAttributes, aParams, sLang, sBase));
      return notFound();
    }
    return notFound();
  }

  /** A model ("models") or an object/instance ("objects"); "/latest" exists from REST 3.0 on. */
  private JSONObject artefact(JSONObject aRepo, String sKind, String sId, boolean bLatest, String sVersion) {
    JSONObject aArtefact = data.artefact(aRepo, sId);
    if (aArtefact == null || !aArtefact.getString("_kind").equals(sKind) || (bLatest && !sVersion.equals("3.0")))
      return null;
    return bLatest ? data.latest(aRepo, aArtefact) : aArtefact;
  }

  /** {"items":[…]} of a search, each with the requested attributes. */
  private JSONObject items(JSONObject aRepo, JSONObject aQuery, List<String> aAttributes, Map<String, List<String>> aParams,
      String sLang, String sBase) {
    JSONArray aItems = new JSONArray();
    for (JSONObject aArtefact : range(data.search(aRepo, aQuery), aParams))
      aItems.put(data.ref(aRepo, aArtefact, sLang, sBase).put("attributes", data.attributes(aArtefact, aAttributes, sLang)));
    return new JSONObject().put("items", aItems);
  }

  /** POST …/search/jobs/ creates a job from the query in the body; GET gives its results; DELETE ends it. */
  private Res searchJob(String sMethod, String sRepoId, String sJobId, Map<String, List<String>> aParams, String sBody,
      String sLang, String sBase) {
    JSONObject aRepo = data.repo(sRepoId);
    if (aRepo == null)
      return notFound();
    if (sJobId == null) {
      if (!sMethod.equals("POST"))
        return text(405, "Method Not Allowed");
      JSONObject aQuery = sBody.isBlank() ? new JSONObject() : new JSONObject(sBody);
      JSONArray aAttributes = new JSONArray(aParams.getOrDefault("attribute", List.of()));
      if (aQuery.optJSONArray("attributes") != null)
        aAttributes.putAll(aQuery.getJSONArray("attributes"));
      String sId = "{" + UUID.randomUUID() + "}";
      jobs.put(AdoData.bare(sId), new JSONObject().put("id", sId).put("repo", aRepo.getString("id"))
          .put("query", aQuery).put("attributes", aAttributes));
      return json(201, new JSONObject().put("id", sId));
    }
    JSONObject aJob = jobs.get(AdoData.bare(sJobId));
    if (aJob == null || !AdoData.bare(aJob.getString("repo")).equals(AdoData.bare(sRepoId)))
      return notFound();
    if (sMethod.equals("DELETE")) {
      jobs.remove(AdoData.bare(sJobId));
      return new Res(204, TEXT, new byte[0]);
    }
    if (!sMethod.equals("GET"))
      return text(405, "Method Not Allowed");
    List<String> aAttributes = new ArrayList<>();
    aJob.getJSONArray("attributes").forEach(a -> aAttributes.add((String) a));
    return json(200, items(aRepo, aJob.getJSONObject("query"), aAttributes, aParams, sLang, sBase)
        .put("id", aJob.getString("id")).put("status", "FINISHED"));
  }

  /** range-start (default 0) to range-end (inclusive; -1 or absent = to the end). */
  private static <T> List<T> range(List<T> aList, Map<String, List<String>> aParams) {
    int nStart = Math.max(0, Integer.parseInt(aParams.getOrDefault("range-start", List.of("0")).get(0)));
    int nEnd = Integer.parseInt(aParams.getOrDefault("range-end", List.of("-1")).get(0));
    int nTo = nEnd < 0 ? aList.size() : Math.min(aList.size(), nEnd + 1);
    return nStart >= nTo ? List.of() : aList.subList(nStart, nTo);
  }

  private static int colour(String sId) {
    return 0x404040 | (AdoData.bare(sId).hashCode() & 0xBFBFBF);
  }

  /** A white PNG with a coloured frame of the given width (a frame as wide as the image fills it). */
  private static Res png(int nWidth, int nHeight, int nFrame, int nRgb) {
    BufferedImage aImage = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < nHeight; y++)
      for (int x = 0; x < nWidth; x++) {
        boolean bFrame = x < nFrame || y < nFrame || x >= nWidth - nFrame || y >= nHeight - nFrame;
        aImage.setRGB(x, y, bFrame ? nRgb : 0xFFFFFF);
      }
    ByteArrayOutputStream aOut = new ByteArrayOutputStream();
    try {
      ImageIO.write(aImage, "png", aOut);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return new Res(200, "image/png", aOut.toByteArray());
  }
}
