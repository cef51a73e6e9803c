package com.welmenix.confluence.plugin.rest.client;

import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates utility methods for the REST client.
 */
public class RESTClientUtils
{
  private static final Logger LOG = LoggerFactory.getLogger(
    RESTClientUtils.class);
  
  /**
   * Throwing makes even reflective instantiation fail; every member of this class is static.
   */
  private RESTClientUtils()
  {
    // Private constructor to prevent instantiation of this class
    throw new IllegalStateException("Utility class");
  }
  
  /**
   * Generates a token for the given connection data which can be used for
   * secured server communication.
   * 
   * @param sSecret The secret which is being used for the token.
   * @param aDataMap The data which is being used for the token.
   * @return The resulting token.
   */
  public static String getSecurityToken(final String sSecret, 
    final Map<String, String[]> aDataMap) throws NoSuchProviderException,
    NoSuchAlgorithmException, InvalidKeyException
  {
    final List<byte[]> aContent = new ArrayList<byte[]>();
    final List<String> aAllParams = new ArrayList<String>();
    
    // Keys and all their values go into one flat list. The list is sorted below, so the map's
    // iteration order does not change the token.
    for (final Map.Entry<String, String[]> aEntry : aDataMap.entrySet())
    {
      aAllParams.add(aEntry.getKey());
      for (final String sValue : aEntry.getValue())
        aAllParams.add(sValue);
    }
    
    // The secret is part of the signed data as well as the HMAC key. With an empty map the input
    // is just the secret, so it is never empty.
    aAllParams.add(sSecret);
    
    // The US collator orders differently from String.compareTo. It puts "a" before "B", while
    // natural order puts "B" first, so changing the comparator changes every token. Example:
    // {b=[2], a=[1]} with secret s sorts to 1, 2, a, b, s, and the HMAC input is "12abs".
    final Collator aCollator = Collator.getInstance(Locale.US);
    Collections.sort(aAllParams, aCollator);
    for (final String aEntry : aAllParams)
      aContent.add(aEntry.getBytes(StandardCharsets.UTF_8));
    String PROVIDER_BOUNCYCASTLE = "BC";
    String SHA512 = "HMac/SHA512";
    // The "BC" provider must be registered before Mac.getInstance asks for it by name, or
    // NoSuchProviderException follows. Registration is skipped when it is already present in this
    // JVM.
    if (Security.getProvider(PROVIDER_BOUNCYCASTLE) == null)
      Security.addProvider(new BouncyCastleProvider());

    final Mac aHmac = Mac.getInstance(SHA512, PROVIDER_BOUNCYCASTLE);
    
    final SecretKey aKey = new SecretKeySpec(sSecret.getBytes(StandardCharsets.UTF_8), SHA512);
    aHmac.init(aKey);
    aHmac.reset();

    // nSize is the exact total byte length, so the copy below fills the array with no gap. Items
    // are joined with no separator.
    int nSize = 0;
    for (final byte[] aEntry : aContent)
      nSize += aEntry.length;

    final byte[] aAllParamsArray = new byte[nSize];
    int nCount = 0;
    for (final byte[] aEntry : aContent)
    {
      for (final byte aByte : aEntry)
      {
        aAllParamsArray[nCount] = aByte;
        nCount++;
      }
    }

    // HMAC-SHA512 yields 64 bytes, which padded Base64 turns into an 88-character token.
    final byte[] aResult = aHmac.doFinal(aAllParamsArray);

    return new String(Base64.encodeBase64(aResult), StandardCharsets.UTF_8);
  }
  
