/*
 * Validates one S89.G00.93 block as a blocking rule: when the alphanumeric field at position 1
 * equals 02, the numeric fields at positions 2, 5, 7, 8 and 9 must all be absent. run extracts
 * these six fields from the block, evaluates that single condition and returns either
 * IRule.SUCCESS or a RuleFailure with MESSAGE. A failure is tied to the position 1 field when it
 * can be found, otherwise to a field created with a null value at the block's first line.
 * Descriptions, the message factory and the criticity are fixed in the constructor and read by the
 * accessor methods.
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

/**
 * All fields are final and set once in the constructor; run reads them but never writes them.
 */
public class RuleS89_G00_93_002_CCH_19 implements IRuleWithId,
  StructureConstants{
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID=689;

  public static final String MESSAGE="Vous avez renseigné la rubrique \"Régularisation du montant net fiscal du revenu versé - S89.G00.93.003\", \"Taux déclaré le mois de l’erreur - S89.G00.93.006\", \"Régularisation du montant de la part non imposable du revenu - S89.G00.93.008\", \"Régularisation du Montant de l’abattement sur la base fiscale (non déduit du montant net fiscal du revenu versé) - S89.G00.93.010\" ou \"Régularisation du montant soumis au PAS - S89.G00.93.009\" conjointement à la rubrique \"Type d’erreur - S89.G00.93.002\" d'une valeur à \"02 - Rectification sur taux\". Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Resolves the context block and the subject field by qualified id from the accessor and builds
   * a message factory on it for later placeholder fields.
   */
  public RuleS89_G00_93_002_CCH_19(StandardAccessor modelAccessor) {
    this.context=modelAccessor.getBlockDescription("S89.G00.93");
    this.subject=modelAccessor.getFieldDescription("S89.G00.93.002");
    this.messageElementFactory=new MessageElementFactory(modelAccessor);
    this.modelAccessor=modelAccessor;
    this.deepestAncestor=modelAccessor.getFieldDescription("S89.G00.93");
    this.ruleCriticity=RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return ID;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Same lookup as the first step of run: null when the block is null, the field at position 1 is
   * missing, or that field is not alphanumeric.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt=context;
    IMessageFieldAlphanum s89_G00_93_002=null;
    {
      // A null block becomes an empty stream, so findFirst yields nothing and the result is null
      // rather than an exception.
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldAlphanum> s89_G00_93_002Stream=ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      s89_G00_93_002=s89_G00_93_002Stream.findFirst().orElse(null);
    }
    return s89_G00_93_002;
  }

  /**
   * Reports the block's own first line as the location for a synthesized subject; the block is
   * dereferenced, so it must not be null.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt=context;
    IMessageBlock root=ctxt;
    IMessageFieldAlphanum s89_G00_93_002=null;
    {
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldAlphanum> s89_G00_93_002Stream=ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      s89_G00_93_002=s89_G00_93_002Stream.findFirst().orElse(null);
    }
    IMessageFieldNum s89_G00_93_003=null;
    {
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      // Each of positions 2, 5, 7, 8 and 9 is read as a numeric field; a missing field and one of
      // another type both end up null.
      Stream<IMessageFieldNum> s89_G00_93_003Stream=ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
      s89_G00_93_003=s89_G00_93_003Stream.findFirst().orElse(null);
    }
    IMessageFieldNum s89_G00_93_006=null;
    {
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldNum> s89_G00_93_006Stream=ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
      s89_G00_93_006=s89_G00_93_006Stream.findFirst().orElse(null);
    }
    IMessageFieldNum s89_G00_93_008=null;
    {
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldNum> s89_G00_93_008Stream=ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
      s89_G00_93_008=s89_G00_93_008Stream.findFirst().orElse(null);
    }
    IMessageFieldNum s89_G00_93_009=null;
    {
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldNum> s89_G00_93_009Stream=ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
      s89_G00_93_009=s89_G00_93_009Stream.findFirst().orElse(null);
    }
    IMessageFieldNum s89_G00_93_010=null;
    {
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldNum> s89_G00_93_010Stream=ctxtStream.map(b -> b.getField(9)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
      s89_G00_93_010=s89_G00_93_010Stream.findFirst().orElse(null);
    }
    IRuleResult ruleResult=null;
    // Starts false, but the next statement always overwrites it.
    Boolean result=false;
    // error type 02 requires fields 003, 006, 008, 009 and 010 to be absent
    result=BuiltinFunctions.isPresent(s89_G00_93_002) && Operators.eq(s89_G00_93_002, "02") ? BuiltinFunctions.isAbsent(s89_G00_93_003) && BuiltinFunctions.isAbsent(s89_G00_93_006) && BuiltinFunctions.isAbsent(s89_G00_93_008) && BuiltinFunctions.isAbsent(s89_G00_93_009) && BuiltinFunctions.isAbsent(s89_G00_93_010) : true;
    // A single success constant is returned for every passing block.
    if (result) {
      ruleResult=IRule.SUCCESS;
    }
    else {
      // If the subject cannot be read from the block, a field holding a null value is built from
      // the subject's qualified id and the block's first line so the failure can still be located.
      if (getSubject(context) == null) {
        IMessageField<?> subject=(IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult=new RuleFailure(this, subject, context, MESSAGE);
      }
      else {
        ruleResult=new RuleFailure(this, getSubject(context), context, MESSAGE);
      }
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    String code = "";
    code = code + "S89.G00.93.002";
    code = code + "/";
    code = code + "CCH-19";
    return code;
  }

  /**
   * Every call throws UnsupportedOperationException; this rule does not report which data it uses.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Returns the description the constructor looked up with the id S89.G00.93.
   */
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
