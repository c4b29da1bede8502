/*
 * Checks one S21.G00.20 block against its sibling blocks and fails with a blocking result when no
 * sibling matches. run reads the block's field 0 and field 7, its first child block list and the
 * parent's second child block list. The check only applies when field 0 is present, is found in at
 * least one of three external reference tables, and the block has no child blocks in list 0. It
 * then passes when some sibling block carries the same field 0 value in its field 1 and a delegate
 * in its field 2 that agrees with field 7. Every other case passes.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_20_001_CCH_13 implements IRuleWithId,
		StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Value returned by getUniqueId.
	 */
	public static final int ID = 93;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE = "Si la valeur renseignée dans la rubrique \"Identifiant Organisme de Protection Sociale - S21.G00.20.001\" correspond à un organisme de Prévoyance et si aucun bloc « Composant de versement – S21.G00.55 » n’est présent dans ce bloc « Versement organisme de protection sociale - S21.G00.20 », alors le couple \"Identifiant Organisme de Protection Sociale - S21.G00.20.001\" / \"Code délégataire de gestion - S21.G00.20.008\" doit être présent dans au moins une \"Adhésion Prévoyance - S21.G00.15\", dans les rubriques \"Code organisme de Prévoyance S21.G00.15.002\" / \"Code délégataire de gestion - S21.G00.15.003\".";
	/**
	 * Set once in the constructor from the "S21.G00.11" description and only returned by
	 * getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves every model description once from the accessor, so run does no lookups by id;
	 * criticity is fixed to BLOCKING.
	 */
	public RuleS21_G00_20_001_CCH_13(StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

		this.deepestAncestor = modelAccessor
				.getFieldDescription("S21.G00.11");

		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	@SuppressWarnings("unused")
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock _context = context;
		IMessageFieldAlphanum subject = null;
		Stream<IMessageBlock> _context_stream = _context == null ? Stream.empty() : Stream.of(_context);
		Stream<IMessageFieldAlphanum> subject_stream = _context_stream.map((IMessageBlock b) -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		subject = subject_stream.findFirst().orElse(null);
		return subject;
	}

	/**
	 * Line used to place a made-up subject field; context must be non-null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Field index 1 of one sibling block, or null; the predicate in run calls it once per
	 * candidate block.
	 */
	private IMessageFieldAlphanum adhesionCodeFrom(IMessageBlock contextBlock) {
		IMessageFieldAlphanum adhesionCode = null;
		Stream<IMessageBlock> _context_stream = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
		Stream<IMessageFieldAlphanum> adhesionCode_stream = _context_stream.map((IMessageBlock b) -> b.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		adhesionCode = adhesionCode_stream.findFirst().orElse(null);
		return adhesionCode;
	}

	/**
	 * Field index 2 of one sibling block, or null when the block is null or the field is not
	 * alphanumeric.
	 */
	private IMessageFieldAlphanum adhesionDelegateFrom(IMessageBlock contextBlock) {
		IMessageFieldAlphanum adhesionDelegate = null;
		Stream<IMessageBlock> _context_stream = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
		Stream<IMessageFieldAlphanum> adhesionDelegate_stream = _context_stream.map((IMessageBlock b) -> b.getField(2))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		adhesionDelegate = adhesionDelegate_stream.findFirst().orElse(null);
		return adhesionDelegate;
	}

	/**
	 * Each extraction below wraps the context in a zero- or one-element stream, so a null context
	 * yields null fields and empty lists instead of throwing.
	 */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		
		IMessageBlock _context = context;
		final IMessageBlock root = _context;
		Stream<IMessageBlock> _context_stream = _context == null ? Stream.empty() : Stream.of(_context);
		// Identifier under test, field index 0 of the context block.
		Stream<IMessageFieldAlphanum> subjectField_stream = _context_stream.map((IMessageBlock b) -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		final IMessageFieldAlphanum subjectField = subjectField_stream.findFirst().orElse(null);
		Stream<IMessageBlock> _context_stream_1 = _context == null ? Stream.empty() : Stream.of(_context);
		// Flattens child block list 0; the rule is only evaluated when this list is empty.
		Stream<IMessageBlock> componentBlocks_stream = _context_stream_1 == null ? Stream.empty() : _context_stream_1.map((IMessageBlock b) -> b.getBlock(0))
			.flatMap((Collection<IMessageBlock> b) -> b.stream())
			.filter(Objects::nonNull);
		final Iterable<IMessageBlock> componentBlocks = componentBlocks_stream.collect(Collectors.toList());
		Stream<IMessageBlock> _context_stream_2 = _context == null ? Stream.empty() : Stream.of(_context);
		Stream<IMessageBlock> parent_stream = _context_stream_2.map((IMessageBlock b) -> b.getParent())
			.filter(Objects::nonNull);
		// Sibling blocks come from the parent's child block list 1. A context without a parent
		// gives an empty list, so an applicable check then fails.
		Stream<IMessageBlock> adhesionBlockList_stream = parent_stream == null ? Stream.empty() : parent_stream.map((IMessageBlock b) -> b.getBlock(1))
			.flatMap((Collection<IMessageBlock> b) -> b.stream())
			.filter(Objects::nonNull);
		final Iterable<IMessageBlock> adhesionBlockList = adhesionBlockList_stream.collect(Collectors.toList());
		Stream<IMessageBlock> _context_stream_3 = _context == null ? Stream.empty() : Stream.of(_context);
		Stream<IMessageBlock> parent_stream_1 = _context_stream_3.map((IMessageBlock b) -> b.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> adhesionBlockList_stream_1 = parent_stream_1 == null ? Stream.empty() : parent_stream_1.map((IMessageBlock b) -> b.getBlock(1))
			.flatMap((Collection<IMessageBlock> b) -> b.stream())
			.filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> adhesionCode_stream = adhesionBlockList_stream_1.map((IMessageBlock b) -> b.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> adhesionCode = adhesionCode_stream.collect(Collectors.toList());
		Stream<IMessageBlock> _context_stream_4 = _context == null ? Stream.empty() : Stream.of(_context);
		Stream<IMessageBlock> parent_stream_2 = _context_stream_4.map((IMessageBlock b) -> b.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> adhesionBlockList_stream_2 = parent_stream_2 == null ? Stream.empty() : parent_stream_2.map((IMessageBlock b) -> b.getBlock(1))
			.flatMap((Collection<IMessageBlock> b) -> b.stream())
			.filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> adhesionDelegate_stream = adhesionBlockList_stream_2.map((IMessageBlock b) -> b.getField(2))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> adhesionDelegate = adhesionDelegate_stream.collect(Collectors.toList());
		Stream<IMessageBlock> _context_stream_5 = _context == null ? Stream.empty() : Stream.of(_context);
		// Field index 7 of the context, the delegate value each sibling's field 2 is compared
		// with.
		Stream<IMessageFieldAlphanum> delegateField_stream = _context_stream_5.map((IMessageBlock b) -> b.getField(7))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		final IMessageFieldAlphanum delegateField = delegateField_stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Applies only when the identifier is present and listed in at least one of the three
		// tables and no list-0 child blocks exist. Otherwise the else branch makes the rule pass.
		if (BuiltinFunctions.<IMessageField>isPresent(subjectField)
			&& (BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-PREV-P27V01#1", subjectField == null ? null : subjectField)
				|| BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-ASSU-P27V01#1", subjectField == null ? null : subjectField)
				|| BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-MUT-P27V01#1", subjectField == null ? null : subjectField))
			&& BuiltinFunctions.isAbsent(componentBlocks)) {
			// Operators.some evaluates the predicate over the sibling list; with an empty list no
			// block can satisfy it.
			result = Operators.<IMessageBlock>some(adhesionBlockList, new Predicate<IMessageBlock>() {
				@Override
				public boolean test(IMessageBlock it) {
					// A sibling matches when its field 1 equals the identifier and the delegates
					// agree: both present and equal, or both absent. Example: identifier A with
					// field 7 empty matches a sibling holding A and no field 2. A sibling holding
					// A and delegate D does not match.
					boolean result = Operators.eq((IMessageField)adhesionCodeFrom(it), (IMessageField)subjectField)
						&& (BuiltinFunctions.<IMessageField>isPresent(adhesionDelegateFrom(it))
							&& BuiltinFunctions.<IMessageField>isPresent(delegateField)
							&& Operators.eq((IMessageField)adhesionDelegateFrom(it), (IMessageField)delegateField)
							|| (BuiltinFunctions.<IMessageField>isAbsent(adhesionDelegateFrom(it)) && BuiltinFunctions.<IMessageField>isAbsent(delegateField)));
					return result;
				}
			});
		} else {
			result = true;
		}
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context) == null) {
			// Builds a field with a null value, located at the context block's first line through
			// a SequentialLocalizer.
			final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}
		
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// Rule code string, distinct from the numeric ID.
		return "S21.G00.20.001/CCH-13";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Any caller asking for used data gets an UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}


}
