/*
 * Checks one "S21.G00.40" block: when its alphanumeric field at index 6 equals "03" and it has a
 * child block from getBlock(3), that first child must carry a date at its field index 5. run
 * gathers the context field, the first child block and that child's date, each through a
 * zero-or-one element stream, and returns IRule.SUCCESS or a blocking RuleFailure. For a failure,
 * getSubject(IMessageBlock) looks up the child's date again. When that lookup yields null, a
 * placeholder field is created and positioned by getSubjectBestLineNumber.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings("all")
public class RuleS21_G00_62_006_CCH_14 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  
  /**
   * Description of the block kind run receives; the checked date field sits in a child block, not
   * in this block.
   */
  private final BlockDescription context;
  
  /**
   * Description of the required date field; its full qualified id names the placeholder reported
   * when that date is missing.
   */
  private final FieldDescription subject;
  
  /**
   * Creates the placeholder field for a failure when no date field can be found in the child
   * block.
   */
  private final MessageElementFactory messageElementFactory;
  
  public final static int ID = 432;
  
  /**
   * Failure text; run passes the same string literally to RuleFailure, so both must be kept in
   * step.
   */
  public final static String MESSAGE = "Vous avez déclaré la valeur \"03 - Contrat de mission (contrat de travail temporaire) \" au niveau de la rubrique \" Nature du contrat-S21.G00.40.007 \" ainsi qu’une date de fin de contrat au niveau de la rubrique \"Date de fin du contrat -S21.G00.62.001\", sans avoir renseigné la rubrique \"Dernier jour travaillé et payé au salaire habituel - S21.G00.62.006\". Ceci n\'est pas admis.";
  
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  /**
   * Resolves every description once by string identifier; the criticity is fixed to BLOCKING.
   */
  public RuleS21_G00_62_006_CCH_14(final StandardAccessor modelAccessor) {
    BlockDescription _contentOf = modelAccessor.getBlockDescription("S21.G00.40");
    this.context = _contentOf;
    FieldDescription _contentOf_1 = modelAccessor.getFieldDescription("S21.G00.62.006");
    this.subject = _contentOf_1;
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    FieldDescription _contentOf_2 = modelAccessor.getFieldDescription("S21.G00.40");
    this.deepestAncestor = _contentOf_2;
    RuleCriticity _contentOf_3 = RuleCriticity.BLOCKING;
    this.ruleCriticity = _contentOf_3;
  }
  
  @Override
  public int getUniqueId() {
    int _contentOf = RuleS21_G00_62_006_CCH_14.ID;
    return _contentOf;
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
   * Returns the date field at index 5 of the first child block from getBlock(3). It returns null
   * when the context is null, there is no child, or the field is absent or not a date. Only the
   * first child is examined, matching run.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldDate s21_G00_62_006 = null;
    Stream<IMessageBlock> ctxtStream = null;
    if ((ctxt == null)) {
      ctxtStream = Stream.<IMessageBlock>empty();
    } else {
      ctxtStream = Stream.<IMessageBlock>of(ctxt);
    }
    Stream<IMessageBlock> _ctxtStream = ctxtStream;
    Stream<IMessageBlock> _s21_G00_62Stream = null;
    if ((_ctxtStream == null)) {
      _s21_G00_62Stream = Stream.<IMessageBlock>empty();
    } else {
      _s21_G00_62Stream = _ctxtStream.map((IMessageBlock b) -> b.getBlock(3)).flatMap(Collection::stream).<IMessageBlock>filter(Objects::nonNull);
    }
    Stream<IMessageFieldDate> s21_G00_62_006Stream = _s21_G00_62Stream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate _findFirst = s21_G00_62_006Stream.findFirst().orElse(null);
    s21_G00_62_006 = _findFirst;
    return s21_G00_62_006;
  }
  
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    int lineNumber = ctxt.getFirstLine();
    Stream<IMessageBlock> ctxtStream = null;
    if ((ctxt == null)) {
      ctxtStream = Stream.<IMessageBlock>empty();
    } else {
      ctxtStream = Stream.<IMessageBlock>of(ctxt);
    }
    Stream<IMessageBlock> _ctxtStream = ctxtStream;
    Stream<IMessageBlock> _s21_G00_62Stream = null;
    if ((_ctxtStream == null)) {
      _s21_G00_62Stream = Stream.<IMessageBlock>empty();
    } else {
      _s21_G00_62Stream = _ctxtStream.map((IMessageBlock b) -> b.getBlock(3)).flatMap(Collection::stream).<IMessageBlock>filter(Objects::nonNull);
    }
    if (_s21_G00_62Stream!=null) {
      lineNumber = _s21_G00_62Stream.<Integer>map((IMessageBlock b) -> Integer.valueOf(b.getFirstLine())).findFirst().orElse(Integer.valueOf(lineNumber));
    }
    return lineNumber;
  }
  
  /**
   * Fails only when three conditions hold together: a first child block exists, the context code
   * at index 6 equals "03", and that child has no present date at index 5; any other combination
   * passes.
   */
  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock rootBlock = ctxt;
    Stream<IMessageBlock> ctxtStream = null;
    if ((ctxt == null)) {
      ctxtStream = Stream.<IMessageBlock>empty();
    } else {
      ctxtStream = Stream.<IMessageBlock>of(ctxt);
    }
    Stream<IMessageBlock> _ctxtStream = ctxtStream;
    Stream<IMessageBlock> s21_G00_62Stream = null;
    if ((_ctxtStream == null)) {
      s21_G00_62Stream = Stream.<IMessageBlock>empty();
    } else {
      s21_G00_62Stream = _ctxtStream.map((IMessageBlock b) -> b.getBlock(3)).flatMap(Collection::stream).<IMessageBlock>filter(Objects::nonNull);
    }
    // Only the first child block counts; further children from getBlock(3) are neither tested nor
    // reported.
    IMessageBlock s21_G00_62 = s21_G00_62Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream_1 = null;
    if ((ctxt == null)) {
      ctxtStream_1 = Stream.<IMessageBlock>empty();
    } else {
      ctxtStream_1 = Stream.<IMessageBlock>of(ctxt);
    }
    Stream<IMessageBlock> _ctxtStream_1 = ctxtStream_1;
    // Context field at index 6, kept only if it is alphanumeric; it is compared against "03"
    // below.
    Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _ctxtStream_1.<IMessageField<?>>map((IMessageBlock b) -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream_2 = null;
    if ((ctxt == null)) {
      ctxtStream_2 = Stream.<IMessageBlock>empty();
    } else {
      ctxtStream_2 = Stream.<IMessageBlock>of(ctxt);
    }
    Stream<IMessageBlock> _ctxtStream_2 = ctxtStream_2;
    Stream<IMessageBlock> _s21_G00_62Stream = null;
    if ((_ctxtStream_2 == null)) {
      _s21_G00_62Stream = Stream.<IMessageBlock>empty();
    } else {
      _s21_G00_62Stream = _ctxtStream_2.map((IMessageBlock b) -> b.getBlock(3)).flatMap(Collection::stream).<IMessageBlock>filter(Objects::nonNull);
    }
    Stream<IMessageFieldDate> s21_G00_62_006Stream = _s21_G00_62Stream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    // Reads the same first child again from a fresh stream, because a Java stream can be consumed
    // only once.
    IMessageFieldDate s21_G00_62_006 = s21_G00_62_006Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = Boolean.valueOf(false);
    boolean _xifexpression = false;
    // Example: code "03" with a child block whose date is missing gives false and a failure; code
    // "01", or no child block at all, makes the result true whatever the date.
    if ((BuiltinFunctions.isPresent(s21_G00_62) && Operators.eq(s21_G00_40_007, "03"))) {
      _xifexpression = BuiltinFunctions.isPresent(s21_G00_62_006);
    } else {
      _xifexpression = true;
    }
    result = Boolean.valueOf(_xifexpression);
    // A true result maps to the shared IRule.SUCCESS; otherwise the failure refers to this rule
    // and the context block.
    if ((result).booleanValue()) {
      ruleResult = IRule.SUCCESS;
    } else {
      // With no date field found, a field carrying the subject's full id and a null value is
      // created at the best line, so the failure still points into the message.
      if (((this.getSubject(context) == null))) {
        FieldDescription _subject = this.getSubject();
        String _fullQualifiedId = _subject.getFullQualifiedId();
        IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(_fullQualifiedId, null, 
          new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
        IRuleResult _ruleFailure = new RuleFailure(this, subject, context, 
          "Vous avez déclaré la valeur \"03 - Contrat de mission (contrat de travail temporaire) \" au niveau de la rubrique \" Nature du contrat-S21.G00.40.007 \" ainsi qu’une date de fin de contrat au niveau de la rubrique \"Date de fin du contrat -S21.G00.62.001\", sans avoir renseigné la rubrique \"Dernier jour travaillé et payé au salaire habituel - S21.G00.62.006\". Ceci n\'est pas admis.");
        ruleResult = _ruleFailure;
      } else {
        // Reached when getSubject does find a date field object; the failure then refers to that
        // field directly.
        ruleResult = new RuleFailure(this, this.getSubject(context), context, 
          "Vous avez déclaré la valeur \"03 - Contrat de mission (contrat de travail temporaire) \" au niveau de la rubrique \" Nature du contrat-S21.G00.40.007 \" ainsi qu’une date de fin de contrat au niveau de la rubrique \"Date de fin du contrat -S21.G00.62.001\", sans avoir renseigné la rubrique \"Dernier jour travaillé et payé au salaire habituel - S21.G00.62.006\". Ceci n\'est pas admis.");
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
    // Fixed code string that combines the subject field identifier with "CCH-14".
    return "S21.G00.62.006/CCH-14";
  }
  
  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException; this rule does not support listing its used
    // data.
    throw new UnsupportedOperationException("shouldn\'t be used");
  }
  
  @Override
  public MessageElementDescription getDeepestAncestor() {
    // Returns the description resolved from "S21.G00.40" in the constructor.
    return this.deepestAncestor;
  }
}
