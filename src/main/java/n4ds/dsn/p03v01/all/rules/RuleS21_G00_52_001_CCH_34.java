/*
 * Rejects a bonus block whose type field (index 0) is "052", "053" or "054" unless both date
 * fields (indexes 2 and 3) are present and fall strictly before 1 January 2027. run reads the
 * three fields from the given block alone, evaluates that condition and returns IRule.SUCCESS or a
 * blocking RuleFailure pinned to the type field. Every other type code passes.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Vous avez déclaré une prime de type « 052 - Supplément de rémunération des agents classe 4 niveau 2 position de rémunération 19 », « 053 - Supplément de rémunération des agents classe 1 à 3 et 5 à 8 » ou « 054 - Supplément de rémunération agents et ex-agents de conduite » dans un bloc « Prime, gratification et indemnité - S21.G00.52 » alors qu'elle est rattachée à une période postérieure ou égale au 1er janvier 2027. Ceci n’est pas admis. Lorsqu'un de ces types de primes est renseigné pour une période supérieure à 2026, il est à renseigner obligatoirement au niveau du bloc « Elément de revenu associé à des droits spécifiques - S21.G00.59 ».
 */
public class RuleS21_G00_52_001_CCH_34 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Rule identifier returned by getUniqueId; 344 belongs to the neighbouring rule, so the two stay
   * distinct.
   */
  public static final int ID = 345;

  public static final String MESSAGE = "Vous avez déclaré une prime de type « 052 - Supplément de rémunération des agents classe 4 niveau 2 position de rémunération 19 », « 053 - Supplément de rémunération des agents classe 1 à 3 et 5 à 8 » ou « 054 - Supplément de rémunération agents et ex-agents de conduite » dans un bloc « Prime, gratification et indemnité - S21.G00.52 » alors qu'elle est rattachée à une période postérieure ou égale au 1er janvier 2027. Ceci n’est pas admis. Lorsqu'un de ces types de primes est renseigné pour une période supérieure à 2026, il est à renseigner obligatoirement au niveau du bloc « Elément de revenu associé à des droits spécifiques - S21.G00.59 ».";

  private final StandardAccessor modelAccessor;

  /**
   * Looks up the block and field descriptions by identifier once; the accessor must know
   * "S21.G00.52" and "S21.G00.52.001".
   */
  public RuleS21_G00_52_001_CCH_34(final StandardAccessor modelAccessor) {
    this.context=modelAccessor.getBlockDescription("S21.G00.52");
    this.subject=modelAccessor.getFieldDescription("S21.G00.52.001");
    this.messageElementFactory=new MessageElementFactory(modelAccessor);
    this.modelAccessor=modelAccessor;
    this.deepestAncestor=modelAccessor.getFieldDescription("S21.G00.52");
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
   * Field index 0 if present and alphanumeric, otherwise null; a null block also gives null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt=context;
    IMessageFieldAlphanum s21_G00_52_001=null;
    Stream<IMessageBlock> ctxtStream = ctxt==null?Stream.empty():Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_52_001Stream = ctxtStream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_52_001= s21_G00_52_001Stream.findFirst().orElse(null);
    return s21_G00_52_001;
  }

  /**
   * Called only when the rule fails, with the block already in use, so it is non-null there.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt=context;
    IMessageBlock root=ctxt;
    Stream<IMessageBlock> ctxtStream = ctxt==null?Stream.empty():Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_52_001Stream = ctxtStream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_52_001= s21_G00_52_001Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream2 = ctxt==null?Stream.empty():Stream.of(ctxt);
    // Fields index 2 and 3 are read as dates; a field of another type becomes null, and the date
    // checks then see nothing to test.
    Stream<IMessageFieldDate> s21_G00_52_003Stream = ctxtStream2.map(b->b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s21_G00_52_003= s21_G00_52_003Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream3 = ctxt==null?Stream.empty():Stream.of(ctxt);
    Stream<IMessageFieldDate> s21_G00_52_004Stream = ctxtStream3.map(b->b.getField(3)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s21_G00_52_004= s21_G00_52_004Stream.findFirst().orElse(null);
    IRuleResult ruleResult=null;
    Boolean result=false;
    // For codes outside the three listed the result is true. For a listed code, each date must be
    // reported non-empty by notEmptyDate and be strictly earlier than the cutoff from
    // dateFromString("01012027"). Example: type "053", dates 15/12/2026 and 31/12/2026 pass; an
    // end date of 01/01/2027 fails, because lt is strict; a missing start date fails before any
    // comparison.
    result = Operators.in(s21_G00_52_001, Arrays.asList("052", "053", "054"))?ExternalFunctions.notEmptyDate(s21_G00_52_003==null?null:s21_G00_52_003)&&Operators.lt(s21_G00_52_003, BuiltinFunctions.dateFromString("01012027"))&&ExternalFunctions.notEmptyDate(s21_G00_52_004==null?null:s21_G00_52_004)&&Operators.lt(s21_G00_52_004, BuiltinFunctions.dateFromString("01012027")):true;
    if(result) {
      ruleResult=IRule.SUCCESS;
    } else if(getSubject(context)==null) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult= new RuleFailure(this, (IMessageField<?>)subject, context, MESSAGE);
    } else {
      ruleResult= new RuleFailure(this, getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.52.001/CCH-34";
  }

  /**
   * Not supported by this rule: every call throws.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  /**
   * Filled in the constructor from the identifier "S21.G00.52", the same block this rule checks,
   * and exposed by the getter below.
   */
  private final MessageElementDescription deepestAncestor;
  
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
