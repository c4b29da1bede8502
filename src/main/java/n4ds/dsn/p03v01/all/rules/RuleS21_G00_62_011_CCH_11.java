/*
 * Checks one S21.G00.62 block against the blocking rule S21.G00.62.011/CCH-11: the numeric
 * notice-months field must be present exactly when the termination code equals "026". run reads
 * both fields from the block itself, with no parent lookup, and compares two booleans. It returns
 * IRule.SUCCESS or a RuleFailure carrying MESSAGE. The constructor fixes the block and field
 * descriptions, criticity and message factory, and run keeps no state between calls.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The number of notice months used for the CSP calculation (S21.G00.62.011)
 * will be filled in if and only if the type of termination (S21.G00.62.002)
 * equals 026.
 * 
 * @code S21.G00.62.011/CCH-11
 */
public class RuleS21_G00_62_011_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    /**
     * Description of the notice-months field; its full qualified id names the placeholder subject
     * when the block lacks that field.
     */
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 435;

    public static final String MESSAGE = "Vous avez déclaré avoir rompu le contrat pour motif économique dans le cadre d’un contrat de sécurisation professionnelle CSP, et omis de déclarer le nombre de mois de préavis utilisés dans le cadre du calcul CSP, ou vous avez déclaré un nombre de mois de préavis utilisés dans le cadre du calcul CSP pour un motif de rupture dont le code est différent de 026. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_62_011_CCH_11(final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.62");
        subject = modelAccessor.getFieldDescription("S21.G00.62.011");
        messageElementFactory = new MessageElementFactory(modelAccessor);

        this.modelAccessor = modelAccessor;
        // Unlike the rules that read the parent block, this points at the same S21.G00.62 level as
        // context, since every value comes from that block.
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return 435;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the index-7 field only if it is numeric, otherwise null, including for a null block;
     * run calls it to anchor a failure.
     */
    private IMessageFieldNum getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        IMessageFieldNum s21_G00_62_011 = null;
        final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        final Stream<IMessageFieldNum> s21_G00_62_011Stream = ctxtStream.map(b -> b.getField(7))
                .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        s21_G00_62_011 = s21_G00_62_011Stream.findFirst().orElse(null);
        return s21_G00_62_011;
    }

    /**
     * The block's first line, where a placeholder subject is reported; context must be non-null
     * here.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // One-element streams are rebuilt for each lookup because a stream is single-use; a null
        // block leaves both locals null.
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        final Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
        ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // A field at index 7 that is not numeric is filtered out and treated as absent, the same
        // as a missing one.
        final Stream<IMessageFieldNum> s21_G00_62_011Stream = ctxtStream.map(b -> b.getField(7))
                .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        final IMessageFieldNum s21_G00_62_011 = s21_G00_62_011Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Comparing the two booleans gives "if and only if". Code "026" with the months present
        // passes, and code "026" without them fails. A code other than "026" with the months
        // present fails, and one without them passes.
        result = Operators.eq(s21_G00_62_002, "026") == BuiltinFunctions.isPresent(s21_G00_62_011);
        // Autoboxing uses Boolean.valueOf, which returns the Boolean.TRUE constant, so this
        // identity check accepts every true result.
        if (Boolean.TRUE == result)
            ruleResult = IRule.SUCCESS;
        else {
            // With no numeric field at index 7, a null-valued placeholder for S21.G00.62.011 is
            // created at the block's first line, so the failure raised for code "026" still names
            // the missing field.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.62.011/CCH-11";
    }

    /**
     * Always throws; this rule offers no list of its used fields.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Same block-level description as the context, returned unchanged.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
