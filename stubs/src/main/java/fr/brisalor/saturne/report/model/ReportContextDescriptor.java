/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.report.model;

import java.util.Set;

/**
 * Which kinds of context may stand directly under a context.
 */
public interface ReportContextDescriptor {

    Set<String> getDirectSubContextSerializationNames(Context context);
}
