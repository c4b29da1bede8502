/*
 * Fails an S21.G00.23 block at blocking level when its sixth field is present but its value is not
 * found in an external reference table named by a csv locator. The constructor resolves
 * descriptions once and keeps the StandardAccessor, because run passes it to the reference lookup.
 * run reads the field through a stream of zero or one element, so a null block yields a null field
 * and passes. A failure points at the field, or at a synthetic empty field on the block's first
 * line if the field cannot be read.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_23_006_CRE_11 implements IRuleWithId, StructureConstants {

  /**
   * Fixed to BLOCKING in the constructor and returned unchanged by getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identifier for the engine, separate from the textual code returned by getCode.
   */
  public static final int ID = 132;

  public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table des codes officiels géographiques de l'INSEE. Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  /**
   * Kept because run hands it to isInExternalRef for the table lookup.
   */
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_23_006_CRE_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.23");
    this.subject = modelAccessor.getFieldDescription("S21.G00.23.006");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.23");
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
   * Returns the block's field at index 5 if it is alphanumeric, else null. A null block gives null
   * through the empty stream.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock contextBlock = context;
    IMessageFieldAlphanum s21_G00_23_006 = null;
    Stream<IMessageBlock> contextStream = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
    Stream<IMessageFieldAlphanum> s21_G00_23_006Stream = contextStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_23_006 = s21_G00_23_006Stream.findFirst().orElse(null);
    return s21_G00_23_006;
  }

  /**
   * Line used to place a synthetic subject. The block must be non-null.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock contextBlock = context;
    IMessageBlock root = contextBlock;
    Stream<IMessageBlock> contextStream = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
    Stream<IMessageFieldAlphanum> s21_G00_23_006Stream = contextStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_23_006 = s21_G00_23_006Stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;

    Boolean result = (Boolean)false;
    // An absent field passes without any lookup. A present one passes only if isInExternalRef
    // finds its value in the referenced table, read through modelAccessor. So an empty field never
    // fails this rule, and only a filled field with an unlisted value does.
    result = (BuiltinFunctions.isPresent(s21_G00_23_006)) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-INSEE-P27V01#1", s21_G00_23_006) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {

      // If the field cannot be read as alphanumeric, a null-valued field is built from the
      // subject's qualified id, so the failure still carries a position.
      if (this.getSubject(context) == null) {
        IMessageField<?> subject = this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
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
    return "S21.G00.23.006/CRE-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException, so this rule cannot report the data it uses.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }

}
