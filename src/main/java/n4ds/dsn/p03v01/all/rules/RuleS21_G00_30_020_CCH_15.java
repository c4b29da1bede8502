/*
 * Checks, for one S21.G00.30 block, that when the declaration type is "08" and the block carries a
 * temporary number, the block three levels up holds no children under index 10. run climbs three
 * parents to read the type from field 0 and to collect that child list, then reads field 19 of the
 * context block. It combines the three into one condition. A failure points at field 19, or at an
 * empty field created on the block's first line when field 19 cannot be read. All state is set
 * once in the constructor from the accessor.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * When a variable data pick-up signaling is declared, the affected individual must be unique
 */
public class RuleS21_G00_30_020_CCH_15 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public final static int ID = 150;
    /**
     * French text attached to every failure; it is reported with blocking criticity.
     */
    public final static String MESSAGE = "Vous avez déclaré deux individus dans votre signalement Amorçage des données variable. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_30_020_CCH_15(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.020");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Names S20.G00.05, the block three levels up from which run reads the declaration type
        // and the child list.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
     * Returns field 19 when it is alphanumeric, else null (null block, missing field or other
     * type). run uses a null result to decide between reporting the real field and an empty one.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageFieldAlphanum subject = null;
        Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
        Stream<IMessageFieldAlphanum> fieldStream = contextStream
            .map(block -> block.getField(19))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        subject = fieldStream.findFirst().orElse(null);

        return subject;
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        // The context must not be null; this line becomes the position of an empty failure field.
        return context.getFirstLine();
    }

    /**
     * Run the rule against the declaration.
     *  @param context
     *      an implementation of
     *      {@link fr.brisalor.saturne.validator.message.api.IMessageBlock} corresponding to the context of the rule
     *      ie an instance of this rule may be run against several blocks instanciating the same block definition
     *@return success or failure
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IRuleResult ruleResult = null;
        // S21.G00.30 -> S21.G00.11 -> S21.G00.06 -> S20.G00.05, whose first field is the declaration type
        Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
        IMessageFieldAlphanum declarationType = contextStream
            .map(block -> block.getParent())
            .filter(Objects::nonNull)
            .map(block -> block.getParent())
            .filter(Objects::nonNull)
            .map(block -> block.getParent())
            .filter(Objects::nonNull)
            .map(block -> block.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull)
            .findFirst().orElse(null);

        Stream<IMessageBlock> contextStream1 = context == null ? Stream.empty() : Stream.of(context);
        // Field 19 of the context block, the temporary number; null when missing or not
        // alphanumeric.
        IMessageFieldAlphanum temporaryNumber = contextStream1
            .map(block -> block.getField(19))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull)
            .findFirst().orElse(null);

        Stream<IMessageBlock> contextStream2 = context == null ? Stream.empty() : Stream.of(context);
        // Every child under index 10 of the root is kept. A missing ancestor at any of the three
        // steps is filtered out and leaves an empty list instead of an exception.
        Iterable<IMessageBlock> s89Blocks = contextStream2
            .map(block -> block.getParent())
            .filter(Objects::nonNull)
            .map(block -> block.getParent())
            .filter(Objects::nonNull)
            .map(block -> block.getParent())
            .filter(Objects::nonNull)
            .map(block -> block.getBlock(10))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        Boolean condition = false;
        // && binds tighter than ?:, so the test reads (type is "08" and number present) ? no
        // children : true. Example: type "08", field 19 filled and one child under index 10 makes
        // isAbsent false, so the rule fails. Any other type passes whatever the children.
        condition = Operators.eq((IMessageField) declarationType, "08") && BuiltinFunctions.isPresent(temporaryNumber)
            ? BuiltinFunctions.isAbsent(s89Blocks)
            : true;
        if(condition) {
            ruleResult = IRule.SUCCESS;
        }
        else if(getSubject(context) == null) {
            // Field 19 cannot be read here, so an empty field with the subject's qualified id is
            // built at the block's first line to give the failure a position.
            IMessageField<?> missingSubject = (IMessageField) messageElementFactory.createMessageField(getSubject()
                .getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure((IRule) this, (IMessageField) missingSubject, context, MESSAGE);
        }
        else {
            // The failure is anchored on the declared temporary number of this block.
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.30.020/CCH-15";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so callers must not ask this rule for its
        // used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
