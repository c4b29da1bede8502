/*
 * Checks one S89.G00.92 block so that the numeric field at index 9 (s89_G00_92_010) is present
 * exactly when the alphanumeric field at index 1 equals "50" and the numeric field at index 17 is
 * absent. run reads those three fields from the block, compares the two conditions and returns
 * IRule.SUCCESS or a blocking RuleFailure. The failure is attached to the index 9 field, or to a
 * placeholder at the block's first line when that field is missing. The constructor resolves the
 * block and field descriptions once from the accessor.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_92_010_CCH_12 implements IRuleWithId, StructureConstants  {

  // Attributes
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;

  // Constants
  public static final int ID = 673;
  /**
   * Sent unchanged with every failure; it covers both directions of the presence rule.
   */
  public static final String MESSAGE = "Vous avez déclaré la rubrique « Montant de prélèvement à la source - S89.G00.92.010 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est renseignée avec une valeur différente de « 50 - Assiette brute déplafonnée » ou alors vous n'avez pas déclaré la rubrique « Montant de prélèvement à la source - S89.G00.92.010 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est absente, ou alors vous avez déclaré la rubrique « Montant de prélèvement à la source - S89.G00.92.010 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est présente. Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * The descriptions are looked up by their dotted codes once, and the criticity is fixed to
   * BLOCKING for every instance.
   */
  public RuleS89_G00_92_010_CCH_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S89.G00.92");
    this.subject = modelAccessor.getFieldDescription("S89.G00.92.010");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.92");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }



  public int getUniqueId() {
    return ID;
  }

  public BlockDescription getContext() {
    return context;
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Returns the index 9 field only when it is an IMessageFieldNum, otherwise null. In this rule
   * null is a normal failure case (code "50", no index 17 field, no amount), and it sends run down
   * the placeholder branch.
   */
  private IMessageFieldNum getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldNum s89_G00_92_010 = null;
    Stream<IMessageBlock> ctxtStream;
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s89_G00_92_010Stream = ctxtStream
      .map(b -> b.getField(9))
      .filter(IMessageFieldNum.class::isInstance)
      .map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
  
    s89_G00_92_010 = s89_G00_92_010Stream.findFirst().orElse(null);
  
    return s89_G00_92_010;
  }

  /**
   * context must not be null; a null block makes both sides of the test in run false, so it passes
   * and never reaches this call.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
  
    Stream<IMessageBlock> ctxtStream;
    // Each lookup restarts from a fresh stream because a stream can be consumed only once; a null
    // block gives an empty stream and so a null field.
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_92_002Stream = ctxtStream
      .map(b -> b.getField(1))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
  
    // A field at index 1 that is not alphanumeric is dropped by the type filter and is treated as
    // absent.
    IMessageFieldAlphanum s89_G00_92_002 = s89_G00_92_002Stream.findFirst().orElse(null);
  
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s89_G00_92_018Stream = ctxtStream
      .map(b -> b.getField(17))
      .filter(IMessageFieldNum.class::isInstance)
      .map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
  
    // Index 17 counts as present only when it holds a numeric field.
    IMessageFieldNum s89_G00_92_018 = s89_G00_92_018Stream.findFirst().orElse(null);
  
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s89_G00_92_010Stream = ctxtStream
      .map(b -> b.getField(9))
      .filter(IMessageFieldNum.class::isInstance)
      .map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
  
    IMessageFieldNum s89_G00_92_010 = s89_G00_92_010Stream.findFirst().orElse(null);
  
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The left side is true only when index 1 is present and equals "50" and index 17 is absent;
    // the rule passes when that matches whether index 9 is present. Examples: "50", no 17, 9
    // present gives true == true and passes; "50", no 17, 9 missing gives true == false and fails;
    // "50", 17 present, 9 present gives false == true and fails; index 1 absent and 9 absent gives
    // false == false and passes.
    result = (BuiltinFunctions.isPresent(s89_G00_92_002) && Operators.eq((IMessageField) s89_G00_92_002, "50") && BuiltinFunctions.isAbsent(s89_G00_92_018)) == BuiltinFunctions.isPresent(s89_G00_92_010);
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // Only the case of a required but missing amount reaches this branch. The placeholder is
      // built from the subject's full id with a null value at the block's first line, so the
      // failure still has a location.
      if (getSubject(context) == null) {
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
          getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        ruleResult = new RuleFailure(this, getSubject(context),
          context, MESSAGE);
      }
    }
    return ruleResult;
  }


  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S89.G00.92.010/CCH-12";
  }

  /**
   * Always throws UnsupportedOperationException, so callers must not rely on this list.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
