/*
 * Enforces that an S21.G00.85 block with no alphanumeric value at field index 5 (S21.G00.85.006)
 * carries one at index 10 (S21.G00.85.011); when index 5 is present the rule passes. run extracts
 * both fields through separate single-element streams and evaluates the conditional with
 * BuiltinFunctions.isAbsent and isPresent. It then returns IRule.SUCCESS or a blocking RuleFailure
 * with MESSAGE. The failure is attached to field 011 as returned by getSubject, or to a
 * placeholder created at the block's first line when getSubject returns null.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_85_011_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 547;
	/**
	 * Fixed text naming S21.G00.85.006 as the trigger, reported for every failure whatever the
	 * values are.
	 */
	public static final String MESSAGE = "Si la rubrique « Code pays – S21.G00.85.006 » est absente, vous devez obligatoirement renseigner un Code INSEE commune.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * The context block, the subject .011 and the deepest ancestor are resolved by identifier
	 * once, at construction time.
	 */
	public  RuleS21_G00_85_011_CCH_11 (final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.011");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	@Override
	public int getUniqueId() {
		return ID; 
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Reads the same index-10 field as run, so the two must stay in step. A null block, a missing
	 * field or a non-alphanumeric field yields null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		
			final IMessageBlock ctxt = context;
			final IMessageFieldAlphanum s21_G00_85_011;
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			{
				final Stream<IMessageFieldAlphanum> s21_G00_85_011Stream = ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
				s21_G00_85_011 = s21_G00_85_011Stream.findFirst().orElse(null);
			}
			return  s21_G00_85_011;
		
	}
	/**
	 * Precondition: context is non-null, as getFirstLine is called on it unguarded.
	 */
	private int getSubjectBestLineNumber (IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context)  {
		final IMessageBlock ctxt = context;
		// IN
		final IMessageBlock root = ctxt;
		// DATA
		{
			final IMessageFieldAlphanum s21_G00_85_006;
				// Index 5 is the value named s21_G00_85_006, one below its suffix, as index 10 is
				// for .011.
				final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
				{
					final Stream<IMessageFieldAlphanum> s21_G00_85_006Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
					s21_G00_85_006 = s21_G00_85_006Stream.findFirst().orElse(null);
				}
			final IMessageFieldAlphanum s21_G00_85_011;
			{
				// A second stream is needed because a Java stream can be consumed only once, and
				// findFirst has already used up ctxtStream.
				final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
				{
					final Stream<IMessageFieldAlphanum> s21_G00_85_011Stream = ctxtStream1.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
					s21_G00_85_011 = s21_G00_85_011Stream.findFirst().orElse(null);
				}
			}
			
			final IRuleResult ruleResult;
			// CONDITION
			final Boolean result;
			{
				// Worked cases: with 006 absent and 011 absent, isPresent gives false and the rule
				// fails. With 006 absent and 011 present, it gives true. With 006 present, the
				// result is true without 011 being examined.
				result = BuiltinFunctions.isAbsent(s21_G00_85_006)
					? BuiltinFunctions.isPresent(s21_G00_85_011)
						: true;
			}
			if (Boolean.TRUE.equals(result)) {
				ruleResult = IRule.SUCCESS;
			} else if (this.getSubject(context) == null) {
				final IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, (IMessageField) subject, context, MESSAGE);
			} else
				ruleResult = new RuleFailure(this, (IMessageField) this.getSubject(context), context, MESSAGE);

			return ruleResult;
		}
	}
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	@Override
	public String getCode() {
		return "S21.G00.85.011/CCH-11";
	}
	@Override
	public List<FieldDescription> getUsedData() {
		// Every call throws, so callers cannot obtain this rule's used data from it.
		throw new UnsupportedOperationException("shouldn't be used");	}
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
