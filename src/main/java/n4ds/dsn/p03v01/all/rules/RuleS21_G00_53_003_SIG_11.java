/*
 * Checks one S21.G00.30 block: every S21.G00.40 child whose S21.G00.40.004 is one of four listed
 * spellings of 389b or 546d needs a matching S21.G00.51 block, found under any S21.G00.50 child.
 * That block's S21.G00.51.010 must equal the S21.G00.40.009, and it must hold an S21.G00.53 whose
 * S21.G00.53.003 is "38". run gathers the child blocks as lists, then nested predicates read
 * single fields of each block through the small From helpers, by position. A pass yields
 * IRule.SUCCESS. A miss yields a non-blocking RuleFailure carrying MESSAGE and a subject field
 * chosen through getSubject and getSubjectBestLineNumber.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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
 * <p>R&#232;gle SIG-11 sur S21.G00.53.003 (contexte S21.G00.30), non bloquante.</p>
 * <p>Pour chaque bloc S21.G00.40 dont le code PCS-ESE (S21.G00.40.004) vaut "389b" ou "546d" (quelle que soit la casse de la lettre),
 * il doit exister un bloc S21.G00.51 dont S21.G00.51.010 est &#233;gal &#224; S21.G00.40.009 et contenant
 * au moins un bloc S21.G00.53 dont S21.G00.53.003 vaut "38".</p>
 */
@SuppressWarnings("unused")
public class RuleS21_G00_53_003_SIG_11 implements IRuleWithId, StructureConstants{

	/**
	 * Set to NOT_BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	/**
	 * Description of S21.G00.30, the block that run receives as its context.
	 */
	private final BlockDescription context;

    /**
     * Description of S21.G00.53.003; its full qualified id names the placeholder field built when
     * a failure has no real field to point at.
     */
    private final FieldDescription subject;

    /**
     * Builds those placeholder fields from the same accessor the rule was constructed with.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId.
     */
    public static final int ID = 365;

    /**
     * Text attached to every RuleFailure this rule returns.
     */
    public static final String MESSAGE = "Vous devez obligatoirement d\u00e9clarer au moins une activit\u00e9 dont l'unit\u00e9 de mesure est le jour CRPNPAC si vous renseignez un code PCS-ESE \u00e9gal \u00e0 \"389b\" ou \"546d\".";

