/*
 * Tests MacroParamsValidator.validateMacroParams. It checks a map of macro parameters against a
 * map from parameter name to EParamType. A helper stores one value under key "p" with one type.
 * Each test walks accepted and rejected values of one type. Missing, null or blank values pass for
 * every type.
 */
package com.welmenix.confluence.plugin.macros;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MacroParamsValidatorTest {

    private static boolean valid(EParamType eType, String sValue) {
        // A HashMap is used because Map.of rejects null values, and the null case needs one.
        Map<String, String> aParams = new HashMap<>();
        aParams.put("p", sValue);
        return MacroParamsValidator.validateMacroParams(aParams, Map.of("p", eType));
    }

    @Test
    void missingNullOrBlankPasses() {
        for (EParamType eType : EParamType.values()) {
            assertTrue(MacroParamsValidator.validateMacroParams(new HashMap<>(), Map.of("p", eType)));
            assertTrue(valid(eType, null));
            assertTrue(valid(eType, ""));
            assertTrue(valid(eType, "  "));
        }
        // keys not listed are not checked
        assertTrue(MacroParamsValidator.validateMacroParams(Map.of("other", "<script>"), Map.of("p", EParamType.STRING)));
    }

    @Test
    void uuid() {
        assertTrue(valid(EParamType.UUID, "0127098d-50f0-4d0e-a054-c19de9bc9b0a"));
        // Braces around the UUID and upper-case hex are accepted.
        assertTrue(valid(EParamType.UUID, "{0127098D-50F0-4D0E-A054-C19DE9BC9B0A}"));
        assertFalse(valid(EParamType.UUID, "1-2-3-4-5"));
        // An opening brace without a closing one is rejected.
        assertFalse(valid(EParamType.UUID, "{0127098d-50f0-4d0e-a054-c19de9bc9b0a"));
        // Extra characters after a valid UUID are rejected, so the whole value must match.
        assertFalse(valid(EParamType.UUID, "0127098d-50f0-4d0e-a054-c19de9bc9b0a\"><script>"));
    }

    @Test
    void bool() {
        assertTrue(valid(EParamType.BOOLEAN, "true"));
        // Boolean values are accepted in any letter case, but only true and false.
        assertTrue(valid(EParamType.BOOLEAN, "FALSE"));
        assertFalse(valid(EParamType.BOOLEAN, "yes"));
        assertFalse(valid(EParamType.BOOLEAN, "1"));
    }

    @Test
    void number() {
        assertTrue(valid(EParamType.NUMBER, "800"));
        assertTrue(valid(EParamType.NUMBER, "0"));
        // Only non-negative whole numbers pass; a sign, a unit or a decimal point fails.
        assertFalse(valid(EParamType.NUMBER, "-1"));
        assertFalse(valid(EParamType.NUMBER, "80px"));
        assertFalse(valid(EParamType.NUMBER, "1.5"));
    }

    @Test
    void string() {
        assertTrue(valid(EParamType.STRING, "C_APPLICATION"));
        assertTrue(valid(EParamType.STRING, "abc;def"));
        // Angle brackets, double and single quotes and the backtick are rejected, while a
        // semicolon is allowed.
        for (String sBad : new String[] { "a<b", "a>b", "a\"b", "a'b", "a`b" }) {
            assertFalse(valid(EParamType.STRING, sBad), sBad);
        }
    }

    @Test
    void array() {
        assertTrue(valid(EParamType.ARRAY, "[\"NAME\",\"A_DESCRIPTION\"]"));
        assertTrue(valid(EParamType.ARRAY, "[]"));
        // Only JSON arrays of strings pass; numbers inside the array, objects and bare words fail,
        // and an empty array passes.
        assertFalse(valid(EParamType.ARRAY, "[1,2]"));
        assertFalse(valid(EParamType.ARRAY, "{\"a\":\"b\"}"));
        assertFalse(valid(EParamType.ARRAY, "NAME"));
    }
}
