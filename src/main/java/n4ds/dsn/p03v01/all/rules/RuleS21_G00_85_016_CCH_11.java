/*
 * Validates one block described by S21.G00.85: the alphanumeric field read at index 15 must be
 * present exactly when the field read at index 9 is present and equals "05". The constructor
 * resolves the block and field descriptions from the StandardAccessor once, and they are kept in
 * final fields. Each call to run reads both fields from the block it is given, compares the two
 * conditions, and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. On failure the private
 * getSubject(IMessageBlock) re-reads the index-15 field so the failure is attached to it, or to a
 * placeholder placed at the block's first line when it is absent.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * La rubrique « Date de naissance - S21.G00.85.016 » doit être renseignée si et seulement si la
 * « Nature juridique - S21.G00.85.010 » vaut « 05 - Particulier employeur ».
 */
public class RuleS21_G00_85_016_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Fixed identifier returned by getUniqueId; the three rules on S21.G00.85.016 in this package
	 * use 518, 519 and 520.
	 */
	public final static int ID = 518;

	/**
	 * One text covers both failure directions because run only knows that the two sides of its
	 * equality differ, not which side was true.
	 */
	public static final String MESSAGE = "Soit vous n'avez pas renseigné la rubrique « Nature juridique - S21.G00.85.010 » avec la valeur « 05 - Particulier employeur », dans ce cas vous ne pouvez pas renseigner la rubrique « Date de naissance - S21.G00.85.016 », soit vous avez renseigné la rubrique « Nature juridique - S21.G00.85.010 » avec la valeur « 05 - Particulier employeur » mais vous n’avez pas renseigné la rubrique « Date de naissance - S21.G00.85.016 ». Ceci n’est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_85_016_CCH_11(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.016");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
		// Every instance is BLOCKING; getCriticity only returns this value.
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
	 * Returns the index-15 field of the given block, or null when the block is null, the field is
	 * missing, or the field is not an IMessageFieldAlphanum (the isInstance filter drops other
	 * field types). run uses this to decide whether a real field or a placeholder becomes the
	 * failure's subject.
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

	/**
	 * The block must not be null; its first line is where a placeholder subject is located.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context){
		final IMessageBlock root = context;

		IMessageBlock block = context;
		// A null block gives an empty stream, so the field reads end as null instead of throwing.
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_85_010Stream = blockStream.map(b -> b.getField(9))
					 .filter(IMessageFieldAlphanum.class::isInstance)
					 .map(IMessageFieldAlphanum.class::cast)
					 .filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_85_010 = s21_G00_85_010Stream.findFirst().orElse(null);
		
		block = context;
		Stream<IMessageFieldAlphanum> s21_G00_85_016Stream = block == null ? Stream.empty() : Stream.of(block)
			.map(b -> b.getField(15))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_85_016 = s21_G00_85_016Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// The rule holds when both sides agree. For example, index 9 = "05" with a date present
		// gives true == true and passes. Index 9 = "05" with no date gives true == false and
		// fails. Index 9 = "01" with a date gives false == true and fails. With neither field
		// present, false == false passes.
		result = ((BuiltinFunctions.isPresent(s21_G00_85_010) && Operators.eq((IMessageField) s21_G00_85_010, "05")) == BuiltinFunctions.isPresent(s21_G00_85_016));
		if(result){
			ruleResult = IRule.SUCCESS;
		}
		else {
			// When the field is absent there is nothing to attach the failure to, so a field with
			// a null value is built from the subject's fully qualified id and located at the
			// block's first line.
			if(getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
																					null,
																					new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_85_016_CCH_11.MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, RuleS21_G00_85_016_CCH_11.MESSAGE);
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
		return "S21.G00.85.016/CCH-11";
	}

	/**
	 * Every call throws UnsupportedOperationException, so this rule never reports the fields it
	 * reads through this method.
	 */
	@Override
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor(){
		return deepestAncestor;
	}
}
