/** Stand-in for the host program (Confluence): macro rendering helpers. */
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /** A new, empty, mutable Velocity context. */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
