/*
 * Checks one block so that the code "352a" at position 3 and a complement at position 4 appear
 * together. The complement must be "NP352" or "P352". The rule passes when both hold or neither
 * holds. A pass returns the shared IRule.SUCCESS. Otherwise it returns a RuleFailure with MESSAGE,
 * and its subject is the position-3 field, even when only the complement is wrong. When that field
 * is missing, a placeholder built by the MessageElementFactory is placed at the block's first
 * line. The constructor resolves the descriptions once, and getCriticity reports failures as
 * BLOCKING.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_004_CCH_12  implements IRuleWithId, StructureConstants
{

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 187;
    /**
     * The message quotes the complements with their labels, but run compares the field only
     * against the bare codes "NP352" and "P352".
     */
    public static final String MESSAGE = "Il n'est pas admis en DSN de renseigner le code PCS-ESE \"352a\" sans renseigner le complément PCS-ESE \"NP352 - journaliste non professionnel (sans carte de presse)\" ou \"P352 - journaliste professionnel (avec carte de presse)\".\nDe même, il n'est pas admis en DSN de renseigner le complément PCS-ESE \"NP352 - journaliste non professionnel (sans carte de presse)\" ou \"P352 - journaliste professionnel (avec carte de presse)\" sans renseigner le code PCS-ESE \"352a\".";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    public RuleS21_G00_40_004_CCH_12(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.004");
        this.messageElementFactory  = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext()
    {
        return this.context;
    }

    public FieldDescription getSubject()
    {
        return this.subject;
    }

    /**
     * Re-reads the position-3 field for the failure's subject. It gives null when the block is
     * null, the slot is empty, or the field is not IMessageFieldAlphanum.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum field004 = null;
        // A null context becomes an empty stream, so the method returns null instead of throwing.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // isInstance is false for null, so empty slots never reach findFirst, which rejects null
        // elements.
        Stream<IMessageFieldAlphanum> field004Stream = ctxtStream.map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        field004 = field004Stream.findFirst().orElse(null);
        return field004;
    }

    /**
     * Placeholder location, taken as the first line of the block; the context must not be null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // field004 stays null when position 3 is empty or holds a non-alphanumeric field.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> field004Stream = ctxtStream.map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum field004 = field004Stream.findFirst().orElse(null);
        // Position 4 needs a fresh stream because the first one is used up by findFirst.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> field005Stream = ctxtStream1.map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum field005 = field005Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // The code "352a" and one of its complements must be both present or both absent
        result = (BuiltinFunctions.isPresent(field004) && Operators.eq((IMessageField) field004, "352a"))
                == (BuiltinFunctions.isPresent(field005)
                && Operators.in((IMessageField) field005, Arrays.asList("NP352", "P352")));

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
        } else {
            // Position 3 is extracted again rather than reusing field004; both come from the same
            // block.
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.004/CCH-12";
    }

    /**
     * This rule gives no list of used data; every call throws UnsupportedOperationException.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
