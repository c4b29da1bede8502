/*
 * Checks one S21.G00.20 block: when the field at index 7 is present and
 * BuiltinFunctions.matchesString accepts the index-0 field against the nine-digit pattern, the
 * index-7 value must appear in an external CSV reference; otherwise the block passes.
 * Descriptions, the message factory and the criticity are set once in the constructor from the
 * accessor. run extracts the two fields, evaluates the condition and returns IRule.SUCCESS or a
 * blocking RuleFailure with MESSAGE. The private getSubject overload fetches the index-7 field
 * again so the failure is attached to it, or to a field created on the block's first line when
 * none can be read.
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

/**
 * La gestion déléguée ne concerne que les mutuelles. Si S21.G00.20.001 est valorisé
 * au format [0-9]{9}, le S21.G00.20.008 doit être présent dans le référentiel externe
 * des codes des mutuelles.
 */
@SuppressWarnings("all")
public class RuleS21_G00_20_008_CCH_13 implements IRuleWithId, StructureConstants {
  /** Criticity of the rule. */
  private final RuleCriticity ruleCriticity;

  /** Context for the rule */
  private final BlockDescription context;

  /** Subject of the rule (may be a block or a field) */
  private final FieldDescription subject;

  /** Usefull to create referenced fields */
  private final MessageElementFactory messageElementFactory;

  /** Unique Id of the rule */
  public static final int ID = 111;

  /** Message returned when the rule is broken */
  public static final String MESSAGE = "Le code déclaré ne correspond pas à un délégataire de gestion d\'une mutuelle. Il n\'est pas présent dans le référentiel externe des codes des mutuelles";

  /** Ancestor in the model with the most children involved in the rule */
  private final MessageElementDescription deepestAncestor;

  /**
   * Passed to the external-reference lookup in run; the same instance supplies the descriptions
   * and the factory in the constructor.
   */
  private final StandardAccessor modelAccessor;

  /**
   * Resolving descriptions here means each run call only reads values from the message block.
   */
  public RuleS21_G00_20_008_CCH_13(final StandardAccessor modelAccessor) {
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
   * Reads the field at index 7 as an alphanumeric field; a null block, a missing field or a
   * non-alphanumeric field all give null, which run treats as "no field to point at".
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

    // Wrapping a possibly null context in an empty stream lets both extractions below end in null
    // rather than an exception.
    final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // Index 7 holds the value that is checked against the reference.
    final Stream<IMessageFieldAlphanum> s21_G00_20_008Stream = ctxtStream.map(b->((IMessageBlock) b).<IMessageFieldAlphanum>getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_20_008 = s21_G00_20_008Stream.findFirst().orElse(null);

    final Stream<IMessageBlock> ctxtStream_1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // Index 0 holds the value matched against the pattern to decide whether the reference applies.
    final Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream_1.map(b->((IMessageBlock) b).<IMessageFieldAlphanum>getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;
    Boolean result = false;

    // Result is true unless three things hold together: the index-7 field is present, the index-0
    // field matches the nine-digit pattern, and the lookup rejects the index-7 value. Example:
    // index 0 "123456789" sends the index-7 value to the lookup; "12345678" has only eight digits
    // and passes without a lookup, as does any block with no index-7 field.
    result = (BuiltinFunctions.isPresent(s21_G00_20_008)) ? (BuiltinFunctions.matchesString((s21_G00_20_001 == null) ? null : s21_G00_20_001, "[0-9]{9}")) ? BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-DLGMUT-P27V01#1", (s21_G00_20_008 == null) ? null : s21_G00_20_008) : true : true;

    if(result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // If the subject can't be read, a null-valued field is built from the subject description
      // and localized on the block's first line, giving the failure a position.
      if (this.getSubject(context) == null) {
        IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        // Otherwise the failure refers to the field read from the block.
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
    // Textual code reported next to the numeric ID 111.
    return "S21.G00.20.008/CCH-13";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    // Resolved once in the constructor from the S21.G00.20 identifier.
    return this.deepestAncestor;
  }
}
