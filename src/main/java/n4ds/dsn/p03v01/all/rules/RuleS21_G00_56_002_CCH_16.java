/*
 * Checks one S21.G00.56 block against the S20.G00.05 block above it. The check applies when three
 * things hold: the index-1 error type is "01" or "02", the S20.G00.05 date field at index 4 is
 * present, and its month is not "01". In that case, a year drawn from the checked block's index-0
 * field must be greater than or equal to that date's year. run reaches S20.G00.05 by climbing
 * exactly five parents from the checked block, so the rule depends on that nesting depth. A pass
 * yields IRule.SUCCESS. A failure yields a BLOCKING RuleFailure with MESSAGE, attached either to
 * the real index-1 field or to a placeholder at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_56_002_CCH_16  implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;


    /**
     * Numeric identity returned by getUniqueId, paired with the text code "S21.G00.56.002/CCH-16"
     * from getCode.
     */
    public static final int ID = 381;

    /**
     * French text attached to every failure from run; it describes the year comparison against the
     * main declared month and the exemption for month 01.
     */
    public static final String MESSAGE =  "Vous avez renseigné un \"Type d’erreur - S21.G00.56.002\" d'une valeur \"01 - Rectification sur rémunération nette fiscale\" ou \"02 - Rectification sur taux\" avec une date du \"Mois de l’erreur - S21.G00.56.001\", dont l'année est antérieure à celle du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis pour les \"Date du mois principal déclaré - S20.G00.05.005\" d'une valeur différente de \"janvier\" (mois 01).";

  private final MessageElementDescription deepestAncestor;

  @SuppressWarnings("unused")
  private final StandardAccessor modelAccessor;

    public RuleS21_G00_56_002_CCH_16(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.56");
        this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // This rule reads a field from S20.G00.05, so that higher block, not the checked one, is
        // reported as its deepest ancestor.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
     * Reads index 1 as the subject; null for a null block, a missing field or a non-alphanumeric
     * field. run uses it only on failure, to pick between the real field and a placeholder.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;

        IMessageFieldAlphanum s21_G00_56_002 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_56_002 = s21_G00_56_002Stream
            .findFirst()
            .orElse(null);

        return s21_G00_56_002;
    }


    /**
     * Position for the placeholder subject when the block has no subject field.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IRuleResult ruleResult;
        IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;

        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream
            .findFirst()
            .orElse(null);

        // Each map moves up one parent, through the blocks the code names S21.G00.50, S21.G00.30,
        // S21.G00.11 and S21.G00.06, and ends at S20.G00.05. A null parent at any step empties the
        // stream, so a shallower tree leaves s20_G00_05_005 null.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1
            .map(b -> b.getParent())
            .filter(Objects::nonNull);

        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);

        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);

        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);

        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);

        // Index 4 of S20.G00.05 is read as a date; a field of another type is treated like a
        // missing one.
        Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream
            .map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream
            .findFirst()
            .orElse(null);

        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 0 is read as text rather than as a date, because the year is cut out of it with
        // substring below.
        Stream<IMessageFieldAlphanum> s21_G00_56_001Stream = ctxtStream2
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_56_001 = s21_G00_56_001Stream
            .findFirst()
            .orElse(null);


        ruleResult = null;
        Boolean result = false;
        // The comparison is made only when the subject is present, the type is 01 or 02, and the
        // main date's month differs from "01"; if any of these fails, the block passes. The year
        // is substring(3, 4) of the index-0 field, passed through digitStr with 1 and 4, then
        // compared with ge against yearFromDate of the main date. Example: type "02" with main
        // month "01" passes whatever the years are.
        result = BuiltinFunctions.isPresent(s21_G00_56_002) && Operators.in(s21_G00_56_002, Arrays.asList("01", "02")) && Operators.neq(BuiltinFunctions.month(s20_G00_05_005), "01") ? Operators.ge(BuiltinFunctions.digitStr(BuiltinFunctions.substring(s21_G00_56_001, BigDecimal.valueOf(3L), BigDecimal.valueOf(4L)), BigDecimal.valueOf(1L), BigDecimal.valueOf(4L)), BuiltinFunctions.yearFromDate(s20_G00_05_005)) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // A missing subject gets a field element with a null value built from the subject
            // description, so the failure still carries a field and a line.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));

                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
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
        return "S21.G00.56.002/CCH-16";
    }


    @Override
    public List<FieldDescription> getUsedData() {
        // This rule does not list its inputs through this method, and any caller gets an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
      return this.deepestAncestor;
    }

}
