/*
 * Requires that an S21.G00.30 block identify the individual: when the field at index 0 is absent,
 * the field at index 19 must be present. run extracts both fields as alphanumeric values through
 * single-element streams and evaluates that condition with BuiltinFunctions. On failure it
 * attaches the error to the index-19 field. When the block lacks that field, it creates an empty
 * one positioned at the block's first line. The constructor resolves the descriptions once, and
 * the remaining methods return those fixed values.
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

public class RuleS21_G00_30_020_CCH_12 implements IRuleWithId, StructureConstants{

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID=148;
	public static final String MESSAGE = "L'individu doit être identifié soit par un NTT soit par un NIR. Si vous ne renseignez pas un NIR, vous devez renseigner un NTT.";
	/**
	 * Resolved in the constructor from the accessor's field description for "S21.G00.30" and
	 * returned by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public 	RuleS21_G00_30_020_CCH_12	(StandardAccessor modelAccessor){
		this.context=(BlockDescription) modelAccessor.getBlockDescription("S21.G00.30");
		this.subject=modelAccessor.getFieldDescription("S21.G00.30.020");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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
	 * Uses the same extraction as run does for index 19. It returns null when the block is null,
	 * the field is missing or the field is not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageFieldAlphanum s21_G00_30_020 = null;
		Stream<IMessageBlock> blockStream = (context == null) ? Stream.empty() : Stream.of(context);
		Stream<IMessageFieldAlphanum> s21_G00_30_020Stream = blockStream.map(b-> b.getField(19))
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
		s21_G00_30_020 = s21_G00_30_020Stream.findFirst().orElse(null);			
		return s21_G00_30_020;
	}
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	
	public IRuleResult run(IMessageBlock context){
		IMessageBlock block = context;
		IMessageBlock root = block;
		// Wrapping the block in a stream makes the extraction itself return null for a null block
		// instead of calling getField on it.
		Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = blockStream.map(b-> b.getField(0))
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_30_001 = s21_G00_30_001Stream.findFirst().orElse(null);
		// A second stream is built because the first one was already consumed by findFirst, and a
		// Java stream can be traversed only once.
		Stream<IMessageBlock> blockStream1 = (block == null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_30_020Stream = blockStream1.map(b-> b.getField(19))
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_30_020 = s21_G00_30_020Stream.findFirst().orElse(null);
		// Each of the three branches below assigns ruleResult, so it is never returned as null.
		IRuleResult ruleResult = null;
		Boolean result=false;
		// Traced: if isAbsent reports index 0 as not absent, result is true without looking at
		// index 19. If index 0 is absent and isPresent reports index 19, result is true. If both
		// are missing, result is false, and that is the only failing combination.
		result= (BuiltinFunctions.isAbsent(s21_G00_30_001))? BuiltinFunctions.isPresent(s21_G00_30_020) : true ;
		if ( result){
			ruleResult = IRule.SUCCESS;
		}else if (getSubject(context)==null) {
			IMessageField<?> subject;
			subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, "L'individu doit être identifié soit par un NTT soit par un NIR. Si vous ne renseignez pas un NIR, vous devez renseigner un NTT.");
		}else {
			// getSubject is evaluated again here, and the branch above has already shown it
			// returns a non-null field for this block.
			ruleResult = new RuleFailure(this, getSubject(context), context,
					"L'individu doit être identifié soit par un NTT soit par un NIR. Si vous ne renseignez pas un NIR, vous devez renseigner un NTT.");
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.30.020/CCH-12";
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
