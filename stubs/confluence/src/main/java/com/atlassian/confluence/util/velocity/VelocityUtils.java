/** Stand-in for the host program (Confluence): renders Velocity templates found on the class path. */
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public final class VelocityUtils {
    private static final VelocityEngine ENGINE = createEngine();

    private VelocityUtils() {
    }

    private static VelocityEngine createEngine() {
        Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        properties.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        properties.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        VelocityEngine engine = new VelocityEngine(properties);
        engine.init();
        return engine;
    }

    /** @param templatePath a class path resource, for example "com/welmenix/.../templates/X.vm" (a leading '/' is allowed) */
    public static String getRenderedTemplate(String templatePath, Map<String, Object> context) {
        String path = templatePath.startsWith("/") ? templatePath.substring(1) : templatePath;
        StringWriter out = new StringWriter();
        // Templates here see only the given map and none of the host's global Velocity macros,
        // which Confluence's own renderer provides.
        ENGINE.getTemplate(path, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), out);
        return out.toString();
    }
}
