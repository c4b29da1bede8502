/*
 * Validates one S21.G00.60 block. When its date at field index 1 is set, its code at field index 0
 * is not "99", and a child of the parent block supplies a date whose companion code is absent or
 * not "099", that date must not come after the child's date. The constructor resolves every
 * description once from the StandardAccessor. run then reads values by position through
 * single-element streams that tolerate null. It folds them into one Boolean and returns
 * IRule.SUCCESS or a BLOCKING RuleFailure located on the subject date.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Every field is final and set in the constructor, and run reads only its argument, so one
 * instance can serve any number of blocks.
 */
public class RuleS21_G00_60_002_CCH_17 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 404;

    public static final String MESSAGE = "Vous avez déclaré un motif de rupture du contrat différent de « 099 - Annulation » ou un motif d'arrêt de travail différent de « 99 - Annulation » et vous avez renseigné une date du dernier jour travaillé supérieure à la date de fin du contrat. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Looks up the context, subject and ancestor descriptions by name here rather than on each
     * run. It also builds the factory used to make a placeholder field when a failure has nothing
     * to point at.
     */
    public RuleS21_G00_60_002_CCH_17(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.60");
        subject = modelAccessor.getFieldDescription("S21.G00.60.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Looked up as a field description under the name S21.G00.40 and returned unchanged by
        // getDeepestAncestor.
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS21_G00_60_002_CCH_17.ID;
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
     * Repeats run's first lookup: it returns field index 1 if that field is a date, and null
     * otherwise or for a null block. run calls it only after a failure, to choose how the error is
     * located.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_60_002 = null;
        // A null block becomes an empty stream, so the chain ends in orElse(null) instead of
        // throwing.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);
        return s21_G00_60_002;
    }

    /**
     * Fallback position for a placeholder subject; it dereferences the block, so it must not
     * receive null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        //	#/S21.G00.60.002/
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Subject date is field index 1 of the context block; a field that is not a date is
        // filtered out and reads as null.
        Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);

        //	#/S21.G00.60.001/
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_60_001Stream = ctxtStream1.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_60_001 = s21_G00_60_001Stream.findFirst().orElse(null);

        //	#/S21.G00.62.001/
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Steps up to the parent, then flattens its child-block list at index 3; the first child
        // whose field 0 is a date supplies the upper bound.
        Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_62Stream = _s21_G00_40Stream.map(b -> b.getBlock(3))
                .flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldDate> s21_G00_62_001Stream = _s21_G00_62Stream.map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_62_001 = s21_G00_62_001Stream.findFirst().orElse(null);

        //	#/S21.G00.62.002/
        Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_40Stream1 = ctxtStream3.map(b -> b.getParent()).filter(Objects::nonNull);
        // This is a separate walk over the same children: the code comes from the first child
        // whose field 1 is alphanumeric. With several children, the date and the code are each
        // simply the first one found.
        Stream<IMessageBlock> _s21_G00_62Stream1 = _s21_G00_40Stream1.map(b -> b.getBlock(3))
                .flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = _s21_G00_62Stream1.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // When S21.G00.60.002 is present and the reason codes are not cancellations,
        // S21.G00.60.002 must not be after S21.G00.62.001
        result = BuiltinFunctions.isPresent(s21_G00_60_002)
                ? BuiltinFunctions.isPresent(s21_G00_60_001) && Operators.neq(s21_G00_60_001, "99")
                        && (BuiltinFunctions.isPresent(s21_G00_62_001) && BuiltinFunctions.isPresent(s21_G00_62_002)
                                && Operators.neq(s21_G00_62_002, "099")
                                || BuiltinFunctions.isAbsent(s21_G00_62_002)
                                        && BuiltinFunctions.isPresent(s21_G00_62_001))
                                ? Operators.le(s21_G00_60_002, s21_G00_62_001)
                                : true
                : true;
        // Worked case: subject 2023-05-10, block code "01", child date 2023-05-05, child code
        // "011". Every guard term holds, and Operators.le(2023-05-10, 2023-05-05) is false, so a
        // failure is built. Setting the child code to "099", setting the block code to "99", or
        // removing the child date makes the guard false and the result true.
        if (result)
            ruleResult = IRule.SUCCESS;
        else if (getSubject(context) == null) {
            // No subject field exists, so a null-valued field carrying the subject's full
            // qualified id is made and placed at the block's first line to anchor the failure.
            IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.60.002/CCH-17";
    }

    /**
     * Always throws UnsupportedOperationException; nothing may rely on this method for this rule.
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
