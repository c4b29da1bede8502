/*
 * Checks that the contract number of a remuneration block described as S21.G00.51, when present,
 * is made only of characters from a fixed set. run reads field index 2 of the context and lets an
 * absent value pass. Otherwise it tests the value against a regular expression through
 * BuiltinFunctions.matchesString. A failure goes on that field, or on a null-valued placeholder
 * located at the context's first line when getSubject(context) finds no alphanumeric field. The
 * rule's criticity is always BLOCKING.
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

public class RuleS21_G00_51_010_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId, alongside the textual code from getCode.
     */
    public static final int ID = 331;
    

    public static final String MESSAGE = "Se reporter au paragraphe de l'éditorial traitant des contrôles appliqués sur les numéros de contrat.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    public RuleS21_G00_51_010_CSL_11(StandardAccessor modelAccessor) {
        // Init context
        this.context = modelAccessor.getBlockDescription("S21.G00.51");
        // Init subject
        this.subject = modelAccessor.getFieldDescription("S21.G00.51.010");
        // Init MessageElement factory
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        // Keep modelAccessor
        this.modelAccessor = modelAccessor;


        // Same block as the context, so run reads its field directly without climbing any parents.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.51");

        // init field criticity
        RuleCriticity ruleCriticity = null;
        // Set default error level
        ruleCriticity = RuleCriticity.BLOCKING;
        this.ruleCriticity = ruleCriticity;
    }

    /**
     * Retrieve unique identifier of the rule
     *
     * @return the rule's identifier
     */
    @SuppressWarnings("unused")
    public int getUniqueId() {
        return ID;
    }
    
    /**
     * Retrieve context description of the rule
     *
     * @return the rule's context description
     */
    @SuppressWarnings("unused")
    public BlockDescription getContext() {
        return context;
    }
    
    /**
     * Retrieve subject description of the rule
     *
     * @return the rule's subject description
     */
    @SuppressWarnings("unused")
    public FieldDescription getSubject() {
        return subject;
    }
    
    /**
     * Returns field index 2 of the context when it is alphanumeric, otherwise null (including for
     * a null context). run repeats this extraction inline.
     */
    @SuppressWarnings("unused")
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_51_010 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map((IMessageBlock b) -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
        return s21_G00_51_010;
    }


    /**
     * Locates the placeholder subject; the context must be non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    


    /**
     * Checks the given context against the rule
     *
     * @param context the current message context
     * @return SUCCESS if the rule holds or does not apply, a failure otherwise
     */
    @Override
    public IRuleResult run(IMessageBlock context) {        
        IMessageBlock ctxt = context;

        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Nulls and non-alphanumeric values are filtered out, so s21_G00_51_010 is either an
        // alphanumeric field or null.
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map((IMessageBlock b) -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // An absent number passes. A present one is tested against a character class of ASCII
        // letters, digits, hyphen, dot, slash, underscore, some lowercase accented letters,
        // whitespace and one hex-escaped character, repeated any number of times including zero.
        result = BuiltinFunctions.isPresent(s21_G00_51_010) ? BuiltinFunctions.matchesString(s21_G00_51_010 == null ? null : s21_G00_51_010, "[-a-zA-Z0-9.\\x40/_àéèêëïôç\\s]*") : true;
        if (result) {
            ruleResult=IRule.SUCCESS;
        } else 
        if (getSubject(context) == null) {
            // Placeholder subject: a null-valued field of the S21.G00.51.010 type located at the
            // context's first line.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult=new  RuleFailure(this, subject, context, MESSAGE);
        } else {
            // The failure is attached to the field read from the context itself.
            ruleResult=new  RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    /**
     * Always BLOCKING, as fixed in the constructor.
     */
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Textual rule code built from the subject field id; distinct from the numeric ID.
        return "S21.G00.51.010/CSL-11";
    }


    public List<FieldDescription> getUsedData() {
        // Always throws, so this rule cannot report which fields it reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }


	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
