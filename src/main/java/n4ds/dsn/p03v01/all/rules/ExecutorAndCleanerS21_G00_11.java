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
 * Validates one S21_G00_11 block and its sub-blocks, and erases fields from them when unloading is
 * activated. Rules report failures through the report logger; a rule that throws is logged and
 * skipped.
 */
public class ExecutorAndCleanerS21_G00_11 implements IExecutorAndCleaner,StructureConstants{
	private final Logger LOGGER=LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_11.class);
	private final StandardAccessor modelAccessor;
	/**
	 * This is read only when validateSyntactic is true.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * This may be null; execRule then runs every semantic rule.
	 */
	private final Properties ruleInhibitionProperties;
	final RuleS21_G00_11_001_CME_11 ruleS21_G00_11_001_CME_11;
	final RuleS21_G00_11_003_CSL_11 ruleS21_G00_11_003_CSL_11;
	final RuleS21_G00_11_004_CCH_11 ruleS21_G00_11_004_CCH_11;
	final RuleS21_G00_11_004_CRE_11 ruleS21_G00_11_004_CRE_11;
	final RuleS21_G00_11_004_CSL_11 ruleS21_G00_11_004_CSL_11;
	final RuleS21_G00_11_005_CCH_11 ruleS21_G00_11_005_CCH_11;
	final RuleS21_G00_11_005_CSL_11 ruleS21_G00_11_005_CSL_11;
	final RuleS21_G00_11_006_CSL_11 ruleS21_G00_11_006_CSL_11;
	final RuleS21_G00_11_007_CSL_11 ruleS21_G00_11_007_CSL_11;
	final RuleS21_G00_11_015_CRE_11 ruleS21_G00_11_015_CRE_11;
	final RuleS21_G00_11_016_CSL_11 ruleS21_G00_11_016_CSL_11;
	final RuleS21_G00_11_017_CCH_11 ruleS21_G00_11_017_CCH_11;
	final RuleS21_G00_11_022_CRE_11 ruleS21_G00_11_022_CRE_11;
	final RuleS21_G00_11_023_CRE_11 ruleS21_G00_11_023_CRE_11;
	final RuleS21_G00_11_110_CCH_11 ruleS21_G00_11_110_CCH_11;
	final RuleS21_G00_11_111_CCH_11 ruleS21_G00_11_111_CCH_11;
	final RuleS21_G00_11_112_CCH_11 ruleS21_G00_11_112_CCH_11;
	final RuleS21_G00_11_904_CCH_11 ruleS21_G00_11_904_CCH_11;
	final RuleS21_G00_11_910_CCH_11 ruleS21_G00_11_910_CCH_11;
	final RuleS21_G00_12_001_CCH_13 ruleS21_G00_12_001_CCH_13;
	final RuleS21_G00_15_001_CCH_11 ruleS21_G00_15_001_CCH_11;
	final RuleS21_G00_15_001_CCH_13 ruleS21_G00_15_001_CCH_13;
	final RuleS21_G00_15_001_CCH_14 ruleS21_G00_15_001_CCH_14;
	final RuleS21_G00_15_005_CCH_11 ruleS21_G00_15_005_CCH_11;
	final RuleS21_G00_20_001_CCH_13 ruleS21_G00_20_001_CCH_13;
	final RuleS21_G00_20_002_CCH_12 ruleS21_G00_20_002_CCH_12;
	final RuleS21_G00_22_002_CCH_13 ruleS21_G00_22_002_CCH_13;
	final RuleS21_G00_30_001_CCH_14 ruleS21_G00_30_001_CCH_14;
	final RuleS21_G00_40_029_SIG_12 ruleS21_G00_40_029_SIG_12;
	final RuleS21_G00_55_003_CCH_11 ruleS21_G00_55_003_CCH_11;
	final RuleS21_G00_70_013_CCH_11 ruleS21_G00_70_013_CCH_11;
	final RuleS21_G00_82_002_CCH_14 ruleS21_G00_82_002_CCH_14;
	final RuleS21_G00_82_002_CCH_22 ruleS21_G00_82_002_CCH_22;
	final RuleS21_G00_82_002_CCH_24 ruleS21_G00_82_002_CCH_24;
	final RuleS21_G00_82_005_CCH_14 ruleS21_G00_82_005_CCH_14;
	
	/**
	 * Every rule is built once here, all with the same model accessor, and the instances are
	 * reused on every runRules call. Adding a rule takes a field, a line here, and a call in each
	 * executeRulesFor method where it applies.
	 */
	public ExecutorAndCleanerS21_G00_11(StandardAccessor modelAccessor,IRuleRegistry syntacticRuleRegistry,Properties ruleInhibitionProperties) {
		super();
		this.modelAccessor=modelAccessor;
		this.syntacticRuleRegistry=syntacticRuleRegistry;
		this.ruleInhibitionProperties=ruleInhibitionProperties;
		this.ruleS21_G00_11_001_CME_11=new RuleS21_G00_11_001_CME_11(modelAccessor);
		this.ruleS21_G00_11_003_CSL_11=new RuleS21_G00_11_003_CSL_11(modelAccessor);
		this.ruleS21_G00_11_004_CCH_11=new RuleS21_G00_11_004_CCH_11(modelAccessor);
		this.ruleS21_G00_11_004_CRE_11=new RuleS21_G00_11_004_CRE_11(modelAccessor);
		this.ruleS21_G00_11_004_CSL_11=new RuleS21_G00_11_004_CSL_11(modelAccessor);
		this.ruleS21_G00_11_005_CCH_11=new RuleS21_G00_11_005_CCH_11(modelAccessor);
		this.ruleS21_G00_11_005_CSL_11=new RuleS21_G00_11_005_CSL_11(modelAccessor);
		this.ruleS21_G00_11_006_CSL_11=new RuleS21_G00_11_006_CSL_11(modelAccessor);
		this.ruleS21_G00_11_007_CSL_11=new RuleS21_G00_11_007_CSL_11(modelAccessor);
		this.ruleS21_G00_11_015_CRE_11=new RuleS21_G00_11_015_CRE_11(modelAccessor);
		this.ruleS21_G00_11_016_CSL_11=new RuleS21_G00_11_016_CSL_11(modelAccessor);
		this.ruleS21_G00_11_017_CCH_11=new RuleS21_G00_11_017_CCH_11(modelAccessor);
		this.ruleS21_G00_11_022_CRE_11=new RuleS21_G00_11_022_CRE_11(modelAccessor);
		this.ruleS21_G00_11_023_CRE_11=new RuleS21_G00_11_023_CRE_11(modelAccessor);
		this.ruleS21_G00_11_110_CCH_11=new RuleS21_G00_11_110_CCH_11(modelAccessor);
		this.ruleS21_G00_11_111_CCH_11=new RuleS21_G00_11_111_CCH_11(modelAccessor);
		this.ruleS21_G00_11_112_CCH_11=new RuleS21_G00_11_112_CCH_11(modelAccessor);
		this.ruleS21_G00_11_904_CCH_11=new RuleS21_G00_11_904_CCH_11(modelAccessor);
		this.ruleS21_G00_11_910_CCH_11=new RuleS21_G00_11_910_CCH_11(modelAccessor);
		this.ruleS21_G00_12_001_CCH_13=new RuleS21_G00_12_001_CCH_13(modelAccessor);
		this.ruleS21_G00_15_001_CCH_11=new RuleS21_G00_15_001_CCH_11(modelAccessor);
		this.ruleS21_G00_15_001_CCH_13=new RuleS21_G00_15_001_CCH_13(modelAccessor);
		this.ruleS21_G00_15_001_CCH_14=new RuleS21_G00_15_001_CCH_14(modelAccessor);
		this.ruleS21_G00_15_005_CCH_11=new RuleS21_G00_15_005_CCH_11(modelAccessor);
		this.ruleS21_G00_20_001_CCH_13=new RuleS21_G00_20_001_CCH_13(modelAccessor);
		this.ruleS21_G00_20_002_CCH_12=new RuleS21_G00_20_002_CCH_12(modelAccessor);
		this.ruleS21_G00_22_002_CCH_13=new RuleS21_G00_22_002_CCH_13(modelAccessor);
		this.ruleS21_G00_30_001_CCH_14=new RuleS21_G00_30_001_CCH_14(modelAccessor);
		this.ruleS21_G00_40_029_SIG_12=new RuleS21_G00_40_029_SIG_12(modelAccessor);
		this.ruleS21_G00_55_003_CCH_11=new RuleS21_G00_55_003_CCH_11(modelAccessor);
		this.ruleS21_G00_70_013_CCH_11=new RuleS21_G00_70_013_CCH_11(modelAccessor);
		this.ruleS21_G00_82_002_CCH_14=new RuleS21_G00_82_002_CCH_14(modelAccessor);
		this.ruleS21_G00_82_002_CCH_22=new RuleS21_G00_82_002_CCH_22(modelAccessor);
		this.ruleS21_G00_82_002_CCH_24=new RuleS21_G00_82_002_CCH_24(modelAccessor);
		this.ruleS21_G00_82_005_CCH_14=new RuleS21_G00_82_005_CCH_14(modelAccessor);
	}

	/**
	 * Steps run in a fixed order: syntactic rules, erasure of fields 6 and 11, sub-block
	 * collection, semantic rules by declaration type, then the remaining erasures. Moving an
	 * erasure earlier would hide data from the rules that follow it.
	 */
	@Override
	public void runRules(final IMessageBlock block, final DeclarationDescription declaration
			, RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated
	) throws TreeProcessingException {
		//Prepare orphans block list
		Map<String , Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		//Prepare context
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		// The S21_G00_11 entry is always present, and it holds just the given block. Every
		// executeRulesFor method loops over it, so each main rule runs once per call.
		msgBlockList.put("S21_G00_11",ctxt);
		if(validateSyntactic) {
			// Syntactic rules go through checkRule directly, not execRule, so the inhibition
			// properties never disable them. The cast assumes the block's standard description is
			// a BlockDescription; any other type throws ClassCastException before any rule runs.
			final Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			final Iterator<? extends IRule> iterator = ruleSet.iterator();
			while (iterator.hasNext()) {
				final IRule rule = iterator.next();
				this.checkRule(rule, block, theReportLogger);
			}
		} 
		if(unloadingActivated) {
			// Fields 6 and 11 are erased after the syntactic rules but before any semantic rule or
			// sub-block lookup. Everything below therefore sees the block without them. This
			// erasure happens even when validateSemantic is false.
			block.eraseField(6);
			block.eraseField(11);
		}
		if(validateSemantic) {
			//Build appropriate messageBlocks list
			msgBlockList.put("S21_G00_15",this.getMessageBlockS21_G00_15(ctxt));
			// These lists are built after fields 6 and 11 are erased. Each one is a list built
			// once here, and the rules iterate these same lists.
			msgBlockList.put("S21_G00_20",this.getMessageBlockS21_G00_20(ctxt));
			msgBlockList.put("S21_G00_22",this.getMessageBlockS21_G00_22(ctxt));
			msgBlockList.put("S21_G00_40",this.getMessageBlockS21_G00_40(ctxt));
			msgBlockList.put("S21_G00_70",this.getMessageBlockS21_G00_70(ctxt));
			msgBlockList.put("S21_G00_82",this.getMessageBlockS21_G00_82(ctxt));
			//Run validation rules specific to the current declaration
			if (declType!=null) {
				// Each declaration type runs its own subset of the rule instances. Several rules
				// named for other blocks, such as 12.001, 15.001/CCH-11, 30.001 and 82.002/CCH-22,
				// still receive the S21_G00_11 block as context, because they sit in the first
				// loop of each method. 55.003/CCH-11 runs once per S21_G00_20 block. All six
				// sub-block lists are built above even for types whose method never reads them.
				switch (declType) {
				case DSN_Mensuelle:
					this.executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_REPRISE_TRAVAIL:
					this.executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_ARRET_TRAVAIL:
					this.executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
					this.executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_AMORCAGE:
					this.executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
					break;
				case DSN_SUBSTITUTION:
					this.executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
					this.executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
					break;
				case DSN_NEANT:
					this.executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
					break;
				default:
					// A constant with no case here throws after the syntactic rules have already
					// run and fields 6 and 11 are already erased. A new declaration type needs its
					// own case and executeRulesFor method, or the call fails.
					throw new IllegalArgumentException();
				}
			} else {
				this.executeAllRules(theReportLogger, msgBlockList);
			}
			//Evacuate fields if needed
			if(unloadingActivated) {
				// These four lists are built only when unloading and only after the rules have
				// run. No executeRulesFor method may look them up: for a missing key,
				// msgBlockList.get returns null and the for-each loop throws NullPointerException.
				// The rule methods rely only on the keys S21_G00_11, 15, 20, 22, 40, 70 and 82.
				msgBlockList.put("S21_G00_12",this.getMessageBlockS21_G00_12(ctxt));
				msgBlockList.put("S21_G00_30",this.getMessageBlockS21_G00_30(ctxt));
				msgBlockList.put("S21_G00_44",this.getMessageBlockS21_G00_44(ctxt));
				msgBlockList.put("S21_G00_55",this.getMessageBlockS21_G00_55(ctxt));
				//Delete most of the fields
				this.removeField(msgBlockList.get("S21_G00_11"),1);
				this.removeField(msgBlockList.get("S21_G00_11"),3);
				this.removeField(msgBlockList.get("S21_G00_11"),4);
				this.removeField(msgBlockList.get("S21_G00_11"),5);
				this.removeField(msgBlockList.get("S21_G00_11"),7);
				this.removeField(msgBlockList.get("S21_G00_11"),8);
				this.removeField(msgBlockList.get("S21_G00_11"),9);
				this.removeField(msgBlockList.get("S21_G00_11"),12);
				this.removeField(msgBlockList.get("S21_G00_11"),13);
				this.removeField(msgBlockList.get("S21_G00_11"),16);
				this.removeField(msgBlockList.get("S21_G00_11"),17);
				this.removeField(msgBlockList.get("S21_G00_11"),18);
				this.removeField(msgBlockList.get("S21_G00_11"),19);
				this.removeField(msgBlockList.get("S21_G00_11"),20);
				this.removeField(msgBlockList.get("S21_G00_12"),1);
				this.removeField(msgBlockList.get("S21_G00_12"),2);
				this.removeField(msgBlockList.get("S21_G00_15"),1);
				this.removeField(msgBlockList.get("S21_G00_15"),2);
				this.removeField(msgBlockList.get("S21_G00_15"),3);
				this.removeField(msgBlockList.get("S21_G00_20"),1);
				this.removeField(msgBlockList.get("S21_G00_20"),7);
				this.removeField(msgBlockList.get("S21_G00_22"),1);
				this.removeField(msgBlockList.get("S21_G00_40"),18);
				this.removeField(msgBlockList.get("S21_G00_40"),27);
				this.removeField(msgBlockList.get("S21_G00_55"),2);
				this.removeField(msgBlockList.get("S21_G00_82"),4);
				//Last but not least, delete orphans blocks
				this.removeField(msgBlockList.get("S21_G00_44"),0);
				this.removeField(msgBlockList.get("S21_G00_82"),0);
			}
		} else if(unloadingActivated) {
			// Without semantic validation, no per-field erasure is done. Each of these sub-block
			// lists is gathered before any of them is erased, and then field 0 is erased on every
			// block in it. S21_G00_40, S21_G00_55 and S21_G00_70 are not collected here: they are
			// reached only through S21_G00_30 and S21_G00_20, which are erased below.
			msgBlockList.put("S21_G00_12",this.getMessageBlockS21_G00_12(ctxt));
			msgBlockList.put("S21_G00_15",this.getMessageBlockS21_G00_15(ctxt));
			msgBlockList.put("S21_G00_82",this.getMessageBlockS21_G00_82(ctxt));
			msgBlockList.put("S21_G00_20",this.getMessageBlockS21_G00_20(ctxt));
			msgBlockList.put("S21_G00_22",this.getMessageBlockS21_G00_22(ctxt));
			msgBlockList.put("S21_G00_44",this.getMessageBlockS21_G00_44(ctxt));
			msgBlockList.put("S21_G00_30",this.getMessageBlockS21_G00_30(ctxt));
			//Delete the orphans blocks
			this.removeField(msgBlockList.get("S21_G00_12"),0);
			this.removeField(msgBlockList.get("S21_G00_15"),0);
			this.removeField(msgBlockList.get("S21_G00_20"),0);
			this.removeField(msgBlockList.get("S21_G00_22"),0);
			this.removeField(msgBlockList.get("S21_G00_30"),0);
			this.removeField(msgBlockList.get("S21_G00_44"),0);
			this.removeField(msgBlockList.get("S21_G00_82"),0);
		}
	}
	/**
	 * The same pattern is used by every getMessageBlock helper. A null context gives an empty
	 * list. Each block's getBlock(n) must return a non-null collection, because a null collection
	 * reaching Collection::stream throws NullPointerException. The filter only drops null entries
	 * inside those collections. The result is a new list, in context order.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_15(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():StreamSupport.stream(ctxt.spliterator(), false);

		final Stream<IMessageBlock> s21_G00_15Stream=ctxtStream
				.map(b->b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_15=s21_G00_15Stream.collect(Collectors.toList());
		return s21_G00_15;
	}
	/**
	 * Index 3 of each context block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_20(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():StreamSupport.stream(ctxt.spliterator(), false);

		final Stream<IMessageBlock> s21_G00_20Stream=ctxtStream
				.map(b->b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_20=s21_G00_20Stream.collect(Collectors.toList());
		return s21_G00_20;
	}
	/**
	 * Index 4 of each context block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_22(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():StreamSupport.stream(ctxt.spliterator(), false);

		final Stream<IMessageBlock> s21_G00_22Stream=ctxtStream
				.map(b->b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_22=s21_G00_22Stream.collect(Collectors.toList());
		return s21_G00_22;
	}
	/**
	 * The lookup goes two levels down: index 6, then index 2 of each child. For example, one
	 * context block with two children at index 6, each holding three children at index 2, yields 6
	 * blocks, grouped by parent.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_40(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():StreamSupport.stream(ctxt.spliterator(), false);

		final Stream<IMessageBlock> _s21_G00_30Stream=ctxtStream
				.map(b->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_40Stream=_s21_G00_30Stream
				.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_40=s21_G00_40Stream.collect(Collectors.toList());
		return s21_G00_40;
	}
	/**
	 * The lookup goes three levels down: index 6, then 2, then 6 again. An empty or filtered-out
	 * level at any step gives an empty list.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_70(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():StreamSupport.stream(ctxt.spliterator(), false);

		final Stream<IMessageBlock> _s21_G00_30Stream=ctxtStream
				.map(b->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream=_s21_G00_30Stream
				.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_70Stream=_s21_G00_40Stream
				.map(b->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_70=s21_G00_70Stream.collect(Collectors.toList());
		return s21_G00_70;
	}
	/**
	 * Index 2 of each context block. The helper for S21_G00_40 also uses index 2, but one level
	 * deeper.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_82(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():StreamSupport.stream(ctxt.spliterator(), false);

		final Stream<IMessageBlock> s21_G00_82Stream=ctxtStream
				.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_82=s21_G00_82Stream.collect(Collectors.toList());
		return s21_G00_82;
	}
	/**
	 * Index 0 of each context block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_12(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():StreamSupport.stream(ctxt.spliterator(), false);

		final Stream<IMessageBlock> s21_G00_12Stream=ctxtStream
				.map(b->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_12=s21_G00_12Stream.collect(Collectors.toList());
		return s21_G00_12;
	}
	/**
	 * Index 6 of each context block. This is the same first step used for S21_G00_40 and
	 * S21_G00_70.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_30(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():StreamSupport.stream(ctxt.spliterator(), false);

		final Stream<IMessageBlock> s21_G00_30Stream=ctxtStream
				.map(b->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_30=s21_G00_30Stream.collect(Collectors.toList());
		return s21_G00_30;
	}
	/**
	 * Index 5 of each context block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_44(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():StreamSupport.stream(ctxt.spliterator(), false);

		final Stream<IMessageBlock> s21_G00_44Stream=ctxtStream
				.map(b->b.getBlock(5)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_44=s21_G00_44Stream.collect(Collectors.toList());
		return s21_G00_44;
	}
	/**
	 * The lookup goes two levels down: index 3 (the path used for S21_G00_20), then index 0 of
	 * each of those children.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_55(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():StreamSupport.stream(ctxt.spliterator(), false);

		final Stream<IMessageBlock> _s21_G00_20Stream=ctxtStream
				.map(b->b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_55Stream=_s21_G00_20Stream
				.map(b->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_55=s21_G00_55Stream.collect(Collectors.toList());
		return s21_G00_55;
	}
	/**
	 * Run rules for declaration of type : DSN_Mensuelle
	 * @param theReportLogger
	 */
	private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger, final Map<String , Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Execute semantic rules
		for (IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_11")) {
			/* Execute rule [S21.G00.11.001 (CME-11)] */
			this.execRule(this.ruleS21_G00_11_001_CME_11,"S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.003 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_003_CSL_11,"S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_004_CCH_11,"S21.G00.11.004/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_004_CRE_11,"S21.G00.11.004/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_004_CSL_11,"S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_005_CCH_11,"S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_005_CSL_11,"S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.006 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_006_CSL_11,"S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.007 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_007_CSL_11,"S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.015 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_015_CRE_11,"S21.G00.11.015/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.016 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_016_CSL_11,"S21.G00.11.016/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.017 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_017_CCH_11,"S21.G00.11.017/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.022 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_022_CRE_11,"S21.G00.11.022/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.023 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_023_CRE_11,"S21.G00.11.023/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.110 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_110_CCH_11,"S21.G00.11.110/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.111 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_111_CCH_11,"S21.G00.11.111/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.112 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_112_CCH_11,"S21.G00.11.112/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.904 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_904_CCH_11,"S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.910 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_910_CCH_11,"S21.G00.11.910/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.12.001 (CCH-13)] */
			this.execRule(this.ruleS21_G00_12_001_CCH_13,"S21.G00.12.001/CCH-13", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.001 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_11,"S21.G00.15.001/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_005_CCH_11,"S21.G00.15.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.30.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_30_001_CCH_14,"S21.G00.30.001/CCH-14", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.82.002 (CCH-22)] */
			this.execRule(this.ruleS21_G00_82_002_CCH_22,"S21.G00.82.002/CCH-22", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.82.002 (CCH-24)] */
			this.execRule(this.ruleS21_G00_82_002_CCH_24,"S21.G00.82.002/CCH-24", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_15")) {
			/* Execute rule [S21.G00.15.001 (CCH-13)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_13,"S21.G00.15.001/CCH-13", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_14,"S21.G00.15.001/CCH-14", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_82")) {
			/* Execute rule [S21.G00.82.002 (CCH-14)] */
			this.execRule(this.ruleS21_G00_82_002_CCH_14,"S21.G00.82.002/CCH-14", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.82.005 (CCH-14)] */
			this.execRule(this.ruleS21_G00_82_005_CCH_14,"S21.G00.82.005/CCH-14", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_40")) {
			/* Execute rule [S21.G00.40.029 (SIG-12)] */
			this.execRule(this.ruleS21_G00_40_029_SIG_12,"S21.G00.40.029/SIG-12", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_20")) {
			/* Execute rule [S21.G00.20.001 (CCH-13)] */
			this.execRule(this.ruleS21_G00_20_001_CCH_13,"S21.G00.20.001/CCH-13", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.20.002 (CCH-12)] */
			this.execRule(this.ruleS21_G00_20_002_CCH_12,"S21.G00.20.002/CCH-12", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.55.003 (CCH-11)] */
			this.execRule(this.ruleS21_G00_55_003_CCH_11,"S21.G00.55.003/CCH-11", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_22")) {
			/* Execute rule [S21.G00.22.002 (CCH-13)] */
			this.execRule(this.ruleS21_G00_22_002_CCH_13,"S21.G00.22.002/CCH-13", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_70")) {
			/* Execute rule [S21.G00.70.013 (CCH-11)] */
			this.execRule(this.ruleS21_G00_70_013_CCH_11,"S21.G00.70.013/CCH-11", blockRuleCtxt, theReportLogger);
		}
		
	}
	/**
	 * Run rules for declaration of type : DSN_SIGNAL_REPRISE_TRAVAIL
	 * @param theReportLogger
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger, final Map<String , Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Execute semantic rules
		for (IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_11")) {
			/* Execute rule [S21.G00.11.001 (CME-11)] */
			this.execRule(this.ruleS21_G00_11_001_CME_11,"S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.003 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_003_CSL_11,"S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_004_CRE_11,"S21.G00.11.004/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_004_CSL_11,"S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_005_CCH_11,"S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_005_CSL_11,"S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.006 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_006_CSL_11,"S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.007 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_007_CSL_11,"S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.110 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_110_CCH_11,"S21.G00.11.110/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.111 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_111_CCH_11,"S21.G00.11.111/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.112 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_112_CCH_11,"S21.G00.11.112/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.904 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_904_CCH_11,"S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.001 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_11,"S21.G00.15.001/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_005_CCH_11,"S21.G00.15.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.30.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_30_001_CCH_14,"S21.G00.30.001/CCH-14", blockRuleCtxt, theReportLogger);
		}
	}
	/**
	 * Run rules for declaration of type : DSN_SIGNAL_ARRET_TRAVAIL
	 * @param theReportLogger
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger, final Map<String , Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Execute semantic rules
		for (IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_11")) {
			/* Execute rule [S21.G00.11.001 (CME-11)] */
			this.execRule(this.ruleS21_G00_11_001_CME_11,"S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.003 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_003_CSL_11,"S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_004_CRE_11,"S21.G00.11.004/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_004_CSL_11,"S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_005_CCH_11,"S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_005_CSL_11,"S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.006 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_006_CSL_11,"S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.007 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_007_CSL_11,"S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.110 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_110_CCH_11,"S21.G00.11.110/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.111 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_111_CCH_11,"S21.G00.11.111/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.112 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_112_CCH_11,"S21.G00.11.112/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.904 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_904_CCH_11,"S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.001 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_11,"S21.G00.15.001/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_005_CCH_11,"S21.G00.15.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.30.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_30_001_CCH_14,"S21.G00.30.001/CCH-14", blockRuleCtxt, theReportLogger);
		}
	}
	/**
	 * Run rules for declaration of type : DSN_SIGNAL_FIN_CONTRAT_UNIQUE
	 * @param theReportLogger
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger, final Map<String , Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Execute semantic rules
		for (IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_11")) {
			/* Execute rule [S21.G00.11.001 (CME-11)] */
			this.execRule(this.ruleS21_G00_11_001_CME_11,"S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.003 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_003_CSL_11,"S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_004_CCH_11,"S21.G00.11.004/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_004_CRE_11,"S21.G00.11.004/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_004_CSL_11,"S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_005_CCH_11,"S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_005_CSL_11,"S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.006 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_006_CSL_11,"S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.007 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_007_CSL_11,"S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.015 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_015_CRE_11,"S21.G00.11.015/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.016 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_016_CSL_11,"S21.G00.11.016/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.017 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_017_CCH_11,"S21.G00.11.017/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.022 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_022_CRE_11,"S21.G00.11.022/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.110 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_110_CCH_11,"S21.G00.11.110/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.111 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_111_CCH_11,"S21.G00.11.111/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.112 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_112_CCH_11,"S21.G00.11.112/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.904 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_904_CCH_11,"S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.910 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_910_CCH_11,"S21.G00.11.910/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.001 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_11,"S21.G00.15.001/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_005_CCH_11,"S21.G00.15.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.30.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_30_001_CCH_14,"S21.G00.30.001/CCH-14", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_40")) {
			/* Execute rule [S21.G00.40.029 (SIG-12)] */
			this.execRule(this.ruleS21_G00_40_029_SIG_12,"S21.G00.40.029/SIG-12", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_70")) {
			/* Execute rule [S21.G00.70.013 (CCH-11)] */
			this.execRule(this.ruleS21_G00_70_013_CCH_11,"S21.G00.70.013/CCH-11", blockRuleCtxt, theReportLogger);
		}
		
	}
	/**
	 * Run rules for declaration of type : DSN_SIGNAL_AMORCAGE
	 * @param theReportLogger
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger, final Map<String , Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Execute semantic rules
		for (IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_11")) {
			/* Execute rule [S21.G00.11.001 (CME-11)] */
			this.execRule(this.ruleS21_G00_11_001_CME_11,"S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.003 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_003_CSL_11,"S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_004_CRE_11,"S21.G00.11.004/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_004_CSL_11,"S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_005_CCH_11,"S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_005_CSL_11,"S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.006 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_006_CSL_11,"S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.007 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_007_CSL_11,"S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.110 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_110_CCH_11,"S21.G00.11.110/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.111 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_111_CCH_11,"S21.G00.11.111/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.112 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_112_CCH_11,"S21.G00.11.112/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.904 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_904_CCH_11,"S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.910 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_910_CCH_11,"S21.G00.11.910/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.12.001 (CCH-13)] */
			this.execRule(this.ruleS21_G00_12_001_CCH_13,"S21.G00.12.001/CCH-13", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.001 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_11,"S21.G00.15.001/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_005_CCH_11,"S21.G00.15.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.30.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_30_001_CCH_14,"S21.G00.30.001/CCH-14", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_70")) {
			/* Execute rule [S21.G00.70.013 (CCH-11)] */
			this.execRule(this.ruleS21_G00_70_013_CCH_11,"S21.G00.70.013/CCH-11", blockRuleCtxt, theReportLogger);
		}
		
	}
	/**
	 * Run rules for declaration of type : DSN_SUBSTITUTION
	 * @param theReportLogger
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger, final Map<String , Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Execute semantic rules
		for (IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_11")) {
			/* Execute rule [S21.G00.11.001 (CME-11)] */
			this.execRule(this.ruleS21_G00_11_001_CME_11,"S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.003 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_003_CSL_11,"S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_004_CCH_11,"S21.G00.11.004/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_004_CRE_11,"S21.G00.11.004/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_004_CSL_11,"S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_005_CCH_11,"S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_005_CSL_11,"S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.006 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_006_CSL_11,"S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.007 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_007_CSL_11,"S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.015 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_015_CRE_11,"S21.G00.11.015/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.016 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_016_CSL_11,"S21.G00.11.016/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.017 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_017_CCH_11,"S21.G00.11.017/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.022 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_022_CRE_11,"S21.G00.11.022/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.023 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_023_CRE_11,"S21.G00.11.023/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.110 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_110_CCH_11,"S21.G00.11.110/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.111 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_111_CCH_11,"S21.G00.11.111/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.112 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_112_CCH_11,"S21.G00.11.112/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.904 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_904_CCH_11,"S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.910 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_910_CCH_11,"S21.G00.11.910/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.30.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_30_001_CCH_14,"S21.G00.30.001/CCH-14", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_40")) {
			/* Execute rule [S21.G00.40.029 (SIG-12)] */
			this.execRule(this.ruleS21_G00_40_029_SIG_12,"S21.G00.40.029/SIG-12", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_22")) {
			/* Execute rule [S21.G00.22.002 (CCH-13)] */
			this.execRule(this.ruleS21_G00_22_002_CCH_13,"S21.G00.22.002/CCH-13", blockRuleCtxt, theReportLogger);
		}
		
	}
	/**
	 * Run rules for declaration of type : DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE
	 * @param theReportLogger
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger, final Map<String , Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Execute semantic rules
		for (IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_11")) {
			/* Execute rule [S21.G00.11.001 (CME-11)] */
			this.execRule(this.ruleS21_G00_11_001_CME_11,"S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.003 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_003_CSL_11,"S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_004_CRE_11,"S21.G00.11.004/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_004_CSL_11,"S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_005_CCH_11,"S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_005_CSL_11,"S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.006 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_006_CSL_11,"S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.007 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_007_CSL_11,"S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.110 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_110_CCH_11,"S21.G00.11.110/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.111 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_111_CCH_11,"S21.G00.11.111/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.112 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_112_CCH_11,"S21.G00.11.112/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.904 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_904_CCH_11,"S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.910 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_910_CCH_11,"S21.G00.11.910/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.30.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_30_001_CCH_14,"S21.G00.30.001/CCH-14", blockRuleCtxt, theReportLogger);
		}
	}
	/**
	 * Run rules for declaration of type : DSN_NEANT
	 * @param theReportLogger
	 */
	private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger, final Map<String , Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Execute semantic rules
		for (IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_11")) {
			/* Execute rule [S21.G00.11.001 (CME-11)] */
			this.execRule(this.ruleS21_G00_11_001_CME_11,"S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.003 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_003_CSL_11,"S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_004_CCH_11,"S21.G00.11.004/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_004_CRE_11,"S21.G00.11.004/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_004_CSL_11,"S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_005_CCH_11,"S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_005_CSL_11,"S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.006 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_006_CSL_11,"S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.007 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_007_CSL_11,"S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.015 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_015_CRE_11,"S21.G00.11.015/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.016 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_016_CSL_11,"S21.G00.11.016/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.017 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_017_CCH_11,"S21.G00.11.017/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.022 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_022_CRE_11,"S21.G00.11.022/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.023 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_023_CRE_11,"S21.G00.11.023/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.110 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_110_CCH_11,"S21.G00.11.110/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.111 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_111_CCH_11,"S21.G00.11.111/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.112 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_112_CCH_11,"S21.G00.11.112/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.904 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_904_CCH_11,"S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.910 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_910_CCH_11,"S21.G00.11.910/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.001 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_11,"S21.G00.15.001/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_005_CCH_11,"S21.G00.15.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.82.002 (CCH-22)] */
			this.execRule(this.ruleS21_G00_82_002_CCH_22,"S21.G00.82.002/CCH-22", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.82.002 (CCH-24)] */
			this.execRule(this.ruleS21_G00_82_002_CCH_24,"S21.G00.82.002/CCH-24", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_15")) {
			/* Execute rule [S21.G00.15.001 (CCH-13)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_13,"S21.G00.15.001/CCH-13", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_14,"S21.G00.15.001/CCH-14", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_82")) {
			/* Execute rule [S21.G00.82.002 (CCH-14)] */
			this.execRule(this.ruleS21_G00_82_002_CCH_14,"S21.G00.82.002/CCH-14", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.82.005 (CCH-14)] */
			this.execRule(this.ruleS21_G00_82_005_CCH_14,"S21.G00.82.005/CCH-14", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_20")) {
			/* Execute rule [S21.G00.20.001 (CCH-13)] */
			this.execRule(this.ruleS21_G00_20_001_CCH_13,"S21.G00.20.001/CCH-13", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.20.002 (CCH-12)] */
			this.execRule(this.ruleS21_G00_20_002_CCH_12,"S21.G00.20.002/CCH-12", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.55.003 (CCH-11)] */
			this.execRule(this.ruleS21_G00_55_003_CCH_11,"S21.G00.55.003/CCH-11", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_22")) {
			/* Execute rule [S21.G00.22.002 (CCH-13)] */
			this.execRule(this.ruleS21_G00_22_002_CCH_13,"S21.G00.22.002/CCH-13", blockRuleCtxt, theReportLogger);
		}
		
	}
	/**
	 * Run all rules without considering the declaration type
	 * @param theReportLogger
	 */
	private void executeAllRules(final IReportLogger theReportLogger, final Map<String , Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Execute semantic rules
		for (IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_11")) {
			/* Execute rule [S21.G00.11.001 (CME-11)] */
			this.execRule(this.ruleS21_G00_11_001_CME_11,"S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.003 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_003_CSL_11,"S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_004_CCH_11,"S21.G00.11.004/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_004_CRE_11,"S21.G00.11.004/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.004 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_004_CSL_11,"S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_005_CCH_11,"S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.005 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_005_CSL_11,"S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.006 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_006_CSL_11,"S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.007 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_007_CSL_11,"S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.015 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_015_CRE_11,"S21.G00.11.015/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.016 (CSL-11)] */
			this.execRule(this.ruleS21_G00_11_016_CSL_11,"S21.G00.11.016/CSL-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.017 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_017_CCH_11,"S21.G00.11.017/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.022 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_022_CRE_11,"S21.G00.11.022/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.023 (CRE-11)] */
			this.execRule(this.ruleS21_G00_11_023_CRE_11,"S21.G00.11.023/CRE-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.110 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_110_CCH_11,"S21.G00.11.110/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.111 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_111_CCH_11,"S21.G00.11.111/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.112 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_112_CCH_11,"S21.G00.11.112/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.904 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_904_CCH_11,"S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.11.910 (CCH-11)] */
			this.execRule(this.ruleS21_G00_11_910_CCH_11,"S21.G00.11.910/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.12.001 (CCH-13)] */
			this.execRule(this.ruleS21_G00_12_001_CCH_13,"S21.G00.12.001/CCH-13", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.001 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_11,"S21.G00.15.001/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.005 (CCH-11)] */
			this.execRule(this.ruleS21_G00_15_005_CCH_11,"S21.G00.15.005/CCH-11", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.30.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_30_001_CCH_14,"S21.G00.30.001/CCH-14", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.82.002 (CCH-22)] */
			this.execRule(this.ruleS21_G00_82_002_CCH_22,"S21.G00.82.002/CCH-22", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.82.002 (CCH-24)] */
			this.execRule(this.ruleS21_G00_82_002_CCH_24,"S21.G00.82.002/CCH-24", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_15")) {
			/* Execute rule [S21.G00.15.001 (CCH-13)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_13,"S21.G00.15.001/CCH-13", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.15.001 (CCH-14)] */
			this.execRule(this.ruleS21_G00_15_001_CCH_14,"S21.G00.15.001/CCH-14", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_82")) {
			/* Execute rule [S21.G00.82.002 (CCH-14)] */
			this.execRule(this.ruleS21_G00_82_002_CCH_14,"S21.G00.82.002/CCH-14", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.82.005 (CCH-14)] */
			this.execRule(this.ruleS21_G00_82_005_CCH_14,"S21.G00.82.005/CCH-14", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_40")) {
			/* Execute rule [S21.G00.40.029 (SIG-12)] */
			this.execRule(this.ruleS21_G00_40_029_SIG_12,"S21.G00.40.029/SIG-12", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_20")) {
			/* Execute rule [S21.G00.20.001 (CCH-13)] */
			this.execRule(this.ruleS21_G00_20_001_CCH_13,"S21.G00.20.001/CCH-13", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.20.002 (CCH-12)] */
			this.execRule(this.ruleS21_G00_20_002_CCH_12,"S21.G00.20.002/CCH-12", blockRuleCtxt, theReportLogger);
			/* Execute rule [S21.G00.55.003 (CCH-11)] */
			this.execRule(this.ruleS21_G00_55_003_CCH_11,"S21.G00.55.003/CCH-11", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_22")) {
			/* Execute rule [S21.G00.22.002 (CCH-13)] */
			this.execRule(this.ruleS21_G00_22_002_CCH_13,"S21.G00.22.002/CCH-13", blockRuleCtxt, theReportLogger);
		}
		//Execute context-specific semantic rules
		for (final IMessageBlock blockRuleCtxt:msgBlockList.get("S21_G00_70")) {
			/* Execute rule [S21.G00.70.013 (CCH-11)] */
			this.execRule(this.ruleS21_G00_70_013_CCH_11,"S21.G00.70.013/CCH-11", blockRuleCtxt, theReportLogger);
		}
		
	}
	/**
	 * Run the rule on the given block, log any unexpected exception and report the result.
	 * 
	 * @param rule The rule to run
	 * @param messageBlock The block the rule is run on
	 * @param reportLogger
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
		// The result stays null when the rule throws. reportResult then ignores it, so a crashing
		// rule adds no anomaly to the report and the next rule still runs. Only Exception is
		// caught; an Error thrown by a rule escapes.
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		} catch (final Exception e) {
			this.LOGGER.error(new StringBuilder().append("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());

			// The cause is logged one level deep only. The check against e itself keeps a
			// self-referencing cause from being printed twice.
			if ((e.getCause() != null) && (e.getCause() != e)) {
				this.LOGGER.error(new StringBuilder().append(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}

			// Passing e as the last argument makes SLF4J log its stack trace along with the
			// message.
			this.LOGGER.warn(new StringBuilder().append("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
		}

		this.reportResult(result, reportLogger);
	}

	/**
	 * Only a result whose value is Boolean false is sent to the report logger; true and null
	 * results are dropped. The cast assumes every rule returns a Boolean: another type throws
	 * ClassCastException, and a null value throws NullPointerException on unboxing. Neither is
	 * caught by checkRule, because its try block covers only rule.run.
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					// A TooManyAnomaliesException raised by the report logger is the only
					// exception converted here; any other exception from logResult propagates
					// unchanged.
					reportLogger.logResult(result);
				} catch (final TooManyAnomaliesException e) {
					// This is the one way the report logger stops validation. The
					// TreeProcessingException leaves runRules at once. The remaining rules are
					// skipped, and so are the later field erasures in the unloading branch, so the
					// block is left partly unloaded.
					throw new TreeProcessingException(e);
				}
			}
		}
	}
	// Runs the rule unless the inhibition properties mark [ruleFullId] as inactive
	private void execRule(final IRule rule,final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
		// A rule is skipped only when the inhibition properties exist, hold an entry under
		// ruleFullId, and that entry equals the INACTIVE literal ignoring case. Any other value
		// runs the rule, including a missing key or another criticity. The key is the dotted id
		// with a slash, e.g. "S21.G00.11.004/CSL-11", not the underscored field name.
		// Properties.get reads only the table itself, so entries placed in a defaults Properties
		// object are not seen here.
		if (this.ruleInhibitionProperties == null || (this.ruleInhibitionProperties.get(ruleFullId)==null)||!RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			this.checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * The same field index is erased on every block of the list, in iteration order. An empty list
	 * does nothing; a null list throws NullPointerException.
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt,final int fieldToClean) {
		for (final Iterator<IMessageBlock> iterator = blockIt.iterator();iterator.hasNext();) {
			final IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
