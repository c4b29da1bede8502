/*
 * Checks one S21.G00.40 block: when its S21.G00.40.011 is present and differs from "20", its
 * S21.G00.40.085 must be absent. run reads both fields by position and evaluates that single
 * condition. It then returns SUCCESS, or a blocking RuleFailure located on S21.G00.40.011, or on a
 * placeholder field at the block's first line when that field cannot be found.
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

import java.util.Objects;
import java.util.stream.Stream;

/** CCH 16: règle S21.G00.40.011/CCH-16
 * Vous avez renseigné la rubrique « Choix du salarié en forfait jour 
 * réduit indiquant que la proratisation du plafond de Sécurité sociale 
 * ne s’applique pas au calcul de ses cotisations pour la vieillesse 
 * régime de base et la retraite complémentaire - S21.G00.40.085 » pour 
 * un salarié qui n'est pas au forfait jour réduit. Ceci n'est pas admis. */
public class RuleS21_G00_40_011_CCH_16 implements IRuleWithId, StructureConstants {

    // Meta
    public static final int ID = 215;
    /**
     * Same text as the failure messages built in run.
     */
    public static final String MESSAGE = "Vous avez renseigné la rubrique « Choix du salarié en forfait jour réduit indiquant que la proratisation du plafond de Sécurité sociale ne s’applique pas au calcul de ses cotisations pour la vieillesse régime de base et la retraite complémentaire - S21.G00.40.085 » pour un salarié qui n'est pas au forfait jour réduit. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    // Element metadata
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * run expects the S21.G00.40 block named by context. The rule is always created with BLOCKING
     * criticity.
     */
    public RuleS21_G00_40_011_CCH_16(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.011");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Looked up through getFieldDescription with a block code and returned as is by
        // getDeepestAncestor.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() { return ID; }

    public BlockDescription getContext() { return context; }

    public FieldDescription getSubject() { return subject; }

    /**
     * Field 10 of the block, read as S21.G00.40.011; null when the block is null or the field is
     * absent or not alphanumeric.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock block) {
        IMessageBlock current = block;
        IMessageFieldAlphanum field = null;
        Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
        Stream<IMessageFieldAlphanum> fieldStream = currentStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        field = fieldStream.findFirst().orElse(null);
        return field;
    }

    /**
     * Places a placeholder subject on the first line of the S21.G00.40 block.
     */
    private int getSubjectBestLineNumber(IMessageBlock block) {
        return block.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock block) {
        IMessageBlock current = block;
        IMessageFieldAlphanum s21_G00_40_011;
        {
            Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
            // Same lookup as getSubject, kept local for the condition.
            Stream<IMessageFieldAlphanum> fieldStream = currentStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_40_011 = fieldStream.findFirst().orElse(null);
        }
        IMessageFieldAlphanum s21_G00_40_085;
        {
            Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
            // Field 80, read as S21.G00.40.085; null when absent or not alphanumeric.
            Stream<IMessageFieldAlphanum> fieldStream = currentStream.map(b -> b.getField(80)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_40_085 = fieldStream.findFirst().orElse(null);
        }
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Hors unité "20", la rubrique S21.G00.40.085 doit être absente
        result = BuiltinFunctions.isPresent(s21_G00_40_011) && Operators.neq((IMessageField) s21_G00_40_011, "20") ? BuiltinFunctions.isAbsent(s21_G00_40_085) : true;
        // For example, unit "10" with S21.G00.40.085 filled fails. Unit "20" with it filled
        // succeeds, and a missing unit always succeeds, because the conditional then yields true.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(block) == null) {
            // Placeholder field carrying the subject's qualified id and no value, localized on the
            // block's first line.
            IMessageField subjectMessageField = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                        null,
                        new SequentialLocalizer(getSubjectBestLineNumber(block))
                        );
            ruleResult = new RuleFailure(this, subjectMessageField, block, "Vous avez renseigné la rubrique « Choix du salarié en forfait jour réduit indiquant que la proratisation du plafond de Sécurité sociale ne s’applique pas au calcul de ses cotisations pour la vieillesse régime de base et la retraite complémentaire - S21.G00.40.085 » pour un salarié qui n'est pas au forfait jour réduit. Ceci n'est pas admis.");
        } else {
            // Failure located on the block's own S21.G00.40.011.
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(block), block, "Vous avez renseigné la rubrique « Choix du salarié en forfait jour réduit indiquant que la proratisation du plafond de Sécurité sociale ne s’applique pas au calcul de ses cotisations pour la vieillesse régime de base et la retraite complémentaire - S21.G00.40.085 » pour un salarié qui n'est pas au forfait jour réduit. Ceci n'est pas admis.");
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() { return ruleCriticity; }

    @Override
    public String getCode() { return "S21.G00.40.011/" + "CCH-16"; }

    /**
     * Throws UnsupportedOperationException on every call.
     */
    public java.util.List<FieldDescription> getUsedData() { throw new UnsupportedOperationException("shouldn't be used"); }

    public MessageElementDescription getDeepestAncestor() { return this.deepestAncestor; }
}
