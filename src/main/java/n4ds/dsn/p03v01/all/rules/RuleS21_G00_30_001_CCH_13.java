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

public class RuleS21_G00_30_001_CCH_13 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId; it must stay distinct from the 134 and 38 used by the
     * other rules shown.
     */
    public static final int ID = 135;
    public static final String MESSAGE = "Pour ce salarié, vous avez renseigné un NIR dont les 12 derniers chiffre sont à '9'. Ceci est interdit. SI vous ne connaissez pas le NIR du salarié, veuillez renseigner un Numéro Technique Temporaire (S21.G00.30.020) et ne pas renseigner de NIR." ;

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;



    public RuleS21_G00_30_001_CCH_13(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() { return this.subject; }

    /**
     * Returns the field at index 0 only when it is an IMessageFieldAlphanum, and null for a null
     * block or a missing or differently typed field. Only the failure branch of run uses it, to
     * choose where the failure is located.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock block = context;
        IMessageFieldAlphanum nirField = null;

         
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);

        Stream<IMessageFieldAlphanum> nirFieldStream = blockStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        nirField = (IMessageFieldAlphanum) nirFieldStream
            .findFirst()
            .orElse(null);

        return nirField;
    }

    /**
     * Reads getFirstLine directly, so the block must be non-null.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock root = block;

        
        Stream<IMessageBlock> blockStream;
        
        
        blockStream = block == null ? Stream.empty() : Stream.of(block);
        

        // The NIR ends up null when the block is null or field 0 is absent or not alphanumeric,
        // and an absent NIR makes the rule succeed.
        Stream<IMessageFieldAlphanum> nirFieldStream = blockStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum nirField = (IMessageFieldAlphanum) nirFieldStream
            .findFirst()
            .orElse(null);
        IRuleResult ruleResult = null;

        // The body below fails only for a present NIR matching (1|2)[9]{12}: one character 1 or 2,
        // then twelve 9s. For example, 1999999999999 fails, while 1999999999998 and 3999999999999
        // pass.
        Boolean result = false;

        // Corps de la règle
        result =
         BuiltinFunctions.isPresent(nirField) ? !BuiltinFunctions.matchesString(nirField == null ? null : (IMessageFieldAlphanum<? extends Comparable<?>>) nirField,"(1|2)[9]{12}") : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
             
            // With no selectable NIR field, the factory makes a field with the subject's qualified
            // id and a null value at the block's first line, so the failure still has a position.
            if (getSubject(context) == null) {
                // The object is null, so it is impossible to access to it with a selection in the message
                // Select a new object which exists in the message
                // instead of the subject
                IMessageField<?> subject = messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));

                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() { return ruleCriticity; }

    @Override
    public String getCode() {  // NOPMD
    return "S21.G00.30.001/CCH-13";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Throws on every call; callers must not use it for this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
