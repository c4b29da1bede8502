/*
 * Checks one S21.G00.20 block: when the field at index 7 is present and the field at index 0
 * starts with "A" and has length 6, the index-7 value must be found in an external CSV reference;
 * in every other case the block passes. The constructor resolves the block and field descriptions
 * once from the accessor. run reads both fields from the block, evaluates a nested condition and
 * returns IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. The private getSubject
 * overload re-reads the index-7 field so that a failure can point at it, or at a field built on
 * the block's first line when it can't be read.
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

/**
 * La gestion déléguée ne concerne que les sociétés d'assurance. Si S21.G00.20.001
 * commence par A et compte 6 caractères, le S21.G00.20.008 doit être présent dans
 * le référentiel externe des codes des sociétés d'assurance.
 */
@SuppressWarnings("all")
public class RuleS21_G00_20_008_CCH_12 implements IRuleWithId, StructureConstants {
  /** Criticity of the rule. */
  private final RuleCriticity ruleCriticity;

  /** Context for the rule */
  private final BlockDescription context;

  /** Subject of the rule (may be a block or a field) */
  private final FieldDescription subject;

  /** Usefull to create referenced fields */
  private final MessageElementFactory messageElementFactory;

  /** Unique Id of the rule */
  public static final int ID = 110;

  /** Message returned when the rule is broken */
  public static final String MESSAGE = "Le code déclaré ne correspond pas à un délégataire de gestion d\'une société d\'assurance. Il n\'est pas présent dans le référentiel externe des codes des sociétés d\'assurance.";

  /** Ancestor in the model with the most children involved in the rule */
  private final MessageElementDescription deepestAncestor;

  /**
   * Kept so that run can pass it to the external-reference lookup; the same accessor feeds the
   * descriptions and the factory built in the constructor.
   */
  private final StandardAccessor modelAccessor;

  /**
   * Descriptions are looked up by identifier once here, so each run call only has to read the
   * message block.
   */
  public RuleS21_G00_20_008_CCH_12(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.20");
    this.subject = modelAccessor.getFieldDescription("S21.G00.20.008");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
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
   * Returns the field at index 7 as an alphanumeric field; a null block, a missing field or a
   * field of another type all give null, and run uses that null to decide how to locate a failure.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_20_008 = null;

    final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    final Stream<IMessageFieldAlphanum> s21_G00_20_008Stream = ctxtStream.map(b->((IMessageBlock) b).<IMessageFieldAlphanum>getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_20_008 = s21_G00_20_008Stream.findFirst().orElse(null);

    return s21_G00_20_008;
  }

  /**
   * Returns the first line of the context block.
   */

  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;

    // A null context becomes an empty stream, so both lookups below yield null instead of
    // throwing.
    final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // Index 7 is the field checked against the reference; its description is the subject resolved
    // in the constructor.
    final Stream<IMessageFieldAlphanum> s21_G00_20_008Stream = ctxtStream.map(b->((IMessageBlock) b).<IMessageFieldAlphanum>getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_20_008 = s21_G00_20_008Stream.findFirst().orElse(null);

    final Stream<IMessageBlock> ctxtStream_1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // Index 0 is the field whose shape decides whether the reference check applies at all.
    final Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream_1.map(b->((IMessageBlock) b).<IMessageFieldAlphanum>getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;
    Boolean result = false;

    // Evaluated as nested conditionals. An absent index-7 field passes. An index-0 value not
    // starting with "A", or not of length 6, also passes. Only otherwise does the external lookup
    // decide. Example: "A12345" starts with "A" and has 6 characters, so the index-7 value is
    // looked up; "A1234" has 5 characters and passes without a lookup, as does "B12345".
    result = (BuiltinFunctions.isPresent(s21_G00_20_008)) ? (BuiltinFunctions.startsWith((s21_G00_20_001 == null) ? null : s21_G00_20_001, "A") && Operators.eq(BuiltinFunctions.stringLength((s21_G00_20_001 == null) ? null : s21_G00_20_001), BigDecimal.valueOf(6))) ? BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-DLGASSU-P27V01#1", (s21_G00_20_008 == null) ? null : s21_G00_20_008) : true : true;

    if(result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When the subject can't be read from the block, a field with a null value is created from
      // the subject description and placed on the block's first line, so the failure still has a
      // position.
      if (this.getSubject(context) == null) {
        IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        // Otherwise the failure refers to the field actually read from the block.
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
    // Textual code reported next to the numeric ID 110.
    return "S21.G00.20.008/CCH-12";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    // Resolved in the constructor from the accessor using the block identifier S21.G00.20.
    return this.deepestAncestor;
  }
}
