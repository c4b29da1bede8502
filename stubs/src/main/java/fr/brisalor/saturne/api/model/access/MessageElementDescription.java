/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.api.model.access;

/**
 * A block or a field of the norm.
 */
public interface MessageElementDescription {
}
