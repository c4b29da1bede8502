/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.engine;

import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;

/**
 * Runs the rules of a block and, with unloading on, erases the fields no later rule reads. The
 * engine calls it on every block, children before parents.
 */
public interface IExecutorAndCleanerRunner {

    void runRules(IMessageBlock block, DeclarationDescription declaration, IReportLogger reportLogger,
            boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated)
            throws TreeProcessingException;
}
