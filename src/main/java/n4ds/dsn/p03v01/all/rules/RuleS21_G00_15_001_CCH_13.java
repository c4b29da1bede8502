/*
 * Checks one adhesion block against blocks reached through its parent. run walks from the block's
 * parent into the children in block slot 6, then their children in slot 2 (kept as s21_G00_40),
 * then those blocks' children in slot 6 (kept as s21_G00_70). When the block's field at index 3
 * equals "01" and no s21_G00_40 block has a field at index 6 of "03" or "08", the block's field at
 * index 4 must be present and equal the index 8 field of at least one s21_G00_70 block. The small
 * From helpers read one field from whichever block a predicate is testing. A failure is a blocking
 * RuleFailure anchored on the block's field at index 0, which is built empty when the block lacks
 * it.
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
 * Identified by ID 82 and code S21.G00.15.001/CCH-13; the constructor resolves every model
 * description once, so run only walks message blocks.
 */
public class RuleS21_G00_15_001_CCH_13 implements IRuleWithId, StructureConstants {
	/**
	 * Id of the rule
	 */
	public final static int ID = 82;
	/**
	 * Text attached to every RuleFailure this rule returns, whether the subject field was found or
	 * had to be created empty.
	 */
	public final static String MESSAGE = "Vous avez déclaré une \"Adhésion Prévoyance\" avec personnel couvert qui n'est référencée dans aucun sous-groupe \"Affiliation Prévoyance\". Ceci n'est pas permis.";

	private final BlockDescription context;
	private final FieldDescription subject;
	private final RuleCriticity ruleCriticity;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Resolved from id S21.G00.11 and returned unchanged by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Looks up descriptions by dotted id; the factory built here is needed only on the failure
	 * path, to create a missing subject field. Criticity is fixed to BLOCKING.
	 */
	public RuleS21_G00_15_001_CCH_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.15");
		this.subject = modelAccessor.getFieldDescription("S21.G00.15.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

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
	 * Shortcut method for readability
	 */
	private  IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_15_001 = null;

		// Returns the field at index 0 when it is alphanumeric, or null when the block is null,
		// the slot is empty or holds another field type; run relies on that null to decide whether
		// to create a placeholder.
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_15_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_15_001 = s21_G00_15_001Stream.findFirst().orElse(null);

		return s21_G00_15_001;
	}

	/**
	 * Shortcut method that tries to provide the best localized location using provided context block
	 */
	private  int getSubjectBestLineNumber(IMessageBlock context) {
		// Places a created subject at the block's first line, so the failure points at the start
		// of the tested block; context must not be null here.
		return context.getFirstLine();
	}

	/**
	 * Same lookup as getSubject but at field index 3; the predicates in run call this with the
	 * block under test, so each check reads the field of the block passed to it.
	 */
	private  IMessageFieldAlphanum s21_G00_15_004From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_15_004 = null;
		{
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> s21_G00_15_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_15_004 = s21_G00_15_004Stream.findFirst().orElse(null);
		}

