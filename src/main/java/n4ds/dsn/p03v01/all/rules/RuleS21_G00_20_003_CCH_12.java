/*
 * Forbids a value in field index 2 of the context block when field index 10 is present and differs
 * from an identifier built from two ancestor blocks: field 0 of the grandparent joined with field
 * 0 of the parent. run pulls the four fields through separate single-use streams, calling
 * getParent once or twice, then evaluates the condition. A pass gives IRule.SUCCESS. A failure
 * gives a blocking RuleFailure with MESSAGE, anchored on field 2.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_003_CCH_12 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;

  public static final int ID = 97;
  public static final String MESSAGE = "Vous avez déclaré un BIC dans le bloc Versement organisme de protection sociale pour un SIRET payeur (S21.G00.20.012) différent du SIRET de l'établissement. Ceci n'est pas permis.";
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_20_003_CCH_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.20");
    this.subject = modelAccessor.getFieldDescription("S21.G00.20.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    // Names the grandparent, the highest block run reaches through two getParent calls.
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");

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
   * Re-reads field index 2, returning null for a null block or for a missing or non-alphanumeric
   * field. run calls it only after a failure, to pick the anchor.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_20_003 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_20_003Stream = ctxtStream
      .map(b -> b.getField(2))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    s21_G00_20_003 = s21_G00_20_003Stream
      .findFirst()
      .orElse(null);
    return s21_G00_20_003;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Field index 10 is the value compared against the identifier built from the ancestors.
    Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream
      .map(b -> b.getField(10))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_20_012 = s21_G00_20_012Stream
      .findFirst()
      .orElse(null);
    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream1
      .map(b -> b.getParent())
      .filter(Objects::nonNull);
    // Second getParent step. A missing level at either step empties the stream, so the
    // grandparent's field 0 ends up null.
    Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
      .map(b -> b.getParent())
      .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream
      .map(b -> b.getField(0))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream
      .findFirst()
      .orElse(null);
    // The parent is walked again from a fresh stream because the stream used to reach the
    // grandparent has already been consumed.
    Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_11Stream1 = ctxtStream2
      .map(b -> b.getParent())
      .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = _s21_G00_11Stream1
      .map(b -> b.getField(0))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_11_001 = s21_G00_11_001Stream
      .findFirst()
      .orElse(null);
    // Field index 2 is read here for the absence test and again in getSubject if the rule fails.
    Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_20_003Stream = ctxtStream3
      .map(b -> b.getField(2))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_20_003 = s21_G00_20_003Stream
      .findFirst()
      .orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Field 2 must be absent only when field 10 is present and differs from the joined identifier;
    // otherwise the rule passes. Example: grandparent field 0 "123456789" and parent field 0
    // "00012" are joined by BuiltinFunctions.concat into "12345678900012". Field 10 equal to that
    // passes whatever field 2 holds, while field 10 "98765432100019" with a value in field 2
    // fails. An absent field 10 always passes.
    result = BuiltinFunctions.isPresent(s21_G00_20_012) && Operators.neq((IMessageField) s21_G00_20_012, BuiltinFunctions.concat(s21_G00_06_001 == null ? null : s21_G00_06_001, s21_G00_11_001 == null ? null : s21_G00_11_001)) ? BuiltinFunctions.isAbsent(s21_G00_20_003) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // If field 2 cannot be found, a new field for the subject's qualified id is built with a
      // null value at the block's first line, so the failure still has a field and a line.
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
    return "S21.G00.20.003/CCH-12";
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
