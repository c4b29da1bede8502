package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;

/**
 * Runs the rules of one block, then erases the fields no later rule reads. One implementation per
 * block of the norm; ExecutorAndCleanerRunner picks it by block id.
 */
public interface IExecutorAndCleaner {

    /**
     * declType is null when the declaration is unknown; all the block's rules then run.
     */
    void runRules(IMessageBlock block, DeclarationDescription declaration,
            RuleRegistryHelper.NormDeclarationType declType, IReportLogger reportLogger,
            boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated)
            throws TreeProcessingException;
}
