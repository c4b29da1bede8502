/*
 * Requires a second field when the event nature calls for it. If the field at index 10 of the
 * block equals "02" or "07", the field at index 11 must be present; otherwise a blocking failure
 * is returned. Both fields are read directly from the context block with the same null-tolerant
 * stream pattern. Any other event value passes without index 11 being consulted. On failure, the
 * report is attached to the index-11 field, or to a value-less field built at the block's first
 * line when that field is not in the block.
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

public class RuleS20_G00_05_012_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Fixed identifier returned by getUniqueId.
     */
    public static final int ID = 39;

    /**
     * Text attached unchanged to every failure this rule returns.
     */
    public static final String MESSAGE =
            "Vous avez renseigné la rubrique \"Nature de l’événement déclencheur du signalement - S20.G00.05.011\" avec la valeur \"02 - Mutation de l'individu sans rupture du contrat de travail\" ou \"07 - Changement de tiers déclarant ou changement de logiciel déclaratif\" sans renseigner la rubrique \"Dernier SIRET connu pour ancien numéro de contrat - S20.G00.05.012\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS20_G00_05_012_CCH_11(final StandardAccessor modelAccessor) {

        this.context = modelAccessor.getBlockDescription("S20.G00.05");
        this.subject = modelAccessor.getFieldDescription("S20.G00.05.012");
        // Used only on the failure path, to build a placeholder subject when index 11 is missing.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // Every result from this rule carries blocking criticity.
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
     * Reads the field at index 11, the one this rule reports on. It returns null for a null block,
     * an absent field, or a field that is not alphanumeric.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> lastSiretStream =
                ctxtStream.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance)
                        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        return lastSiretStream.findFirst().orElse(null);
    }

    /**
     * Line given to a placeholder subject. It dereferences the block, so the block must be
     * non-null here.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        IRuleResult ruleResult = null;
        {
            final IMessageBlock localCtxt = root;
            IMessageFieldAlphanum eventNature;
            {
                final IMessageBlock ctxt1 = localCtxt;
                // A null context becomes an empty stream, so eventNature ends up null rather than
                // throwing.
                final Stream<IMessageBlock> ctxtStream = ctxt1 == null ? Stream.empty() : Stream.of(ctxt1);
                final Stream<IMessageFieldAlphanum> eventNatureStream =
                        ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance)
                                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                eventNature = eventNatureStream.findFirst().orElse(null);
            }

            IMessageFieldAlphanum lastSiret;
            {
                final IMessageBlock ctxt1 = localCtxt;
                final Stream<IMessageBlock> ctxtStream = ctxt1 == null ? Stream.empty() : Stream.of(ctxt1);
                // Same null-tolerant read as getSubject(IMessageBlock), kept as a local so the
                // check below can use it.
                final Stream<IMessageFieldAlphanum> lastSiretStream =
                        ctxtStream.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance)
                                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                lastSiret = lastSiretStream.findFirst().orElse(null);
            }

            Boolean result = false;
            // Operators.in tests the event value against the two listed codes. "02" with no
            // index-11 field makes isPresent false, so the rule fails. "05" yields true without
            // inspecting lastSiret.
            result = Operators.in((IMessageField) eventNature, Arrays.asList("02", "07"))
                    ? BuiltinFunctions.isPresent(lastSiret) : true;
            if (result) {
                ruleResult = IRule.SUCCESS;
            } else {
                // getSubject reads the block again here. Null means there is no field to attach,
                // so a field with a null value is created under the subject's qualified id at the
                // block's first line.
                if (getSubject(context) == null) {
                    final IMessageField<?> subject =
                            (IMessageField<?>) this.messageElementFactory.createMessageField(
                                    this.getSubject().getFullQualifiedId(), null,
                                    new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                } else {
                    ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
                }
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
        return "S20.G00.05.012/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so this rule cannot be asked for its used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
