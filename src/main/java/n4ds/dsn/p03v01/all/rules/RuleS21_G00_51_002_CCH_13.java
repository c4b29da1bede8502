/*
 * Implements a blocking validation rule over one S21.G00.51 block. When the block's alphanumeric
 * field at position 3 is "002", its numeric field at position 5 is non-zero, and its date at
 * position 1 falls in the same month and year as a date read five parent levels up, the rule
 * checks the blocks in child group 2 of the block's grandparent one by one. run gathers every
 * value through fresh null-tolerant streams and evaluates that condition. It returns IRule.SUCCESS
 * or a RuleFailure carrying MESSAGE. The private helpers pull values out of one such sibling block
 * and are called for each block by the predicate inside run.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_51_002_CCH_13 implements IRuleWithId, StructureConstants {
	/**
	 * Fixed to BLOCKING by the constructor and only read back through getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	/**
	 * Block and field descriptions are resolved once from the accessor by their ids; the subject
	 * description is reused on failure to build a placeholder field.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 0x147;
	public static final String MESSAGE = "Vous avez déclaré une rémunération non nulle de type \"002 - Salaire brut servant aux calculs des droits de l'Assurance chômage\" avec une période de paie dont la fin est ultérieure de plus de 2 jours à la date de fin de contrat et dont le motif de fin de contrat est différent de \"99 - Annulation\". Ceci n'est pas admis.";

	/**
	 * Resolved under the id "S20.G00.05" in the constructor and handed out unchanged by
	 * getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_51_002_CCH_13(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.51");
		this.subject = modelAccessor.getFieldDescription("S21.G00.51.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns the context's own field at position 1 only if it is a date; any other type or a null
	 * context gives null, which run treats as a missing subject.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_51_002 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldDate> s21_G00_51_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_51_002 = s21_G00_51_002Stream.findFirst().orElse(null);
		return s21_G00_51_002;
	}

	/**
	 * The placeholder failure is located by this line number; unlike the other helpers it
	 * dereferences context directly, so it must not be null here.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Reads position 8 of one sibling block as alphanumeric; the predicate compares it with the
	 * context's position 2 value to pick out the blocks linked to this remuneration block.
	 */
	private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_009 = null;
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
		return s21_G00_40_009;
	}

	/**
	 * Takes the first non-null child in group 3, or null when that group is empty; the predicate
	 * only tests the result for presence.
	 */
	private IMessageBlock s21_G00_62From(final IMessageBlock ctxt) {
		IMessageBlock s21_G00_62 = null;
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> s21_G00_62Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		s21_G00_62 = s21_G00_62Stream.findFirst().orElse(null);
		return s21_G00_62;
	}

	/**
	 * Flattens all group 3 children and returns the first date found at position 0, so if the
	 * first child lacks that date, a later child's value is used; null if no child has one.
	 */
	private IMessageFieldDate s21_G00_62_001From(final IMessageBlock ctxt) {
		IMessageFieldDate s21_G00_62_001 = null;
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_62Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldDate> s21_G00_62_001Stream = _s21_G00_62Stream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_62_001 = s21_G00_62_001Stream.findFirst().orElse(null);
		return s21_G00_62_001;
	}

	/**
	 * Same flattening as the date helper, for the alphanumeric value at position 1 that the
	 * predicate compares with "099".
	 */
	private IMessageFieldAlphanum s21_G00_62_002From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_62_002 = null;
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_62Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = _s21_G00_62Stream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
		return s21_G00_62_002;
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		final IMessageBlock root = ctxt;
		// Java streams can be consumed only once, so every lookup below restarts from a new
		// Stream.of(ctxt); a null context yields empty streams and therefore null values or empty
		// lists instead of an exception.
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldNum> s21_G00_51_013Stream = ctxtStream1.map(b -> b.getField(5)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		final IMessageFieldNum s21_G00_51_013 = s21_G00_51_013Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldDate> s21_G00_51_002Stream = ctxtStream2.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s21_G00_51_002 = s21_G00_51_002Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> ctxtStream3 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Climbs five parents from the context; a missing ancestor at any step empties the stream,
		// leaving the reference date null.
		final Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream3.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> ctxtStream4 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Goes two parents up and collects child group 2 of that grandparent; this list is what
		// Operators.every walks in the final condition.
		final Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream4.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_40Stream = (_s21_G00_30Stream1 == null) ? Stream.empty() : _s21_G00_30Stream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		final Stream<IMessageBlock> ctxtStream5 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_50Stream2 = ctxtStream5.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream = (_s21_G00_30Stream2 == null) ? Stream.empty() : _s21_G00_30Stream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
		final Stream<IMessageBlock> ctxtStream6 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream6.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> ctxtStream7 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_50Stream3 = ctxtStream7.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream3 = _s21_G00_50Stream3.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream1 = (_s21_G00_30Stream3 == null) ? Stream.empty() : _s21_G00_30Stream3.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_62Stream = _s21_G00_40Stream1.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_62 = s21_G00_62Stream.collect(Collectors.toList());
		final Stream<IMessageBlock> ctxtStream8 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_50Stream4 = ctxtStream8.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream4 = _s21_G00_50Stream4.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream2 = (_s21_G00_30Stream4 == null) ? Stream.empty() : _s21_G00_30Stream4.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_62Stream = _s21_G00_40Stream2.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = _s21_G00_62Stream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s21_G00_62_002 = s21_G00_62_002Stream.collect(Collectors.toList());
		final Stream<IMessageBlock> ctxtStream9 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_50Stream5 = ctxtStream9.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream5 = _s21_G00_50Stream5.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream3 = (_s21_G00_30Stream5 == null) ? Stream.empty() : _s21_G00_30Stream5.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_62Stream1 = _s21_G00_40Stream3.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldDate> s21_G00_62_001Stream = _s21_G00_62Stream1.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final Iterable<IMessageFieldDate> s21_G00_62_001 = s21_G00_62_001Stream.collect(Collectors.toList());
		// Both locals are placeholders; result is always overwritten by the conditional expression
		// below before it is read.
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Each matching contract whose end reason is not "099" must end no more than 2 days before the pay period end
		result = Operators.in((IMessageField) s21_G00_51_011, Arrays.asList("002")) && Operators.neq((IMessageField) s21_G00_51_013, BigDecimal.valueOf(0.0)) && Operators.eq(BuiltinFunctions.monthAndYear((s21_G00_51_002 == null) ? null : s21_G00_51_002), BuiltinFunctions.monthAndYear((s20_G00_05_005 == null) ? null : s20_G00_05_005)) ? Operators.every(s21_G00_40, new Predicate<IMessageBlock>() {
			@Override
			public boolean test(final IMessageBlock block) {
				// Blocks whose position 8 value differs from the context's, that have no group 3
				// child, or whose reason equals "099" return true and never fail the rule.
				// Otherwise the end date is compared with the position 0 date plus 2 days. If that
				// date is the 28th, the limit is the 30th: a period ending the 30th passes and one
				// ending the 31st fails.
				final boolean result = Operators.eq((IMessageField) RuleS21_G00_51_002_CCH_13.this.s21_G00_40_009From(block), (IMessageField) s21_G00_51_010) && BuiltinFunctions.isPresent(RuleS21_G00_51_002_CCH_13.this.s21_G00_62From(block)) && Operators.neq((IMessageField) RuleS21_G00_51_002_CCH_13.this.s21_G00_62_002From(block), "099") ? Operators.le((IMessageField) s21_G00_51_002, BuiltinFunctions.addDays((RuleS21_G00_51_002_CCH_13.this.s21_G00_62_001From(block) == null) ? null : RuleS21_G00_51_002_CCH_13.this.s21_G00_62_001From(block), BigDecimal.valueOf(2L))) : true;
				return result;
			}
		}) : true;
		// Only a fully true result counts as success; any failing block makes the whole rule fail.
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null) {
			@SuppressWarnings("rawtypes")
			final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
		}
		else {
			// Otherwise the failure is attached to the real date field of the context.
			ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.51.002/CCH-13";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Exposes the description resolved in the constructor under the id "S20.G00.05".
	 */
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
