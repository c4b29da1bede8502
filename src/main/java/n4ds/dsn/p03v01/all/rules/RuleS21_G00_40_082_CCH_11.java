/*
 * Checks that a block instance whose alphanumeric field at index 6 holds "01" or "09" also carries
 * the numeric field at index 77. The constructor resolves descriptions once from the accessor. run
 * reads both fields from the same block and returns success whenever the condition does not apply,
 * or when the required field exists. Otherwise it returns a blocking RuleFailure with MESSAGE.
 * Only the index 77 field is the reported subject, so getSubject(IMessageBlock) looks up that
 * field alone. Because the failure case is the one where that field is missing, reports here
 * usually go through the placeholder field placed at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_082_CCH_11 implements IRuleWithId, StructureConstants {
  /**
   * Set to BLOCKING in the constructor and returned by getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  // Context of the rule : the deepest Block common to all the fields used in the rule
  private final BlockDescription context;

  // The field for which errors will be reported
  private final FieldDescription subject;
  /**
   * Shares the constructor's accessor; run uses it to create the placeholder subject when the
   * required field is missing from the block.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * Returned by getUniqueId; it is distinct from 288 and 289 used by the neighbouring rules.
   */
  public static final int ID = 290;
  public static final String MESSAGE =
      "Vous avez déclaré une nature du contrat (S21.G00.40.007) « 01 - Contrat de travail à durée indéterminée de droit privé » ou « 09 - Contrat de travail à durée indéterminée de droit public\u200b » sans renseigner la rubrique « Nombre de jours de période d'essai - S21.G00.40.082 ». Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * The subject description is the required field "S21.G00.40.082", not the field that triggers
   * the check, so failures are reported against the field that is missing.
   */
  public RuleS21_G00_40_082_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.40");
    this.subject = modelAccessor.getFieldDescription("S21.G00.40.082");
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
    IMessageFieldNum s21_G00_40_082 = null;
    {
      // A null block gives an empty stream and therefore a null result instead of an exception.
      final Stream<IMessageBlock> ctxtStream =
          ((context == null) ? Stream.empty() : Stream.of(context));

      // Non-numeric instances at index 77 are filtered out and count as absent.
      final Stream<IMessageFieldNum> s21_G00_40_082Stream =
          ctxtStream
              .map(b -> b.getField(77))
              .filter(IMessageFieldNum.class::isInstance)
              .map(IMessageFieldNum.class::cast)
              .filter(Objects::nonNull);

      s21_G00_40_082 = s21_G00_40_082Stream.findFirst().orElse(null);
    }

    return s21_G00_40_082;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    // Uses the block's first line as the position for a placeholder subject; the context must be
    // non-null.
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

    // The triggering field is read only here and is never a failure subject, so getSubject has no
    // matching lookup for it.
    final IMessageFieldAlphanum s21_G00_40_007;
    {
      final IMessageBlock block = rootBlock;
      final Stream<IMessageBlock> ctxtStream =
          ((block == null) ? Stream.empty() : Stream.of(block));

      // The type filter keeps only an alphanumeric instance at index 6; anything else leaves the
      // trigger absent, and the rule then passes.
      final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream =
          ctxtStream
              .map(b -> b.getField(6))
              .filter(IMessageFieldAlphanum.class::isInstance)
              .map(IMessageFieldAlphanum.class::cast)
              .filter(Objects::nonNull);

      s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
    }

    // Same lookup as getSubject(IMessageBlock), used here to test whether the required field
    // exists.
    final IMessageFieldNum s21_G00_40_082;
    {
      final IMessageBlock block = rootBlock;
      final Stream<IMessageBlock> ctxtStream =
          ((block == null) ? Stream.empty() : Stream.of(block));

      final Stream<IMessageFieldNum> s21_G00_40_082Stream =
          ctxtStream
              .map(b -> b.getField(77))
              .filter(IMessageFieldNum.class::isInstance)
              .map(IMessageFieldNum.class::cast)
              .filter(Objects::nonNull);

      s21_G00_40_082 = s21_G00_40_082Stream.findFirst().orElse(null);
    }

    IRuleResult ruleResult = null;
    // Compute the result from rule functions
    Boolean result = false;

    // The condition only applies when the trigger is present and in the list. For example, "01"
    // with index 77 absent gives false and a failure, and "09" with index 77 present gives true.
    // "02", or a missing trigger, gives true whatever index 77 holds.
    result =
        (BuiltinFunctions.isPresent(s21_G00_40_007))
                && (Operators.in(s21_G00_40_007, Arrays.asList("01", "09")))
            ? BuiltinFunctions.isPresent(s21_G00_40_082)
            : true;

    // Process conclusion/resolution message
    if (result) {
      ruleResult = IRule.SUCCESS; // returns a success singleton
    } else {
      // The failure case here is the one where index 77 is missing, so this lookup normally comes
      // back null and the placeholder field becomes the subject. The else branch covers a lookup
      // that does find an instance.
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
    // Text code reported with the numeric ID, pairing the subject field id with the check name.
    return "S21.G00.40.082/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so callers must not ask this rule for its used data.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
