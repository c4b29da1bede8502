/*
 * Checks that the alphanumeric identifier at field index 8 of a block matches identifiers declared
 * in child blocks of a higher ancestor. run climbs three parent levels from the block it receives
 * and collects field index 4 from every child block that this ancestor returns for index 1. It
 * then tests the block's own identifier against the collected values with Operators.some. The
 * outcome is IRule.SUCCESS or a RuleFailure with MESSAGE, attached to the identifier field.
 * Descriptions are resolved once in the constructor, and getSubject repeats the index-8 lookup so
 * that a failure can point at that field.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_70_013_CCH_11
        implements IRuleWithId, StructureConstants {

    public static final int ID = 463;
    public static final String MESSAGE = "L\'identifiant technique adhésion que vous avez renseigné en rubrique S21.G00.70.013 n\'est pas présent dans un des blocs \"Adhésion Prévoyance - S21.G00.15\" déclarés. Ceci n\'est pas admis.";

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_70_013_CCH_11(StandardAccessor modelAccessor) {
        this.modelAccessor = modelAccessor;
        context = modelAccessor.getBlockDescription("S21.G00.70");
        subject = modelAccessor.getFieldDescription("S21.G00.70.013");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        // The deepest ancestor differs from the context block because this rule reads data outside
        // its own block.
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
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
     * Returns the alphanumeric field at index 8 of the block. It returns null when the block is
     * null, lacks that field, or holds a field of another type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_70_013 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_70_013Stream = ctxtStream.map(block -> block.getField((short)8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_70_013 = s21_G00_70_013Stream.findFirst().orElse(null);
        return s21_G00_70_013;
    }
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Climbs three parent links. Because of filter(Objects::nonNull), the chain stops as soon
        // as a parent is missing, so a block fewer than three levels deep yields an empty stream
        // and an empty list below.
        Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream.map(block -> block.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream.map(block -> block.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(block -> block.getParent()).filter(Objects::nonNull);
        // getBlock((short)1) returns a collection of child blocks, and flatMap spreads it into one
        // stream, so every such child of the ancestor contributes its index-4 field.
        Stream<IMessageBlock> _s21_G00_15Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(block -> block.getBlock((short)1)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_15_005Stream = _s21_G00_15Stream.map(block -> block.getField((short)4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        // Collected into a list because Operators.some takes an Iterable rather than a stream.
        Iterable<IMessageFieldAlphanum> s21_G00_15_005 = s21_G00_15_005Stream.collect(Collectors.toList());
        
        // A second stream over the same block is needed because ctxtStream was consumed by the
        // parent walk. This one yields the block's own identifier.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_70_013Stream = ctxtStream1.map(block -> block.getField((short)8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_70_013 = s21_G00_70_013Stream.findFirst().orElse(null);
        
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Example: with collected values A1 and B2 and identifier B2, the second element is equal
        // and the predicate holds. With identifier C3, no element matches and the rule fails. When
        // the identifier is absent, the predicate is true for every element, so the result then
        // depends only on how some treats the collected list, including an empty one.
        result = Operators.some(s21_G00_15_005, new Predicate<IMessageFieldAlphanum>() {
            @Override
            public boolean test(IMessageFieldAlphanum element) {
                boolean result = (BuiltinFunctions.isPresent(s21_G00_70_013))?(Operators.eq((IMessageField) element, (IMessageField) s21_G00_70_013)):(true);
                return result;
            }
        });
        if(result) {
            ruleResult = IRule.SUCCESS;
        }else {
            // The failure report points at the identifier field, or at a placeholder created on
            // the block's first line if that field cannot be found.
            if (getSubject(context) == null) {
                // no subject field in the block: build a placeholder field located at the block's first line
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.70.013/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
