package com.welmenix.confluence.plugin.macros;

/**
 * Expected types of macro parameters, checked by MacroParamsValidator.
 */
public enum EParamType {
  /** A UUID, with or without surrounding braces. */
  UUID,
  /** Free text without the characters &lt; &gt; " ' and `. */
  STRING,
  /** A non-negative integer. */
  NUMBER,
  /** "true" or "false", in any case. */
  BOOLEAN,
  /** A JSON array of strings. */
  ARRAY
}
