/*
 * Implements one blocking validation rule that is run against a single message block. run reads
 * field 0 of the block three parents up; when that flag is present and equals "01", run gathers
 * every grandchild block reached through child list 2 and then child list 6, and tests each
 * ordered pair of distinct grandchildren. A pair passes if their field 7 values differ. If those
 * values are equal, the pair must also meet an "03" or code-list condition on their parents, and
 * must agree on fields 8, 0 and 1 of the grandchildren and fields 1, 2, 7 and 15 of their parents.
 * The small ...From helpers each fetch one alphanumeric field for that test, returning null when
 * it is absent. On failure run returns a RuleFailure that points at the first field 7 value found
 * under the context, or at an empty field placed on the context's first line.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * All fields are final and set in the constructor, and run works only on locals and the block
 * passed in. One instance therefore keeps no state of its own between calls to run.
 */
public class RuleS21_G00_70_012_CCH_11 implements IRuleWithId, StructureConstants {

	/**
	 * Always BLOCKING, and handed out by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Block description looked up once by the id "S21.G00.30" and returned by getContext.
	 */
	private final BlockDescription context;
	/**
	 * Field description for "S21.G00.70.012". Its full qualified id is what names the empty field
	 * that run builds when it finds no real value to blame.
	 */
	private final FieldDescription subject;
	/**
	 * Used only on the failure path, to create a field with a null value and a line-based
	 * location.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Returned by getUniqueId.
	 */
	public final static int ID = 462;
	/**
	 * Fixed user-facing text, in French, attached to every RuleFailure that run returns. It is
	 * passed on unchanged.
	 */
	public final static String MESSAGE = "Vous avez renseigné plusieurs fois un même identifiant technique d'affiliation pour un même salarié alors que la rubrique \"Nature du contrat - S21.G00.40.007\" est déclarée avec une valeur différente de \"03 - Contrat de mission\" ou que la rubrique \"Code profession et catégorie socioprofessionnelle (PCS-ESE) - S21.G00.40.004\" est différente de \"352a\", \"353b\", \"353c\", \"354b\", \"354c\", \"354e\", \"354f\", \"465b\" ou \"637c\". Toutes les rubriques \"Identifiant technique d'adhésion - S21.G00.70.013\" n'identifient pas une même et unique adhésion, les rubriques \"Code option - S21.G00.70.004\" et \"Code population - S21.G00.70.005\" ne sont pas identiques pour chacune des affiliations et les caractéristiques des contrats ne sont pas identiques aux rubriques suivantes : \"Statut conventionnel - S21.G00.40.002\", \"statut catégoriel - S21.G00.40.003\", \"dispositif de politique publique - S21.G00.40.008\" et \"convention collective - S21.G00.40.017\". Ceci n'est pas admis.";
	/**
	 * Looked up with getFieldDescription for the id "S20.G00.05" and only returned by
	 * getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Every description is resolved once, here, from the accessor and stored as returned, with no
	 * null check.
	 */
	public RuleS21_G00_70_012_CCH_11(final StandardAccessor modelAccessor) {
				this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.70.012");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// Criticity does not depend on the accessor or on any input.
		this.ruleCriticity = RuleCriticity.BLOCKING;
			}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

