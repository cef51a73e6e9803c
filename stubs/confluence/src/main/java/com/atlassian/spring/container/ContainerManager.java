/** Stand-in for the host program (Confluence): looks up host beans by name (lookup set by the host). */
package com.atlassian.spring.container;

import java.util.function.Function;

public final class ContainerManager {
    private static volatile Function<String, Object> lookup = name -> null;

    private ContainerManager() {
    }

    /** The bean, or null if there is none (or no lookup was set). */
    public static Object getComponent(String name) {
        return lookup.apply(name);
    }

    /** Stand-in only: the host sets how beans are found; null resets to "none". */
    public static void setComponentLookup(Function<String, Object> componentLookup) {
        lookup = componentLookup == null ? name -> null : componentLookup;
    }
}
