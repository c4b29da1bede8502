/*
 * Blocking check that the S20.G00.96 block carries no numeric value in its second field slot,
 * index 1. The rule for field 010 of the same block reads index 0 instead. run extracts that field
 * and succeeds when it is absent. Otherwise it builds a RuleFailure on the field, or on a
 * placeholder created at the block's first line when re-extraction finds none. All descriptions,
 * the factory and the criticity are fixed in the constructor.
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

//@formatter:off
public class RuleS20_G00_96_902_CCH_11 implements IRuleWithId, StructureConstants
{

  private final RuleCriticity ruleCriticity; // BLOCKING
  private final BlockDescription context;
  /**
   * Description of S20.G00.96.902; getSubject() exposes it, and run uses its qualified id to name
   * a placeholder field.
   */
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Unique id reported by getUniqueId; it differs from the 43, 45 and 46 used by the neighbouring
   * rules shown.
   */
  public static final int ID = 44;
  public static final String MESSAGE = "Rubrique interdite";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS20_G00_96_902_CCH_11(StandardAccessor modelAccessor)
  {
    this.context = modelAccessor.getBlockDescription("S20.G00.96");
    this.subject = modelAccessor.getFieldDescription("S20.G00.96.902");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.96");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId()
  {
    return ID;
  }

  public BlockDescription getContext()
  {
    return context;
  }

  public FieldDescription getSubject()
  {
    return subject;
  }
  /**
   * Reads slot 1 of the block and keeps it only if it is a non-null IMessageFieldNum. It returns
   * null for a null block, an empty slot or a field of another type, for example an alphanumeric
   * one.
   */
  private IMessageFieldNum getSubject(IMessageBlock context)
  {
    IMessageBlock ctxt = context;
    IMessageFieldNum s20_G00_96_902 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // filter S20.G00.96.902 on field index 1
    Stream<IMessageFieldNum> s20_G00_96_902Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
        .filter(Objects::nonNull);
    s20_G00_96_902 = s20_G00_96_902Stream.findFirst().orElse(null /* non existing field */);
    return s20_G00_96_902;
  }

  /**
   * Needs a non-null block, since it calls getFirstLine on it without a check.
   */
  private int getSubjectBestLineNumber(IMessageBlock context)
  {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context)
  {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // Index 1 must match the one in getSubject, since the failure branch re-reads the field
    // through that method and must find the same one.
    Stream<IMessageFieldNum> s20_G00_96_902Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
        .filter(Objects::nonNull);
    IMessageFieldNum s20_G00_96_902 = s20_G00_96_902Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // A present numeric value at index 1 is what the rule forbids, so isAbsent returning true
    // means success.
    result = BuiltinFunctions.isAbsent(s20_G00_96_902);
    if (result)
    {
      ruleResult = IRule.SUCCESS;
    }
    else
    {
      // The placeholder path keeps the failure tied to the subject's qualified id and the block's
      // first line even when extraction returns no field.
      if (getSubject(context) == null)
      {
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, MESSAGE);
      }
      else
      {
        ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
      }
    }
    return ruleResult;
  }


  public RuleCriticity getCriticity()
  {
    return ruleCriticity;
  }
  @Override
  public String getCode()
  {
    // Code pairs the field id with the check name CCH-11, the same check name used by the field
    // 010 rule.
    return "S20.G00.96.902/CCH-11";
  }

  public List<FieldDescription> getUsedData()
  {
    // Always throws UnsupportedOperationException; callers must not use it to list the data this
    // rule reads.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor()
  {
    return deepestAncestor;
  }
}
//@formatter:on
