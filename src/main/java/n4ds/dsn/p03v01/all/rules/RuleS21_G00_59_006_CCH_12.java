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
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Numéro de contrat obligatoire pour chaque élément
 * de revenu brut associé à des droits spécifiques
 * <p>Au moins un élément de revenu brut associé à des droits
 * spécifiques porte un numéro de contrat inexistant dans les
 * rubriques « Numéro du contrat - S21.G00.40.009 » et
 * « Numéro du contrat déclaré précédemment -
 * S21.G00.45.002 ». Ceci n'est pas admis.</p>
 *
 */
public class RuleS21_G00_59_006_CCH_12 implements IRuleWithId, StructureConstants {
    /**
     * Both rule classes are stateless after construction, so one instance can be run on any number
     * of S21.G00.59 blocks.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 396;
    public static final String MESSAGE = "Au moins un élément de revenu brut associé à des droits spécifiques porte un numéro de contrat inexistant dans les rubriques « Numéro du contrat - S21.G00.40.009 » et « Numéro du contrat déclaré précédemment - S21.G00.45.002 ». Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    public RuleS21_G00_59_006_CCH_12(final StandardAccessor modelAccessor) {
        // run is always called on an S21.G00.59 block, and every parent hop in run is counted from
        // this level.
        context = modelAccessor.getBlockDescription("S21.G00.59");
        subject = modelAccessor.getFieldDescription("S21.G00.59.006");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // S20.G00.05 is five parent levels above the context. It is the highest block run reads,
        // for its field S20.G00.05.001.
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // A failure of this rule blocks the declaration rather than just warning about it.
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
        // getField takes a zero-based index, so it is the field number minus one. For example,
        // field 006 is index 5.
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
        // This throws on a null context. It is only called on the failure path, and a null context
        // always ends in success.
        return context.getFirstLine();
    }

    /**
     * used for decision in this rule
     * @param ctxt from which the field is looked for
     * @return the needed field or null if not found
     */
    private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_009 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 8 reads field 009 of the block passed in, here each S21.G00.40 candidate.
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream=ctxtStream
        .map(b->b.getField(8))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream
        .findFirst()
        .orElse(null);
        return s21_G00_40_009;
    }
    /**
     * used for decision in this rule
     * @param ctxt from which the field is looked for
     * @return the needed field or null if not found
     */
    private IMessageFieldAlphanum s21_G00_45_002From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_45_002 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 1 reads field 002 of each S21.G00.45 block.
        Stream<IMessageFieldAlphanum> s21_G00_45_002Stream=ctxtStream
        .map(b->b.getField(1))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        s21_G00_45_002 = s21_G00_45_002Stream
        .findFirst()
        .orElse(null);
        return s21_G00_45_002;
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
        // A Java stream can be consumed only once, so every navigation below starts again from a
        // fresh Stream.of(ctxt). With a null context, every lookup ends as null or as an empty
        // list.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // The chain climbs through parents S21.G00.50, S21.G00.30, S21.G00.11 and S21.G00.06 to
        // S20.G00.05. A missing parent empties the stream, which leaves S20.G00.05.001 null.
        Stream<IMessageBlock> _s21_G00_50Stream=ctxtStream.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream=_s21_G00_50Stream.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream=_s21_G00_30Stream.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream=_s21_G00_11Stream.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream=_s21_G00_06Stream.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream=_s20_G00_05Stream
        .map(b->b.getField(0))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream
        .findFirst()
        .orElse(null);
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_59_006Stream=ctxtStream1
        .map(b->b.getField(5))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_59_006 = s21_G00_59_006Stream
        .findFirst()
        .orElse(null);
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream1=ctxtStream2.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream1=_s21_G00_50Stream1.map(b->b.getParent())
        .filter(Objects::nonNull);
        // getBlock(2) on the S21.G00.30 gives its S21.G00.40 children, the contracts of the same
        // employee as the current S21.G00.50. They are collected into a list so the predicate can
        // walk them.
        Stream<IMessageBlock> s21_G00_40Stream=_s21_G00_30Stream1 == null ? Stream.empty() : _s21_G00_30Stream1.map(b->b.getBlock(2)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_40=s21_G00_40Stream
        .collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream2=ctxtStream3.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream2=_s21_G00_50Stream2.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_40Stream=_s21_G00_30Stream2 == null ? Stream.empty() : _s21_G00_30Stream2.map(b->b.getBlock(2)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream=_s21_G00_40Stream
        .map(b->b.getField(8))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_40_009=s21_G00_40_009Stream
        .collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream3=ctxtStream4.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream3=_s21_G00_50Stream3.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_40Stream1=_s21_G00_30Stream3 == null ? Stream.empty() : _s21_G00_30Stream3.map(b->b.getBlock(2)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
        // The S21.G00.45 blocks are gathered from every S21.G00.40 of that employee, not only from
        // the candidate being tested.
        Stream<IMessageBlock> s21_G00_45Stream=_s21_G00_40Stream1.map(b->b.getBlock(1)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_45=s21_G00_45Stream
        .collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream4=ctxtStream5.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream4=_s21_G00_50Stream4.map(b->b.getParent())
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_40Stream2=_s21_G00_30Stream4 == null ? Stream.empty() : _s21_G00_30Stream4.map(b->b.getBlock(2)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_45Stream=_s21_G00_40Stream2.map(b->b.getBlock(1)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_45_002Stream=_s21_G00_45Stream
        .map(b->b.getField(1))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_45_002=s21_G00_45_002Stream
        .collect(Collectors.toList());
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Initialise à 'vrai' si l'élément S20.G00.05.001 n'est pas indiqué
        // Attention une absence de contexte n'est pas la même chose qu'une absence de rubrique !
        // dans le 1er cas le test ne sert à rien et ne doit pas se déclencher
        // dans le 2eme cas le test sert à déterminer l'acceptabilité (ou pas) de la rubrique
        result = BuiltinFunctions.isPresent(s20_G00_05_001)
        // vérifie la valeur de S20.G00.05.001 à 07 pour continuer
        && Operators.eq((IMessageField) s20_G00_05_001, "07")
        // et vérifie que S21.G00.59.006 est bien présent pour continuer
        && BuiltinFunctions.isPresent(s21_G00_59_006)
        // ou vrai s'il existe un bloc S21.G00.40 qui répond au critère
        ? Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
            // This is read as (isPresent && eq) || some. isPresent is applied to the list of every
            // S21.G00.40.009 collected above, not to the candidate's own field.
            @Override
            public boolean test(final IMessageBlock candidate) {
                // Est vrai dès que le contenu de la rubrique S21.G00.40.009
                // est égale à celui de la rubrique S21.G00.59.006
                boolean result =
                BuiltinFunctions.isPresent(s21_G00_40_009)
                && Operators.eq((IMessageField) s21_G00_40_009From(candidate), (IMessageField) s21_G00_59_006)
                // ou vrai dès qu'il existe un bloc s21_G00_45
                // qui répond au critère
                || Operators.some(s21_G00_45, new Predicate<IMessageBlock>() {
                    // This inner search never uses candidate, so it gives the same answer for
                    // every S21.G00.40. One matching S21.G00.45.002 anywhere under the employee
                    // satisfies the rule.
                    @Override
                    public boolean test(final IMessageBlock other) {
                        boolean result =
                        BuiltinFunctions.isPresent(s21_G00_45_002)
                        && Operators.eq((IMessageField) s21_G00_45_002From(other), (IMessageField) s21_G00_59_006);
                        return result;
                    }
                });
                return result;
            }
        })
        // sinon vrai
        : true;
        // result comes from a Boolean, so the rule passes when some contract number matches or
        // when the rule does not apply.
        if (result) {
            ruleResult = IRule.SUCCESS;
        }
        else {
            // If the subject field is absent, a field with no value is built and placed at the
            // block's first line. This lets the failure still point to a line.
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
        // The code is the subject field id followed by the control name, separated by "/".
        return "S21.G00.59.006/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        // Callers must not rely on this method: it always throws.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
