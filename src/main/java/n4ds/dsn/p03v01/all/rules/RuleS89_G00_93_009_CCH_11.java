/*
 * Checks one S89.G00.93 block and fails when the numeric field at index 8 is present but the
 * numeric field at index 2 is not; it is a blocking rule with id 693 and code
 * S89.G00.93.009/CCH-11. run reads both fields from the block it is given and evaluates that
 * implication. On failure it builds a RuleFailure anchored on the index-8 field, or on a
 * placeholder field placed at the block's first line when that field object cannot be found. The
 * constructor resolves the context, subject and ancestor descriptions once from the model
 * accessor, and the factory it creates serves only those placeholders.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_93_009_CCH_11 implements IRuleWithId, StructureConstants {


  private final RuleCriticity ruleCriticity;
  private final fr.brisalor.saturne.api.model.access.BlockDescription context;
  private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
  private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;
  public static final int ID = 693;
  public static final String MESSAGE = "Vous avez déclaré  une \"Régularisation du montant soumis au PAS - S89.G00.93.009\" sans renseigner la  rubrique \"Régularisation du montant net fiscal du revenu versé - S89.G00.93.003\". Ceci n'est pas admis.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS89_G00_93_009_CCH_11(StandardAccessor modelAccessor) {
    super();
    // These descriptions are set once here and only read afterwards, so one instance can run over
    // many blocks without changing state.
    context =  modelAccessor.getBlockDescription("S89.G00.93");
    subject =  modelAccessor.getFieldDescription("S89.G00.93.009");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S89.G00.93");
    ruleCriticity = RuleCriticity.BLOCKING;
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
   * Returns the field at index 8, or null when the block is null, the slot is empty, or the slot
   * holds a field that is not numeric, since the instanceof filter drops it.
   */
  private IMessageFieldNum getSubject(IMessageBlock context) {
    IMessageBlock block = context;
    IMessageFieldNum field009 = null;
    Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldNum> field009Stream = blockStream.map(b -> b.getField(8))
      .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
    field009 = field009Stream.findFirst().orElse(null);
    return field009;
  }

  /**
   * Gives the block's first line as the position of a placeholder subject; the block must not be
   * null here.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock block = context;
    IMessageBlock root = block;
    // A null block yields an empty stream, so both lookups end in null instead of throwing.
    Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldNum> field009Stream = blockStream.map(b -> b.getField(8))
      .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldNum field009 = field009Stream.findFirst().orElse(null);
    // A fresh stream is built because a Java stream can be consumed only once, and the previous
    // one was spent by findFirst.
    Stream<IMessageBlock> blockStream1 = (block == null) ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldNum> field003Stream = blockStream1.map(b -> b.getField(2))
      .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldNum field003 = field003Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // When S89.G00.93.009 is present, S89.G00.93.003 must be present too
    result = BuiltinFunctions.isPresent(field009) ? BuiltinFunctions.isPresent(field003) : true;
    // Example: index 8 filled and index 2 empty gives false and a failure; index 8 empty gives
    // true whatever index 2 holds.
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When the subject field object cannot be found, a field with a null value is created at the
      // block's first line, so the failure still carries a subject and a position.
      if (getSubject(context) == null) {
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré  une \"Régularisation du montant soumis au PAS - S89.G00.93.009\" sans renseigner la  rubrique \"Régularisation du montant net fiscal du revenu versé - S89.G00.93.003\". Ceci n'est pas admis.");
      } else {
        // Otherwise the failure points at the existing index-8 field of this block.
        ruleResult = new RuleFailure(this, getSubject(context), context, "Vous avez déclaré  une \"Régularisation du montant soumis au PAS - S89.G00.93.009\" sans renseigner la  rubrique \"Régularisation du montant net fiscal du revenu versé - S89.G00.93.003\". Ceci n'est pas admis.");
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
    return "S89.G00.93.009/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Calling this always throws, so callers must not ask this rule for its used data.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
