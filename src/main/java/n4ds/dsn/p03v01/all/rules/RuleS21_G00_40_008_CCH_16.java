/*
 * Checks one contract block of a declaration message. When the block's field at index 7 holds code
 * 71, its field at index 6 must hold 02, 03 or 92; otherwise run returns a blocking failure
 * carrying MESSAGE. The constructor resolves the context block and subject field descriptions from
 * the model accessor once. run reads both fields from the given block and evaluates the condition.
 * On failure it reports against the real field at index 7, or against a placeholder field built by
 * the factory when that field is absent.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The engine can identify this rule by the numeric ID from getUniqueId and by the text code from
 * getCode.
 */
public class RuleS21_G00_40_008_CCH_16 implements IRuleWithId, StructureConstants {
    
	 /**
     * Rule criticity
     */
    private final RuleCriticity ruleCriticity;

    /**
     * Rule context
     */
    private final BlockDescription context;

    /**
     * data subject of rule
     */
    private final FieldDescription subject;

    /**
     * message element factory
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Rule identifier
     */
    public static final int ID = 203;

    /**
     * error message
     */
    public static final String MESSAGE = "Vous avez déclaré un contrat à durée déterminée d'insertion pour une nature de contrat différente de \"Contrat à durée déterminée de droit privé\", \"Contrat de mission\" ou \"Contrat d'engagement maritime à durée déterminée\". Ceci n'est pas admis.";
    
	/**
	 * Resolved from the same identifier as the context block, but through the field lookup, and
	 * returned unchanged by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

    /**
     * Constructor
     *
     * @param modelAccessor loaded model
     */
    public RuleS21_G00_40_008_CCH_16(final StandardAccessor modelAccessor) {

        // Initialize properties (rule context, requested fields)
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        // Description used to build a placeholder subject when the block has no field at index 7.
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.008");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        // Fixed at construction, so every failure from this rule is reported as blocking.
        this.ruleCriticity = RuleCriticity.BLOCKING;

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
     * Yields the field at index 7 only when it exists and is alphanumeric, and null otherwise,
     * including for a null block; run uses this to decide whether a placeholder is needed.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    	final IMessageBlock block = context;
		IMessageFieldAlphanum subjectField = null;
	    
	    final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
	    final Stream<IMessageFieldAlphanum> subjectStream = blockStream.map(b -> b.getField(7))
	    														.filter(IMessageFieldAlphanum.class::isInstance)
	    														.map(IMessageFieldAlphanum.class::cast)
	    														.filter(Objects::nonNull);
	    subjectField = subjectStream.findFirst().orElse(null);
		return subjectField;
	}

	/**
	 * A placeholder subject is located at the block's first line.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
    public IRuleResult run(final IMessageBlock context) {

        // Block navigation
        final IMessageBlock root = context;
	    // A null block becomes an empty stream, so both fields come out null instead of throwing
	    // here.
	    final Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldAlphanum> subjectStream = blockStream.map(b -> b.getField(7))
																		.filter(IMessageFieldAlphanum.class::isInstance)
																		.map(IMessageFieldAlphanum.class::cast)
																		.filter(Objects::nonNull);
		final IMessageFieldAlphanum subjectField = subjectStream.findFirst().orElse(null);
		final Stream<IMessageBlock> blockStream1 = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldAlphanum> natureStream = blockStream1.map(b -> b.getField(6))
																		.filter(IMessageFieldAlphanum.class::isInstance)
																		.map(IMessageFieldAlphanum.class::cast)
																		.filter(Objects::nonNull);
		final IMessageFieldAlphanum natureField = natureStream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
		
        // Only code 71 triggers the nature check; any other subject value succeeds at once. For
        // example, subject "71" with nature "03" succeeds, subject "71" with nature "01" fails,
        // and subject "21" succeeds whatever the nature holds.
        result = Operators.in(subjectField, Arrays.asList("71"))
                        ? Operators.in(natureField, Arrays.asList("02", "03", "92")): true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
			// When the field at index 7 is absent, a null-valued field named after the subject
			// description stands in for it, so the failure can still be positioned.
			if (getSubject(context) == null) {
				final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, 
						new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
            	ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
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
        // Text code built from the subject field id and the check label; it is separate from the
        // numeric ID.
        return "S21.G00.40.008/CCH-16";
    }

    @Override
    public List<FieldDescription> getUsedData() {
    	throw new UnsupportedOperationException("shouldn't be used");
    }
    
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
