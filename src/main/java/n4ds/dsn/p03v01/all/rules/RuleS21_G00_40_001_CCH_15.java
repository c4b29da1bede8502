/*
 * Checks that the start date of an S21.G00.40 block falls strictly after a date held as text in
 * the field at index 5 of its parent block. run reads the start date from the block and the text
 * field from the parent. It compares them only when both are present, the text is accepted as a
 * date and the start date is non-empty; every other case passes. Failures point at the start date
 * field, or at a placeholder located at the block's first line when that field is absent.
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

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Controle des dates
 * Date de début de contrat doit être supérieur à la date de naissance.
 */
public class RuleS21_G00_40_001_CCH_15 implements IRuleWithId, StructureConstants {
  /**
   * Set to BLOCKING in the constructor and returned by getCriticity.
   */
  final private RuleCriticity ruleCriticity;
  final private BlockDescription context;
  final private FieldDescription subject;
  final private MessageElementFactory messageElementFactory;


  public static final int ID = 179;
  public static final String MESSAGE = "Vous avez déclaré une date de début de contrat inférieure à la date de naissance de l'individu. Ceci n'est pas admis.";


  final private MessageElementDescription deepestAncestor;

  final private StandardAccessor modelAccessor;

  public RuleS21_G00_40_001_CCH_15(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.40");
    this.subject = modelAccessor.getFieldDescription("S21.G00.40.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Names S21.G00.30 rather than the context block S21.G00.40; run reads one of its compared
    // values from the context's parent.
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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
   * Returns the field at index 0 only if it is a date field; a null block or a field of another
   * type gives null.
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
   * Line used to locate a placeholder subject when the start date field is missing.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    final IMessageBlock rootBlock = ctxt;
    IMessageFieldDate s21_G00_40_001 = null;
    IMessageFieldAlphanum s21_G00_30_006 = null;

    s21_G00_40_001 = Optional.ofNullable(ctxt)
    .map(b -> b.getField(0))
    .filter(IMessageFieldDate.class::isInstance)
    .map(IMessageFieldDate.class::cast).orElse(null); 
    // Climbs to the parent block and takes its index 5 field if it is alphanumeric. A null context
    // or a missing parent yields null, and the rule then passes.
    s21_G00_30_006 = Optional.ofNullable(ctxt)
    .map(b -> b.getParent())
    .filter(b -> Objects.nonNull(b))
    .map(b -> b.getField(5))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast).orElse(null); 
    IRuleResult ruleResult = null;
    Boolean result = false;
    // isDate is tested before stringToDate, so the conversion only ever receives text already
    // accepted as a date; text rejected by isDate makes the block pass. gt is strict, so a start
    // date equal to the converted date fails, as does an earlier one.
    result = ((BuiltinFunctions.isPresent(s21_G00_40_001) && (BuiltinFunctions.isPresent(s21_G00_30_006))) && (ExternalFunctions.isDate(s21_G00_30_006))) ?
            (ExternalFunctions.notEmptyDate(s21_G00_40_001) ?
            Operators.gt((IMessageField) s21_G00_40_001, ExternalFunctions.stringToDate(s21_G00_30_006)) : true)
             : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // Builds a null-valued field for the subject id, located at the block's first line, so the
      // failure can still be reported when the start date field is missing.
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
    return "S21.G00.40.001/CCH-15";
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
