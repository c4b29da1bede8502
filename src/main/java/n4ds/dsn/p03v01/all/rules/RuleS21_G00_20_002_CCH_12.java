/*
 * Cross-checks a block against data nested under its parent. When field index 1 of the context
 * block holds "CNIEG_COT_RS", "CNIEG_COT_POOL" or "CNIEG_COT_RDC", at least one alphanumeric field
 * at index 18 among the nested blocks must equal "147". run climbs to the parent and walks its
 * child group 6, then each of those blocks' child group 2. It collects those fields before testing
 * them. The result is IRule.SUCCESS, or a blocking RuleFailure with MESSAGE anchored on field 1 of
 * the context block.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_20_002_CCH_12 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;

  public static final int ID = 96;
  public static final String MESSAGE = "Vous avez déclaré une population au titre de laquelle est effectué un versement de cotisations sociale à destination de la CNIEG sans avoir déclaré de salarié affilié au Régime spécial des industries électriques et gazières (S21.G00.40.020). Ceci n'est pas permis.";
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_20_002_CCH_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.20");
    this.subject = modelAccessor.getFieldDescription("S21.G00.20.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    // Names the parent block, the highest level run climbs to before descending again through its
    // children.
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");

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
   * Re-reads field index 1, returning null for a null block or for a missing or non-alphanumeric
   * field. It is used only to pick the failure's anchor.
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

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_20_002Stream = ctxtStream
      .map(b -> b.getField(1))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_20_002 = s21_G00_20_002Stream
      .findFirst()
      .orElse(null);
    // A new stream is needed because the earlier one was consumed. The parent comes from getParent
    // and is dropped when null, so a block without a parent yields no nested fields at all.
    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream1
      .map(b -> b.getParent())
      .filter(Objects::nonNull);
    // Each getBlock call returns a collection of child blocks, which flatMap flattens into one
    // stream. As a result, fields from every group-6 child and every group-2 grandchild are
    // gathered together.
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream
      .map(b -> b.getBlock(6))
      .flatMap(Collection::stream)
      .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream
      .map(b -> b.getBlock(2))
      .flatMap(Collection::stream)
      .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_40_020Stream = _s21_G00_40Stream
      .map(b -> b.getField(18))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    // Collected into a list because Operators.some takes an Iterable. When no nested block carries
    // an alphanumeric field 18, the list is empty.
    Iterable<IMessageFieldAlphanum> s21_G00_40_020 = s21_G00_40_020Stream
      .collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Only the three listed values of field 1 trigger the nested search, and any other value
    // passes. Example: field 1 "CNIEG_COT_POOL" with nested fields "101" and "147" passes because
    // the predicate accepts "147"; with only "101", it fails.
    result = Operators.in((IMessageField) s21_G00_20_002, Arrays.asList(new String[] { "CNIEG_COT_RS", "CNIEG_COT_POOL", "CNIEG_COT_RDC" })) ? Operators.some(s21_G00_40_020, new Predicate<IMessageFieldAlphanum>() {
      @Override
      public boolean test(IMessageFieldAlphanum self) {
        // Each collected field is compared with the literal "147" through Operators.eq, the same
        // comparison used elsewhere for fixed codes.
        boolean result = Operators.eq((IMessageField) self, "147");
        return result;
      }
    }) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When field 1 is missing, a new field is built for the subject's qualified id, with a null
      // value, at the block's first line. This way the failure still has a field and a line to
      // report.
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
    return "S21.G00.20.002/CCH-12";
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
