/*
 * Checks one contribution block: when its code field (index 0) equals "059", the field at index 1
 * must be absent, and any other code passes. run reads both fields by index, keeping only
 * alphanumeric ones, and combines them in a single conditional test. On failure the reported
 * subject is the index-1 field, or a placeholder field at the block's first line when that field
 * cannot be read, and the failure is blocking.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.validator.engine.IRuleWithId;

import java.util.List;

/**
*
* Vous ne pouvez pas renseigner d'identifiant Organisme de Protection Sociale auprès duquel l'établissement est redevable de cotisations si vous avez déclaré une cotisation de type "059 - Cotisation individuelle Prévoyance-Assurance-Mutuelle pour la période et l'affiliation concernées".
*
* Condition de déclenchement
* «Code de cotisation - S21.G00.81.001» = "059" et la rubrique S21.G00.81.002 est renseignée.
*/
public class RuleS21_G00_81_002_CCH_11 implements IRuleWithId, StructureConstants
{
    /**
     * Set to BLOCKING in the constructor and returned by getCriticity, so a failure of this rule
     * blocks the declaration.
     */
    private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
    /**
     * Looked up by the "S21.G00.81" code; run receives one block of this kind.
     */
    private final fr.brisalor.saturne.api.model.access.BlockDescription context;
    /**
     * Description of the checked field; its getFullQualifiedId names the placeholder field used
     * when a failure has no real field to point at.
     */
    private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
    private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;
    public static final int ID = 512;

    public static final String MESSAGE = "Vous ne pouvez pas renseigner d'identifiant Organisme de Protection Sociale auprès duquel l'établissement est redevable de cotisations si vous avez déclaré une cotisation de type \"059 - Cotisation individuelle Prévoyance-Assurance-Mutuelle pour la période et l'affiliation concernées\".";
    	/**
    	 * Resolved from the same "S21.G00.81" code as the context, through getFieldDescription,
    	 * and returned by getDeepestAncestor.
    	 */
    	private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	public RuleS21_G00_81_002_CCH_11(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.81");
		this.subject = modelAccessor.getFieldDescription("S21.G00.81.002");
        this.messageElementFactory = new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.81");
        ruleCriticity = fr.brisalor.saturne.RuleCriticity.BLOCKING;
    }

    public int getUniqueId() { return ID; }

    public fr.brisalor.saturne.api.model.access.BlockDescription getContext() { return this.context; }

    public fr.brisalor.saturne.api.model.access.FieldDescription getSubject() { return this.subject; }

    /**
     * Returns field 1 of the block when it is alphanumeric, otherwise null; run pins a failure on
     * this field.
     */
    private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_81_002 = null;
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = context == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(context);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_81_002Stream = ctxtStream.map(b -> b.getField(1)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        s21_G00_81_002 = s21_G00_81_002Stream.findFirst().orElse(null);
        return s21_G00_81_002;
    }

    /**
     * Reads getFirstLine directly, so context must not be null.
     */
    private int getSubjectBestLineNumber(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
        return context.getFirstLine();
    }


    

    /**
     * Checks the code field and then the index-1 field of the given block; returns IRule.SUCCESS
     * or a RuleFailure carrying MESSAGE.
     */
    @Override
    public fr.brisalor.saturne.validator.engine.IRuleResult run(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
    	var ctxt = context;
		var root = ctxt;
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_81_001Stream = ctxtStream.map(b -> b.getField(0)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        // Field 0 is the contribution code; it is null when missing or not alphanumeric.
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_81_001 = s21_G00_81_001Stream.findFirst().orElse(null);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_81_002Stream = ctxtStream1.map(b -> b.getField(1)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_81_002 = s21_G00_81_002Stream.findFirst().orElse(null);
		fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;

		Boolean result = false;
		// Examples: code "059" with field 1 filled, so isAbsent is false and the rule fails; code
		// "059" with field 1 missing passes; any other code, or a null code, skips the absence
		// test and yields true.
		result = fr.brisalor.saturne.validator.message.Operators.eq((fr.brisalor.saturne.validator.message.api.IMessageField) s21_G00_81_001, "059") ? fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isAbsent(s21_G00_81_002) : true;

        if(result) {
            ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
        } else if(getSubject(context) == null) {
            // Placeholder field with a null value at the block's first line, so the failure still
            // has a location.
            fr.brisalor.saturne.validator.message.api.IMessageField<?> subject = (fr.brisalor.saturne.validator.message.api.IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new fr.brisalor.saturne.validator.SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, RuleS21_G00_81_002_CCH_11.MESSAGE);
        } else {
            // Normal failure path: the filled index-1 field itself is the subject, so the message
            // points at it.
            ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, getSubject(context), context, RuleS21_G00_81_002_CCH_11.MESSAGE);
        }

		return ruleResult;
    }

    public fr.brisalor.saturne.RuleCriticity getCriticity() { return ruleCriticity; }

    @Override
    public String getCode() { return "S21.G00.81.002/CCH-11" ; }

    /**
     * Always throws, so callers must not ask this rule for the data it uses.
     */
    public List<fr.brisalor.saturne.api.model.access.FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }


	public fr.brisalor.saturne.api.model.access.MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
