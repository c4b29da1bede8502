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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/* It provides a rule
S21.G00.62.005/CCH-12
Vous avez déclaré un motif de rupture de contrat à "011 - licenciement suite à liquidation judiciaire ou à redressement judiciaire", "012 - licenciement suite à fermeture définitive de l'établissement", "014 - licenciement pour motif économique", "015 - licenciement pour fin de chantier ou d'opération", "020 - licenciement pour autre motif", "026 - rupture pour motif économique dans le cadre d’un contrat de sécurisation professionnelle CSP", "086 - licenciement convention CATS", "087 - licenciement pour faute grave", "088 - licenciement pour faute lourde", "089 - licenciement pour force majeure", "091 - licenciement pour inaptitude physique d'origine non professionnelle", "092 - licenciement pour inaptitude physique d'origine professionnelle", "093 - licenciement suite à décision d'une autorité administrative", "111 - Rupture amiable dans le cadre d’un congé de mobilité", "112 - Rupture dans le cadre d’un accord de performance collective", "113 - Licenciement pour motif spécifique (Article L. 2254-2 du Code du Travail)", "114 - Rupture d’un commun accord pour entrée en PAP", "115 - Licenciement au titre des articles 18 et 19 de la loi n° 2017-1339 du 15 septembre 2017" ou "117 - licenciement pour motif économique suite au refus d'un contrat de sécurisation professionnelle" sans préciser la date d'engagement de la procédure de licenciement. Ceci n'est pas admis.
*/
public class RuleS21_G00_62_005_CCH_12 implements IRuleWithId, StructureConstants {
    /**
     * Every failure of this rule is reported as blocking.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 430;

    /**
     * The codes quoted here are the same as the list tested in run. Adding or removing a code
     * means changing both places.
     */
    public static final String MESSAGE = "Vous avez déclaré un motif de rupture de contrat à \"011 - licenciement suite à liquidation judiciaire ou à redressement judiciaire\", \"012 - licenciement suite à fermeture définitive de l'établissement\", \"014 - licenciement pour motif économique\", \"015 - licenciement pour fin de chantier ou d'opération\", \"020 - licenciement pour autre motif\", \"026 - rupture pour motif économique dans le cadre d’un contrat de sécurisation professionnelle CSP\", \"086 - licenciement convention CATS\", \"087 - licenciement pour faute grave\", \"088 - licenciement pour faute lourde\", \"089 - licenciement pour force majeure\", \"091 - licenciement pour inaptitude physique d'origine non professionnelle\", \"092 - licenciement pour inaptitude physique d'origine professionnelle\", \"093 - licenciement suite à décision d'une autorité administrative\", \"111 - Rupture amiable dans le cadre d’un congé de mobilité\", \"112 - Rupture dans le cadre d’un accord de performance collective\", \"113 - Licenciement pour motif spécifique (Article L. 2254-2 du Code du Travail)\", \"114 - Rupture d’un commun accord pour entrée en PAP\", \"115 - Licenciement au titre des articles 18 et 19 de la loi n° 2017-1339 du 15 septembre 2017\" ou \"117 - licenciement pour motif économique suite au refus d'un contrat de sécurisation professionnelle\" sans préciser la date d'engagement de la procédure de licenciement. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_62_005_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.62");
        this.subject = modelAccessor.getFieldDescription("S21.G00.62.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");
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
     * Returns the 005 date of the block, or null when the block is null, the field is absent or
     * the field is not a date field.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_62_005 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldDate> s21_G00_62_005Stream = ctxtStream.map(b -> b.getField((int) 4L)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_62_005 = s21_G00_62_005Stream.findFirst().orElse(null);
        return s21_G00_62_005;
    }

    /**
     * The block must not be null, because this reads its first line directly.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Index 1 is element 002, the contract-end reason code, read as an alphanumeric field. A
        // field of any other type is filtered out and counts as absent.
        Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = ctxtStream.map(b -> b.getField((int) 1L)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Index 4 is element 005. Positions are zero-based, so 002 is index 1.
        Stream<IMessageFieldDate> s21_G00_62_005Stream = ctxtStream1.map(b -> b.getField((int) 4L)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_62_005 = s21_G00_62_005Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Only the listed reason codes require 005. An absent code, or any code outside the list,
        // such as "013", passes without looking at 005. For a listed code, only the presence of
        // 005 is tested and its date value is not compared.
        result = BuiltinFunctions.isPresent(s21_G00_62_002) && Operators.in(s21_G00_62_002, Arrays.asList("011", "012", "014", "015", "020", "026", "086", "087", "088", "089", "091", "092", "093", "111", "112", "113", "114", "115", "117")) ? BuiltinFunctions.isPresent(s21_G00_62_005) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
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
        return "S21.G00.62.005/CCH-12";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        throw(new UnsupportedOperationException("shouldn't be used"));
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
