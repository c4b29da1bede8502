/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.options;

import java.util.HashMap;

/**
 * Options of a validation pass, by name.
 */
public class OptionMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** The option's value, or the default when it is not set. */
    public int getInt(String name, int defaultValue) {
        Object value = get(name);
        return value == null ? defaultValue : Integer.parseInt(value.toString());
    }
}
