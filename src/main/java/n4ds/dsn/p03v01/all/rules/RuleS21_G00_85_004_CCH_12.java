/*
 * Validates one S21.G00.85 block as the blocking rule S21.G00.85.004/CCH-12. Either the field that
 * run reads as S21.G00.85.004 is present and the fields read as .006 and .007 are both absent, or
 * .004 is absent and .006 and .007 are both present. The constructor resolves the block and
 * subject descriptions from the StandardAccessor once. run then pulls the three alphanumeric
 * fields out of the block and evaluates the expression. On failure, getSubject and
 * getSubjectBestLineNumber attach the failure either to the subject field or to a field built for
 * it at the block's first line.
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

public class RuleS21_G00_85_004_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId; getCode returns the separate textual code.
     */
    public static final int ID = 543;
    /**
     * Text given to every RuleFailure this rule builds, whichever of the two failure paths is
     * taken.
     */
    public static final String MESSAGE = "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal. Si le code postal est absent, le code pays et le code de distribution à l’étranger doivent être présents simultanément.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are looked up by dotted identifier once here, so run does not resolve them for
     * each block; the criticity is fixed to BLOCKING.
     */
    public RuleS21_G00_85_004_CCH_12(StandardAccessor modelAccessor) {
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
     * Re-extracts the subject field from a block in the same way run does. Wrapping a possibly
     * null block in a stream of zero or one element makes a null block yield null instead of
     * throwing. The isInstance filter also rejects a null field and any field that is not
     * alphanumeric, so findFirst falls back to null in those cases.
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
     * Gives the line used to locate a failure whose subject field is missing; it calls the block
     * directly, so it requires a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        // Each field below is read with the same stream pattern. The index passed to getField is
        // one less than the numeric suffix in the variable name: 3 for .004, 5 for .006 and 6 for
        // .007.
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // Acquisition des données
        IMessageFieldAlphanum s21_G00_85_004;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_85_004Stream = ctxtStream
                .map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
            s21_G00_85_004 = s21_G00_85_004Stream.findFirst().orElse(null);


        }
        IMessageFieldAlphanum s21_G00_85_006;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_85_006Stream = ctxtStream
                .map(b -> b.getField(5))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
            s21_G00_85_006 = s21_G00_85_006Stream.findFirst().orElse(null);


        }
        IMessageFieldAlphanum s21_G00_85_007;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_85_007Stream = ctxtStream
                .map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
            s21_G00_85_007 = s21_G00_85_007Stream.findFirst().orElse(null);


        }

        // Calcul du résultat
        IRuleResult ruleResult = null;
        // The first equality ties the presence of .004 to both .006 and .007 being absent; the
        // second forces .006 and .007 to be present together. Example: .004 present with .006 and
        // .007 absent gives (true == true) && (false == false), a success. All three absent gives
        // false == true, a failure. .004 absent with only .006 present passes the first test
        // (false == false) but fails the second (true == false).
        Boolean result = false;

        // Evaluation de l'expression
        result =  (( BuiltinFunctions.isPresent(s21_G00_85_004) == ( BuiltinFunctions.isAbsent(s21_G00_85_006)  &&  BuiltinFunctions.isAbsent(s21_G00_85_007)  ) ) ) && ( BuiltinFunctions.isPresent(s21_G00_85_006) == BuiltinFunctions.isPresent(s21_G00_85_007) ) ;

        // Construction du résultat
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When no subject field can be extracted, the factory builds a field carrying the
            // subject's full qualified id and a null value, located at the block's first line, so
            // the failure still names the field and a line; otherwise the real field is reported.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
               ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
            }
        }

        // Both branches assign ruleResult, so it is either the shared IRule.SUCCESS or a new
        // RuleFailure.
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.85.004/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }


}
