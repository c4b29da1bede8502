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

public class RuleS21_G00_85_006_CRE_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 546;
	/**
	 * Fixed failure text, reported unchanged for every failure of this rule whatever the actual
	 * value was.
	 */
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table Iso 3166-1-A2, ou est égale à l'un des codes suivants : ''FR' ,'GP', 'BL', 'MF', 'MQ', 'GF', 'RE', 'PM', 'YT', 'WF', 'PF', 'NC', 'MC'. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * Descriptions are resolved by identifier once, here, rather than on each run. The accessor is
	 * kept because run passes it to isInExternalRef for the reference lookup.
	 */
	public  RuleS21_G00_85_006_CRE_11 (final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.006");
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
	 * Re-reads the same field as run, so both must use the same index. A null block, a missing
	 * field or a field that is not an IMessageFieldAlphanum all yield null, because isInstance
	 * rejects null as well as other types.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		{
			final IMessageBlock ctxt = context;
			final IMessageFieldAlphanum s21_G00_85_006;
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			{
				final Stream<IMessageFieldAlphanum> s21_G00_85_006Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
				s21_G00_85_006 = s21_G00_85_006Stream.findFirst().orElse(null);
			}
			return  s21_G00_85_006;
		}
	}
	/**
	 * Precondition: context is non-null, since getFirstLine is called on it without a check.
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
			{
				final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
				{
					// Index 5 is the value named s21_G00_85_006, so indices here run one below the
					// field's three-digit suffix; the .011 rule in this package reads index 10.
					final Stream<IMessageFieldAlphanum> s21_G00_85_006Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
					s21_G00_85_006 = s21_G00_85_006Stream.findFirst().orElse(null);
				}
			}
			
			final IRuleResult ruleResult;
			// CONDITION
			final Boolean result;
			{
				// An absent field makes the condition true, so the reference lookup only runs on a
				// present value. For example, a block without field 006 passes, while a present
				// value missing from the reference yields false.
				result = BuiltinFunctions.isPresent(s21_G00_85_006)
					? BuiltinFunctions.isInExternalRef(modelAccessor , "csv://NEODESP27-PAY-P27V01#1", s21_G00_85_006 == null ? null : s21_G00_85_006)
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
		return "S21.G00.85.006/CRE-11";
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
