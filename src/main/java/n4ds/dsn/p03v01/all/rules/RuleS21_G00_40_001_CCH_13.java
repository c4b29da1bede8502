/*
 * Checks that the start date of an S21.G00.40 block is not later than the end date found among its
 * child blocks. The check applies only when an end date exists and the break reason differs from
 * "099". run gathers three values: the end date and the reason from the child blocks returned by
 * getBlock(3), and the start date from the block itself. When the check fails, the failure names
 * the start date field. If that field is missing, it names a placeholder located at the block's
 * first line instead.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Controle des dates
 * En présence d'une date de fin de contrat sur le bloc "Fin du contrat - S21.G00.62"
 * et d'un motif de rupture de contrat différent de "099 - annulation" :
 * la date de début du contrat doit être inférieure ou égale à la date de fin du contrat.
 */
public class RuleS21_G00_40_001_CCH_13 implements IRuleWithId, StructureConstants {
  /**
   * Set to BLOCKING in the constructor and returned by getCriticity.
   */
  final private RuleCriticity ruleCriticity;
  final private BlockDescription context;
  final private FieldDescription subject;
  final private MessageElementFactory messageElementFactory;


  /**
   * Returned by getUniqueId and distinct from the other two rules shown.
   */
  public static final int ID = 178;
  public static final String MESSAGE = "Vous avez déclaré une date de début du contrat supérieure ou égale à la date de fin du contrat renseignée au niveau du bloc \"Fin du contrat - S21.G00.62\" alors que le motif de la rupture du contrat n'est pas valorisé à \"099 - annulation\". Ceci n’est pas admis.";


  final private MessageElementDescription deepestAncestor;

  final private StandardAccessor modelAccessor;

  public RuleS21_G00_40_001_CCH_13(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.40");
    this.subject = modelAccessor.getFieldDescription("S21.G00.40.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public BlockDescription getContext() {
    return this.context;
  }

  @Override
  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Same positional lookup that run uses for the start date: index 0 of the block, kept only if it
   * is a date field, otherwise null.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldDate s21_G00_40_001 = null;
    s21_G00_40_001 = Optional.ofNullable(ctxt)
    .map(b -> b.getField(0))
    .filter(IMessageFieldDate.class::isInstance)
    .map(IMessageFieldDate.class::cast).orElse(null); 
    return s21_G00_40_001;
  }

  /**
   * Line used for a placeholder subject when the start date field is missing.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    final IMessageBlock rootBlock = ctxt;
    IMessageFieldDate s21_G00_62_001 = null;
    IMessageFieldAlphanum s21_G00_62_002 = null;
    IMessageFieldDate s21_G00_40_001 = null;

    // Streams the children returned by getBlock(3), drops null entries and keeps the first child
    // whose index 0 field is a date. A null context gives an empty stream and so a null end date.
    s21_G00_62_001 = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt))
    .map(b -> b.getBlock(3))
    .flatMap(Collection::stream)
    .filter(b -> Objects.nonNull(b))
    .map(b -> b.getField(0))
    .filter(IMessageFieldDate.class::isInstance)
    .map(IMessageFieldDate.class::cast).findFirst().orElse(null); 
    // Looked up separately from the end date: the reason comes from the first child whose index 1
    // field is alphanumeric. With several children, the end date and the reason may therefore come
    // from different child blocks.
    s21_G00_62_002 = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt))
    .map(b -> b.getBlock(3))
    .flatMap(Collection::stream)
    .filter(b -> Objects.nonNull(b))
    .map(b -> b.getField(1))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast).findFirst().orElse(null); 
    // Start date read directly from the context block, at index 0.
    s21_G00_40_001 = Optional.ofNullable(ctxt)
    .map(b -> b.getField(0))
    .filter(IMessageFieldDate.class::isInstance)
    .map(IMessageFieldDate.class::cast).orElse(null); 
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Outer guard: dates are compared only when an end date is present and the reason is not
    // "099". For example, a reason of "099" makes the block pass whatever the dates are. Inner
    // guard: if either date is empty, the block passes. Because le is inclusive, equal start and
    // end dates pass, and only a start after the end fails.
    result = (BuiltinFunctions.isPresent(s21_G00_62_001) && Operators.neq((IMessageField) s21_G00_62_002, "099")) ?
            ((ExternalFunctions.notEmptyDate(s21_G00_40_001)) && (ExternalFunctions.notEmptyDate(s21_G00_62_001)) ?
            Operators.le((IMessageField) s21_G00_40_001, (IMessageField) s21_G00_62_001) : true)
             : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // Taken when the start date field is absent or is not a date field. A null-valued field for
      // the subject id is then created at the block's first line, so the failure still has an
      // element to report.
      if (getSubject(context) == null) { 
        final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this,subject ,context, MESSAGE);
      } else {
        ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
      }
    }
    return ruleResult;
   }

  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.40.001/CCH-13";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