		/**
		 * Walks from ctxt into child list 2, then into child list 6 of each of those blocks, and
		 * keeps each grandchild's field 7 when it is alphanumeric. It gives an empty sequence for
		 * a null ctxt.
		 */
		private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock ctxt) {
		Iterable<IMessageFieldAlphanum> s21_G00_70_012 = null;
		Stream<IMessageBlock> _s21_G00_40Stream;
		Stream<IMessageBlock> _s21_G00_70Stream;
		Stream<IMessageFieldAlphanum> s21_G00_70_012Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Null entries inside each child list are dropped before the next level is read.
		_s21_G00_40Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		_s21_G00_70Stream = _s21_G00_40Stream.map(b->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		s21_G00_70_012Stream = _s21_G00_70Stream.map(b->b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		// The Iterable wraps this one stream, so only its first iterator() call can be used. A
		// caller that needs the values again must call getSubject again.
		s21_G00_70_012 = s21_G00_70_012Stream::iterator;
		return s21_G00_70_012;
	}
	
	/**
	 * Gives the line where an empty failure field is placed, which is the first line of the
	 * context block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock ctxt) {
		int lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
						return lineNumber;
	}
	/**
	 * Returns field 1 of the given block's parent, or null when the block, its parent or an
	 * alphanumeric field at that index is missing. The pair test in run calls it with grandchild
	 * blocks.
	 */
	private IMessageFieldAlphanum s21_G00_40_002From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_002 = null;
		Stream<IMessageBlock> _s21_G00_40Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_002Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		_s21_G00_40Stream = ctxtStream.map(b->b.getParent()).filter(Objects::nonNull);
		s21_G00_40_002Stream = _s21_G00_40Stream.map(b->b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		// The stream holds at most one element, so findFirst simply turns "nothing there" into
		// null.
		s21_G00_40_002 = (IMessageFieldAlphanum) s21_G00_40_002Stream.findFirst().orElse(null);
		return s21_G00_40_002;
	}

	/**
	 * Same pattern as s21_G00_40_002From, reading field 2 of the parent block.
	 */
	private IMessageFieldAlphanum s21_G00_40_003From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_003 = null;
		Stream<IMessageBlock> _s21_G00_40Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_003Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		_s21_G00_40Stream = ctxtStream.map(b->b.getParent()).filter(Objects::nonNull);
		s21_G00_40_003Stream = _s21_G00_40Stream.map(b->b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_40_003 = (IMessageFieldAlphanum) s21_G00_40_003Stream.findFirst().orElse(null);
		return s21_G00_40_003;
	}

	/**
	 * Reads field 3 of the parent. The pair test checks it against the nine-code list.
	 */
	private IMessageFieldAlphanum s21_G00_40_004From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_004 = null;
		Stream<IMessageBlock> _s21_G00_40Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_004Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		_s21_G00_40Stream = ctxtStream.map(b->b.getParent()).filter(Objects::nonNull);
		s21_G00_40_004Stream = _s21_G00_40Stream.map(b->b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_40_004 = (IMessageFieldAlphanum) s21_G00_40_004Stream.findFirst().orElse(null);
		return s21_G00_40_004;
	}

	/**
	 * Reads field 6 of the parent. The pair test compares it with "03".
	 */
	private IMessageFieldAlphanum s21_G00_40_007From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_007 = null;
		Stream<IMessageBlock> _s21_G00_40Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_007Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		_s21_G00_40Stream = ctxtStream.map(b->b.getParent()).filter(Objects::nonNull);
		s21_G00_40_007Stream = _s21_G00_40Stream.map(b->b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_40_007 = (IMessageFieldAlphanum) s21_G00_40_007Stream.findFirst().orElse(null);
		return s21_G00_40_007;
	}

	/**
	 * Same pattern, reading field 7 of the parent block.
	 */
	private IMessageFieldAlphanum s21_G00_40_008From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_008 = null;
		Stream<IMessageBlock> _s21_G00_40Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_008Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		_s21_G00_40Stream = ctxtStream.map(b->b.getParent()).filter(Objects::nonNull);
		s21_G00_40_008Stream = _s21_G00_40Stream.map(b->b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_40_008 = (IMessageFieldAlphanum) s21_G00_40_008Stream.findFirst().orElse(null);
		return s21_G00_40_008;
	}

	/**
	 * Same pattern, reading field 15 of the parent block.
	 */
	private IMessageFieldAlphanum s21_G00_40_017From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_017 = null;
		Stream<IMessageBlock> _s21_G00_40Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_017Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		_s21_G00_40Stream = ctxtStream.map(b->b.getParent()).filter(Objects::nonNull);
		s21_G00_40_017Stream = _s21_G00_40Stream.map(b->b.getField(15)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_40_017 = (IMessageFieldAlphanum) s21_G00_40_017Stream.findFirst().orElse(null);
		return s21_G00_40_017;
	}

	/**
	 * Unlike the parent readers above, this one reads field 0 of the block itself and returns null
	 * when the field is absent or not alphanumeric.
	 */
	private IMessageFieldAlphanum s21_G00_70_004From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_70_004 = null;
		Stream<IMessageFieldAlphanum> s21_G00_70_004Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_70_004Stream = ctxtStream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_70_004 = (IMessageFieldAlphanum) s21_G00_70_004Stream.findFirst().orElse(null);
		return s21_G00_70_004;
	}

	/**
	 * Reads field 1 of the block itself.
	 */
	private IMessageFieldAlphanum s21_G00_70_005From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_70_005 = null;
		Stream<IMessageFieldAlphanum> s21_G00_70_005Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_70_005Stream = ctxtStream.map(b->b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_70_005 = (IMessageFieldAlphanum) s21_G00_70_005Stream.findFirst().orElse(null);
		return s21_G00_70_005;
	}

	/**
	 * Reads field 7 of the block itself. It holds the value whose repetition across grandchildren
	 * triggers the full comparison.
	 */
	private IMessageFieldAlphanum s21_G00_70_012From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_70_012 = null;
		Stream<IMessageFieldAlphanum> s21_G00_70_012Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_70_012Stream = ctxtStream.map(b->b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_70_012 = (IMessageFieldAlphanum) s21_G00_70_012Stream.findFirst().orElse(null);
		return s21_G00_70_012;
	}

	/**
	 * Reads field 8 of the block itself. When field 7 matches, this value must match too.
	 */
	private IMessageFieldAlphanum s21_G00_70_013From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_70_013 = null;
		Stream<IMessageFieldAlphanum> s21_G00_70_013Stream;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_70_013Stream = ctxtStream.map(b->b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_70_013 = (IMessageFieldAlphanum) s21_G00_70_013Stream.findFirst().orElse(null);
		return s21_G00_70_013;
	}

	/**
	 * Run the rule.
	 * @param context an initial context used to access the fields of the rule
	 * @return an IRuleResult indicating the result of the rule
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IRuleResult ruleResult = null;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> _s21_G00_11Stream;
		Stream<IMessageBlock> _s21_G00_06Stream;
		Stream<IMessageBlock> _s20_G00_05Stream;
		Stream<IMessageBlock> ctxtStream;
		Stream<IMessageBlock> s21_G00_70Stream;
		Stream<IMessageFieldAlphanum> s21_G00_70_012Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_007Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_004Stream;
		Stream<IMessageFieldAlphanum> s21_G00_70_013Stream;
		Stream<IMessageFieldAlphanum> s21_G00_70_004Stream;
		Stream<IMessageFieldAlphanum> s21_G00_70_005Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_002Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_003Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_008Stream;
		Stream<IMessageFieldAlphanum> s21_G00_40_017Stream;
				// Climbs three parents from the context to read the flag in field 0. If any level
				// is missing the flag is null, and the rule passes without comparing anything.
				ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		_s21_G00_11Stream = ctxtStream.map(b->b.getParent()).filter(Objects::nonNull);
		_s21_G00_06Stream = _s21_G00_11Stream.map(b->b.getParent()).filter(Objects::nonNull);
		_s20_G00_05Stream = _s21_G00_06Stream.map(b->b.getParent()).filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_001 = (IMessageFieldAlphanum) _s20_G00_05Stream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
				ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// The grandchildren are collected into a list because Operators.every walks them once in
		// the outer loop and again in the inner loop, and a stream could not be read twice.
		s21_G00_70Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());
		// Each gathering below starts from a fresh single-element stream, since a Stream can be
		// consumed only once.
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_70_012Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_70_012 = s21_G00_70_012Stream.collect(Collectors.toList());
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_40_007Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_40_004Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_004 = s21_G00_40_004Stream.collect(Collectors.toList());
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_70_013Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_70_013 = s21_G00_70_013Stream.collect(Collectors.toList());
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_70_004Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_70_004 = s21_G00_70_004Stream.collect(Collectors.toList());
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_70_005Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_70_005 = s21_G00_70_005Stream.collect(Collectors.toList());
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_40_002Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_002 = s21_G00_40_002Stream.collect(Collectors.toList());
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_40_003Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_003 = s21_G00_40_003Stream.collect(Collectors.toList());
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_40_008Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_008 = s21_G00_40_008Stream.collect(Collectors.toList());
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_40_017Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).map(b->b.getField(15)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_017 = s21_G00_40_017Stream.collect(Collectors.toList());
		
		// When the flag is absent or not "01", result stays true and the rule succeeds.
		Boolean result = false;
				result = BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.eq((IMessageField) s20_G00_05_001, "01")
				? Operators.every(s21_G00_70,new Predicate<IMessageBlock>(){
	// For each first block, every second block must pass the inner test. With n grandchildren that
	// is n times n checks, and each unordered pair is tested in both orders.
	@Override
	public boolean test(IMessageBlock first){
				// Skipping first==second compares by reference, so the same block is never matched
				// against itself. Two distinct blocks with identical content are still compared.
				boolean result = Operators.every(s21_G00_70,new Predicate<IMessageBlock>(){
	@Override
	public boolean test(IMessageBlock second){
			// Since && binds tighter than ||, this reads as: fields 7 differ, OR (fields 7 equal
			// AND (both parents' field 6 is "03" OR both parents' field 3 is in the list) AND
			// field 8 equal AND field 0 present in both or neither and equal if present AND the
			// same for field 1 AND parents agree on fields 1, 2, 7 and 15).
			boolean result = (first!=second)? Operators.neq((IMessageField) s21_G00_70_012From(first), (IMessageField) s21_G00_70_012From(second))||Operators.eq((IMessageField) s21_G00_70_012From(first), (IMessageField) s21_G00_70_012From(second))&&(Operators.eq((IMessageField) s21_G00_40_007From(first), "03") && Operators.eq((IMessageField) s21_G00_40_007From(second), "03")||Operators.in((IMessageField) s21_G00_40_004From(first), Arrays.asList(new String[]{"352a", "353b", "353c", "354b", "354c", "354e", "354f", "465b", "637c"})) && Operators.in((IMessageField) s21_G00_40_004From(second), Arrays.asList(new String[]{"352a", "353b", "353c", "354b", "354c", "354e", "354f", "465b", "637c"})))&&Operators.eq((IMessageField) s21_G00_70_013From(first), (IMessageField) s21_G00_70_013From(second))&&Operators.eq(Boolean.valueOf(BuiltinFunctions.isPresent(s21_G00_70_004From(first))), Boolean.valueOf(BuiltinFunctions.isPresent(s21_G00_70_004From(second))))&&(!BuiltinFunctions.isPresent(s21_G00_70_004From(first))||Operators.eq((IMessageField) s21_G00_70_004From(first), (IMessageField) s21_G00_70_004From(second)))&&Operators.eq(Boolean.valueOf(BuiltinFunctions.isPresent(s21_G00_70_005From(first))), Boolean.valueOf(BuiltinFunctions.isPresent(s21_G00_70_005From(second))))&&(!BuiltinFunctions.isPresent(s21_G00_70_005From(first))||Operators.eq((IMessageField) s21_G00_70_005From(first), (IMessageField) s21_G00_70_005From(second)))&&Operators.eq((IMessageField) s21_G00_40_002From(first), (IMessageField) s21_G00_40_002From(second))&&Operators.eq((IMessageField) s21_G00_40_003From(first), (IMessageField) s21_G00_40_003From(second))&&Operators.eq((IMessageField) s21_G00_40_008From(first), (IMessageField) s21_G00_40_008From(second))&&Operators.eq((IMessageField) s21_G00_40_017From(first), (IMessageField) s21_G00_40_017From(second)) : true;
			// For example, blocks A and B share field 7. A's parent has field 3 "352a" and field 6
			// "01", while B's parent has field 3 "999z". Neither alternative holds, so the pair
			// fails, every returns false, and the rule fails. If B's field 7 differed instead, the
			// pair would pass at once.
			return result;
						}
});
return result;			}
}) : true;
				// A single failing pair is enough to make result false.
				if (result ) {
			ruleResult = IRule.SUCCESS;
		} else {
			if(this.getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				// Each call to getSubject builds its own single-use Iterable, so hasNext and next
				// work on separate streams. The failure points at the first field 7 value in
				// child-list order, not necessarily at one of the blocks in the failing pair.
				IMessageField<?> subject = this.getSubject(context).iterator().hasNext() ? (IMessageField<?>) this.getSubject(context).iterator().next() : null;
				if(subject == null) {
					// When no grandchild carries field 7, an empty field with a null value is
					// created on the context's first line, so the failure still has a location.
					subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				} else {
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				}
			}
		}
		return ruleResult;
	}

	/**
	 * Returns the criticity fixed in the constructor.
	 */
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// Fixed code identifying this rule, separate from the numeric ID.
		return "S21.G00.70.012/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		// Callers must not ask this rule for its used data, since this method always throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the description resolved in the constructor.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
