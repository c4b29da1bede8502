/*
 * Checks that the alphanumeric field read at index 15 of an S21.G00.85 block is either a date
 * accepted by ExternalFunctions.isDate or has 99 in one of two two-digit slices. The constructor
 * looks up the block and field descriptions once through the StandardAccessor. The run method
 * reads the field from the given block, evaluates the condition, and returns IRule.SUCCESS or a
 * blocking RuleFailure carrying MESSAGE. On failure the private getSubject(IMessageBlock) supplies
 * the real field, or a null-valued placeholder located at the block's first line is built in its
 * place.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Format de la date de naissance
 */
public class RuleS21_G00_85_016_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Continues the sequence after 518 and 519 of the two CCH rules on the same field.
	 */
	public final static int ID = 520;

	/**
	 * Shown for both kinds of rejection that run can reach: the value is not a calendar date, or
	 * it lacks the tolerated 99 exception.
	 */
	public static final String MESSAGE = "La date de naissance n'est ni une date du calendrier, ni une exception tolérée par la norme.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_85_016_CSL_11(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.016");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId(){
		return ID;
	}

	@Override
	public BlockDescription getContext(){
		return context;
	}

	@Override
	public FieldDescription getSubject(){
		return subject;
	}

	/**
	 * Returns the index-15 field, or null when the block is null, the field is missing, or it is
	 * not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageBlock block = context;
		IMessageFieldAlphanum s21_G00_85_016 = null;
		if(block != null){
			Stream<IMessageBlock> blockStream = Stream.of(block);
			Stream<IMessageFieldAlphanum> s21_G00_85_016Stream = blockStream.map(b -> b.getField(15))
																			.filter(IMessageFieldAlphanum.class::isInstance)
																			.map(IMessageFieldAlphanum.class::cast)
																			.filter(Objects::nonNull);
			s21_G00_85_016 = s21_G00_85_016Stream.findFirst().orElse(null);
		}
		return s21_G00_85_016;
	}

	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context){
		final IMessageBlock root = context;

		IMessageBlock block = context;
		// An empty stream for a null block makes the field null instead of throwing.
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_85_016Stream = blockStream.map(b -> b.getField(15))
					 .filter(IMessageFieldAlphanum.class::isInstance)
					 .map(IMessageFieldAlphanum.class::cast)
					 .filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_85_016 = s21_G00_85_016Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// a day or month of 99 is a tolerated exception; otherwise the value must be a calendar date
		result = (Operators.neq(BuiltinFunctions.digitStr(s21_G00_85_016, BigDecimal.valueOf(1), BigDecimal.valueOf(2)), BigDecimal.valueOf(99)) && Operators.neq(BuiltinFunctions.digitStr(s21_G00_85_016, BigDecimal.valueOf(3), BigDecimal.valueOf(2)), BigDecimal.valueOf(99))) ? ExternalFunctions.isDate(s21_G00_85_016) : true;
		if(result){
			ruleResult = IRule.SUCCESS;
		}
		else {
			// A missing field still needs a subject for the failure, so one is built from the
			// subject description and the block's first line.
			if(getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
																					null,
																					new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_85_016_CSL_11.MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, RuleS21_G00_85_016_CSL_11.MESSAGE);
			}
		}
		return ruleResult;
	}


	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode(){
		return "S21.G00.85.016/CSL-11";
	}

	@Override
	public List<FieldDescription> getUsedData(){
		// Every call throws UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor(){
		return deepestAncestor;
	}
}
