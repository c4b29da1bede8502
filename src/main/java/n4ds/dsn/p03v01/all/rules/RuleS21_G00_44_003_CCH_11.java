/*
 * Checks one S21.G00.44 block: when its numeric field at index 2 is present, it must be less than
 * or equal to the year taken from the date field at index 4 of the block three parents up. The
 * engine passes the block to run. run reads both values through one-element streams, so a null
 * block, a missing field or a field of another type gives null instead of an exception. A failed
 * check returns a blocking RuleFailure on the field itself, or on a placeholder field when that
 * field cannot be read.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 *  <b>S21.G00.44.003/CCH-11</b> L'année déclarée doit être inférieure ou égale aux quatre derniers caractères (Année) du mois principal déclaré au sein de la rubrique « Date du mois principal déclaré – S20.G00.05.005 ».. <br>
 * <br>
 * L'année déclarée doit être inférieure ou égale aux quatre derniers caractères (Année) du mois principal déclaré au sein de la rubrique « Date du mois principal déclaré – S20.G00.05.005 ».<br>
 */
public class RuleS21_G00_44_003_CCH_11 implements IRuleWithId, StructureConstants {
    /**
     * Set to BLOCKING in the constructor and only exposed through getCriticity.
     */
    private final RuleCriticity  ruleCriticity;


    /**
     * The context and subject descriptions are looked up once, by their dotted identifiers, when
     * the rule is built, so the accessor must already know both.
     */
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * L'identifiant de règle
     */
    public static final int ID = 312;
    /**
     * Le message associé à la règle
     */
    public static final String MESSAGE = "L'année déclarée doit être inférieure ou égale aux quatre derniers caractères (Année) du mois principal déclaré au sein de la rubrique « Date du mois principal déclaré – S20.G00.05.005 ».";

    /**
     * Describes S20.G00.05, the ancestor block that holds the date the check compares against.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
      * Constructeur de la règle
    */
    public  RuleS21_G00_44_003_CCH_11 (StandardAccessor modelAccessor) {


        this.context = modelAccessor.getBlockDescription("S21.G00.44");
        this.subject = modelAccessor.getFieldDescription("S21.G00.44.003");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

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
     * Gives the same field read as run, or null when the block is null, the field is missing or
     * the field is not numeric.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {
        IMessageBlock s21_G00_44 = context;
        IMessageFieldNum s21_G00_44_003 =  null;
        Stream<IMessageBlock> s21_G00_44Stream =  s21_G00_44 == null?Stream.empty() : Stream.of(s21_G00_44);
        Stream<IMessageFieldNum> s21_G00_44_003Stream =  s21_G00_44Stream.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        s21_G00_44_003 = s21_G00_44_003Stream.findFirst().orElse(null);
        return s21_G00_44_003;
    }
    /**
     * Dereferences the block, so it must only get a non-null block; run uses it to place the
     * placeholder field.
     */
    private int getSubjectBestLineNumber (IMessageBlock context) {

        return context.getFirstLine();

    }
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock s21_G00_44 = context;
        IMessageBlock s21_S20_G00_00 = s21_G00_44;
        Stream<IMessageBlock> s21_G00_44Stream =  s21_G00_44 == null?Stream.empty() : Stream.of(s21_G00_44);
        Stream<IMessageFieldNum> s21_G00_44_003Stream =  s21_G00_44Stream.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_44_003 = s21_G00_44_003Stream.findFirst().orElse(null);
		Stream<IMessageBlock> s21_G00_44Stream2 =  s21_G00_44 == null?Stream.empty() : Stream.of(s21_G00_44);
		// Walks three getParent steps, following the variable names from S21.G00.11 to S21.G00.06
		// to S20.G00.05. A null parent at any step empties the stream, so a block with fewer than
		// three ancestors ends with a null date.
		Stream<IMessageBlock> s21_G00_11Stream = s21_G00_44Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_06Stream = s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> s20_G00_05Stream = s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s20_G00_05_005Stream =  s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
        IRuleResult result = IRule.SUCCESS;
        // A missing field passes without comparison; otherwise the field is compared with the year
        // of the date. For example, 2025 against a date in 2024 makes le false and the rule fails,
        // while 2024 against the same date passes.
        boolean predicateResult = (BuiltinFunctions.isPresent(s21_G00_44_003)?Operators.le((IMessageField)s21_G00_44_003,BuiltinFunctions.yearFromDate(s20_G00_05_005)):true);

        if (!predicateResult) {
            // Reads the field again to choose between reporting the real field and building a
            // placeholder for the failure.
            IMessageField subjectFromBlock = getSubject(context);
            if (subjectFromBlock == null) {

                // The placeholder carries the subject's qualified identifier and a null value, and
                // is located on the block's first line so the failure still has a position.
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
        return "S21.G00.44.003/CCH-11";
    }

    /**
     * Always throws UnsupportedOperationException, so callers must use getSubject, getContext and
     * getDeepestAncestor instead.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException ("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor () {
        return deepestAncestor;
    }

}

/**
 * L'année déclarée doit être inférieure ou égale aux quatre derniers caractères (Année) du mois principal déclaré au sein de la rubrique « Date du mois principal déclaré – S20.G00.05.005 ».<br>
 *
 *
 *
 */
