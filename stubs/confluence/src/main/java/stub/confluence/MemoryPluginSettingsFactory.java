/** Stand-in for the host program (Confluence): global plug-in settings in one shared map. */
package stub.confluence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class MemoryPluginSettingsFactory implements PluginSettingsFactory {
    private final Map<String, Object> settings = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return new PluginSettings() {
            @Override
            public Object get(String key) {
                return settings.get(key);
            }

            @Override
            public Object put(String key, Object value) {
                // Any value type is kept, whereas SAL's PluginSettings throws
                // IllegalArgumentException for values other than String, List, Map or Properties.
                return value == null ? settings.remove(key) : settings.put(key, value);
            }
        };
    }
}
