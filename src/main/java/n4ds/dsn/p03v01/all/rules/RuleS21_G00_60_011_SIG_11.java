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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Règle de validation S21.G00.60.011/SIG-11.
 */
public class RuleS21_G00_60_011_SIG_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * identifiant de la règle
     */
    public static final int ID = 375;
    /**
     * Message d'erreur de la règle
     */
    public static final String MESSAGE = "Vous n'avez pas renseigné l'ensemble des rubriques du bloc \"Temps partiel Thérapeutique - S21.G00.66\" alors que la rubrique \"Motif de la reprise - S21.G00.60.011\" est valorisée avec la  valeur  \"02 - reprise temps partiel thérapeutique\". Ceci n'est pas admis.";

    /**
     * Descriptif de l'ancêtre commun aux précondition, condition d'application et condition.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;
    /**
     * création de la règle
     *
     * @param modelAccessor le model accessor
     */
    public RuleS21_G00_60_011_SIG_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.60");
        this.subject = modelAccessor.getFieldDescription("S21.G00.60.011");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // The equivalence comment in run links the ancestor field checked against "01" to
        // S20.G00.05.001. This description names its block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // A failure of this rule does not prevent the declaration from being validated.
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * This repeats the extraction of field 9 used in run. Both must read the same index, or the
     * failure would point to a different field than the one tested. The result is null when the
     * block is null, the field is absent, or the field is not alphanumeric.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageFieldAlphanum subjectField = null;

        // Extraction du block(s) 'instance(s)'
        Stream<IMessageBlock> blockStream = (null == block ? Stream.empty() : Stream.of(block));
        // Extraction du champs 'subjectField'
        Stream<IMessageFieldAlphanum> subjectFieldStream = blockStream.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        subjectField = subjectFieldStream.findFirst().orElse(null);
        return subjectField;
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Exécution de la règle.
     *
     * @return le résultat
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IRuleResult ruleResult = null;
        boolean result = false;

        // Définition du block(s) 'root'
        IMessageBlock block = context;
        IMessageBlock root = block;

        // Extraction du block(s) 'instance(s)'
        Stream<IMessageBlock> blockStream = (null == block ? Stream.empty() : Stream.of(block));
        // Extraction du champs 'subjectField'
        Stream<IMessageFieldAlphanum> subjectFieldStream = blockStream.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        // Field 9 is the subject, S21.G00.60.011. Only the first matching value is kept.
        IMessageFieldAlphanum subjectField = subjectFieldStream.findFirst().orElse(null);

        // Extraction du block(s) 'level(s) ancestor(s)'
        Stream<IMessageBlock> blockStream1 = (null == block ? Stream.empty() : Stream.of(block));
        // Navigation vers 'parent'
        Stream<IMessageBlock> parentStream1 = blockStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        // Navigation vers 'parent'
        Stream<IMessageBlock> parentStream2 = parentStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        // Navigation vers 'parent'
        Stream<IMessageBlock> parentStream3 = parentStream2.map(b -> b.getParent()).filter(Objects::nonNull);
        // Navigation vers 'parent'
        Stream<IMessageBlock> parentStream4 = parentStream3.map(b -> b.getParent()).filter(Objects::nonNull);
        // Navigation vers 'parent'
        Stream<IMessageBlock> ancestorStream = parentStream4.map(b -> b.getParent()).filter(Objects::nonNull);
        // Extraction du champs 'ancestorField'
        Stream<IMessageFieldAlphanum> ancestorFieldStream = ancestorStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        // The ancestor field is field 0 of the block exactly five parent levels above the context.
        // If the chain is shorter, a null parent empties the stream and ancestorField stays null.
        IMessageFieldAlphanum ancestorField = ancestorFieldStream.findFirst().orElse(null);

        // Extraction du block(s) 'instance(s)'
        Stream<IMessageBlock> blockStream2 = (null == block ? Stream.empty() : Stream.of(block));
        Stream<IMessageBlock> partTimeBlockStream = blockStream2 == null ? Stream.empty()
                : blockStream2.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        // Child blocks of group 0 are gathered into a list, with nulls dropped. The list is what
        // the presence test in the condition receives.
        Iterable<IMessageBlock> partTimeBlocks = partTimeBlockStream.collect(Collectors.toList());

        // Equivalent à  : [S21.G00.60][present(S21.G00.60.011) && S20.G00.05.001 == "01" && S21.G00.60.011 == "02" => present([S21.G00.66])] ?
        result = BuiltinFunctions.isPresent(subjectField) ? Operators.eq((IMessageField<?>) ancestorField, "01") ? Operators.eq((IMessageField<?>) subjectField, "02") ? BuiltinFunctions.isPresent(partTimeBlocks) : true : true : true;

        // Result is false in only one case: the subject is present, the ancestor field equals
        // "01", the subject equals "02", and no S21.G00.66 block was found. Every other
        // combination passes, including a missing subject or a missing ancestor field.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (null == getSubject(context)) {
            // A failure needs a field to attach to, so a field with a null value is created for
            // the subject's qualified id. It is placed at the context block's first line.
            IMessageField<?> missingField = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, missingField, context, MESSAGE);
        }
        else {
            ruleResult = new RuleFailure(this, getSubject(context),context , MESSAGE);
        }
        return ruleResult;
    }

    /**
     * Retourne la criticité de la règle. La criticité, qui peut prendre les valeurs bloquantes ou non bloquantes, permet d'indiquer l'impact du résultat de la règle sur la
     * validation d'une déclaration : une règle bloquante doit être obligatoirement satisfaite pour valider une déclaration ; une règle non bloquante peut ne pas être satisfaite pour
     * valider une déclaration. Ainsi, si toutes les règles bloquantes de validation sont satisfaites, alors la déclaration peut être validée.
     *
     * @return la criticité de la règle
     */
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    /**
     * Retourne le code de la règle.
     *
     * @return le code de la règle
     */
    @Override
    public String getCode() {
        return "S21.G00.60.011/SIG-11";
    }

    /**
     * Non supporté pour cette règle.
     *
     * @return jamais, lève toujours UnsupportedOperationException
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