	/**
	 * Looked up with the id S21.G00.30 and returned by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves every description once from the accessor, so run needs no further lookups.
	 */
	public RuleS21_G00_53_003_SIG_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.53.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	 * Walks context, then its S21.G00.50 children (block group 3), their S21.G00.51 children and
	 * their S21.G00.53 children, keeping each alphanumeric S21.G00.53.003 field. Null entries are
	 * dropped at every level, and a null context yields an empty sequence.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
					IMessageBlock ctxt = context;
			Iterable<IMessageFieldAlphanum> s21_G00_53_003 = null;

			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);


			Stream<IMessageBlock> _s21_G00_50Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
			Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
			Stream<IMessageBlock> _s21_G00_53Stream = _s21_G00_51Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
			Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = _s21_G00_53Stream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

			// The returned Iterable wraps a single stream, so only one iterator() call on it can
			// succeed; a second iteration needs a new getSubject call, as run makes.
			s21_G00_53_003 = s21_G00_53_003Stream::iterator;
			return s21_G00_53_003;
	}

	/**
	 * Gives the line where a placeholder subject is localized: the first line of the context
	 * block, so context must not be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
					IMessageBlock ctxt = context;
			int lineNumber = ctxt.getFirstLine();

			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);





			return lineNumber;
	}

	/**
	 * Reads S21.G00.40.004 as the field at position 3 of the block. Returns null for a null block,
	 * or when that field is missing or not alphanumeric.
	 */
	private IMessageFieldAlphanum s21_G00_40_004From(IMessageBlock ctxt) {
					IMessageFieldAlphanum s21_G00_40_004 = null;

			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);


			Stream<IMessageFieldAlphanum> s21_G00_40_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

			s21_G00_40_004 =  s21_G00_40_004Stream.findFirst().orElse(null);
			return s21_G00_40_004;
	}

	/**
	 * Same lookup as above for S21.G00.40.009, at position 8.
	 */
	private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt) {
					IMessageFieldAlphanum s21_G00_40_009 = null;

			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);


			Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

			s21_G00_40_009 =  s21_G00_40_009Stream.findFirst().orElse(null);
			return s21_G00_40_009;
	}

	/**
	 * Same lookup for S21.G00.51.010, at position 2 of an S21.G00.51 block.
	 */
	private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock ctxt) {
					IMessageFieldAlphanum s21_G00_51_010 = null;

			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);


			Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

			s21_G00_51_010 =  s21_G00_51_010Stream.findFirst().orElse(null);
			return s21_G00_51_010;
	}

	/**
	 * Returns the S21.G00.53 blocks, child group 0 of an S21.G00.51 block, as a list; null
	 * children are dropped, and a null block gives an empty list.
	 */
	private Iterable<IMessageBlock> s21_G00_53From(IMessageBlock ctxt) {
					Iterable<IMessageBlock> s21_G00_53 = null;

			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);


			Stream<IMessageBlock> s21_G00_53Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);

			s21_G00_53 = s21_G00_53Stream.collect(Collectors.toList());
			return s21_G00_53;
	}

	/**
	 * Same single-field lookup for S21.G00.53.003, at position 2 of an S21.G00.53 block.
	 */
	private IMessageFieldAlphanum s21_G00_53_003From(IMessageBlock ctxt) {
					IMessageFieldAlphanum s21_G00_53_003 = null;

			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);


			Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

			s21_G00_53_003 =  s21_G00_53_003Stream.findFirst().orElse(null);
			return s21_G00_53_003;
	}


	/**
	 * Evaluates the rule on one S21.G00.30 block and returns either SUCCESS or a RuleFailure;
	 * every branch below assigns ruleResult.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock rootContext = ctxt;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		// S21.G00.40 blocks are child group 2 of the context; collecting them into a list lets
		// Operators.every walk them after the stream is consumed.
		Stream<IMessageBlock> s21_G00_40Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_40Stream = (ctxtStream1 == null) ? Stream.empty() : ctxtStream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_40_004Stream = _s21_G00_40Stream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);


		Iterable<IMessageFieldAlphanum> s21_G00_40_004 = s21_G00_40_004Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		// S21.G00.51 blocks from all S21.G00.50 children are pooled, so a match may sit under any
		// S21.G00.50 of the context, not one tied to the S21.G00.40 under test.
		Stream<IMessageBlock> _s21_G00_50Stream = (ctxtStream2 == null) ? Stream.empty() : ctxtStream2.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream1 = (ctxtStream3 == null) ? Stream.empty() : ctxtStream3.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream1.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);


		Iterable<IMessageFieldAlphanum> s21_G00_51_010 = s21_G00_51_010Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_40Stream1 = (ctxtStream4 == null) ? Stream.empty() : ctxtStream4.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream1.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);


		Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream2 = (ctxtStream5 == null) ? Stream.empty() : ctxtStream5.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_51Stream1 = _s21_G00_50Stream2.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_53Stream = _s21_G00_51Stream1.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_53 = s21_G00_53Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream6 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> _s21_G00_50Stream3 = (ctxtStream6 == null) ? Stream.empty() : ctxtStream6.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_51Stream2 = _s21_G00_50Stream3.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_53Stream = _s21_G00_51Stream2.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = _s21_G00_53Stream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);


		Iterable<IMessageFieldAlphanum> s21_G00_53_003 = s21_G00_53_003Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;


		// Tout S21.G00.40 au code PCS-ESE 389b/546d doit avoir un S21.G00.51 (S21.G00.51.010 = S21.G00.40.009)
		// contenant au moins un S21.G00.53 dont S21.G00.53.003 vaut "38"
				Boolean result = false;
				// Example: one S21.G00.40 with S21.G00.40.004 "546D" and S21.G00.40.009 "C7", plus
				// an S21.G00.51 with S21.G00.51.010 "C7" holding S21.G00.53 blocks with
				// S21.G00.53.003 "10" and "38". The inner some finds "38", so the block passes.
				// With only "10" it fails and run builds a failure.
				result =  Operators.every(s21_G00_40, new Predicate<IMessageBlock>() {
	
            @Override
            public boolean test(IMessageBlock candidate) {
                // The check applies only to the four literal spellings in the list. Any other code
                // takes the trailing true branch and lets the block pass.
                boolean result = Operators.in(s21_G00_40_004From(candidate), Arrays.asList("389b", "389B", "546d", "546D"))? Operators.some(s21_G00_51, new Predicate<IMessageBlock>() {
	
            @Override
            public boolean test(IMessageBlock row) {
                // Both conditions must hold on the same S21.G00.51 row. A row with the right
                // identifier but no "38" activity does not count, and neither does a "38" activity
                // under another identifier.
                boolean result = Operators.eq(s21_G00_51_010From(row), s21_G00_40_009From(candidate)) && 
					Operators.some(s21_G00_53From(row), new Predicate<IMessageBlock>() {
				
						@Override
						public boolean test(IMessageBlock activity) {
							// Compares the activity's S21.G00.53.003 with the literal "38".
							boolean result =  Operators.eq(s21_G00_53_003From(activity), "38");
							return result;
						}
					});;
                return result;
            }

        }):true;
                return result;
            }

        });;


					// A single failing S21.G00.40 is enough to reach the failure branch; only one
					// failure is reported per context.
					if (result) {
									ruleResult = IRule.SUCCESS;

							} else {


	// Cas nominal 1
					if (getSubject(context) == null) {

						// Taken only when getSubject returns null. The subject is then a
						// placeholder S21.G00.53.003 field with a null value, placed at the
						// context's first line.
						IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
						ruleResult = new RuleFailure((IRule) this, subject, context, MESSAGE);

						// Cas nominal et tous les autres cas
					} else {

									// Each getSubject call builds a fresh stream, so hasNext and
									// next run on separate pipelines over the same blocks. The
									// failure points at the first S21.G00.53.003 under the
									// context, whichever S21.G00.40 failed.
									IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;

									// Cas nominal 2
									if (subject == null) {

										// No S21.G00.53.003 exists under the context, so the same
										// placeholder as above becomes the failure subject.
										subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
										ruleResult = new RuleFailure((IRule) this, subject, context, MESSAGE);

										// Cas nominal et tous les autres cas
									} else {
											// Reports against the existing field, keeping its own
											// position rather than the context's first line.
											ruleResult = new RuleFailure((IRule) this, subject, context, MESSAGE);
									}


					}	}

		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/**
	 * Combines the subject field id with the rule label.
	 */
	@Override
	public String getCode() {
		return "S21.G00.53.003/SIG-11";
	}

	/**
	 * Always throws; callers must not ask this rule for its used data.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

}
