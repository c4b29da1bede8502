/*
 * Checks that an S21.G00.62 block whose alphanumeric field at index 1 holds one of 25 listed codes
 * also has a date field at index 2. The constructor resolves the block and subject descriptions
 * from the StandardAccessor. run reads both fields through one-element stream pipelines and
 * applies the implication. On failure it reports against the index-2 field if the block holds one
 * as a date field, or otherwise against a placeholder built at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_62_003_CCH_12 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;
  /**
   * Description of S21.G00.62.003, whose fully qualified id names the placeholder field created
   * when the block lacks that date.
   */
  private final FieldDescription subject;

  /**
   * Used only on the failure path, to create the placeholder field.
   */
  private final MessageElementFactory messageElementFactory;

  public static final int ID = 427;

  /**
   * The failure text repeats the 25 codes listed in run, so the two lists must be edited together.
   */
  public static final String MESSAGE =
      "Vous avez déclaré un \"Motif de la rupture du contrat - S21.G00.62.002\" dont le code est 011, 012, 014, 015, 020, 025, 034, 035, 036, 037, 058, 059, 082, 083, 087, 088, 089, 095, 096, 097, 111, 112, 113, 115 ou 117, sans préciser la date de notification de la rupture du contrat. Ceci n'est pas admis.";

  /**
   * Resolved to the S21.G00.62 block itself, since run reads both fields from the context block
   * and never steps to a parent.
   */
  private final MessageElementDescription deepestAncestor;

  @SuppressWarnings("unused")
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_62_003_CCH_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.62");
    this.subject = modelAccessor.getFieldDescription("S21.G00.62.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");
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
   * Repeats the index-2 lookup from run and returns null for a null block or for a missing or
   * non-date element; run uses that null to pick between the real field and a placeholder.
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
   * Only reached on failure, when the subject must be placed somewhere: the block's first line
   * stands in for the absent field's location.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }


  /**
   * Passes unless the index-1 code is present and listed while the index-2 date is not present.
   */
  @Override
  public IRuleResult run(IMessageBlock context) {

    IMessageFieldAlphanum s21_G00_62_002 = null;
    IMessageFieldDate s21_G00_62_003 = null;

    // select listed fields from message and instantiate s21_G00_62_002
    // use functional chaining
    {
      // A null block becomes an empty stream, so both lookups yield null instead of throwing.
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      // Index 1 is kept only if it is an alphanumeric field; any other element type leaves the
      // code null and the rule passes.
      Stream<IMessageFieldAlphanum> s21_G00_62_002Stream =
          blockStream.map(b -> b.getField(1)) // getField returns an IMessageElement
              .filter(IMessageFieldAlphanum.class::isInstance) // keep only IMessageFieldAlphanum
                                                               // instances
              .map(IMessageFieldAlphanum.class::cast) // cast the remaining to
                                                      // IMessageFieldAlphanum
              .filter(Objects::nonNull); // keep non null values

      s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
    }
    // select listed fields from message and instantiate s21_G00_62_003

    // use functional chaining
    {
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      Stream<IMessageFieldDate> s21_G00_62_003Stream =
          blockStream.map(b -> b.getField(2)) // getField returns an IMessageElement
              .filter(IMessageFieldDate.class::isInstance) // keep only IMessageFieldDate instances
              .map(IMessageFieldDate.class::cast) // cast the remaining to IMessageFieldDate
              .filter(Objects::nonNull); // keep non null values

      s21_G00_62_003 = s21_G00_62_003Stream.findFirst().orElse(null);
    }
    IRuleResult ruleResult = null;
    Boolean result = false;

    // A code outside the list, or an absent code, passes without looking at the date. Example:
    // code "034" with no index-2 date makes isPresent false, so the rule fails; code "043" is not
    // among the 25 and passes whatever the date. Code "111" is also in the neighbouring index-3
    // rule, so such a block needs both dates.
    result = BuiltinFunctions.isPresent(s21_G00_62_002)
        && Operators.in(s21_G00_62_002,
            Arrays.asList("011", "012", "014", "015", "020", "025", "034", "035", "036", "037",
                "058", "059", "082", "083", "087", "088", "089", "095", "096", "097", "111", "112",
                "113", "115", "117"))
            ? BuiltinFunctions.isPresent(s21_G00_62_003)
            : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) // subject absent
    // rule failure at the lowest possible level
    {
      // Builds a null-valued field under the S21.G00.62.003 id at the block's first line, so the
      // failure carries a line even though the field is missing.
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
          this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      // The field exists as a date but failed isPresent, so the failure is reported on it and
      // carries its own location.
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
    return "S21.G00.62.003/CCH-12";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Throws on every call; the fields this rule reads are chosen by position in run, not listed
    // here.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
