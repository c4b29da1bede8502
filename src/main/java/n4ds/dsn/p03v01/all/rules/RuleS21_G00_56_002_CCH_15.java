/*
 * Checks one S21.G00.56 block: when the alphanumeric field at index 1 (bound as s21_G00_56_002)
 * holds "01", "03" or "04", the numeric fields bound as s21_G00_56_004, s21_G00_56_005 and
 * s21_G00_56_015 must all be absent. The constructor resolves the block and field descriptions
 * from the StandardAccessor once, and run re-reads the fields from the block it is given on every
 * call. A passing block yields IRule.SUCCESS. A failing one yields a BLOCKING RuleFailure carrying
 * MESSAGE, attached either to the real index-1 field or, when that field is missing, to a
 * placeholder field located at the block's first line.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_56_002_CCH_15  implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;


    /**
     * Numeric identity returned by getUniqueId; getCode returns the matching text code
     * "S21.G00.56.002/CCH-15".
     */
    public static final int ID = 380;

    /**
     * French text attached to every failure from run; it names the three amounts and the error
     * types 01, 03 and 04 that run tests.
     */
    public static final String MESSAGE =  "Vous avez renseigné la rubrique \"Rémunération nette fiscale déclarée le mois de l’erreur - S21.G00.56.004\", \"Régularisation du taux de prélèvement à la source - S21.G00.56.005\" ou \"Montant soumis au prélèvement à la source déclaré le mois de l'erreur - S21.G00.56.015\" avec la rubrique \"Type d’erreur - S21.G00.56.002\" d'une valeur soit à \"01 - Rectification sur rémunération nette fiscale\" soit à \"03 - cas d’indu\" soit à \"04 - Rectification sur rémunération nette fiscale sans PAS\". Ceci n'est pas admis.";

  /**
   * Returned by getDeepestAncestor; it is looked up on the checked block's own identifier, since
   * this rule reads nothing above S21.G00.56.
   */
  private final MessageElementDescription deepestAncestor;

  @SuppressWarnings("unused")
  private final StandardAccessor modelAccessor;

    public RuleS21_G00_56_002_CCH_15(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.56");
        this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
        // Kept so a failure can build a field element when the block has no subject field to point
        // at.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
     * Reads index 1 of the block as the subject: a null block, a missing field or a field that is
     * not alphanumeric all give null. run calls it only on failure, to choose between the real
     * field and a placeholder.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;

        IMessageFieldAlphanum s21_G00_56_002 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_56_002 = s21_G00_56_002Stream
            .findFirst()
            .orElse(null);

        return s21_G00_56_002;
    }


    /**
     * Position for the placeholder subject; with no field line available, the block's first line
     * is used.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IRuleResult ruleResult;
        IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;

        // Each field is read through a stream of zero or one block, so a null block yields null
        // fields instead of throwing; the same pattern repeats for indices 3, 4 and 10.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream
            .findFirst()
            .orElse(null);

        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_56_004Stream = ctxtStream1
            .map(b -> b.getField(3))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldNum s21_G00_56_004 = s21_G00_56_004Stream
            .findFirst()
            .orElse(null);

        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_56_005Stream = ctxtStream2
            .map(b -> b.getField(4))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldNum s21_G00_56_005 = s21_G00_56_005Stream
            .findFirst()
            .orElse(null);

        Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_56_015Stream = ctxtStream3
            .map(b -> b.getField(10))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldNum s21_G00_56_015 = s21_G00_56_015Stream
            .findFirst()
            .orElse(null);


        ruleResult = null;
        Boolean result = false;
        // If the error type is 01, 03 or 04, the block passes only when all three amounts are
        // absent; any other type passes unconditionally. Example: type "03" with 005 present gives
        // false and a failure, while type "02" with all three present gives true.
        result = Operators.in(s21_G00_56_002, Arrays.asList("01", "03", "04")) ? (BuiltinFunctions.isAbsent(s21_G00_56_004) && BuiltinFunctions.isAbsent(s21_G00_56_005) && BuiltinFunctions.isAbsent(s21_G00_56_015)) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // A missing subject gets a field element with a null value, built from the subject
            // description, so the failure still has a field and a line to report.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = messageElementFactory.createMessageField(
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
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }


    @Override
    public String getCode() {
        return "S21.G00.56.002/CCH-15";
    }


    @Override
    public List<FieldDescription> getUsedData() {
        // This rule does not list its inputs through this method, and any caller gets an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
      return this.deepestAncestor;
    }

}
