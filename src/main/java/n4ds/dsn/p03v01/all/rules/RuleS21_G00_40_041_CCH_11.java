/*
 * Validates one S21.G00.40 block by rejecting the literal value "ZZZ" in the alphanumeric field at
 * index 37. The result is either IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. The
 * constructor resolves the descriptions from the StandardAccessor once. run reads and tests the
 * field, and on failure calls the private getSubject(IMessageBlock) to read the same index again,
 * so the report points at the tested value. A field that isPresent rejects passes.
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

public class RuleS21_G00_40_041_CCH_11 implements IRuleWithId, StructureConstants  {

    /**
     * Set to BLOCKING in the constructor and exposed through getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric rule id returned by getUniqueId; it differs from the neighbouring rules' 251, 253
     * and 254.
     */
    public static final int ID = 252;
    public static final String MESSAGE = "Vous avez renseigné la rubrique « Positionnement dans la convention collective - S21.G00.40.041 » avec la valeur 'ZZZ'. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * Resolves descriptions by string id once; the accessor must know S21.G00.40 and
     * S21.G00.40.041.
     */
    public RuleS21_G00_40_041_CCH_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.40.041");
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
     * Returns the field at index 37 if it is an IMessageFieldAlphanum, otherwise null, including
     * when the block itself is null.
     */
    @SuppressWarnings("all")
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final IMessageBlock block = context;
        IMessageFieldAlphanum s21_G00_40_041 = null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_041Stream = blockStream.map(b -> b.getField(37)) // field number
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_40_041= s21_G00_40_041Stream.findFirst().orElse(null);
        return (IMessageFieldAlphanum)((Object) s21_G00_40_041);
    }
    
    /**
     * Positions a placeholder field at the block's first line; it needs a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    /**
     * Evaluates one block; the zero-or-one stream turns a null block into a null field rather than
     * an exception at this step.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock block = context;
        final IMessageBlock rootBlock = block;

        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_041Stream = blockStream.map(b -> b.getField(37)) // field number
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_041 = s21_G00_40_041Stream.findFirst().orElse(null);
        IRuleResult ruleResult=null;

        Boolean result = false;

        // Only a present field can fail: "ZZZ" makes neq false and leads to a failure, any other
        // present value passes, and a field isPresent rejects short-circuits to true.
        result = BuiltinFunctions.isPresent(s21_G00_40_041) ? Operators.neq((IMessageField) s21_G00_40_041, "ZZZ") : true; // S21.G00.40.041
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When no field can be read at the index, a null-valued placeholder built from the
            // subject description stands in so the failure still has a field and a line.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure((IRule) this, (IMessageField)subject, context, MESSAGE);
            } else {
                // The reported field comes from the same index as the tested one, so it carries
                // the "ZZZ" value that failed.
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
        // Field id and control name joined by a slash, reported next to ID.
        return "S21.G00.40.041/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor ;
    }

}
