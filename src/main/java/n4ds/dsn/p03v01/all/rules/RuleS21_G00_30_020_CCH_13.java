/*
 * Checks, for one S21.G00.30 block, that part of its temporary number (field index 19) matches the
 * employer SIREN held in field 0 of the block two levels up. run reads both fields through
 * single-element streams that turn a null block or a field of another type into null. It then
 * decides the outcome with BuiltinFunctions and Operators. A failure points at field 19, or at an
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The 2nd through 10th characters of the declared temporary technical number must correspond to the employer's SIREN.
 */
public class RuleS21_G00_30_020_CCH_13 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public final static int ID = 149;
    /**
     * French text attached to every failure this rule produces; getUniqueId returns ID and getCode
     * returns the matching rule code.
     */
    public final static String MESSAGE = "Les caractères de la 2ème position à la 10ème position du NTT déclaré ne correspondent pas au SIREN de l'employeur (S21.G00.06.001).";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_30_020_CCH_13(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.020");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
        // Every failure from this rule is reported as blocking, and the value cannot change after
        // construction.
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
     * Returns field 19 when it is an alphanumeric field, and null when the block is null, the
     * field is missing or it has another type. run uses a null result to decide between reporting
     * the real field and an empty one.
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

    /**
     * Gives the block's first line as the position for an empty failure field; the block must not
     * be null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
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
        Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
        // Field 19 is the S21.G00.30.020 subject; a missing or non-alphanumeric field ends up as
        // null rather than an exception.
        IMessageFieldAlphanum temporaryNumber = contextStream
            .map(block -> block.getField(19))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull)
            .findFirst().orElse(null);

        // S21.G00.30 -> S21.G00.11 -> S21.G00.06, whose first field is the SIREN
        Stream<IMessageBlock> contextStream1 = context == null ? Stream.empty() : Stream.of(context);
        // Each getParent step is followed by a null filter, so a block without two ancestors
        // yields a null SIREN instead of throwing.
        IMessageFieldAlphanum employerSiren = contextStream1
            .map(block -> block.getParent())
            .filter(Objects::nonNull)
            .map(block -> block.getParent())
            .filter(Objects::nonNull)
            .map(block -> block.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull)
            .findFirst().orElse(null);

        Boolean condition = false;
        // An absent temporary number passes outright. Otherwise substring is called with 2 and 9,
        // the bounds this rule uses for the characters its description names. That piece is
        // compared with the SIREN by Operators.eq, and the boolean it returns is the whole
        // outcome.
        condition = BuiltinFunctions.isPresent(temporaryNumber)
            ? Operators.eq(BuiltinFunctions.substring(temporaryNumber, BigDecimal.valueOf(2L), BigDecimal.valueOf(9L)), (IMessageField) employerSiren)
            : true;
        if(condition) {
            ruleResult = IRule.SUCCESS;
        }
        else if(getSubject(context) == null) {
            IMessageField<?> missingSubject = (IMessageField) messageElementFactory.createMessageField(getSubject()
                .getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure((IRule) this, (IMessageField) missingSubject, context, MESSAGE);
        }
        else {
            // The failure is anchored on the declared field itself, so the report refers to the
            // value that did not match.
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.30.020/CCH-13";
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
