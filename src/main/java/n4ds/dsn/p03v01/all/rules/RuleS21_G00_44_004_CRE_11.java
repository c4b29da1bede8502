/*
 * Blocking value-list check on field S21.G00.44.004 of block S21.G00.44. When the field read at
 * index 3 is filled, its value must be found in an external reference table; when it is not
 * present, the rule passes. The constructor resolves descriptions once and keeps the
 * StandardAccessor, which run passes to BuiltinFunctions.isInExternalRef for the lookup. Failures
 * carry MESSAGE and point at the real field when one exists, otherwise at a placeholder located on
 * the block's first line.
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

public class RuleS21_G00_44_004_CRE_11 implements IRuleWithId, StructureConstants{


	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 314;

	/**
	 * Generic failure text saying the value is absent from the table; it names neither the table
	 * nor the offending value.
	 */
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	/**
	 * Kept beyond construction because run needs it for the external reference lookup.
	 */
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_44_004_CRE_11(StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.44");

		this.subject = modelAccessor.getFieldDescription("S21.G00.44.004");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;

		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.44");

		this.ruleCriticity =RuleCriticity.BLOCKING;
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
	public FieldDescription getSubject(){
		return subject;
	}

	/**
	 * Same extraction as in run, repeated so the failure branch can test whether a real field is
	 * available.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageBlock block = context;
		var s21_G00_44_004 = (IMessageFieldAlphanum) null;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		var s21_G00_44_004Stream = blockStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_44_004 = s21_G00_44_004Stream.findFirst().orElse(null);

		return s21_G00_44_004;
	}

	/**
	 * Line used to position the placeholder field when no real field can be reported.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}


	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root  = block;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		// Only the index-3 field is read. A null block or a non-alphanumeric element yields null.
		var s21_G00_44_004Stream = blockStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		var s21_G00_44_004 = s21_G00_44_004Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Presence gates the lookup. When isPresent is false, the reference search is skipped and
		// result is true. A filled value is searched in the table named by the locator string.
		result= BuiltinFunctions.isPresent(s21_G00_44_004) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-MNATA-P27V01#1", s21_G00_44_004 == null ? null : s21_G00_44_004) : true;

		if(result) {

			ruleResult = IRule.SUCCESS;
		}
		else if (this.getSubject(context) == null)
		{
			// The failure needs a field to point at, so one is built from the subject description
			// with a null value at the block's first line.
			@SuppressWarnings("rawtypes")
			IMessageField subject = this.messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));

			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The real field is reported so the failure carries its own location.
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.44.004/CRE-11";
	}


	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
