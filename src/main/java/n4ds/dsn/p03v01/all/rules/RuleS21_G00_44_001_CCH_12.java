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

/**
 *   <b>S21.G00.44.001/CCH-12</b>   Si le code taxe (S21.G00.44.001) prend les valeurs "002 - Non assujettissement à la taxe à l'apprentissage", "004 - Non assujettissement à la contribution supplémentaire à l’apprentissage", "006 - Non assujettissement à la participation des employeurs à l'effort de construction (PEEC)", "008 - Non assujettissement à la contribution à la formation professionnelle (CFP)", "010 - Non assujettissement à la taxe sur les salaires" ou "014 - Non assujettissement à la contribution dédiée au financement du Compte Personnel de Formation pour les titulaires de CDD (CPF-CDD)", le montant (S21.G00.44.002) ne doit pas être renseigné.. <br>
 * <br>
 *    Vous avez renseigné la rubrique "Montant - S21.G00.44.002" alors que la rubrique "Code taxe - S21.G00.44.001" est renseignée avec la valeur "002 - Non assujettissement à la taxe à l'apprentissage", "004 - Non assujettissement à la contribution supplémentaire à l’apprentissage", "006 - Non assujettissement à la participation des employeurs à l'effort de construction (PEEC)", "008 - Non assujettissement à la contribution à la formation professionnelle (CFP)", "010 - Non assujettissement à la taxe sur les salaires" ou "014 - Non assujettissement à la contribution dédiée au financement du Compte Personnel de Formation pour les titulaires de CDD (CPF-CDD)". Ceci n'est pas admis.<br>
 */