  /**
   * Creates the custom HTTP headers for WHFLEX token based authentication.
   * 
   * @param sIdentifier The user identifier.
   * @param sSecret The password.
   * @param aParams The REST parameters as map.
   * @return The headers as map.
   * @throws InvalidKeyException
   *             The token could not be generated properly.
   * @throws NoSuchProviderException
   *             The encryption mechanisms could not be loaded properly.
   * @throws NoSuchAlgorithmException
   *             The encryption mechanisms could not be loaded properly.
   * @throws UnsupportedEncodingException
   *             The REST parameters values are encoded using an unsupported character set.
   */
  public static Map<String, String> getTokenBasedAuthHeaders(
    final String sIdentifier, final String sSecret, 
    final Map<String, String[]> aParams) 
    throws InvalidKeyException, NoSuchProviderException, 
    NoSuchAlgorithmException, UnsupportedEncodingException
  {
    // The timestamp is milliseconds since the epoch as a decimal string. Together with the random
    // GUID, it makes tokens differ even for identical parameters.
    final long nDate = new Date().getTime();
    final String sDate = String.valueOf(nDate);
    final String sGUID = UUID.randomUUID().toString();

    final Map<String, String> aHeaders = new HashMap<String, String>();
    aHeaders.put("x-axw-rest-identifier", sIdentifier);
    aHeaders.put("x-axw-rest-timestamp", sDate);
    aHeaders.put("x-axw-rest-guid", sGUID);

    // The signed data is the three header values, keyed by header name, plus the request
    // parameters. A parameter with one of these names replaces the header value in the signed data
    // but not in the headers.
    final Map<String, String[]> aRequestParameters = new HashMap<String, String[]>();
    aRequestParameters.put("x-axw-rest-timestamp", new String[]
    { sDate });
    aRequestParameters.put("x-axw-rest-guid", new String[]
    { sGUID });
    aRequestParameters.put("x-axw-rest-identifier", new String[]
    { sIdentifier });

    // Values are URL-decoded as UTF-8 in place, so the caller's arrays hold decoded text
    // afterwards. The token covers the decoded form, so "a%20b" and "a+b" are both signed as "a
    // b". Null entries stay null.
    for (final Map.Entry<String, String[]> aEntry : aParams.entrySet())
    {
      final String[] aValues = aEntry.getValue();

      for(int i = 0; i < aValues.length; i++)
      {
        final String sValue = aValues[i];
        if (sValue != null)
          aValues[i] = URLDecoder.decode(sValue, "UTF-8");
      }

      aRequestParameters.put(aEntry.getKey(), aValues);
    }

    final String sSecurityToken = getSecurityToken(sSecret,
      aRequestParameters);

    aHeaders.put("x-axw-rest-token", sSecurityToken);
    return aHeaders;
  }
  
  /**
   * Creates the custom HTTP headers for basic authentication.
   * 
   * @param sUsername The username.
   * @param sPassword The password.
   * @return The headers as map.
   */
  public static Map<String, String> getBasicAuthHeaders(String sUsername, String sPassword) {
    // The credentials are "user:password" in Base64, e.g. "a:b" becomes "YTpi". The product
    // headers are sent alongside them.
    Map<String, String> aHeaders = new HashMap<String, String>();
    String rawCredentials = sUsername + ":" + sPassword;
    String encodedCredentials = Base64.encodeBase64String(rawCredentials.getBytes());
    aHeaders.put("Authorization", "Basic " + encodedCredentials);
    aHeaders.put("x-axw-cois-version", ProductLoader.getVersion());
    aHeaders.put("x-axw-cois-os", "WEB");
    aHeaders.put("x-axw-cois-product", ProductLoader.getShortProduct());
    return aHeaders;
  }
  
  /**
   * Returns the correct URL to the ADO Connect Endpoint, which may be
   * overridden by a product specific environment variable.
   * @return The correct URL.
   */
  private static String getCEUrl() {
    // The environment variable wins only when it is set, and only for the products "adonis" and
    // "adoit". Otherwise the loader's URL is used.
    String sCEUrl = ProductLoader.getCeUrl();
    if (ProductLoader.getProduct().equals("adonis")) {
      if (System.getenv("BOC_ADO_CONNECT_ANP") != null) {
        sCEUrl = System.getenv("BOC_ADO_CONNECT_ANP");
      }
    } else if (ProductLoader.getProduct().equals("adoit")) {
      if (System.getenv("BOC_ADO_CONNECT_AIT") != null) {
        sCEUrl = System.getenv("BOC_ADO_CONNECT_AIT");
      }
    }
    
    return sCEUrl;
  }
  
