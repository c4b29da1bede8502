/*
 * Checks, as the blocking rule S21.G00.85.004/CRE-11, that the field at index 3 of an S21.G00.85
 * block (S21.G00.85.004), when present, is found in an external reference resolved through the
 * StandardAccessor; an absent field passes. The constructor resolves the block and subject
 * descriptions, and run extracts the field and evaluates the lookup. On failure, getSubject and
 * getSubjectBestLineNumber decide whether the real field or a field built for the subject id at
 * the block's first line is attached.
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

public class RuleS21_G00_85_004_CRE_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 544;
    /**
     * Text given to every RuleFailure this rule builds, on either failure path.
     */
    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans le fichier hexaposte contenant le code postal des communes. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    /**
     * Kept because run passes it to isInExternalRef, which resolves the external reference through
     * it.
     */
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are resolved once by dotted identifier; context and subject both point into
     * S21.G00.85, and the criticity is fixed to BLOCKING.
     */
    public RuleS21_G00_85_004_CRE_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.85");
        this.subject = modelAccessor.getFieldDescription("S21.G00.85.004");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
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
     * Extracts the alphanumeric field at index 3, yielding null for a null block, a missing field
     * or a field of another type, since isInstance rejects null and non-alphanumeric values.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt =  context;

        // Acquisition des données
        IMessageFieldAlphanum s21_G00_85_004 = null;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_85_004Stream = ctxtStream
                .map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
            s21_G00_85_004 = s21_G00_85_004Stream.findFirst().orElse(null);


        }

        return s21_G00_85_004;
    }

    /**
     * Requires a non-null block; it is used only when a failure has no field to point at.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // Acquisition des données
        IMessageFieldAlphanum s21_G00_85_004;
        {
            // A null block becomes an empty stream, so the value below is null rather than an
            // exception being thrown.
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_85_004Stream = ctxtStream
                .map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
            s21_G00_85_004 = s21_G00_85_004Stream.findFirst().orElse(null);


        }

        // Calcul du résultat
        IRuleResult ruleResult = null;
        // The ternary makes presence a guard: a missing value short-circuits to true, so the
        // reference lookup runs only on a value that exists. The lookup uses the reference named
        // by the string argument, resolved via modelAccessor; a value it does not find yields
        // false and so a failure.
        Boolean result = false;

        // Evaluation de l'expression
        result = BuiltinFunctions.isPresent(s21_G00_85_004) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-HEX-P27V01#1", s21_G00_85_004 == null ? null : s21_G00_85_004)  : true ;

        // Construction du résultat
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // If the field cannot be extracted, a field with the subject's qualified id and a null
            // value is built at the block's first line; otherwise the extracted field itself is
            // reported.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
               ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Textual code pairing the field id with the control id; it is distinct from the numeric
        // ID.
        return "S21.G00.85.004/CRE-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }


}
