/*
 * Validates one S21.G00.40 block by checking the alphanumeric field at index 36 against an
 * external reference table through BuiltinFunctions.isInExternalRef. The result is either
 * IRule.SUCCESS or a RuleFailure carrying MESSAGE. The constructor resolves the block and field
 * descriptions from the StandardAccessor once. run reads the field, evaluates it, and on failure
 * uses the private getSubject(IMessageBlock) to read the same index again, so the failure points
 * at the value that was checked. A field that isPresent rejects passes, so only a given value that
 * the table lacks fails.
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

public class RuleS21_G00_40_040_CRE_11 implements IRuleWithId, StructureConstants  {

    /**
     * Set to BLOCKING in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric rule id returned by getUniqueId; each rule in this package uses a different value
     * (251 to 254).
     */
    public static final int ID = 251;
    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table des codes risques AT/MP. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    /**
     * Kept for run, which passes it to isInExternalRef to resolve the external reference.
     */
    private final StandardAccessor modelAccessor;


    /**
     * Looks up every description by string id once, so run only reads the message; the accessor
     * must know S21.G00.40 and S21.G00.40.040.
     */
    public RuleS21_G00_40_040_CRE_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.40.040");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }
    
    public FieldDescription getSubject() {
        return subject;
    }
    
    /**
     * Returns the field at index 36 when it is an IMessageFieldAlphanum; a null block gives an
     * empty stream and a field of another type is filtered out, and both give null.
     */
    @SuppressWarnings("all")
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final IMessageBlock block = context;
        IMessageFieldAlphanum s21_G00_40_040 = null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_040Stream = blockStream.map(b -> b.getField(36)) // field number
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_40_040= s21_G00_40_040Stream.findFirst().orElse(null);
        return (IMessageFieldAlphanum)((Object) s21_G00_40_040);
    }
    
    /**
     * Gives the placeholder field in a failure a position; it dereferences the block, so it needs
     * a non-null one.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    /**
     * Wrapping the block in a zero-or-one element stream makes a null block yield a null field
     * here instead of throwing.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock block = context;
        final IMessageBlock rootBlock = block;

        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_040Stream = blockStream.map(b -> b.getField(36)) // field number
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_040 = s21_G00_40_040Stream.findFirst().orElse(null);
        IRuleResult ruleResult=null;

        Boolean result = false;

        // The external reference id is passed unchanged to isInExternalRef; a present value found
        // in the table gives true and SUCCESS, a present value not found gives false and a
        // failure, and a value isPresent rejects gives true.
        result = BuiltinFunctions.isPresent(s21_G00_40_040) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-RAT-P27V01#1", s21_G00_40_040) : true; // S21.G00.40.040
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // A failure must point at a field; when none can be read, a placeholder with a null
            // value is built from the subject description and placed at the block's first line.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure((IRule) this, (IMessageField)subject, context, MESSAGE);
            } else {
                // getSubject reads the same index as the evaluated field, so the reported field is
                // the one that failed.
                ruleResult = new RuleFailure((IRule) this, (IMessageField) getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Field id and control name joined by a slash, reported alongside ID.
        return "S21.G00.40.040/CRE-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor ;
    }

}
