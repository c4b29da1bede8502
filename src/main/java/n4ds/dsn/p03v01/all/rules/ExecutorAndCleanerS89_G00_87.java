/*
 * Runs the validation rules for the S89.G00.87 block of a declaration and, when unloading is on,
 * erases some of the block's fields around those runs. runRules wraps the one block in a
 * single-element list keyed "S89_G00_87". It may run the syntactic rules from the registry, then
 * erases fields 1 and 2, then picks the semantic rules by declaration type, and finally erases
 * field 3. Each semantic rule goes through execRule, which skips rules that the properties mark
 * inactive, then checkRule, which logs exceptions instead of rethrowing them. reportResult then
 * logs only failed results and turns TooManyAnomaliesException into TreeProcessingException. The
 * rule objects are built once, share one model accessor and are reused on every call.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleRegistry;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.TooManyAnomaliesException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Méthodes de gestion des déclarations.
 */
public class ExecutorAndCleanerS89_G00_87 implements IExecutorAndCleaner, StructureConstants {

private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS89_G00_87.class);

private final StandardAccessor modelAccessor;

private final IRuleRegistry syntacticRuleRegistry;

/**
 * May be null. Keys are full rule ids such as "S89.G00.87.004/CCH-11", and a value equal to the
 * INACTIVE literal, ignoring case, turns that rule off.
 */
private final Properties ruleInhibitionProperties;

/**
 * The semantic rules of this block, each built once in the constructor from the shared accessor
 * and run in this same order by the monthly and all-rules paths.
 */
final RuleS89_G00_87_004_CCH_11 ruleS89_G00_87_004_CCH_11;
final RuleS89_G00_87_005_CCH_11 ruleS89_G00_87_005_CCH_11;
final RuleS89_G00_87_005_CSL_12 ruleS89_G00_87_005_CSL_12;
final RuleS89_G00_87_006_CCH_11 ruleS89_G00_87_006_CCH_11;
final RuleS89_G00_87_006_CSL_12 ruleS89_G00_87_006_CSL_12;
final RuleS89_G00_87_007_CCH_12 ruleS89_G00_87_007_CCH_12;
final RuleS89_G00_87_007_CCH_14 ruleS89_G00_87_007_CCH_14;
final RuleS89_G00_87_007_CCH_15 ruleS89_G00_87_007_CCH_15;
final RuleS89_G00_87_008_CSL_11 ruleS89_G00_87_008_CSL_11;
final RuleS89_G00_87_008_CSL_12 ruleS89_G00_87_008_CSL_12;


	/**
	 * Le constructeur crée toutes les règles une fois pour toutes.
	 */
	public ExecutorAndCleanerS89_G00_87(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

        ruleS89_G00_87_004_CCH_11 = new RuleS89_G00_87_004_CCH_11(modelAccessor);
        ruleS89_G00_87_005_CCH_11 = new RuleS89_G00_87_005_CCH_11(modelAccessor);
        ruleS89_G00_87_005_CSL_12 = new RuleS89_G00_87_005_CSL_12(modelAccessor);
        ruleS89_G00_87_006_CCH_11 = new RuleS89_G00_87_006_CCH_11(modelAccessor);
        ruleS89_G00_87_006_CSL_12 = new RuleS89_G00_87_006_CSL_12(modelAccessor);
        ruleS89_G00_87_007_CCH_12 = new RuleS89_G00_87_007_CCH_12(modelAccessor);
        ruleS89_G00_87_007_CCH_14 = new RuleS89_G00_87_007_CCH_14(modelAccessor);
        ruleS89_G00_87_007_CCH_15 = new RuleS89_G00_87_007_CCH_15(modelAccessor);
        ruleS89_G00_87_008_CSL_11 = new RuleS89_G00_87_008_CSL_11(modelAccessor);
        ruleS89_G00_87_008_CSL_12 = new RuleS89_G00_87_008_CSL_12(modelAccessor);
	}

	@Override
	public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated)
				throws TreeProcessingException {
					
		// Maps the block code to the blocks the semantic loops walk over; here it holds only the
		// block passed in, so each loop body runs once.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S89_G00_87", ctxt);
		if (validateSyntactic) {
		    // The registry chooses the syntactic rules from the block's description and the
		    // declaration. A TreeProcessingException from a rule report ends runRules at once,
		    // before any field is erased.
		    final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription)block.getStandardBlockDescription(), declaration);
		    final Iterator<? extends IRule> iterator = ruleSet.iterator();
		    while (iterator.hasNext()) {
                final IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
		}

		// Fields 1 and 2 are erased after the syntactic rules have run and before the semantic
		// ones.
		if (unloadingActivated) {
			block.eraseField(1);
			block.eraseField(2);
		}
		if (validateSemantic) {
			// A null type runs every rule of the block; a type with no case here throws
			// IllegalArgumentException.
			if (declType != null) {
			switch (declType) {
				case DSN_Mensuelle:
					// Only the monthly type has rules for this block; the other cases call methods
					// with empty bodies, so they run nothing.
					executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_REPRISE_TRAVAIL:
					executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_ARRET_TRAVAIL:
					executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
					executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_AMORCAGE:
					executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
					break;
				case DSN_SUBSTITUTION:
					executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
					executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
					break;
				case DSN_NEANT:
					executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
					break;
				default:
					throw new IllegalArgumentException();
			}
		}
		else {
		// Type de déclaration absent : toutes les règles sont exécutées (ou inhibées)
			executeAllRules(theReportLogger, msgBlockList);
		}
		// Field 3 is erased only after the semantic rules, so it is still present while they run;
		// removeField clears it on each block in the list, which here is the single block.
		if (unloadingActivated) {
			removeField(msgBlockList.get("S89_G00_87"), 3);
		}
	}
}

