/*
 * Cross-checks two alphanumeric fields of an S89.G00.91 block. Field index 0, registered as the
 * subject S89.G00.91.001, supplies a two-character code, and field index 5 supplies a number that
 * is compared with 1968 and 1976. run reads both through streams of zero or one element, then
 * tests three code-and-year conditions inside nested Operators.let callbacks. If any of them
 * matches, the result is a blocking RuleFailure with MESSAGE. The failure points at field index 0,
 * or at a placeholder on the block's first line when that field cannot be found.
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

public class RuleS89_G00_91_001_CCH_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Same value as the literal 626 that getUniqueId returns; the two must stay equal.
   */
  public static final int ID = 626;

  public static final String MESSAGE =
      "Le département de naissance mentionné dans le NIR du salarié n'existait pas au moment où le salarié est né. Se reporter au cahier technique, rubrique S89.G00.91.001 pour plus de précisions.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS89_G00_91_001_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S89.G00.91");
    this.subject = modelAccessor.getFieldDescription("S89.G00.91.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return 626;
  }

  public BlockDescription getContext() {
    return context;
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Reads field index 0 again so a failure can point at it; a null block, a missing field or a
   * non-alphanumeric field all give null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s89_G00_91_001 = null;
    Stream<? extends IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_91_001Stream =
        ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    s89_G00_91_001 = s89_G00_91_001Stream.findFirst().orElse(null);
    return s89_G00_91_001;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // A null block becomes an empty stream, so both field reads end in null instead of throwing.
    Stream<? extends IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_91_001Stream =
        ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    IMessageFieldAlphanum s89_G00_91_001 = s89_G00_91_001Stream.findFirst().orElse(null);
    // findFirst has already consumed the first stream, so a new one must be built for the second
    // field; reusing a consumed stream throws IllegalStateException.
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_91_006Stream =
        ctxtStream
            .map(b -> b.getField(5))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    IMessageFieldAlphanum s89_G00_91_006 = s89_G00_91_006Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // d: department code taken from the NIR, a: year read from field 006
    result =
        Operators.let(
            BuiltinFunctions.substring(s89_G00_91_001, BigDecimal.valueOf(6), BigDecimal.valueOf(2)),
            new Function<String, Boolean>() {

              @Override
              public Boolean apply(final String d) {
                return Operators.let(
                    BuiltinFunctions.digitStr(
                        s89_G00_91_006, BigDecimal.valueOf(5), BigDecimal.valueOf(4)),
                    new Function<BigDecimal, Boolean>() {

                      @Override
                      public Boolean apply(final BigDecimal a) {
                        // The checks run in order, and the first one that matches decides the
                        // result: 2A or 2B before 1976 fails; otherwise 20 in 1976 or later fails;
                        // otherwise 96 in 1968 or later fails; anything else passes.
                        boolean splitCodeBefore1976 = false;
                        // For example, d='2B' with a=1970 sets splitCodeBefore1976 and returns
                        // false, while a=1976 is not before 1976, so evaluation moves on to the
                        // next check.
                        boolean isSplitCode = Operators.in(d, Arrays.asList("2A", "2B"));
                        if (!isSplitCode) {
                          splitCodeBefore1976 = false;
                        } else {
                          boolean splitCodeFrom1976 = Operators.ge(a, BigDecimal.valueOf(1976));
                          boolean splitCodeNotFrom1976 = !splitCodeFrom1976;
                          splitCodeBefore1976 = splitCodeNotFrom1976;
                        }
                        if (!splitCodeBefore1976) {
                          boolean oldCodeFrom1976 = false;
                          // For example, d='20' with a=1980 is not before 1976, so oldCodeFrom1976
                          // is true and the result is false; a=1975 lets evaluation continue.
                          boolean isOldCode = Operators.eq(d, "20");
                          if (!isOldCode) {
                            oldCodeFrom1976 = false;
                          } else {
                            boolean oldCodeBefore1976 = Operators.lt(a, BigDecimal.valueOf(1976));
                            boolean oldCodeNotBefore1976 = !oldCodeBefore1976;
                            oldCodeFrom1976 = oldCodeNotBefore1976;
                          }
                          if (!oldCodeFrom1976) {
                            boolean code96From1968 = false;
                            // The boundary is included: d='96' with a=1968 fails and a=1967
                            // passes; a code such as '75' fails all three checks and so passes.
                            boolean isCode96 = Operators.eq(d, "96");
                            if (!isCode96) {
                              code96From1968 = false;
                            } else {
                              boolean code96Before1968 = Operators.lt(a, BigDecimal.valueOf(1968));
                              boolean code96NotBefore1968 = !code96Before1968;
                              code96From1968 = code96NotBefore1968;
                            }
                            // The rule succeeds only when this last condition is also false.
                            return (code96From1968 == false);
                          } else {
                            return false;
                          }
                        } else {
                          return false;
                        }
                      }
                    });
              }
            });
    // If field index 0 cannot be read again, a placeholder with the subject's qualified id and a
    // null value is created, so the failure is located at the block's first line.
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject =
          (IMessageField<?>) messageElementFactory.createMessageField(
              getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      ruleResult
          = new RuleFailure(this, getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  public String getCode() {
    return "S89.G00.91.001/CCH-11";
  }

  /**
   * Always throws UnsupportedOperationException; the two fields read by run are not reported
   * through this method.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
