/*
 * Checks one block: when its alphanumeric field at index 0 holds "DGFIP", its field at index 1
 * must be present and be either "DGFIP_PAS" or "DGFIP_SATD", and any other block passes. The
 * constructor resolves the block and field descriptions from the StandardAccessor once, and the
 * engine reads them back through the getters. run extracts both fields from the context block and
 * evaluates the condition. It returns IRule.SUCCESS, or a blocking RuleFailure carrying MESSAGE
 * that is anchored on field 1.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_002_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;

  public static final int ID = 95;
  public static final String MESSAGE = "Vous avez déclaré « DGFIP » dans la rubrique « Identifiant Organisme de Protection Sociale - S21.G00.20.001 », sans avoir déclaré « DGFIP_PAS » ou « DGFIP_SATD » dans la rubrique « Entité d'affectation des opérations - S21.G00.20.002 ». Ceci n’est pas admis.";
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_20_002_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.20");
    this.subject = modelAccessor.getFieldDescription("S21.G00.20.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    // Resolved from the context block's own id, because run reads only fields of the context block
    // and never climbs to a parent.
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");

    ruleCriticity = RuleCriticity.BLOCKING;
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
   * Re-reads field index 1 and returns null when the block is null, the field is missing or the
   * field is not alphanumeric. run calls it only after a failure, to choose the field the failure
   * points at.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_20_002 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_20_002Stream = ctxtStream
      .map(b -> b.getField(1))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    s21_G00_20_002 = s21_G00_20_002Stream
      .findFirst()
      .orElse(null);
    return s21_G00_20_002;
  }

  /**
   * Gives the line at which a failure field is built when the block has no field 1; it needs a
   * non-null block.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // Wrapping the block in a stream of zero or one element lets the null check, the type filter
    // and the cast run as one pipeline. A field that is not IMessageFieldAlphanum ends up null,
    // just like a missing one.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream
      .map(b -> b.getField(0))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream
      .findFirst()
      .orElse(null);
    // A second stream is built because findFirst consumed the first one, and a Java stream can be
    // traversed only once.
    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_20_002Stream = ctxtStream1
      .map(b -> b.getField(1))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_20_002 = s21_G00_20_002Stream
      .findFirst()
      .orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The ternary works as an implication: the membership test is reached only when field 0 is
    // present and equal to "DGFIP". Example: field 0 "DGFIP" with field 1 "DGFIP_SATD" gives true.
    // Field 0 "DGFIP" with field 1 absent or "OTHER" gives false. Field 0 "OTHER" gives true
    // whatever field 1 holds.
    result = BuiltinFunctions.isPresent(s21_G00_20_001) && Operators.eq((IMessageField) s21_G00_20_001, "DGFIP") ? BuiltinFunctions.isPresent(s21_G00_20_002) && Operators.in((IMessageField) s21_G00_20_002, Arrays.asList(new String[] { "DGFIP_PAS", "DGFIP_SATD" })) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // With field 1 missing there is no field to anchor the failure on. A new field is therefore
      // built from the subject description's fully qualified id, with a null value, at the block's
      // first line.
      if (getSubject(context) == null) {
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      }
      else {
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
    return "S21.G00.20.002/CCH-11";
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
