/*
 * Checks, within a single S21.G00.51 block, that the pay-period end date at index 1
 * (S21.G00.51.002) is not before the start date at index 0 (S21.G00.51.001). run reads both date
 * fields from the block itself. It passes when either date is absent or empty, and otherwise
 * compares the two. A failure is tied to the end-date field, or to a placeholder with a null value
 * at the block's first line when that field cannot be read as a date.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_51_002_CCH_11 implements IRuleWithId, StructureConstants {


    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 326;
    public static final String MESSAGE = "Vous avez renseigné une date de fin de période de paie antérieure à la date de début. Ceci n\'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
	
	/**
	 * No ancestor data is read, so the deepest ancestor is the S21.G00.51 description itself;
	 * criticity is fixed to BLOCKING.
	 */
	public RuleS21_G00_51_002_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.51");
		this.subject = modelAccessor.getFieldDescription("S21.G00.51.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.51");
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
		return subject;
	}
	
	/**
	 * Returns index 1 as a date field, or null when the block is null, the field is missing or the
	 * field has another type; run relies on that null to choose a placeholder subject.
	 */
	private 
	IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldDate s21_G00_51_002 = null;
		Stream<IMessageBlock> blockStream = (block == null)? Stream.empty() : Stream.of(block);
		
		Stream<IMessageFieldDate> s21_G00_51_002Stream = blockStream.map((b)->b.getField(1))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		
		s21_G00_51_002 = s21_G00_51_002Stream.findFirst().orElse(null);
		return s21_G00_51_002;
	}
	
	private
	int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}


    
	/**
	 * Builds a separate stream for each field because a stream can be consumed only once; a null
	 * block leaves both locals null.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock root = context;
		
		Stream<IMessageBlock> rootStream = (root == null)? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldDate> s21_G00_51_002Stream = rootStream.map((b)->b.getField(1))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);		
		IMessageFieldDate s21_G00_51_002 = s21_G00_51_002Stream.findFirst().orElse(null);
		
		Stream<IMessageBlock> rootStream1 = (root == null)? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldDate> s21_G00_51_001Stream = rootStream1.map((b)->b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);		
		IMessageFieldDate s21_G00_51_001 = s21_G00_51_001Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
			
		Boolean result = false;
		// The nested ternary checks in order that both fields are present, then that both dates
		// are non-empty, and only then compares them; every other path yields true. Operators.ge
		// accepts equal dates, so a period that starts and ends on day 10 passes, while one that
		// starts on day 10 and ends on day 9 fails.
		result = 
			BuiltinFunctions.isPresent(s21_G00_51_002) && BuiltinFunctions.isPresent(s21_G00_51_001) ? 
			ExternalFunctions.notEmptyDate((s21_G00_51_002 == null)? null : s21_G00_51_002) && ExternalFunctions.notEmptyDate((s21_G00_51_001 == null)? null : s21_G00_51_001) ? Operators.ge((IMessageField)s21_G00_51_002,(IMessageField)s21_G00_51_001) : true : true;
		
		if (result) {
			ruleResult = IRule.SUCCESS;
	
		}
		else if (this.getSubject(context) == null){
			// Builds a placeholder subject with a null value at the block's first line, used when
			// index 1 is not a readable date so the failure still has a location.
			IMessageField<?> subject= messageElementFactory.createMessageField(
 			this.getSubject().getFullQualifiedId(),
 			null,
 			new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,subject,context,MESSAGE);
		}
		else {
			ruleResult = new RuleFailure(this,this.getSubject(context),context,MESSAGE);
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.51.002/CCH-11";
	}

	/**
	 * Always throws UnsupportedOperationException instead of listing the two fields run reads.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn\'t be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
