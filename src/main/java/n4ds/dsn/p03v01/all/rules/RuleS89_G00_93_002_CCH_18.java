/*
 * Validates one S89.G00.93 block as a blocking rule: when the alphanumeric field at position 1
 * holds 01, 03 or 04, the numeric fields at positions 3, 4 and 10 must all be absent. run pulls
 * each field out of the block, evaluates that condition and returns IRule.SUCCESS or a RuleFailure
 * carrying MESSAGE. The failure points at the field at position 1, or at a field built with a null
 * value and located at the block's first line when that field is not found. The descriptions and
 * the message factory are resolved once in the constructor and do not change afterwards.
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

/**
 * Holds only final fields set in the constructor, so run keeps no state from one block to the
 * next.
 */
public class RuleS89_G00_93_002_CCH_18 implements IRuleWithId,
  StructureConstants{
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID=688;

  public static final String MESSAGE="Vous avez renseigné la rubrique \"Montant net fiscal du revenu versé le mois de l’erreur - S89.G00.93.004\",  \"Régularisation du taux de prélèvement à la source - S89.G00.93.005\" ou \"Montant soumis au prélèvement à la source déclaré le mois de l'erreur - S89.G00.93.013\" pour une erreur de type \"01 - Rectification sur montant net fiscal du revenu versé\" ou \"03 - cas d’indu\" ou \"04 - Rectification sur montant net fiscal du revenu versé sans PAS\". Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Looks up the block and field descriptions by their qualified ids through the given accessor;
   * criticity is fixed to BLOCKING for every instance.
   */
  public RuleS89_G00_93_002_CCH_18(StandardAccessor modelAccessor) {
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
   * Repeats run's extraction of the position 1 field so the failure branch can find the subject
   * again; returns null for a null block, a missing field or a field that is not alphanumeric.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt=context;
    IMessageFieldAlphanum s89_G00_93_002=null;
    {
      // Wrapping the block in a stream of at most one element lets a null block fall through to
      // orElse(null) instead of throwing.
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldAlphanum> s89_G00_93_002Stream=ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      s89_G00_93_002=s89_G00_93_002Stream.findFirst().orElse(null);
    }
    return s89_G00_93_002;
  }

  /**
   * Gives the line where a synthesized subject is reported, the block's first line; a null block
   * throws here.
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
    IMessageFieldNum s89_G00_93_004=null;
    {
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      // Positions 3, 4 and 10 are read as numeric fields; a field of another type is filtered out
      // and ends up null, just like a missing one.
      Stream<IMessageFieldNum> s89_G00_93_004Stream=ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
      s89_G00_93_004=s89_G00_93_004Stream.findFirst().orElse(null);
    }
    IMessageFieldNum s89_G00_93_005=null;
    {
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldNum> s89_G00_93_005Stream=ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
      s89_G00_93_005=s89_G00_93_005Stream.findFirst().orElse(null);
    }
    IMessageFieldNum s89_G00_93_013=null;
    {
      Stream<IMessageBlock> ctxtStream=ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldNum> s89_G00_93_013Stream=ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
      s89_G00_93_013=s89_G00_93_013Stream.findFirst().orElse(null);
    }
    IRuleResult ruleResult=null;
    Boolean result=false;
    // error types 01, 03 and 04 require fields 004, 005 and 013 to be absent
    result=BuiltinFunctions.isPresent(s89_G00_93_002) && Operators.in(s89_G00_93_002, Arrays.<String>asList("01", "03", "04")) ? BuiltinFunctions.isAbsent(s89_G00_93_004) && BuiltinFunctions.isAbsent(s89_G00_93_005) && BuiltinFunctions.isAbsent(s89_G00_93_013) : true;
    if (result) {
      ruleResult=IRule.SUCCESS;
    }
    else {
      // When the type field cannot be found, a field with a null value is created from the subject
      // description so RuleFailure still has a field to point at.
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
    code = code + "CCH-18";
    return code;
  }

  /**
   * Throws UnsupportedOperationException on every call, so callers cannot use this rule to list
   * its inputs.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