/**
 * Runs the ten rules in a fixed order on each block of the list. The string passed with each rule
 * is the key used for the inhibition lookup, so it must match the property keys exactly.
 */
private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	final Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_87").iterator();
	while (iterator.hasNext()) {
		final IMessageBlock blockRuleCtxt = iterator.next();
		execRule(ruleS89_G00_87_004_CCH_11, "S89.G00.87.004/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_005_CCH_11, "S89.G00.87.005/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_005_CSL_12, "S89.G00.87.005/CSL-12", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_006_CCH_11, "S89.G00.87.006/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_006_CSL_12, "S89.G00.87.006/CSL-12", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_007_CCH_12, "S89.G00.87.007/CCH-12", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_007_CCH_14, "S89.G00.87.007/CCH-14", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_007_CCH_15, "S89.G00.87.007/CCH-15", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_008_CSL_11, "S89.G00.87.008/CSL-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_008_CSL_12, "S89.G00.87.008/CSL-12", blockRuleCtxt, theReportLogger);
	}
}

/**
 * Empty body: no rule of this block applies to this declaration type, so the dispatch in runRules
 * does nothing here.
 */
private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
}

private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
}

private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
}

private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
}

private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
}

private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
}

private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
}


/**
 * Exécute l'ensemble des règles du bloc, quel que soit le type de déclaration.
 */
private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	// Same rules and order as the monthly path; used when runRules gets no declaration type.
	final Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_87").iterator();
	while (iterator.hasNext()) {
		final IMessageBlock blockRuleCtxt = iterator.next();
		execRule(ruleS89_G00_87_004_CCH_11, "S89.G00.87.004/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_005_CCH_11, "S89.G00.87.005/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_005_CSL_12, "S89.G00.87.005/CSL-12", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_006_CCH_11, "S89.G00.87.006/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_006_CSL_12, "S89.G00.87.006/CSL-12", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_007_CCH_12, "S89.G00.87.007/CCH-12", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_007_CCH_14, "S89.G00.87.007/CCH-14", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_007_CCH_15, "S89.G00.87.007/CCH-15", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_008_CSL_11, "S89.G00.87.008/CSL-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS89_G00_87_008_CSL_12, "S89.G00.87.008/CSL-12", blockRuleCtxt, theReportLogger);
	}
}

/**
 * Exécution d'une règle avec rapport d'exception si une erreur inattendue se produit.
 * @param rule      la règle à exécuter
 * @param messageBlock     le bloc de déclaration support
 * @param reportLogger     l'objet où est stocké le retour
 * @throws TreeProcessingException si rapport stoppé par trop d'anomalies fonctionnelles
 */
private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
	// Stays null when the rule throws, so reportResult logs nothing for it. The exception is
	// swallowed and the caller goes on to the next rule.
	IRuleResult result = null;
	try {
		result = rule.run(messageBlock);
	} catch (final Exception e) {
		LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName() +", message = " + e.getMessage());
		// Logs the cause on its own line only when there is one and it is not the exception
		// itself.
		if ( (e.getCause() != null) && (e.getCause() != e)){
			LOGGER.error(e.getCause().getClass().getName() +", message = " + e.getCause().getMessage());
		}
		LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
	}
	reportResult(result, reportLogger);
}

private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
	if (result != null) {
		// The result value must be a non-null Boolean: another type makes the cast fail, and null
		// fails on unboxing.
		final Boolean resultSuccess = (Boolean) result.getResult();
		if (!resultSuccess) {
			// on ne log que si aléas
			try {
				// Only failed results reach the report. Once the logger reports too many
				// anomalies, the TreeProcessingException thrown below stops every later rule,
				// because checkRule and execRule pass it up.
				reportLogger.logResult(result);
			} catch (final TooManyAnomaliesException e) {
				// trop d'anomalies fonct. => accumulation anomalies techniques
				// sans vérif.
				throw new TreeProcessingException(e);
			}
		}
	}
}


/**
 * Runs the rule unless the properties mark its id inactive. For example, with the entry
 * "S89.G00.87.005/CSL-12" set to the INACTIVE literal in any letter case, that rule is skipped.
 * Null properties, an absent key or any other value let it run.
 */
private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
	// Si condition inhibition non remplie (pas d'inhibitions, clé absente
	// du fichier ou elt non "inactive") => exécution normale.
	if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null || 
			!(RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {
		checkRule(rule, blockRuleCtxt, theReportLogger);
	}
}

/**
 * Erases the given field index on each block in the iterable; an empty iterable changes nothing.
 */
private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
	final Iterator<IMessageBlock> iterator = blockIt.iterator();
	while (iterator.hasNext()) {
		final IMessageBlock blockParent = iterator.next();
		// On efface le champ
		blockParent.eraseField(fieldToClean);
	}
}

}
