/*
 * Blocking cross-block check: when the S89.G00.92 block's field at index 0 is present and
 * Operators.in matches it against "01", "02", "03" or "05", the fields at indexes 16 and 17 of the
 * block's parent must both be present. run reads the one child field and the two parent fields,
 * each through its own stream pipeline, and then evaluates one conditional expression. It returns
 * IRule.SUCCESS, or a RuleFailure that reports the S89.G00.92.001 field, or a placeholder for it
 * when no field object is found.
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

/**
 * "Vous n'avez pas déclaré les rubriques « Statut du salarié (conventionnel) - S89.G00.91.017 » ou
 * « Code statut catégoriel Retraite - S89.G00.91.018 » alors que vous avez renseigné la rubrique «
 * Type - S89.G00.92.001 » avec la valeur « 01 », « 02 », « 03 » ou « 05 ». Ceci n'est pas admis."
 */
public class RuleS89_G00_92_001_CCH_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Identifier returned by getUniqueId, distinct from the 657–659 used by the S89.G00.91 rules.
   */
  public static final int ID = 660;

  public static final String MESSAGE =
      "Vous n'avez pas déclaré les rubriques « Statut du salarié (conventionnel) - S89.G00.91.017 » ou « Code"
          + " statut catégoriel Retraite - S89.G00.91.018 » alors que vous avez renseigné la rubrique « Type -"
          + " S89.G00.92.001 » avec la valeur « 01 », « 02 », « 03 » ou « 05 ». Ceci n'est pas admis.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS89_G00_92_001_CCH_11(StandardAccessor modelAccessor) {
    // The context is the S89.G00.92 block and the subject its 001 field; both are resolved once
    // here and reused on every run.
    this.context = modelAccessor.getBlockDescription("S89.G00.92");
    this.subject = modelAccessor.getFieldDescription("S89.G00.92.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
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
    return this.subject;
  }

  /**
   * Looks up index 0 of the block again for failure reporting. A null block or a field that is not
   * an IMessageFieldAlphanum gives null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {

    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s89_G00_92_001 = null;

    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_92_001Stream =
        ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

    s89_G00_92_001 = s89_G00_92_001Stream.findFirst().orElse(null);

    return s89_G00_92_001;
  }

  /**
   * First line of the block, used to locate a placeholder subject field when a failure has no
   * field object.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;

    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_92_001Stream =
        ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    IMessageFieldAlphanum s89_G00_92_001 = s89_G00_92_001Stream.findFirst().orElse(null);

    // A Java stream can be consumed only once, so each parent lookup starts from a fresh stream
    // over the block. A null block, or a block whose getParent returns null, leaves the stream
    // empty and the resulting field null.
    Stream<IMessageBlock> parentSourceStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> parentStream =
        parentSourceStream.map(b -> b.getParent()).filter(Objects::nonNull);
    // Index 16 is read from the parent block, not from the context block; anything that is not an
    // IMessageFieldAlphanum becomes null.
    Stream<IMessageFieldAlphanum> s89_G00_91_017Stream =
        parentStream
            .map(b -> b.getField(16))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    IMessageFieldAlphanum s89_G00_91_017 = s89_G00_91_017Stream.findFirst().orElse(null);

    Stream<IMessageBlock> parentSourceStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> parentStream2 =
        parentSourceStream2.map(b -> b.getParent()).filter(Objects::nonNull);
    // Index 17 of the parent block, looked up through its own fresh stream for the same reason.
    Stream<IMessageFieldAlphanum> s89_G00_91_018Stream =
        parentStream2
            .map(b -> b.getField(17))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    IMessageFieldAlphanum s89_G00_91_018 = s89_G00_91_018Stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;
    Boolean result = false;

    // The rule fails only when the type is present, Operators.in matches it, and at least one of
    // the two parent fields is not present; every other combination passes. For example, type "02"
    // with the index 16 field present but the index 17 field missing fails, type "04" passes
    // whatever the parent holds, and an absent type passes.
    result =
        BuiltinFunctions.isPresent(s89_G00_92_001)
            ? (Operators.in(s89_G00_92_001, Arrays.asList("01", "02", "03", "05"))
                ? (BuiltinFunctions.isPresent(s89_G00_91_017)
                    && BuiltinFunctions.isPresent(s89_G00_91_018))
                : true)
            : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (this.getSubject(context) == null) {
      IMessageField<?> subject =
          (IMessageField<?>)
              messageElementFactory.createMessageField(
                  this.getSubject().getFullQualifiedId(),
                  null,
                  new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      // The failure is reported on the S89.G00.92.001 field even when the missing data is one of
      // the parent's fields.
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
    return "S89.G00.92.001/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Every call throws UnsupportedOperationException, although run reads fields from both the
    // block and its parent.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
