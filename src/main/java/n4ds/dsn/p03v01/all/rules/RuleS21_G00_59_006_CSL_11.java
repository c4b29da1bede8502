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

/**
 * Numéro de contrat
 * <p>Se reporter au paragraphe de l'éditorial traitant des contrôles
 * appliqués sur les numéros de contrat.</p>
 *
 */
public class RuleS21_G00_59_006_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 397;
    public static final String MESSAGE = "Se reporter au paragraphe de l'éditorial traitant des contrôles appliqués sur les numéros de contrat.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    public RuleS21_G00_59_006_CSL_11(final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.59");
        subject = modelAccessor.getFieldDescription("S21.G00.59.006");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // run reads only fields of the context block itself, so the context is also the deepest
        // ancestor.
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.59");
        // A value outside the allowed characters blocks the declaration.
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    /**
     * Subject of this rule
     * @return the subject
     */
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * We are looking for this field
     * @param context used to set localization of the field when createMessageField is called
     * @return the field, null if not found
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_59_006 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 5 is zero-based, so it reads field 006 of S21.G00.59.
        Stream<IMessageFieldAlphanum> s21_G00_59_006Stream=ctxtStream
        .map(b->b.getField(5))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        s21_G00_59_006=s21_G00_59_006Stream
        .findFirst()
        .orElse(null);
        return s21_G00_59_006;
    }
    /**
     * @param context used to set localization of the field when createMessageField is called
     * @return the best line number to point at the subject in case its value is missing
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // With a null context the stream is empty, the field stays null and the rule succeeds.
        Stream<IMessageFieldAlphanum> s21_G00_59_006Stream=ctxtStream
        .map(b->b.getField(5))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_59_006 = s21_G00_59_006Stream
        .findFirst()
        .orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // vrai dès que s21_G00_59_006 est absent
        // sinon vérifie que s21_G00_59_006 est du bon format
        // Attention une absence de contexte n'est pas la même chose qu'une absence de rubrique !
        // dans le 1er cas le test ne sert à rien et ne doit pas se déclencher
        // dans le 2eme cas le test sert à déterminer l'acceptabilité (ou pas) de la rubrique
        result = BuiltinFunctions.isPresent(s21_G00_59_006)
        ? BuiltinFunctions.matchesString(s21_G00_59_006, "[-a-zA-Z0-9.@/_àéèêëïôç\\s]*")
        // sinon vrai
        : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        }
        else {
            // If the subject field is absent, a field with no value is built at the block's first
            // line so the failure can be located.
            if (getSubject(context)==null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                .createMessageField(getSubject().getFullQualifiedId(), null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));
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
        return "S21.G00.59.006/CSL-11";
    }

    public List<FieldDescription> getUsedData() {
        // Callers must not rely on this method: it always throws.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
