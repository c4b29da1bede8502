/*
 * Checks the declared period of an S21.G00.78 block (78.002 to 78.003) against the contracts held
 * under its grandparent block in the message tree. run takes the S21.G00.78 block and reads its
 * own fields once. It climbs two parents to reach the S21.G00.40 contracts and five parents to
 * reach S20.G00.05. It then tests each S21.G00.70 affiliation of each contract through the small
 * ...From helpers, which re-read single fields of that contract or affiliation. Under the guard in
 * run (78.001 is "31", the affiliation's 70.012 equals 78.005, plus further conditions), the
 * period must lie between the contract's 40.001 date and either its 62.001 date or the last day of
 * the S20.G00.05.005 month. A failed test yields a RuleFailure anchored on 78.003, or on a
 * placeholder field at the block's first line when 78.003 is missing.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Holds only descriptions resolved once in the constructor; run reads them but writes no field, so
 * nothing carries over from one evaluated block to the next.
 */
@SuppressWarnings("all")
public class RuleS21_G00_78_003_SIG_17 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	/**
	 * Block description of S21.G00.78, the kind of block run expects as its argument.
	 */
	private final BlockDescription context;
	/**
	 * Field description of 78.003; run uses its full qualified id to build a placeholder field
	 * when the block has no 78.003 to attach a failure to.
	 */
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identifier returned by getUniqueId; getCode returns the textual code instead.
	 */
	public static final int ID = 492;
	/**
	 * Failure text; run passes the same literal text to each RuleFailure rather than this
	 * constant, so a wording change has to be made in all three places.
	 */
	public static final String MESSAGE = "Vous avez déclaré une période de rattachement pour une base assujettie de code \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\" non cohérente avec la période d'activité couverte par le contrat de travail auquel se rattache l'affiliation prévoyance associée à cette base assujettie ou pour lequel la rubrique «\u202fAffiliation prévoyance applicable à plusieurs contrats - S21.G00.70.016 » n’est pas présente. Ceci n'est pas admis.";
	/**
	 * Obtained through getFieldDescription with "S20.G00.05", the topmost block run reaches by
	 * climbing parents; returned by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	  
	public RuleS21_G00_78_003_SIG_17(final StandardAccessor modelAccessor) {

		// Descriptions are looked up by dotted code, while the helpers below address fields and
		// child lists by integer position; both must refer to the same model layout.
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// Fixed at NOT_BLOCKING whatever the input, and returned unchanged by getCriticity.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	
	/**
	 * Same value as the ID constant.
	 */
	public int getUniqueId() {
		 return ID;
	}

	
	public BlockDescription getContext() {
		return context;
	}


	public FieldDescription getSubject() {
		return subject;
	}


	/**
	 * Returns the date at position 2 of the block, or null when the block is null, the position is
	 * empty, or the value is not an IMessageFieldDate; run treats null as the sign to build a
	 * placeholder subject.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_78_003 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldDate> s21_G00_78_003Stream = ctxtStream
				.map(b -> b.getField(2))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);
		return s21_G00_78_003;
	}


	/**
	 * A missing field has no line of its own, so the placeholder subject is placed at the block's
	 * first line.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}


	/**
	 * Start date of one contract, at position 0 of an S21.G00.40 block, or null when it is absent
	 * or not a date. The predicate in run calls this several times per affiliation, and each call
	 * re-reads the block.
	 */
	private IMessageFieldDate s21_G00_40_001From(IMessageBlock ctxt) {
		IMessageFieldDate s21_G00_40_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldDate> s21_G00_40_001Stream = ctxtStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		s21_G00_40_001 = s21_G00_40_001Stream.findFirst().orElse(null);
		return s21_G00_40_001;
	}


	/**
	 * Position 6 of a contract block as text; the predicate skips the date checks for contracts
	 * where it equals "03".
	 */
	private IMessageFieldAlphanum s21_G00_40_007From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_007 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream
				.map(b -> b.getField(6))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
		return s21_G00_40_007;
	}


	/**
	 * Walks child list 3 of the contract and returns the date at position 0 of the first child
	 * that has one. Later children are ignored, so at most one S21.G00.62 date per contract is
	 * considered.
	 */
	private IMessageFieldDate s21_G00_62_001From(IMessageBlock ctxt) {
		IMessageFieldDate s21_G00_62_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_62Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageFieldDate> s21_G00_62_001Stream = _s21_G00_62Stream
				.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		s21_G00_62_001 = s21_G00_62_001Stream.findFirst().orElse(null);
		return s21_G00_62_001;
	}


	/**
	 * Same walk as the previous helper, but reads position 1 as text. When the first child lacks a
	 * date, this value can come from a different child block than the 62.001 date.
	 */
	private IMessageFieldAlphanum s21_G00_62_002From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_62_002 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_62Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = _s21_G00_62Stream
				.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
		return s21_G00_62_002;
	}


	/**
	 * Collects child list 6 of a contract (its S21.G00.70 affiliations) into a list. The list is
	 * empty when the contract is null or has none, and the inner test then runs over nothing.
	 */
	private Iterable<IMessageBlock> s21_G00_70From(IMessageBlock ctxt) {
		Iterable<IMessageBlock> s21_G00_70 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> s21_G00_70Stream = ctxtStream == null ? Stream.empty() : ctxtStream
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());
		return s21_G00_70;
	}


	/**
	 * Position 7 of an affiliation as text, compared with 78.005 to decide whether the affiliation
	 * belongs to this S21.G00.78 block. Positions are not the field number minus one (7 here, 11
	 * for 70.016), so they cannot be derived from the codes alone.
	 */
	private IMessageFieldAlphanum s21_G00_70_012From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_70_012 = null;
		// parent is S21_G00_70 
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> s21_G00_70_012Stream = ctxtStream
				.map(b -> b.getField(7))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_70_012 = s21_G00_70_012Stream.findFirst().orElse(null);
		return s21_G00_70_012;
	}


	/**
	 * Position 11 of an affiliation as text; when it is present, the affiliation passes without
	 * any date check.
	 */
	private IMessageFieldAlphanum s21_G00_70_016From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_70_016 = null;
		// parent is S21_G00_70 
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> s21_G00_70_016Stream = ctxtStream
				.map(b -> b.getField(11))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_70_016 = s21_G00_70_016Stream.findFirst().orElse(null);
		return s21_G00_70_016;
	}



	/**
	 * Evaluates the rule for one S21.G00.78 block. Each value is read through its own fresh stream
	 * built from ctxt, because a Java stream can be consumed only once. Block-level values are
	 * read once up front; contract and affiliation values are read inside the predicate.
	 */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// S21_G00_40 is an iterator
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		// Two getParent steps lead from the S21.G00.78 block to the block whose child list 2 holds
		// the contracts. A missing parent drops out of the stream, which leaves the contract list
		// empty.
		Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> s21_G00_40Stream = _s21_G00_30Stream == null ? Stream.empty() : _s21_G00_30Stream
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		// Holds every contract under that grandparent, not only one, and each of them is tested
		// below.
		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream1
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream1 == null ? Stream.empty() : _s21_G00_30Stream1
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageBlock> s21_G00_70Stream = _s21_G00_40Stream
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Iterable<IMessageBlock> s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		// 78.001 at position 0; the date checks apply only when it equals "31".
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream2
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream2 = ctxtStream3
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_40Stream1 = _s21_G00_30Stream2 == null ? Stream.empty() : _s21_G00_30Stream2
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_70Stream = _s21_G00_40Stream1
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_70_012Stream = _s21_G00_70Stream
				.map(b -> b.getField(7))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> s21_G00_70_012 = s21_G00_70_012Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> s21_G00_78_005Stream = ctxtStream4
				.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		// 78.005 at position 4, the key matched against each affiliation's 70.012.
		IMessageFieldAlphanum s21_G00_78_005 = s21_G00_78_005Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldDate> s21_G00_78_002Stream = ctxtStream5
				.map(b -> b.getField(1))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		// 78.002 at position 1, the start of the declared period and the first date checked
		// against each contract's bounds.
		IMessageFieldDate s21_G00_78_002 = s21_G00_78_002Stream.findFirst().orElse(null);
		// root is the subject
		Stream<IMessageBlock> ctxtStream6 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldDate> s21_G00_78_003Stream = ctxtStream6
				.map(b -> b.getField(2))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		// 78.003 at position 2, the end of the declared period and the subject of the rule.
		IMessageFieldDate s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream7 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream3 = ctxtStream7
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_30Stream3 = _s21_G00_50Stream3
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_40Stream2 = _s21_G00_30Stream3 == null ? Stream.empty() : _s21_G00_30Stream3
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _s21_G00_40Stream2
				.map(b -> b.getField(6))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream8 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream4 = ctxtStream8
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_30Stream4 = _s21_G00_50Stream4
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_40Stream3 = _s21_G00_30Stream4 == null ? Stream.empty() : _s21_G00_30Stream4
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_70Stream1 = _s21_G00_40Stream3
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_70_016Stream = _s21_G00_70Stream1
				.map(b -> b.getField(11))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> s21_G00_70_016 = s21_G00_70_016Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream9 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream5 = ctxtStream9
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_30Stream5 = _s21_G00_50Stream5
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_40Stream4 = _s21_G00_30Stream5 == null ? Stream.empty() : _s21_G00_30Stream5
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_62Stream = _s21_G00_40Stream4
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageFieldDate> s21_G00_62_001Stream = _s21_G00_62Stream
				.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		Iterable<IMessageFieldDate> s21_G00_62_001 = s21_G00_62_001Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream10 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream6 = ctxtStream10
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_30Stream6 = _s21_G00_50Stream6
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_40Stream5 = _s21_G00_30Stream6 == null ? Stream.empty() : _s21_G00_30Stream6
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_62Stream1 = _s21_G00_40Stream5
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = _s21_G00_62Stream1
				.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> s21_G00_62_002 = s21_G00_62_002Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream11 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream7 = ctxtStream11
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_30Stream7 = _s21_G00_50Stream7
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_40Stream6 = _s21_G00_30Stream7 == null ? Stream.empty() : _s21_G00_30Stream7
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageFieldDate> s21_G00_40_001Stream = _s21_G00_40Stream6
				.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		Iterable<IMessageFieldDate> s21_G00_40_001 = s21_G00_40_001Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream12 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream8 = ctxtStream12
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_30Stream8 = _s21_G00_50Stream8
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		// Beyond the two parents above, three more getParent steps reach S20.G00.05; if any link
		// in the chain is missing, the date read below is null.
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream8
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);

		// Position 4 of S20.G00.05 as a date; the last day of its month is the upper bound in the
		// second check.
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream
				.map(b -> b.getField(4))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		// Overwritten by the nested test; true means every checked affiliation of every contract
		// passed.
		Boolean result = false;

		// Outer test over contracts: it applies the inner affiliation test to each contract in the
		// list built above.
		result = Operators.every(s21_G00_40, new Predicate<IMessageBlock>() {
			@Override
			public boolean test(IMessageBlock contrat)
			{
				// Inner test over this contract's affiliations. An affiliation that fails the
				// guard below (78.001 not "31", 70.012 different from 78.005, a period date
				// absent, 40.007 equal to "03", or 70.016 present) passes through the ternary's
				// true branch.
				boolean result = Operators.every(s21_G00_70From(contrat), new Predicate<IMessageBlock>() {
					@Override
					public boolean test(IMessageBlock aff)
					{
						// Precedence makes this guard ? (first && second) : true. The first check
						// passes when 62.001 is absent, 62.002 equals "099", any of 78.002,
						// 40.001, 78.003 or 62.001 is empty, or both period dates lie within
						// 40.001 to 62.001 inclusive. The second passes when 62.001 is present
						// with 62.002 other than "099", any of 78.002, 78.003, S20.G00.05.005 or
						// 40.001 is empty, or both period dates lie within 40.001 to the last day
						// of the S20.G00.05.005 month.
						boolean result = BuiltinFunctions.isPresent(s21_G00_78_001) && Operators.eq(s21_G00_78_001, "31")
								&& Operators.eq(s21_G00_70_012From(aff), s21_G00_78_005)
								&& BuiltinFunctions.isPresent(s21_G00_78_002)  
								&& BuiltinFunctions.isPresent(s21_G00_78_003)
								&& !Operators.eq(s21_G00_40_007From(contrat), "03")
								&& !BuiltinFunctions.isPresent(s21_G00_70_016From(aff)) ? (
								!BuiltinFunctions.isPresent(s21_G00_62_001From(contrat)) 
								|| !Operators.neq(s21_G00_62_002From(contrat),"099")
								|| !ExternalFunctions.notEmptyDate(s21_G00_78_002 == null? null : s21_G00_78_002) 
								|| !ExternalFunctions.notEmptyDate(s21_G00_40_001From(contrat) == null ? null : s21_G00_40_001From(contrat) ) 
								|| !ExternalFunctions.notEmptyDate(s21_G00_78_003 == null? null : s21_G00_78_003) 
								|| !ExternalFunctions.notEmptyDate(s21_G00_62_001From(contrat) == null ? null :  s21_G00_62_001From(contrat))
								|| (Operators.ge(s21_G00_78_002, s21_G00_40_001From(contrat))
								&& Operators.le(s21_G00_78_002, s21_G00_62_001From(contrat)) 
								&& Operators.ge(s21_G00_78_003, s21_G00_40_001From(contrat)) 
								&& Operators.le(s21_G00_78_003, s21_G00_62_001From(contrat)))) && (
								(	!BuiltinFunctions.isAbsent(s21_G00_62_001From(contrat)) && !Operators.eq(s21_G00_62_002From(contrat), "099")   
								|| !ExternalFunctions.notEmptyDate(s21_G00_78_002 == null ? null : s21_G00_78_002) 
								|| !ExternalFunctions.notEmptyDate(s21_G00_78_003 == null ? null : s21_G00_78_003)
								|| !ExternalFunctions.notEmptyDate(s20_G00_05_005 == null ? null : s20_G00_05_005) 
								|| !ExternalFunctions.notEmptyDate(s21_G00_40_001From(contrat) == null ? null : s21_G00_40_001From(contrat))
								|| (Operators.ge(s21_G00_78_002, s21_G00_40_001From(contrat)) 
								&& Operators.le(s21_G00_78_002, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005)) 
								&& Operators.ge(s21_G00_78_003, s21_G00_40_001From(contrat)) 
								&& Operators.le(s21_G00_78_003, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005)) ) )) : true;
						// Example: 40.001 is day 10, there is no 62.001, and the S20.G00.05.005
						// month ends on day 30. A period from day 5 to day 20 fails the second
						// check because 78.002 falls before 40.001. A period from day 12 to day 30
						// passes both checks.
						return result;
					}
				});
				return result;
			}}
				);

		// A success needs no subject; on failure, the branches below choose what the failure
		// points at.
		if(result)
		{
			ruleResult = IRule.SUCCESS;
		} 
		else if (getSubject(context) == null) 
		{
			// 78.003 is missing, so a field with a null value is built from the subject's full
			// qualified id and located at the block's first line, giving the failure a place to
			// point at.
			final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject()
					.getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

			ruleResult = new RuleFailure(this, subject, context,"Vous avez déclaré une période de rattachement pour une base assujettie de code \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\" non cohérente avec la période d'activité couverte par le contrat de travail auquel se rattache l'affiliation prévoyance associée à cette base assujettie ou pour lequel la rubrique «\u202fAffiliation prévoyance applicable à plusieurs contrats - S21.G00.70.016 » n’est pas présente. Ceci n'est pas admis.");
		} 
		else 
		{
			// 78.003 exists, so the failure is anchored on the real field read from the block.
			ruleResult = new RuleFailure(this, getSubject(context), context,"Vous avez déclaré une période de rattachement pour une base assujettie de code \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\" non cohérente avec la période d'activité couverte par le contrat de travail auquel se rattache l'affiliation prévoyance associée à cette base assujettie ou pour lequel la rubrique «\u202fAffiliation prévoyance applicable à plusieurs contrats - S21.G00.70.016 » n’est pas présente. Ceci n'est pas admis.");
		}
		return ruleResult;
	}



	@Override
	public RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}
	
	
	/**
	 * Textual rule code made of the subject field code and the rule label; distinct from the
	 * numeric ID.
	 */
	@Override
	public String getCode() {
		return "S21.G00.78.003/SIG-17";
	}

	/**
	 * Any call throws UnsupportedOperationException, so callers cannot use this rule to list the
	 * fields it reads.
	 */
	public List<FieldDescription> getUsedData()
	{
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	
	/**
	 * Returns the S20.G00.05 description, matching the highest block run reaches through its chain
	 * of getParent calls.
	 */
	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}
}
