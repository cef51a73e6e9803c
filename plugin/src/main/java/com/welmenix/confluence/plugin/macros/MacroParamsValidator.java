package com.welmenix.confluence.plugin.macros;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;

import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks macro parameters against their expected types before they reach a template or a REST
 * path.
 */
public class MacroParamsValidator {

  private MacroParamsValidator() {
    throw new IllegalStateException("Utility class");
  }

  /** Logger. */
  private static final Logger LOG = LoggerFactory.getLogger(MacroParamsValidator.class);

  private static final Pattern UUID_PATTERN = Pattern.compile(
    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

  private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]+");

  /** Characters that would break out of HTML or JS when the value is put into a template. */
  private static final Pattern STRING_FORBIDDEN = Pattern.compile("[<>\"'`]");

  /**
   * Returns false as soon as one of the parameters named in aToCheck has a value that does not
   * fit its type. Parameters not named in aToCheck are not looked at. A parameter that is missing,
   * null or blank passes, since the macros apply defaults or report missing IDs themselves.
   */
  public static boolean validateMacroParams(Map<String, String> aMacroParams, Map<String, EParamType> aToCheck) {
    for (Map.Entry<String, EParamType> aEntry : aToCheck.entrySet()) {
      String sValue = aMacroParams.get(aEntry.getKey());
      if (sValue == null || sValue.trim().isEmpty()) {
        continue;
      }
      if (!isValid(sValue, aEntry.getValue())) {
        LOG.warn("[COIS] Macro parameter {} is not of type {}", aEntry.getKey(), aEntry.getValue());
        return false;
      }
    }
    return true;
  }

  private static boolean isValid(String sValue, EParamType eType) {
    switch (eType) {
      case UUID:
        // Macro parameters are written without braces, REST IDs with them; both are accepted.
        String sId = sValue.startsWith("{") && sValue.endsWith("}") ? sValue.substring(1, sValue.length() - 1) : sValue;
        return UUID_PATTERN.matcher(sId).matches();
      case BOOLEAN:
        return "true".equalsIgnoreCase(sValue) || "false".equalsIgnoreCase(sValue);
      case NUMBER:
        return NUMBER_PATTERN.matcher(sValue).matches();
      case STRING:
        return !STRING_FORBIDDEN.matcher(sValue).find();
      case ARRAY:
        return isStringArray(sValue);
      default:
        return false;
    }
  }

  private static boolean isStringArray(String sValue) {
    try {
      JSONArray aArray = new JSONArray(sValue);
      for (int i = 0; i < aArray.length(); i++) {
        if (!(aArray.get(i) instanceof String)) {
          return false;
        }
      }
      return true;
    }
    catch (JSONException e) {
      return false;
    }
  }
}