		return s21_G00_15_004;
	}

	/**
	 * Reads field index 4, the value that must reappear in a sub-group; null when absent or not
	 * alphanumeric.
	 */
	private  IMessageFieldAlphanum s21_G00_15_005From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_15_005 = null;
		{
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> s21_G00_15_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_15_005 = s21_G00_15_005Stream.findFirst().orElse(null);
		}

		return s21_G00_15_005;
	}

	/**
	 * Reads field index 6 of a block gathered as s21_G00_40; null when absent or not alphanumeric.
	 */
	private  IMessageFieldAlphanum s21_G00_40_007From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_007 = null;
		{
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
		}

		return s21_G00_40_007;
	}

	/**
	 * Reads field index 8 of a sub-group block, compared against the adhesion's index 4 field.
	 */
	private  IMessageFieldAlphanum s21_G00_70_013From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_70_013 = null;
		{
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> s21_G00_70_013Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_70_013 = s21_G00_70_013Stream.findFirst().orElse(null);
		}

		return s21_G00_70_013;
	}


	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		final IMessageBlock root = ctxt;
		final IMessageBlock s21_G00_15 = ctxt;
		IMessageFieldAlphanum s21_G00_15_004;
		{

			// Wrapping a possibly null context in a zero- or one-element stream makes each lookup
			// below yield null or an empty list instead of throwing.
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> s21_G00_15_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_15_004 = s21_G00_15_004Stream.findFirst().orElse(null);
		}

		Iterable<IMessageBlock> s21_G00_40;
		{

			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			// Moves up to the parent, then into every child in block slot 6 and each of their
			// children in slot 2; flatMap merges the per-parent lists and null entries are
			// dropped.
			final Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
			final Stream<IMessageBlock> s21_G00_40Stream = _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
			// Collected into a list because the predicate below traverses it again for each tested
			// block, and a stream can be consumed only once.
			s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		}

		Iterable<IMessageFieldAlphanum> s21_G00_40_007;
		{

			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
			final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _s21_G00_40Stream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());
		}

		IMessageFieldAlphanum s21_G00_15_005;
		{

			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> s21_G00_15_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_15_005 = s21_G00_15_005Stream.findFirst().orElse(null);
		}

		Iterable<IMessageBlock> s21_G00_70;
		{

			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
			// One level deeper: slot 6 of each block gathered as s21_G00_40, giving the candidate
			// sub-groups the adhesion's index 4 field is matched against.
			final Stream<IMessageBlock> s21_G00_70Stream = _s21_G00_40Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
			s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());
		}

		Iterable<IMessageFieldAlphanum> s21_G00_70_013;
		{

			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_70Stream = _s21_G00_40Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
			final Stream<IMessageFieldAlphanum> s21_G00_70_013Stream = _s21_G00_70Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_70_013 = s21_G00_70_013Stream.collect(Collectors.toList());
		}

		IRuleResult ruleResult = null;
		Boolean result = false;
		// Operators.every applies the predicate to the context block. Inside, the ternary binds
		// after &&, so the requirement applies only when index 3 is "01" and the negated some is
		// true; any other block yields true and passes.
		result = Operators.every(s21_G00_15, new Predicate<IMessageBlock>() {
			@Override
			public boolean test(IMessageBlock adhesion) {
				// Example: index 3 = "01", index 4 = "A1", and s21_G00_40 blocks with index 6
				// values "01" and "02"; neither is "03" or "08", so the block passes only if some
				// s21_G00_70 block has index 8 equal to "A1". Had one value been "08", the
				// condition would be false and the block would pass.
				boolean result = Operators.eq((IMessageField) RuleS21_G00_15_001_CCH_13.this.s21_G00_15_004From(adhesion), "01")
		        && ( ! Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
			       @Override
			       public boolean test(IMessageBlock affiliation) {
				       // isPresent is checked before in, so a block lacking its index 6 field
				       // never counts as holding "03" or "08".
				       boolean result = BuiltinFunctions.isPresent(RuleS21_G00_15_001_CCH_13.this.s21_G00_40_007From(affiliation)) && Operators.in((IMessageField) RuleS21_G00_15_001_CCH_13.this.s21_G00_40_007From(affiliation), Arrays.asList("03", "08"));
				       return result;
			       }
		       })) ? BuiltinFunctions.isPresent(RuleS21_G00_15_001_CCH_13.this.s21_G00_15_005From(adhesion)) && Operators.some(s21_G00_70, new Predicate<IMessageBlock>() {
			       @Override
			       public boolean test(IMessageBlock subGroup) {
				       // Sub-groups without an index 8 field are skipped by the isPresent guard;
				       // the adhesion's index 4 field is also required present before this
				       // predicate is reached.
				       boolean result = BuiltinFunctions.isPresent(RuleS21_G00_15_001_CCH_13.this.s21_G00_70_013From(subGroup)) && Operators.eq((IMessageField) RuleS21_G00_15_001_CCH_13.this.s21_G00_70_013From(subGroup), (IMessageField) RuleS21_G00_15_001_CCH_13.this.s21_G00_15_005From(adhesion));
				       return result;
			       }
		       }) : true;
				return result;
			}
		});

		if(result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// A failure needs a field to point at; when index 0 is absent, a field with a null
			// value is built from the subject description and placed at the block's first line.
			if(getSubject(context) == null) {
				// subject is not present -> create an empty instance
				IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// Code reported alongside ID 82; its prefix matches the subject field id resolved in the
		// constructor.
		return "S21.G00.15.001/CCH-13";
	}

	public List<FieldDescription> getUsedData() {
		// Always throws, so no caller can get a used-data list from this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Description resolved in the constructor from id S21.G00.11.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
