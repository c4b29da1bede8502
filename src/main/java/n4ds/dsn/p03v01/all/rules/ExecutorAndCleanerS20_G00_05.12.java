package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.TooManyAnomaliesException;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Executes rules, logs their failed results and cleans message fields.
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS20_G00_05.class);
	
	private final Properties ruleInhibitionProperties;

    /**
     * Check rule run and report result if failed.
     * 
     * @param rule The Rule to run
     * @param messageBlock The parentblock for the rule
     * @param reportLogger The logger for the result if failed
     */
    private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
            throws TreeProcessingException {
        IRuleResult result = null;
        try {
            result = rule.run(messageBlock);
        }
        catch (Exception e) {
        	LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
        	// The cause is logged only when present and distinct from the exception itself.
        	if (e.getCause() != null && e.getCause() != e) {
        		LOGGER.error(new StringBuilder().append(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
        	}
        	LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
        }
        // If run threw, result is still null, so nothing is reported and the exception is not
        // passed on to the caller.
        reportResult(result, reportLogger);
    }

    /**
     * Send the result to the logger if result is failed(false).
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            Boolean resultSuccess = (Boolean) result.getResult();
            // Only a false result is logged; success produces no report entry.
            if (!resultSuccess) {
                try {
                    reportLogger.logResult(result);
                }
                catch (TooManyAnomaliesException e) {
                    // Wrapping lets the anomaly limit escape as a TreeProcessingException, which
                    // propagates out of checkRule and execRule.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * Check rule activation and run rule if rule is active.
     */
    private void execRule(final IRule rule, final String ruleFullId,
            final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger)
            throws TreeProcessingException {
        // The rule runs unless an inhibition entry keyed by its full id equals the INACTIVE
        // literal, compared case-insensitively; with no properties or no entry the rule is treated
        // as active.
        if (ruleInhibitionProperties == null
                || ruleInhibitionProperties.get(ruleFullId) == null
                || !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
                        .equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Clean a Field.
     * 
     * @param blockIt List of block to search.
     * @param fieldToClean field to erase the content.
     */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		Iterator<IMessageBlock> iterator = blockIt.iterator();
		while (iterator.hasNext()) {
			final IMessageBlock blockParent = iterator.next();
			// Each block has the same field erased; an empty iterable erases nothing.
			blockParent.eraseField(fieldToClean);
		}

	}
}
