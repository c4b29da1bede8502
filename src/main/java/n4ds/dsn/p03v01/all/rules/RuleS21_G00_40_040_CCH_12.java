/*
 * Checks one S21.G00.40 block. It reads the alphanumeric fields at indices 35, 42 and 36. When the
 * field at 35 is "200" or "402" and the field at 42 is present, the field at 36 must be 745BD,
 * 745BE or 752EE, ignoring the case of the last two letters; otherwise the block passes. run
 * returns IRule.SUCCESS or a blocking RuleFailure with MESSAGE. On failure it points at the field
 * at 36, or at a placeholder built by the factory when that field is missing. The description
 * lookups happen once, in the constructor.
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

public class RuleS21_G00_40_040_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Returned by getUniqueId; the neighbouring rules use 248 and 250.
     */
    public static final int ID = 249;

    public static final String MESSAGE = "Vous avez renseigné un code risque accident du travail différent de 745BD, 745BE ou 752EE alors que vous avez renseigné la rubrique identifiant de l'établissement utilisateur pour un individu dont le régime de base accident du travail est le régime général (CNAM) ou dans le cadre d'un risque AT/MP pris en charge partiellement par l'employeur (hors périmètre Etat). Ceci n'est pas admis. ";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Looks up the S21.G00.40 block and S21.G00.40.040 field descriptions once. run then relies on
     * getSubject() and the factory to build a placeholder without asking the model again.
     */
    public RuleS21_G00_40_040_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.040");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
     * Returns the field at index 36, or null when the block is null, the field is missing or the
     * field is not alphanumeric. Failures use this field as their subject.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_040 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_040Stream = ctxtStream.map(b -> b.getField(36))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_40_040 = s21_G00_40_040Stream.findFirst().orElse(null);
        return s21_G00_40_040;
    }

    /**
     * A placeholder field has no line of its own, so it takes the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // A fresh stream is opened for each field read, since a stream can be consumed only once.
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_039Stream = ctxtStream.map(b -> b.getField(35))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_039 = s21_G00_40_039Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_046Stream = ctxtStream1.map(b -> b.getField(42))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_046 = s21_G00_40_046Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_040Stream = ctxtStream2.map(b -> b.getField(36))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_040 = s21_G00_40_040Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Rejection needs both conditions: 35 in ("200", "402") and 42 present. The list spells
        // out each casing of the two trailing letters but keeps the digits fixed. For example, 35
        // = "402" with 42 present passes "752eE" and fails "401ZE"; 35 = "402" with 42 absent
        // passes any code.
        result = ((Operators.in(s21_G00_40_039, Arrays.asList("200", "402")) && BuiltinFunctions.isPresent(s21_G00_40_046)) ? Operators.in(s21_G00_40_040, Arrays.asList("745BD", "745BE", "745Bd", "745Be", "745bD", "745bE", "745bd", "745be", "752EE", "752Ee", "752eE", "752ee")) : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // getSubject(context) is evaluated again here and returns the same field the branch
            // test found.
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.040/CCH-12";
    }

    /**
     * Always throws UnsupportedOperationException; the list of fields the rule reads is not
     * available through this method.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
