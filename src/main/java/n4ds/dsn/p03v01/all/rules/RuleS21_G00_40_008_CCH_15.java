/*
 * Checks one contract block of a declaration message. When the block's field at index 7 holds
 * scheme code 21, 41, 42 or 61, its field at index 6 must hold 01, 02, 03, 08, 82, 91 or 92;
 * otherwise run returns a blocking failure carrying MESSAGE. The constructor resolves the context
 * block and subject field descriptions from the model accessor once. run reads both fields from
 * the given block and evaluates the condition. On failure it attaches the result to the real field
 * at index 7, or to a placeholder field built by the factory when that field is absent.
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
public class RuleS21_G00_40_008_CCH_15 implements IRuleWithId, StructureConstants {
    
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
    public static final int ID = 202;

    /**
     * error message
     */
    public static final String MESSAGE = "Vous avez déclaré un dispositif de politique publique et conventionnel « 21 - CUI - Contrats Initiative Emploi », « 41 - Parcours Emploi Compétences / CUI - CAE », « 42 - CUI - Contrat d'accès à l'emploi - DOM » ou « 61 - Contrat de professionnalisation », et une nature du contrat (S21.G00.40.007) différente de\u00a0 « 01 - Contrat de travail à durée indéterminée de droit privé », « 02 - Contrat de travail à durée déterminée de droit privé », « 03 - Contrat de mission (contrat de travail temporaire) », « 08 - Contrat à durée indéterminée intérimaire », « 82 - Contrat de travail à durée indéterminée de Chantier ou d'opération », « 91 - Contrat d'engagement maritime à durée indéterminée » ou « 92 - Contrat d'engagement maritime à durée déterminée ». Ceci n'est pas admis.";
    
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
    public RuleS21_G00_40_008_CCH_15(final StandardAccessor modelAccessor) {

        // Initialize properties (rule context, requested fields)
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        // Description used to build a placeholder subject when the block has no field at index 7;
        // its fully qualified id names that placeholder in run.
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
     * Yields the block's field at index 7 only when it exists and is alphanumeric, and null for a
     * null block, a missing field or a field of another type; run uses this to choose where a
     * failure points.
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
	 * Gives a placeholder subject the block's first line, so a failure on a missing field still
	 * points into the message.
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
		
        // Conditional check: a scheme code outside 21, 41, 42 and 61 succeeds without reading the
        // nature field. For example, subject "41" with nature "02" succeeds, subject "41" with
        // nature "04" fails, and subject "10" succeeds whatever the nature holds.
        result = Operators.in(subjectField, Arrays.asList("21", "41", "42", "61"))
                        ? Operators.in(natureField, Arrays.asList("01", "02", "03", "08", "82", "91", "92")): true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
			// When the checked field is absent, a field with a null value is created from the
			// subject description and placed at the block's first line, so the failure still has a
			// field to report on.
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
        return "S21.G00.40.008/CCH-15";
    }

    @Override
    public List<FieldDescription> getUsedData() {
    	throw new UnsupportedOperationException("shouldn't be used");
    }
    
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
