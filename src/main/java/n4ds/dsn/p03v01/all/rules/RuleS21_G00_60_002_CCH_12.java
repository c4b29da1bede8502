/*
 * Checks, for each block passed to run, that the date in the block's field at index 1 is not after
 * the date in its field at index 2. The rule passes whenever either date is missing or empty. run
 * reads each field through its own single-element stream, keeps the first date-typed value and
 * folds the checks into one Boolean. A false result becomes a blocking RuleFailure attached to the
 * index-1 date, or to a placeholder located at the block's first line. The other methods return
 * fixed metadata set in the constructor.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Every field is final and set once from the accessor, and run changes none of them, so one
 * instance can be run against many blocks in turn.
 */
public class RuleS21_G00_60_002_CCH_12 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 401;

  /**
   * run repeats this text as literals rather than reading the constant, so a wording change has to
   * be made here and in both failure branches of run.
   */
  public static final String MESSAGE = "La date du dernier jour travaillé renseignée n'est pas inférieure ou égale à la date de fin prévisionnelle de l’arrêt. Ceci n'est pas admis.";

  /**
   * Looked up as a field description under the same identifier as the context block, then returned
   * unchanged by getDeepestAncestor.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_60_002_CCH_12(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.60");
    this.subject = modelAccessor.getFieldDescription("S21.G00.60.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.60");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return RuleS21_G00_60_002_CCH_12.ID;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Re-reads the index-1 field for the failure branches of run. A null block gives an empty
   * stream, and a value that is not a date is filtered out, so both cases return null.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldDate s21_G00_60_002 = null;
    final Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
    s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);
    return s21_G00_60_002;
  }

  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * A Java stream can be consumed only once, so run builds a fresh single-element stream over the
   * block for every field it reads instead of reusing one.
   */
  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    final IMessageBlock var_root = ctxt;
    final Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
    final IMessageFieldDate s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);
    final Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldDate> s21_G00_60_003Stream = ctxtStream1.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
    final IMessageFieldDate s21_G00_60_003 = s21_G00_60_003Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Only a definite comparison can fail. If isPresent rejects either date, or notEmptyDate
    // rejects either one, the ternaries fall through to true. For example, if both fields are
    // filled and index 1 holds a later date than index 2, Operators.le returns false and a failure
    // is built.
    result = (BuiltinFunctions.isPresent(s21_G00_60_002) && BuiltinFunctions.isPresent(s21_G00_60_003))
        ? ((ExternalFunctions.notEmptyDate((s21_G00_60_002 == null) ? null : s21_G00_60_002) && ExternalFunctions.notEmptyDate((s21_G00_60_003 == null) ? null : s21_G00_60_003))
            ? Operators.le(s21_G00_60_002, s21_G00_60_003)
            : true)
        : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (this.getSubject(context) == null) {
      // When no date field is found at index 1, a field with a null value is created from the
      // subject's qualified id and located at the block's first line, so the failure still points
      // at a line.
      final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
          new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, "La date du dernier jour travaillé renseignée n'est pas inférieure ou égale à la date de fin prévisionnelle de l’arrêt. Ceci n'est pas admis.");
    } else {
      // Here the real index-1 date field is attached to the failure, together with the whole
      // context block.
      ruleResult = new RuleFailure(this, this.getSubject(context), context,
          "La date du dernier jour travaillé renseignée n'est pas inférieure ou égale à la date de fin prévisionnelle de l’arrêt. Ceci n'est pas admis.");
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.60.002/CCH-12";
  }

  /**
   * Always throws UnsupportedOperationException, so callers must not use it to list the rule's
   * inputs.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
