/*
 * Checks one block instance passed in as the rule context, and rejects it when its numeric field
 * at index 75 holds 999. The constructor resolves the block and field descriptions from the
 * accessor once. run then takes the field out of the given block, compares it and returns either
 * the shared success result or a blocking RuleFailure carrying MESSAGE. The private getSubject
 * overload repeats the same field lookup so that a failure can point at the real field instance.
 * When that lookup finds nothing, it falls back to a placeholder field placed at the block's first
 * line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_080_CCH_12 implements IRuleWithId, StructureConstants {
  /**
   * Set to BLOCKING in the constructor and handed back unchanged by getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  // Context of the rule : the deepest Block common to all the fields used in the rule
  private final BlockDescription context;

  // The field for which errors will be reported
  private final FieldDescription subject;
  /**
   * Built on the same accessor as the descriptions; run only uses it to make a placeholder field
   * when a failure has no field instance to attach to.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * Returned by getUniqueId; the sibling rules in this package use 289 and 290, so each rule keeps
   * its own number.
   */
  public static final int ID = 288;
  public static final String MESSAGE =
      "Vous avez renseigné la rubrique « [FP] Indice complément de traitement indiciaire (CTI) - S21.G00.40.080 » avec la valeur ‘999’. Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * Every description is looked up by qualified id here, once per rule instance, so the accessor
   * must already know "S21.G00.40" and "S21.G00.40.080" when the rule is built.
   */
  public RuleS21_G00_40_080_CCH_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.40");
    this.subject = modelAccessor.getFieldDescription("S21.G00.40.080");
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
    return this.context;
  }

  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  // returns the instance of the subject checked by the rule, or null if no
  // such instance exists in the context
  private IMessageFieldNum getSubject(IMessageBlock context) {
    IMessageFieldNum s21_G00_40_080 = null;
    {
      // Wrapping a null block in an empty stream makes the lookup end in null instead of throwing.
      final Stream<IMessageBlock> ctxtStream =
          ((context == null) ? Stream.empty() : Stream.of(context));

      // Only a numeric field instance passes the type filter, so a field of another type at that
      // index counts as absent, just like a missing one.
      final Stream<IMessageFieldNum> s21_G00_40_080Stream =
          ctxtStream
              .map(b -> b.getField(75))
              .filter(IMessageFieldNum.class::isInstance)
              .map(IMessageFieldNum.class::cast)
              .filter(Objects::nonNull);

      s21_G00_40_080 = s21_G00_40_080Stream.findFirst().orElse(null);
    }

    return s21_G00_40_080;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    // Dereferences the block directly, so callers must pass a non-null context.
    return context.getFirstLine();
  } // returns the best suitable line number for the subject

  /**
   * Runs the rule.
   *
   * @param context The context of the rule
   * @return The success singleton, or a failure for the subject.
   */
  @Override
  public IRuleResult run(IMessageBlock context) {
    final IMessageBlock rootBlock;
    {
      rootBlock = context;
    }

    final IMessageFieldNum s21_G00_40_080;
    {
      // Same lookup as getSubject(IMessageBlock), done here to get the value that the condition
      // tests.
      final IMessageBlock block = rootBlock;
      final Stream<IMessageBlock> ctxtStream =
          ((block == null) ? Stream.empty() : Stream.of(block));

      final Stream<IMessageFieldNum> s21_G00_40_080Stream =
          ctxtStream
              .map(b -> b.getField(75))
              .filter(IMessageFieldNum.class::isInstance)
              .map(IMessageFieldNum.class::cast)
              .filter(Objects::nonNull);

      s21_G00_40_080 = s21_G00_40_080Stream.findFirst().orElse(null);
    }

    IRuleResult ruleResult = null;
    // Compute the result from rule functions
    Boolean result = false;

    // An absent field gives true, since there is nothing to reject; a present field gives true
    // only when it differs from 999. For example, 998 gives true and SUCCESS, while 999 gives
    // false and a RuleFailure.
    result =
        BuiltinFunctions.isPresent(s21_G00_40_080)
            ? Operators.neq(s21_G00_40_080, BigDecimal.valueOf(999))
            : true;

    // Process conclusion/resolution message
    if (result) {
      ruleResult = IRule.SUCCESS; // returns a success singleton
    } else {
      // The lookup is run again to pick what the failure points at; a placeholder without a value,
      // placed at the block's first line, gives the failure a field and a line even when no
      // instance is found.
      if (getSubject(context) == null) {
        // Create a dummy field to allow correction
        IMessageField<?> subject =
            (IMessageField<?>) messageElementFactory.createMessageField(
                getSubject().getFullQualifiedId(),
                null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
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
    // Text code reported alongside the numeric ID; it pairs the field id with the check name.
    return "S21.G00.40.080/CCH-12";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Callers must not ask this rule for its used data, because the call always throws.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
