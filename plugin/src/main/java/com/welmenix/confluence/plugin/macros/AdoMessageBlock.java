package com.welmenix.confluence.plugin.macros;

import com.atlassian.sal.api.message.I18nResolver;
import com.welmenix.confluence.plugin.EAdoProduct;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Builds the message blocks (AUI messages) that macros render instead of their content. Title and
 * body are HTML-escaped, so they are given as plain text.
 */
public class AdoMessageBlock {

  private AdoMessageBlock() {
    throw new IllegalStateException("Utility class");
  }

  private static final String TYPE_INFO = "info";

  private static final String KEY_UNAUTHORIZED_TITLE = "com.welmenix.confluence.plugin.common.error.unauthorized.title";
  private static final String KEY_UNAUTHORIZED_BODY = "com.welmenix.confluence.plugin.common.error.unauthorized.body";

  private static final String ADO_WEB_ERROR_TITLE = "ADO web service error";
  private static final String ADO_WEB_ERROR_BODY =
    "The ADO web service could not be reached or returned an error. Please contact your administrator.";

  /**
   * Returns e.g. for type "error": &lt;div class="aui-message aui-message-error"&gt; with the
   * title in bold and the body below it. A null title or body is shown as "".
   */
  public static String createBlockMessage(String sType, String sTitle, String sBody) {
    return "<div class=\"aui-message aui-message-" + sType + "\"><p class=\"title\"><strong>"
      + escape(sTitle) + "</strong></p><p>" + escape(sBody) + "</p></div>";
  }

  /**
   * An "info" block, used for notices that are not errors.
   */
  public static String createBlockMessage(String sTitle, String sBody) {
    return createBlockMessage(TYPE_INFO, sTitle, sBody);
  }

  /**
   * The warning shown to users who may not see the product's content. _PRODUCT_ in the i18n texts
   * is replaced by the product's UI name.
   */
  public static String getUnauthorizedMessage(EAdoProduct eProduct, I18nResolver i18n) {
    String sProduct = EAdoProduct.getProductUIName(eProduct);
    return createBlockMessage("warning", i18n.getText(KEY_UNAUTHORIZED_TITLE).replace("_PRODUCT_", sProduct),
      i18n.getText(KEY_UNAUTHORIZED_BODY).replace("_PRODUCT_", sProduct));
  }

  /**
   * A fixed error block for failures while talking to the ADO server. It is called from catch
   * blocks, so it uses neither i18n nor the product properties and cannot throw.
   */
  public static String getAdoWebErrorBlockContent() {
    return createBlockMessage("error", ADO_WEB_ERROR_TITLE, ADO_WEB_ERROR_BODY);
  }

  private static String escape(String sText) {
    return sText == null ? "" : StringEscapeUtils.escapeHtml4(sText);
  }
}
