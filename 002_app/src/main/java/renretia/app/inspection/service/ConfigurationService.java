/*
 * Base for services that each write one configuration node from the shared setup data map.
 * Subclasses implement write and can use addParameter to carry one setting across as a string.
 */
package renretia.app.inspection.service;

import java.util.Map;

/**
 * Base of the services that write one configuration node from the app's setup data.
 */
public abstract class ConfigurationService {

    /**
     * Writes the node from the given setup data.
     */
    public abstract void write(Map<String, Object> data);

    /**
     * Copies the value of key from data into target, in its string form, when data holds one.
     */
    protected void addParameter(String key, Map<String, Object> data, Map<String, Object> target) {
        // A key that is absent or maps to null is skipped, so target keeps whatever it already
        // held for that key.
        if (data.get(key) != null) {
            target.put(key, data.get(key).toString());
        }
    }
}
