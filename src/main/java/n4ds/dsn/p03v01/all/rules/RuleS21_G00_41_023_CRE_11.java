/*
 * Validates the alphanumeric field at index 20 of a S21.G00.41 block against an external reference
 * table and reports a blocking failure when the code is not listed. run extracts the field through
 * a single-element stream and lets a missing field or the value "99" pass. Otherwise it looks up
 * part of the value with BuiltinFunctions.isInExternalRef, using the stored model accessor. A
 * failure carries either the block's own field or, if the block has none, a null-valued
 * placeholder located at the block's first line.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_41_023_CRE_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  public static final int ID = 303;
  public static final String MESSAGE = "La valeur renseignée n'est pas présente dans le fichier des codes des caisses professionnelles de congés payés. Ceci n'est pas admis.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * The model accessor is kept because run needs it again to reach the external reference table.
   * Criticity is fixed to BLOCKING.
   */
  public RuleS21_G00_41_023_CRE_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.41");
    this.subject = modelAccessor.getFieldDescription("S21.G00.41.023");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.41");
    this.ruleCriticity = RuleCriticity.BLOCKING;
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
   * Returns the index-20 field only when it is alphanumeric; a null block or another field type
   * yields null. run reads the same index, so the reported field matches the checked one.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum id = null;
    id =
        (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt))
            .map(b -> b.getField(20))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    return id;
  }

  /**
   * Called only on the placeholder path; context must be non-null.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // Same lookup as getSubject(context): the subject field, or null.
    IMessageFieldAlphanum field =
        (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt))
            .map(b -> b.getField(20))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    IRuleResult ret = null;
    Boolean b_ret = false;
    // Two cases pass without a lookup: an absent field and a field equal to "99". Any other value
    // is reduced with substring(field, 1, 2), and that part must appear in the table named by the
    // csv reference. Two values that share that part therefore always get the same outcome.
    b_ret =
        BuiltinFunctions.isPresent(field) && Operators.neq((IMessageField) field, "99")
            ? BuiltinFunctions.isInExternalRef(
                this.modelAccessor,
                "csv://NEODESP27-CPCP-P27V01#1",
                BuiltinFunctions.substring(field, BigDecimal.valueOf(1), BigDecimal.valueOf(2)))
            : true;
    if (b_ret) {
      ret = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      // The block has no subject field, so a null-valued field is built under the subject's
      // qualified id and positioned at the block's first line for the report.
      IMessageField<?> subjectFieldAlphanum =
          (IMessageField) this.messageElementFactory.createMessageField(
              getSubject().getFullQualifiedId(),
              null,
              new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ret = new RuleFailure(this, (IMessageField) subjectFieldAlphanum, context, MESSAGE);
    } else {
      // The subject field found in the block is reported directly.
      ret = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
    }
    return ret;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.41.023/CRE-11";
  }

  /**
   * Throws on every call rather than listing the fields this rule reads.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Here the deepest ancestor is the S21.G00.41 context block itself.
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
