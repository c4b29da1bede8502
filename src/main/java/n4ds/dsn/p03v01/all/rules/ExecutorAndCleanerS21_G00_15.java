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

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the syntactic and semantic rules for one S21.G00.15 block and, when unloading is on,
 * gathers its S21.G00.16 children. The semantic rule set depends on the declaration type; every
 * rule can be switched off through the inhibition properties.
 */
public class ExecutorAndCleanerS21_G00_15 implements IExecutorAndCleaner, StructureConstants {

    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_15.class);

    private final StandardAccessor modelAccessor;

    private final IRuleRegistry syntacticRuleRegistry;

    private final Properties ruleInhibitionProperties;

        final RuleS21_G00_15_002_CRE_11 ruleS21_G00_15_002_CRE_11;
        final RuleS21_G00_15_003_CCH_11 ruleS21_G00_15_003_CCH_11;
        final RuleS21_G00_15_003_CCH_12 ruleS21_G00_15_003_CCH_12;
        final RuleS21_G00_15_003_CCH_13 ruleS21_G00_15_003_CCH_13;
        final RuleS21_G00_15_003_CCH_14 ruleS21_G00_15_003_CCH_14;

    /**
     * Constructeur de l'objet ExecutorAndCleaner.
     * @param modelAccessor Accesseur.
     * @param syntacticRuleRegistry Registre des regles syntaxiques.
     * @param ruleInhibitionProperties Proprietes de desactivation des regles
     */
    public ExecutorAndCleanerS21_G00_15(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;
        
        // Each rule is built once with the shared accessor and reused for every block and every
        // call.
        this.ruleS21_G00_15_002_CRE_11=new RuleS21_G00_15_002_CRE_11(modelAccessor);
        this.ruleS21_G00_15_003_CCH_11=new RuleS21_G00_15_003_CCH_11(modelAccessor);
        this.ruleS21_G00_15_003_CCH_12=new RuleS21_G00_15_003_CCH_12(modelAccessor);
        this.ruleS21_G00_15_003_CCH_13=new RuleS21_G00_15_003_CCH_13(modelAccessor);
        this.ruleS21_G00_15_003_CCH_14=new RuleS21_G00_15_003_CCH_14(modelAccessor);
        
    }

    /** {@inheritDoc} */

    @Override
    public void runRules(IMessageBlock block, DeclarationDescription declaration,
    		RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, 
    		boolean validateSemantic, boolean unloadingActivated) 
                    throws TreeProcessingException {
        
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        // A one-element list holding only the current block, so each semantic method runs its
        // rules once per call.
        Iterable<IMessageBlock> ctxt = Stream.of(block) .collect(Collectors.toList());

        // Get all blocks
        msgBlockList.put("S21_G00_15", ctxt);


        // Syntactic rules go straight to checkRule and not through execRule, so the inhibition
        // properties never switch them off.
        if (validateSyntactic) {
            Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(
            		(BlockDescription) block.getStandardBlockDescription(), declaration);

            // Syntactic rules run in the iteration order of the set returned by the registry.
            for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
                IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
        }

        if (validateSemantic) {
        	
        	// With no declaration type, every semantic rule is run through executeAllRules.
        	if (declType != null) {
	            // *************************************************************************
	            // ********************  Execution des regles semantiques    ***************
	            // *************************************************************************
	        	switch (declType) {
	        		case DSN_Mensuelle:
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
	        		// Any type without a case here fails with an IllegalArgumentException that has
	        		// no message, so a new declaration type needs its own case.
	        		default:
	        			throw new IllegalArgumentException();
	        	}
        	} else {
        		// toutes les règles sont exécutées
        		executeAllRules(theReportLogger, msgBlockList);
        	}

            if (unloadingActivated) {
                // Under semantic validation the S21.G00.16 blocks are gathered but field 0 is left
                // untouched.
                msgBlockList.put("S21_G00_16", getMessageBlockS21_G00_16(ctxt));
            }
        } else {
            // Unloading without semantic validation
            if (unloadingActivated) {
                // Without semantic validation, field 0 is erased in every S21.G00.16 block
                // gathered from this block.
                msgBlockList.put("S21_G00_16", getMessageBlockS21_G00_16(ctxt));
                // Clean the first field of the S21.G00.16 blocks.
                removeField(msgBlockList.get("S21_G00_16"), 0);
            }
        }
    }

    /**
     * @param ctxt
     * @return la liste des S21.G00.16
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_16(Iterable<IMessageBlock> ctxt) {
        // A null context gives an empty list. Here ctxt is always the one-element list built in
        // runRules.
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
        // Takes the child collection at index 0 of each context block, flattens it and drops null
        // entries. A block whose collection at index 0 is empty adds nothing.
        Stream<IMessageBlock> s21_G00_16Stream = ctxtStream
                .map(b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);

        Iterable<IMessageBlock>  s21_G00_16 = s21_G00_16Stream.collect(Collectors.toList());
        return s21_G00_16;
    }


        
        /**
         * Execution des regles pour la declaration DSN_Mensuelle.
         * @param theReportLogger reportLogger ou loguer les resultats.
         * @param msgBlockList liste des blocs du polymorphisme.
         */
        private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

            IMessageBlock blockRuleCtxt;

            // The "S21_G00_15" entry is always present, because runRules puts it before any
            // semantic method is called.
            for ( Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_15").iterator(); iterator.hasNext();) {
                blockRuleCtxt = iterator.next();

                // The five rules always run in this order; an anomaly limit reached on one of them
                // skips the ones after it.
                this.execRule(ruleS21_G00_15_002_CRE_11, "S21.G00.15.002/CRE-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_11, "S21.G00.15.003/CCH-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_12, "S21.G00.15.003/CCH-12",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_13, "S21.G00.15.003/CCH-13",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_14, "S21.G00.15.003/CCH-14",blockRuleCtxt,theReportLogger);
                

            }
        }
    
        /**
         * Execution des regles pour la declaration DSN_SIGNAL_REPRISE_TRAVAIL.
         * @param theReportLogger reportLogger ou loguer les resultats.
         * @param msgBlockList liste des blocs du polymorphisme.
         */
        private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

            IMessageBlock blockRuleCtxt;

            for ( Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_15").iterator(); iterator.hasNext();) {
                blockRuleCtxt = iterator.next();

                // Same rules in the same order as for the monthly declaration.
                this.execRule(ruleS21_G00_15_002_CRE_11, "S21.G00.15.002/CRE-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_11, "S21.G00.15.003/CCH-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_12, "S21.G00.15.003/CCH-12",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_13, "S21.G00.15.003/CCH-13",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_14, "S21.G00.15.003/CCH-14",blockRuleCtxt,theReportLogger);
                

            }
        }
    
        /**
         * Execution des regles pour la declaration DSN_SIGNAL_ARRET_TRAVAIL.
         * @param theReportLogger reportLogger ou loguer les resultats.
         * @param msgBlockList liste des blocs du polymorphisme.
         */
        private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

            IMessageBlock blockRuleCtxt;

            for ( Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_15").iterator(); iterator.hasNext();) {
                blockRuleCtxt = iterator.next();

                // Same rules in the same order as for the monthly declaration.
                this.execRule(ruleS21_G00_15_002_CRE_11, "S21.G00.15.002/CRE-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_11, "S21.G00.15.003/CCH-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_12, "S21.G00.15.003/CCH-12",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_13, "S21.G00.15.003/CCH-13",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_14, "S21.G00.15.003/CCH-14",blockRuleCtxt,theReportLogger);
                

            }
        }
    
        /**
         * Execution des regles pour la declaration DSN_SIGNAL_FIN_CONTRAT_UNIQUE.
         * @param theReportLogger reportLogger ou loguer les resultats.
         * @param msgBlockList liste des blocs du polymorphisme.
         */
        private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

            IMessageBlock blockRuleCtxt;

            for ( Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_15").iterator(); iterator.hasNext();) {
                blockRuleCtxt = iterator.next();

                // Same rules in the same order as for the monthly declaration.
                this.execRule(ruleS21_G00_15_002_CRE_11, "S21.G00.15.002/CRE-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_11, "S21.G00.15.003/CCH-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_12, "S21.G00.15.003/CCH-12",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_13, "S21.G00.15.003/CCH-13",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_14, "S21.G00.15.003/CCH-14",blockRuleCtxt,theReportLogger);
                

            }
        }
    
        /**
         * Execution des regles pour la declaration DSN_SIGNAL_AMORCAGE.
         * @param theReportLogger reportLogger ou loguer les resultats.
         * @param msgBlockList liste des blocs du polymorphisme.
         */
        private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

            IMessageBlock blockRuleCtxt;

            for ( Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_15").iterator(); iterator.hasNext();) {
                blockRuleCtxt = iterator.next();

                // Same rules in the same order as for the monthly declaration.
                this.execRule(ruleS21_G00_15_002_CRE_11, "S21.G00.15.002/CRE-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_11, "S21.G00.15.003/CCH-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_12, "S21.G00.15.003/CCH-12",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_13, "S21.G00.15.003/CCH-13",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_14, "S21.G00.15.003/CCH-14",blockRuleCtxt,theReportLogger);
                

            }
        }
    
        /**
         * Execution des regles pour la declaration DSN_SUBSTITUTION (aucune regle).
         * @param theReportLogger reportLogger ou loguer les resultats.
         * @param msgBlockList liste des blocs du polymorphisme.
         */
        private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        }
    
        /**
         * Execution des regles pour la declaration DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE (aucune regle).
         * @param theReportLogger reportLogger ou loguer les resultats.
         * @param msgBlockList liste des blocs du polymorphisme.
         */
        private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        }
    
        /**
         * Execution des regles pour la declaration DSN_NEANT.
         * @param theReportLogger reportLogger ou loguer les resultats.
         * @param msgBlockList liste des blocs du polymorphisme.
         */
        private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

            IMessageBlock blockRuleCtxt;

            for ( Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_15").iterator(); iterator.hasNext();) {
                blockRuleCtxt = iterator.next();

                // Same rules in the same order as for the monthly declaration.
                this.execRule(ruleS21_G00_15_002_CRE_11, "S21.G00.15.002/CRE-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_11, "S21.G00.15.003/CCH-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_12, "S21.G00.15.003/CCH-12",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_13, "S21.G00.15.003/CCH-13",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_14, "S21.G00.15.003/CCH-14",blockRuleCtxt,theReportLogger);
                

            }
        }
    
        /**
         * Execution de toutes les règles ; utilisé quand
         * le type de la déclaration n'est pas fourni.
         * @param theReportLogger reportLogger ou loguer les resultats.
         * @param msgBlockList liste des blocs du polymorphisme.
         */
        private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

            IMessageBlock blockRuleCtxt;

            for ( Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_15").iterator(); iterator.hasNext();) {
                blockRuleCtxt = iterator.next();

                // Holds the union of the rules of every declaration type, which here is the same
                // five rules.
                this.execRule(ruleS21_G00_15_002_CRE_11, "S21.G00.15.002/CRE-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_11, "S21.G00.15.003/CCH-11",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_12, "S21.G00.15.003/CCH-12",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_13, "S21.G00.15.003/CCH-13",blockRuleCtxt,theReportLogger);
                this.execRule(ruleS21_G00_15_003_CCH_14, "S21.G00.15.003/CCH-14",blockRuleCtxt,theReportLogger);
                

            }
        }
    

    /**
     * Lance la vérification de la règle passée en paramètre.
     *
     * @param rule la règle à exécuter
     * @param messageBlock le bloc associé à la régle
     * @param reportLogger le logger associé à la règle
     * @throws TreeProcessingException dans le cas d'une TooManyAnomaliesException lors du rapport du résultat
     */
    private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
        // A rule that throws is logged and leaves result null, so it reports no anomaly and the
        // remaining rules still run. Only a TooManyAnomaliesException raised while reporting stops
        // the processing.
        IRuleResult result = null;
        try {
            result = rule.run(messageBlock);
        } catch (Exception e) {
            LOGGER.error("Problem with the executed rule " +
                    rule.getClass().getSimpleName() +
                    " - " + e.getClass().getName() + ", message = " + e.getMessage());
            // The cause is logged only when it differs from the exception itself.
            if (e.getCause() != null && e.getCause() != e) {
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            }
            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
        }
        reportResult(result, reportLogger);
    }

    /**
     * Lance un rapport d'erreur si celui-ci n'est pas un succès.
     * @param result le résultat de l'éxécution de la règle
     * @param reportLogger le reportLogger pour reporter
     * @throws TreeProcessingException dans le cas d'une TooManyAnomaliesException
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            // getResult must hold a non-null Boolean, because the value is cast and then unboxed.
            Boolean resultSuccess = (Boolean) result.getResult();
            // Only failed rules reach the report logger; successful results are dropped.
            if (!resultSuccess) {
                try {
                    reportLogger.logResult(result);
                }catch (TooManyAnomaliesException e) {
                    // Turns the anomaly limit into a TreeProcessingException, which ends every
                    // loop above it, including the rules left in the current block.
                    throw new TreeProcessingException(e);
                }

            }
        }
    }

    /**
     * Execution d'une regle.
     * @param rule regle a executer.
     * @param ruleFullId code de desactivation de la regle (utilise pour la propriete de desactivation).
     * @param blockRuleCtxt bloc de la regle
     * @param theReportLogger reporte les resultats.
     * @throws TreeProcessingException si un probleme est detecte pendant le traitement.
     */
    private void execRule(final IRule rule, final String ruleFullId,final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
        // A rule is skipped only when its property equals the INACTIVE literal, compared
        // case-insensitively. With no properties, no entry for the key, or any other value, the
        // rule runs. Keys use the dotted form with a slash, such as "S21.G00.15.003/CCH-12", not
        // the underscored block keys.
        if (this.ruleInhibitionProperties==null || this.ruleInhibitionProperties.get(ruleFullId)==null ||
                !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())
        )
        {
            checkRule(rule,blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Méthode effaçant le champ donné dans chacun des blocs.
     *
     * @param blockIt Blocs à traiter.
     * @param fieldToClean position du champ à nettoyer.
     */
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
        // Clean fields on the same block
        for  (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
            IMessageBlock blockParent = iterator.next();
            // fieldToClean is a position within the block, and 0 is the first field.
            blockParent.eraseField(fieldToClean);
        }
    }

}
