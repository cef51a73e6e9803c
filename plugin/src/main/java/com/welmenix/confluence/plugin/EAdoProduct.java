/*
 * Names the two supported products and maps each one to a servlet path suffix and a display name.
 * Both mappers return the ADONIS value for any product that is not ADOIT; a null argument throws
 * NullPointerException in the switch.
 */
package com.welmenix.confluence.plugin;

public enum EAdoProduct {
    ADONIS,
    ADOIT,;

    public final static String PATH_ADONIS = "adonis/";
    public final static String PATH_ADOIT = "adoit/";

    public static String getServletPathExt(final EAdoProduct eProduct) {
        switch (eProduct) {
            case ADOIT:
                return PATH_ADOIT;
            case ADONIS:
            default:
                return PATH_ADONIS;
        }
    }

    public static String getProductUIName(final EAdoProduct eProduct) {
        switch (eProduct) {
            case ADOIT:
                return "ADOIT";
            case ADONIS:
            default:
                return "ADONIS";
        }
    }
}
