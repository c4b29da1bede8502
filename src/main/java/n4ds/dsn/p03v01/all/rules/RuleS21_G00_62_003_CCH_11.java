/*
 * Checks that the date read from an S21.G00.62 block's field at index 2 lies between two other
 * dates, bounds included: the date at index 0 of the parent block and the block's own date at
 * index 0. The constructor resolves the model descriptions once from the StandardAccessor. run
 * then pulls the three dates out of the message through identical one-element stream pipelines and
 * evaluates the condition. On failure it reports against the index-2 field when the block holds
 * one as a date field, or otherwise against a placeholder field placed at the block's first line.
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

public class RuleS21_G00_62_003_CCH_11 implements IRuleWithId, StructureConstants {

  /**
   * Fixed to BLOCKING in the constructor and exposed only through getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;
  /**
   * Description of S21.G00.62.003; run uses its fully qualified id to build the placeholder field
   * when the block has no index-2 date.
   */
  private final FieldDescription subject;

  /**
   * Built once per rule from the same accessor; used only to create that placeholder field on
   * failure.
   */
  private final MessageElementFactory messageElementFactory;

  public static final int ID = 426;

  /**
   * Text attached to every RuleFailure this rule returns: the contract-break notification may not
   * come before the contract started or after it ended.
   */
  public static final String MESSAGE =
      "Vous ne pouvez avoir notifié la rupture du contrat avant que le contrat ne soit commencé ou après que le contrat soit rompu.";

  /**
   * Resolved from the S21.G00.40 id and returned by getDeepestAncestor; run reaches that level
   * through getParent, one step above the context block.
   */
  private final MessageElementDescription deepestAncestor;

  @SuppressWarnings("unused")
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_62_003_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.62");
    this.subject = modelAccessor.getFieldDescription("S21.G00.62.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
   * Re-reads the index-2 element of the block and returns it only if it is a date field. A null
   * block, a missing element or a non-date element all give null, which run uses to choose between
   * reporting the real field and a placeholder.
   */
  private IMessageFieldDate getSubject(IMessageBlock context) {
    IMessageFieldDate s21_G00_62_003 = null;

    // select subject from message
    // use functional chaining
    Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
    Stream<IMessageFieldDate> s21_G00_62_003Stream =
        blockStream.map(b -> b.getField(2)) // getField returns an IMessageElement
            .filter(IMessageFieldDate.class::isInstance) // keep only IMessageFieldDate instances
            .map(IMessageFieldDate.class::cast) // cast the remaining to IMessageFieldDate
            .filter(Objects::nonNull); // keep non null values

    s21_G00_62_003 = s21_G00_62_003Stream.findFirst().orElse(null);
    return s21_G00_62_003;
  }

  /**
   * An absent field has no line of its own, so the placeholder is pinned to the block's first
   * line; reached only on failure paths, where the block is dereferenced directly.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }


  /**
   * Returns IRule.SUCCESS unless all three dates are present and non-empty and the index-2 date
   * falls outside the closed range from the parent's index-0 date to the block's own index-0 date.
   */
  @Override
  public IRuleResult run(IMessageBlock context) {

    IMessageFieldDate s21_G00_62_003 = null;
    IMessageFieldDate s21_G00_40_001 = null;
    IMessageFieldDate s21_G00_62_001 = null;

    // select listed fields from message and instantiate s21_G00_62_003
    // use functional chaining
    {
      // Wrapping the possibly null block in a zero- or one-element stream makes every later step
      // yield null instead of dereferencing a missing block.
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      Stream<IMessageFieldDate> s21_G00_62_003Stream =
          blockStream.map(b -> b.getField(2)) // getField returns an IMessageElement
              .filter(IMessageFieldDate.class::isInstance) // keep only IMessageFieldDate instances
              .map(IMessageFieldDate.class::cast) // cast the remaining to IMessageFieldDate
              .filter(Objects::nonNull); // keep non null values

      s21_G00_62_003 = s21_G00_62_003Stream.findFirst().orElse(null);
    }
    // select listed fields from message and instantiate s21_G00_40_001
    // use functional chaining
    {
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      {
        // Steps up to the parent block; a block without a parent drops out here, leaving the
        // S21.G00.40 date null and so skipping the range check.
        Stream<IMessageBlock> _s21_G00_40Stream =
            blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldDate> s21_G00_40_001Stream =
            _s21_G00_40Stream.map(b -> b.getField(0)) // getField returns an IMessageElement
                .filter(IMessageFieldDate.class::isInstance) // keep only IMessageFieldDate
                                                             // instances
                .map(IMessageFieldDate.class::cast) // cast the remaining to IMessageFieldDate
                .filter(Objects::nonNull); // keep non null values

        s21_G00_40_001 = s21_G00_40_001Stream.findFirst().orElse(null);
      }
    }
    // select listed fields from message and instantiate s21_G00_62_001

    // use functional chaining
    {
      // Same pipeline, but on index 0 of the context block itself, which supplies the upper bound.
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      Stream<IMessageFieldDate> s21_G00_62_001Stream =
          blockStream.map(b -> b.getField(0)) // getField returns an IMessageElement
              .filter(IMessageFieldDate.class::isInstance) // keep only IMessageFieldDate instances
              .map(IMessageFieldDate.class::cast) // cast the remaining to IMessageFieldDate
              .filter(Objects::nonNull); // keep non null values

      s21_G00_62_001 = s21_G00_62_001Stream.findFirst().orElse(null);
    }
    IRuleResult ruleResult = null;
    Boolean result = false;

    // Missing or empty inputs make the outer ternaries yield true, so only a fully filled trio can
    // fail. Example: with the parent date on day 1, the block's index-0 date on day 90 and the
    // index-2 date on day 70, ge and le both hold and the rule passes. An index-2 date on day 95
    // fails le, and one on day 0 fails ge.
    result =
        BuiltinFunctions.isPresent(s21_G00_62_003) && BuiltinFunctions.isPresent(s21_G00_40_001)
            && BuiltinFunctions.isPresent(s21_G00_62_001)
                ? ExternalFunctions.notEmptyDate(s21_G00_62_003 == null ? null : s21_G00_62_003)
                    && ExternalFunctions
                        .notEmptyDate(s21_G00_40_001 == null ? null : s21_G00_40_001)
                    && ExternalFunctions
                        .notEmptyDate(s21_G00_62_001 == null ? null : s21_G00_62_001)
                        ? Operators.ge(s21_G00_62_003, s21_G00_40_001)
                            && Operators.le(s21_G00_62_003, s21_G00_62_001)
                        : true
                : true;

    // On failure getSubject is called again rather than reusing the local variable; each call
    // re-runs the same index-2 lookup.
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) // subject absent
    // rule failure at the lowest possible level
    {
      // Creates a field with a null value under the S21.G00.62.003 id and located at the block's
      // first line, so the failure still points at a line of the message.
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
          this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    // The part before the slash matches the subject id resolved in the constructor.
    return "S21.G00.62.003/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Throws on every call, so callers cannot use it to learn which fields the rule reads; run
    // selects them by position instead.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