public class RuleS21_G00_44_001_CCH_12 implements IRuleWithId, StructureConstants {
    /**
     * Checked on each S21.G00.44 block. When the tax code is 002, 004, 006, 008, 010 or 014, the
     * amount S21.G00.44.002 must be left empty. A failure is blocking.
     */
    private final RuleCriticity  ruleCriticity;


    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * L'identifiant de règle
     */
    public static final int ID = 311;
    /**
     * Le message associé à la règle
     */
    public static final String MESSAGE = "Vous avez renseigné la rubrique \"Montant - S21.G00.44.002\" alors que la rubrique \"Code taxe - S21.G00.44.001\" est renseignée avec la valeur \"002 - Non assujettissement à la taxe à l'apprentissage\", \"004 - Non assujettissement à la contribution supplémentaire à l’apprentissage\", \"006 - Non assujettissement à la participation des employeurs à l'effort de construction (PEEC)\", \"008 - Non assujettissement à la contribution à la formation professionnelle (CFP)\", \"010 - Non assujettissement à la taxe sur les salaires\" ou \"014 - Non assujettissement à la contribution dédiée au financement du Compte Personnel de Formation pour les titulaires de CDD (CPF-CDD)\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
      * Constructeur de la règle
    */
    public  RuleS21_G00_44_001_CCH_12 (StandardAccessor modelAccessor) {


        this.context = modelAccessor.getBlockDescription("S21.G00.44");
        this.subject = modelAccessor.getFieldDescription("S21.G00.44.001");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.44");

        this.ruleCriticity = RuleCriticity.BLOCKING;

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
     * Re-reads the tax code from the block for the failure report. Returns null when the block is
     * null, or when its first field is missing or not alphanumeric.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock s21_G00_44 = context;
        IMessageFieldAlphanum s21_G00_44_001 =  null;
        Stream<IMessageBlock> s21_G00_44Stream =  s21_G00_44 == null?Stream.empty() : Stream.of(s21_G00_44);
        Stream<IMessageFieldAlphanum> s21_G00_44_001Stream =  s21_G00_44Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_44_001 = s21_G00_44_001Stream.findFirst().orElse(null);
        return s21_G00_44_001;
    }
    /**
     * Gives the line where an empty subject field is placed when the block has no tax code field.
     * The block must not be null.
     */
    private int getSubjectBestLineNumber (IMessageBlock context) {

        return context.getFirstLine();

    }
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock s21_G00_44 = context;
        IMessageBlock s21_S20_G00_00 = s21_G00_44;
        // The code and the amount are read from separate streams because a Stream can be consumed
        // only once. Reusing this one for the amount would throw IllegalStateException.
        Stream<IMessageBlock> s21_G00_44Stream =  s21_G00_44 == null?Stream.empty() : Stream.of(s21_G00_44);
        // Field index 0 is S21.G00.44.001. A field of another type is dropped, which leaves the
        // code null.
        Stream<IMessageFieldAlphanum> s21_G00_44_001Stream =  s21_G00_44Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_44_001 = s21_G00_44_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> s21_G00_44Stream1 =  s21_G00_44 == null?Stream.empty() : Stream.of(s21_G00_44);
		// Field index 1 is the amount S21.G00.44.002. A field that is not numeric is dropped here
		// and reaches isAbsent as null.
		Stream<IMessageFieldNum> s21_G00_44_002Stream =  s21_G00_44Stream1.map(b -> b.getField(1)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum s21_G00_44_002 = s21_G00_44_002Stream.findFirst().orElse(null);
        IRuleResult result = IRule.SUCCESS;
        // This is the reverse of CCH-11: the amount must be absent only when the code is in the
        // list, and any other code passes whatever the amount. Unlike CCH-11 there is no presence
        // check on the code first, so a missing code goes straight to Operators.in. Example: code
        // 010 with an amount gives false and a failure; code 005 with an amount passes this rule.
        boolean predicateResult = (Operators.in((IMessageField)s21_G00_44_001, Arrays.asList("002","004","006","008","010","014"))?BuiltinFunctions.isAbsent(s21_G00_44_002):true);

        if (!predicateResult) {
            // The failure is attached to the tax code field S21.G00.44.001, not to the amount the
            // message is about.
            IMessageField subjectFromBlock = getSubject(context);
            if (subjectFromBlock == null) {

                // With no tax code field in the block, an empty one is built carrying the
                // subject's full id at the block's first line. The failure then still has a field
                // and a position.
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                result = new RuleFailure(this,
                                       subject ,
                                       context,
                                       MESSAGE);
            } else {
                result = new RuleFailure(this,
                        getSubject(context),
                        context,
                        MESSAGE);
            }

         }
        return result;
    }


    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.44.001/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException ("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor () {
        return deepestAncestor;
    }

}

/**
   <b>S21.G00.44.001/CCH-12</b>   Si le code taxe (S21.G00.44.001) prend les valeurs "002 - Non assujettissement à la taxe à l'apprentissage", "004 - Non assujettissement à la contribution supplémentaire à l’apprentissage", "006 - Non assujettissement à la participation des employeurs à l'effort de construction (PEEC)", "008 - Non assujettissement à la contribution à la formation professionnelle (CFP)", "010 - Non assujettissement à la taxe sur les salaires" ou "014 - Non assujettissement à la contribution dédiée au financement du Compte Personnel de Formation pour les titulaires de CDD (CPF-CDD)", le montant (S21.G00.44.002) ne doit pas être renseigné.. <br>
 * <br>
 *    Vous avez renseigné la rubrique "Montant - S21.G00.44.002" alors que la rubrique "Code taxe - S21.G00.44.001" est renseignée avec la valeur "002 - Non assujettissement à la taxe à l'apprentissage", "004 - Non assujettissement à la contribution supplémentaire à l’apprentissage", "006 - Non assujettissement à la participation des employeurs à l'effort de construction (PEEC)", "008 - Non assujettissement à la contribution à la formation professionnelle (CFP)", "010 - Non assujettissement à la taxe sur les salaires" ou "014 - Non assujettissement à la contribution dédiée au financement du Compte Personnel de Formation pour les titulaires de CDD (CPF-CDD)". Ceci n'est pas admis.<br>
 *
 *
 */
