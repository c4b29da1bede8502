/*
 * Blocking rule on the S21.G00.06 block that judges whether its first field, an alphanumeric SIREN
 * field at index 0, is acceptable. run extracts that field, turns a presence test into a Boolean,
 * and returns SUCCESS or a RuleFailure. The failure message concerns an unrecognised SIREN. As in
 * the sibling rules, the failure names either the extracted field or a placeholder field created
 * at the block's first line. Descriptions and criticity are resolved once in the constructor from
 * the supplied accessor.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

//@formatter:off
public class RuleS21_G00_06_001_CME_11 implements IRuleWithId, StructureConstants
{

  private final RuleCriticity ruleCriticity; // BLOCKING
  private final BlockDescription context;
  /**
   * Description of S21.G00.06.001; run uses its qualified id to name the placeholder field when
   * the block yields none.
   */
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Id returned by getUniqueId; the neighbouring rules shown use 43, 44 and 46.
   */
  public static final int ID = 45;
  public static final String MESSAGE = "Le SIREN de l'établissement déclaré n'est pas reconnu. Nous vous invitons à vérifier l'état de validité de ce SIREN auprès du répertoire INSEE.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_06_001_CME_11(StandardAccessor modelAccessor)
  {
    this.context = modelAccessor.getBlockDescription("S21.G00.06");
    this.subject = modelAccessor.getFieldDescription("S21.G00.06.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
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
   * Returns slot 0 only when it is a non-null IMessageFieldAlphanum. A numeric field in that slot
   * is filtered out and gives null, just like a null block or an empty slot.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context)
  {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_06_001 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // filter S21.G00.06.001 on field index 0
    Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null /* non existing field */);
    return s21_G00_06_001;
  }

  /**
   * Requires a non-null block; the block's first line is used as the location of a field that has
   * no line of its own.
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
    // Extraction is repeated here and in getSubject; both must use index 0 and
    // IMessageFieldAlphanum so the failure branch refers to the same field.
    Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // When isPresent is true the result is that same true. When the field is absent the
    // conditional supplies true, so a block without this field passes.
    result = BuiltinFunctions.isPresent(s21_G00_06_001) ? BuiltinFunctions.isPresent(s21_G00_06_001) : true;
    if (result)
    {
      ruleResult = IRule.SUCCESS;
    }
    else
    {
      // A null re-extraction leads to a placeholder field with a null value, so the failure still
      // carries the subject's id and a line.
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
    // Code pairs the field id with the check name CME-11; the CSL-11 rule checks the same field.
    return "S21.G00.06.001/CME-11";
  }

  public List<FieldDescription> getUsedData()
  {
    // Always throws; this rule exposes no list of used data.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor()
  {
    return deepestAncestor;
  }
}
//@formatter:on
