/*
 * Enforces, as the blocking rule S21.G00.85.005/CCH-11, that when field S21.G00.85.004 of an
 * S21.G00.85 block is present, field S21.G00.85.005 is present too. run reads both fields from the
 * block and evaluates the implication. The subject, and so the field a failure points to, is .005,
 * which getSubject extracts at index 4. When that field cannot be extracted,
 * getSubjectBestLineNumber supplies the block's first line for a field built in its place.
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

public class RuleS21_G00_85_005_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 545;
    /**
     * Used as the text of every RuleFailure this rule builds.
     */
    public static final String MESSAGE = "Vous avez renseigné un code postal pour cette adresse sans renseigner la localité correspondante.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * The subject is .005 even though run also reads .004, so failures are reported against the
     * field whose absence the message describes.
     */
    public RuleS21_G00_85_005_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.85");
        this.subject = modelAccessor.getFieldDescription("S21.G00.85.005");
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
     * Extracts the alphanumeric field at index 4 (.005). It returns null for a null block, a
     * missing field, or a field that is not alphanumeric.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt =  context;

        // Acquisition des données
        IMessageFieldAlphanum s21_G00_85_005 = null;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_85_005Stream = ctxtStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
            s21_G00_85_005 = s21_G00_85_005Stream.findFirst().orElse(null);


        }

        return s21_G00_85_005;
    }

    /**
     * Requires a non-null block; it is only reached on the failure path when .005 could not be
     * extracted.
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
            // Field .004 sits at index 3 and .005 at index 4, each one less than the numeric
            // suffix in its name; a null block yields null for both.
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_85_004Stream = ctxtStream
                .map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
            s21_G00_85_004 = s21_G00_85_004Stream.findFirst().orElse(null);


        }
        IMessageFieldAlphanum s21_G00_85_005;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_85_005Stream = ctxtStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
            s21_G00_85_005 = s21_G00_85_005Stream.findFirst().orElse(null);


        }

        // Calcul du résultat
        IRuleResult ruleResult = null;
        // The implication is written as a ternary. If .004 is absent, the result is true whatever
        // .005 holds; if .004 is present, the result equals the presence of .005. Example: .004
        // present and .005 absent gives false and a failure, while both absent gives a success.
        Boolean result = false;

        // Evaluation de l'expression
        result = BuiltinFunctions.isPresent(s21_G00_85_004) ? BuiltinFunctions.isPresent(s21_G00_85_005)  : true ;

        // Construction du résultat
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // A failure means .005 was judged absent. If getField(4) yields no alphanumeric field,
            // a field with the subject id and a null value is built at the block's first line. If
            // the field exists but isPresent still judged it absent, that existing field is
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
        // Textual code pairing the subject field id with the control id; it is distinct from the
        // numeric ID.
        return "S21.G00.85.005/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }


}
