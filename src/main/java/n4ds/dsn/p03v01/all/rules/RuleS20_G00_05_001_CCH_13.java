/*
 * Blocking validation rule, run on each S21.G00.11 block, that checks adhesion blocks against
 * affiliation blocks. run climbs two parents from the context to read fields 0 and 1 of that
 * grandparent. It gathers the child blocks in slot 1 of the context, and separately the blocks
 * reached through slots 6, 2 and 6 in turn. When both grandparent fields are present and field 0
 * equals "08", every slot-1 block needs at least one gathered block whose field 8 equals its own
 * field 4. On failure the private getSubject and getSubjectBestLineNumber locate the grandparent's
 * field 0, or place a placeholder field when it is missing.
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

@SuppressWarnings("all")
public class RuleS20_G00_05_001_CCH_13 implements IRuleWithId, StructureConstants
{
	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Block type whose instances the engine passes to run as the context.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Numeric id returned by getUniqueId.
	 */
	public final static int ID = 21;
	
	/**
	 * Text carried by every RuleFailure this rule returns.
	 */
	public final static String MESSAGE = "Vous n'avez pas déclaré au moins un bloc \"Affiliation Prévoyance - S21.G00.70\" avec le même identifiant technique d'adhésion que celui renseigné en bloc \"Adhésion Prévoyance - S21.G00.15\". Ceci n'est pas admis.";
	
	/**
	 * Looked up by the id "S20.G00.05" and returned unchanged by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	
	private final StandardAccessor modelAccessor;
	
	/**
	 * All descriptions are resolved once here from fixed ids, so an instance is bound to the model
	 * of the accessor it was built with.
	 */
	public RuleS20_G00_05_001_CCH_13(final StandardAccessor modelAccessor)
	{
		this.context = modelAccessor.getBlockDescription("S21.G00.11");
		this.subject = modelAccessor.getFieldDescription("S20.G00.05.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	@Override
	public int getUniqueId()
	{
		return ID;
	}
	
	@Override
	public BlockDescription getContext()
	{
		return context;
	}
	
	@Override
	public FieldDescription getSubject()
	{
		return subject;
	}
	
	/**
	 * Walks context, parent, grandparent and returns the grandparent's field 0 when it is an
	 * IMessageFieldAlphanum. Returns null when the context is null, either parent is missing, or
	 * the field is absent or of another type; run then falls back to a placeholder subject.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context)
	{
		IMessageBlock ctxt = (IMessageBlock)context;
		IMessageFieldAlphanum s20_G00_05_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Null parents are filtered out, so a missing level leaves an empty stream and findFirst
		// yields null instead of throwing.
		Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

		return s20_G00_05_001;
	}

	
	/**
	 * Gives the line used to place a placeholder subject: the context's own first line, replaced
	 * by its parent's first line when the context has a parent. The context must be non-null, as
	 * getFirstLine is called on it before any check.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context)
	{
		IMessageBlock ctxt = (IMessageBlock)context;
		int lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		// orElse keeps the context's line when the parent stream is empty.
		if (_s21_G00_06Stream != null) lineNumber = (Integer) _s21_G00_06Stream.map(b -> b.getFirstLine()).findFirst().orElse(lineNumber);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		if (_s20_G00_05Stream != null) lineNumber = (Integer) _s20_G00_05Stream.map(b -> b.getFirstLine()).findFirst().orElse(lineNumber);

		return lineNumber;
	}
	

	
	
	/**
	 * Reads field 4 of one slot-1 block, or null if absent or not alphanumeric; called for each
	 * pair compared in run's inner predicate.
	 */
	private IMessageFieldAlphanum s21_G00_15_005From(final IMessageBlock ctxt)
	{
		IMessageFieldAlphanum s21_G00_15_005 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_15_005Stream = ctxtStream.map(b -> b.getField(4))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_15_005 = s21_G00_15_005Stream.findFirst().orElse(null);
		return s21_G00_15_005;
	}
	
	/**
	 * Reads field 8 of one gathered affiliation block, or null if absent or not alphanumeric; the
	 * other side of each comparison.
	 */
	private IMessageFieldAlphanum s21_G00_70_013From(final IMessageBlock ctxt)
	{
		IMessageFieldAlphanum s21_G00_70_013 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_70_013Stream = ctxtStream.map(b -> b.getField(8))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_70_013 = s21_G00_70_013Stream.findFirst().orElse(null);
		return s21_G00_70_013;
	}
	
	@Override
	public IRuleResult run(final IMessageBlock context)
	{
		IMessageBlock ctxt = (IMessageBlock)context;
		IMessageBlock root = ctxt;
		final IMessageFieldAlphanum s20_G00_05_001;
		// Each value below starts from its own fresh stream of ctxt, because a Java stream can be
		// consumed only once.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Grandparent field 0, the code compared with "08"; null when the path or the field is
		// missing.
		s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		final IMessageFieldAlphanum s20_G00_05_002;
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_06Stream1 = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream1 = _s21_G00_06Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_002Stream = _s20_G00_05Stream1.map(b -> b.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Grandparent field 1; only its presence is tested.
		s20_G00_05_002 = s20_G00_05_002Stream.findFirst().orElse(null);
		final Iterable<IMessageBlock> s21_G00_15;
		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Slot-1 children of the context, collected into a list so the predicate can walk them for
		// each check.
		Stream<IMessageBlock> s21_G00_15Stream = ctxtStream2 == null ? Stream.empty() : ctxtStream2.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		s21_G00_15 = s21_G00_15Stream.collect(Collectors.toList());
		final Iterable<IMessageBlock> s21_G00_70;
		Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Three levels deep: slot 6 of the context, slot 2 of each of those, then slot 6 of each
		// of those. flatMap joins children of all parents, so two slot-6 blocks with three slot-2
		// children each, each child having one slot-6 block, give six blocks.
		Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream3 == null ? Stream.empty() : ctxtStream3.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_70Stream = _s21_G00_40Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());
		final Iterable<IMessageFieldAlphanum> s21_G00_70_013;
		Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_30Stream1 = ctxtStream4 == null ? Stream.empty() : ctxtStream4.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_40Stream1 = _s21_G00_30Stream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_70Stream = _s21_G00_40Stream1.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_70_013Stream = _s21_G00_70Stream.map(b -> b.getField(8))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_70_013 = s21_G00_70_013Stream.collect(Collectors.toList());
		final Iterable<IMessageFieldAlphanum> s21_G00_15_005;
		Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_15Stream = ctxtStream5 == null ? Stream.empty() : ctxtStream5.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_15_005Stream = _s21_G00_15Stream.map(b -> b.getField(4))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_15_005 = s21_G00_15_005Stream.collect(Collectors.toList());

		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		// If either grandparent field is absent, or field 0 is not "08", the rule passes outright.
		// Otherwise each slot-1 block must be matched by some block in s21_G00_70 whose field 8
		// equals its field 4. Example: field 0 is "08", slot-1 field-4 values are A and B, and
		// affiliation field-8 values are A and C; B has no match, so result is false.
		result = BuiltinFunctions.isPresent(s20_G00_05_001) && BuiltinFunctions.isPresent(s20_G00_05_002) ? Operators.eq(s20_G00_05_001, "08") ? Operators.every(s21_G00_15, new Predicate<IMessageBlock>()
		{
			@Override
			public boolean test(final IMessageBlock adhesionBlock)
			{
				// For this one adhesion block, compares its field 4 with field 8 of each gathered
				// affiliation block; the helpers re-read both fields for every pair.
				boolean result = Operators.some(s21_G00_70, new Predicate<IMessageBlock>()
				{
					@Override
					public boolean test(final IMessageBlock affiliationBlock)
					{
						boolean result = Operators.eq(s21_G00_70_013From(affiliationBlock), s21_G00_15_005From(adhesionBlock));

						return result;
					}
				});

				return result;
			}
		}) : true : true;
		
		// Success returns the shared IRule.SUCCESS; a failure gets a new RuleFailure tied to this
		// rule, the subject field and the context.
		if (result) ruleResult = IRule.SUCCESS;
		else  
			if (getSubject(context) == null) {
				IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject , context, MESSAGE);
			}
			else {
				ruleResult = new RuleFailure(this,getSubject(context), context, MESSAGE);
			}

		return ruleResult;
	}
	
	@Override
	public RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}
	
	@Override
	public String getCode()
	{
		// Code string identifying this rule, built from the subject id and the rule suffix.
		return "S20.G00.05.001/CCH-13";
	}

	@Override
	public List<FieldDescription> getUsedData()
	{
		// Any call fails with UnsupportedOperationException; this rule does not report the data it
		// reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}
	
	
	
	

}
