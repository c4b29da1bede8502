/*
 * Checks one S21.G00.53 block as a blocking rule. When the alphanumeric field at position 2 holds
 * "40", the alphanumeric field at position 0 must be present and equal "01"; in every other case
 * the check passes. The constructor resolves the model descriptions once from the
 * StandardAccessor. run then reads both fields straight from the given block and returns
 * IRule.SUCCESS or a RuleFailure carrying MESSAGE. The failure is tied to the position-2 field,
 * fetched again by getSubject(IMessageBlock), or to a null-valued field built at the block's first
 * line when that lookup finds nothing.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_53_003_CCH_14 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	

	public static final int ID=362;
	public static final String MESSAGE = "Vous avez renseigné une mesure d'activité en jours ou en forfait jour supérieure à « 403.00 ». Ceci n'est pas admis.";
	
	/**
	 * Description returned as the deepest ancestor, looked up by the block identifier S21.G00.53
	 * through getFieldDescription rather than getBlockDescription.
	 */
	private final MessageElementDescription deepestAncestor;

	/**
	 * {@link StandardAccessor} is used to retrieve static description of the model
	 */
	private final StandardAccessor modelAccessor;

	/**
	 * All fields are final and run keeps its work in locals, so the descriptions resolved here
	 * serve every block the instance is run on.
	 */
	public RuleS21_G00_53_003_CCH_14(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.53");		
		subject = modelAccessor.getFieldDescription("S21.G00.53.003");
	
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.53");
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
     * Repeats the position-2 lookup from run. It gives null for a null block, a null field or a
     * field that is not alphanumeric, and the failure branch relies on that null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock root = context;
        IMessageFieldAlphanum S21_G00_53_003 = null;
        Stream<IMessageBlock> rootStream = ((root == null) ? Stream.empty() : Stream.of(root));
        Stream<IMessageFieldAlphanum> S21_G00_53_003Stream = rootStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        S21_G00_53_003 = S21_G00_53_003Stream.findFirst().orElse(null);
        return S21_G00_53_003;
    }

	/**
	 * Supplies the location for a subject field created on failure: the first line of the checked
	 * block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
	return context.getFirstLine();
    }

	@Override
	public IRuleResult run(IMessageBlock context) {
			IMessageBlock root = context;
        // A null block gives an empty stream, so both lookups end as null instead of dereferencing
        // the block.
        Stream<IMessageBlock> rootStream = ((root == null) ? Stream.empty() : Stream.of(root));
        Stream<IMessageFieldAlphanum> S21_G00_53_003Stream = rootStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum S21_G00_53_003 = S21_G00_53_003Stream.findFirst().orElse(null);
        Stream<IMessageBlock> rootStream1 = ((root == null) ? Stream.empty() : Stream.of(root));
        // Position 1 is read only if it is numeric; any other type leaves it null, which fails the
        // check whenever the code matches.
        Stream<IMessageFieldNum> S21_G00_53_002Stream = rootStream1.map(b -> b.getField(1)).filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum S21_G00_53_002 = S21_G00_53_002Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The ternary is an implication: a missing code or one outside {"12","20"} passes.
        // Example: code "20" with 404 fails, and code "12" with position 1 missing fails because
        // the presence test is false.
        result = 
	   BuiltinFunctions.isPresent(S21_G00_53_003) && Operators.in(S21_G00_53_003, Arrays.asList("12", "20"))
	    ? BuiltinFunctions.isPresent(S21_G00_53_002) && Operators.le(S21_G00_53_002, BigDecimal.valueOf(403))
	    : true;
    
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When no subject field exists, one with a null value is created from the subject's
            // full qualified id. That way the failure still has a field and a line to report.
            if (this.getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
			null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                
                ruleResult = new RuleFailure(this, subject, context,
			MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, this.getSubject(context), context,
			MESSAGE);
            }
        }
        return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.53.003/CCH-14";
	}
	
	@Override
	public List<FieldDescription> getUsedData() {
		// Every call throws UnsupportedOperationException, so the used data cannot be obtained
		// from this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