  /**
   * Gets the path URI.
   * 
   * @param sPath The path as string. Examples:
   * <ul>
   * <li>COIS/version</li>
   * </ul>
   * @param aParams The parameters, e.g. group=test, category=test2
   * @return The path URI.
   * @throws URISyntaxException If the given string has invalid syntax.
   * @throws RESTRequestException If it contains absolute paths or starts with '..'.
   */
  private static URI getPathUri(final String sPath, 
    final Map<String, String[]> aParams) throws URISyntaxException, 
    RESTRequestException
  {
    // This path-only constructor quotes characters not allowed in a path, such as spaces, instead
    // of rejecting them.
    URI aPathUri = new URI(null, null, sPath, null);
    
    // A path that parses with a scheme would replace the base URL entirely when resolved, so it is
    // refused.
    if (aPathUri.isAbsolute())
    {
      String sLogMsg = "An absolute path has been provided for the COIS Rest endpoint. Absolute paths are not supported! --> Access denied!"; 
      LOG.error(new StringBuffer("Sending REST request: ")
        .append(sLogMsg).toString());
      throw new RESTRequestException(sLogMsg);
    }
    
    // Normalizing first lets the ".." check see the effective path. "a/../../b" becomes "../b" and
    // is refused, while "a/../b" becomes "b" and passes.
    aPathUri = aPathUri.normalize();
    
    if (aPathUri.toString().startsWith(".."))
    {
      String sLogMsg = "The path provided starts with '..'! You may not change directory out of one of "
      + "given the basepaths. --> Access denied!";
      LOG.error(new StringBuffer("Sending REST request: ")
        .append(sLogMsg).toString());
      throw new RESTRequestException(sLogMsg);
    }
    
    final UriBuilder aBuilder = UriBuilder.fromUri(aPathUri);
    // Each value becomes its own query parameter, so {g=[a, b]} gives "?g=a&g=b".
    if (!aParams.isEmpty())
    {
      for (final Map.Entry<String, String[]> aEntry : aParams.entrySet())
        for (final String sValue : aEntry.getValue())
          aBuilder.queryParam(aEntry.getKey(), sValue);
    }
    
    return aBuilder.build();
  }
  
  /**
   * Gets the REST request URI for a given service path.
   * 
   * @param aConfigManager The plugin configuration manager.
   * @param eProduct Which product instance to use.
   * @param sPath The path of the request, e.g. /resources/v1/mms/configuration.
   * @param aParams The parameters, e.g. group=test, category=test2 
   * @return The URI.
   * @throws URISyntaxException If the given string has invalid syntax.
   * @throws RESTRequestException If it contains absolute paths or starts with '..'.
   */
  public static URI getRequestURI(IAdoPluginConfigManager aConfigManager, EAdoProduct eProduct, final String sPath, 
    final Map<String, String[]> aParams) throws URISyntaxException, 
    RESTRequestException
  {
    // baseUrl stays empty when the config is neither on-premise nor CE. The resolved URI is then
    // relative, with no scheme or host.
    AdoPluginConfig aConfig= aConfigManager.getProductConfig(eProduct);
    String baseUrl = "";
    if (aConfig.isOnPrem())
      baseUrl = aConfig.getAdoWebBaseUrl();
    else if (aConfig.isCe()) {
      baseUrl = getCEUrl();
    }
    URI aPathURI = getPathUri(sPath, aParams);
    
    URI aBasePathURI = new URI(baseUrl);
    
    return aBasePathURI.resolve(aPathURI);
  }

}
