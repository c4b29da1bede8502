/*
 * Rejects a remuneration block whose hours field (field 4, numeric) is present and equal to zero
 * when its type code (field 3) is "001", "002", "003" or "010". run reads both fields from the
 * context block and evaluates one conditional expression. It returns IRule.SUCCESS or a blocking
 * RuleFailure that points at the hours field, falling back to a null-valued placeholder located at
 * the block's first line.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings("all")
public class RuleS21_G00_51_012_CCH_12 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  /**
   * The rule runs on each S21.G00.51 block, and both fields it reads are direct fields of that
   * block.
   */
  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Kept equal to the literal returned by getUniqueId.
   */
  public static final int ID = 336;

  public static final String MESSAGE = "Vous avez d\u00e9clar\u00e9 un type de r\u00e9mun\u00e9ration avec la valeur \"001 - R\u00e9mun\u00e9ration brute non plafonn\u00e9e\", \"002 - Salaire brut servant aux calculs des droits de l\'Assurance ch\u00f4mage\", \"003 - Salaire r\u00e9tabli \u2013 reconstitu\u00e9\" ou \"010 - Salaire de base\" alors que le nombre d\'heures est renseign\u00e9 \u00e0 0.00. Ceci n\'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_51_012_CCH_12(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.51");
    this.subject = modelAccessor.getFieldDescription("S21.G00.51.012");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);;
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.51");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return 336;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Field 4 taken as numeric; null when the context is null, the field is absent or it is not
   * numeric.
   */
  private IMessageFieldNum getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldNum s21_G00_51_012 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_51_012Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    s21_G00_51_012 = s21_G00_51_012Stream.findFirst().orElse(null);
    return s21_G00_51_012;
  }

  /**
   * Used only for the placeholder's position when no hours field can be reported.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // Field 4 holds the hours value compared with zero below.
    Stream<IMessageFieldNum> s21_G00_51_012Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    IMessageFieldNum s21_G00_51_012 = s21_G00_51_012Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream_1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // Field 3 holds the remuneration type code that decides whether the zero check applies.
    Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStream_1.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Passes when hours are absent or the code lies outside the four listed values; otherwise the
    // hours must differ from 0. Examples: code "010" with hours 0 fails, code "004" with hours 0
    // passes, and code "001" with hours 35 passes.
    result = ((BuiltinFunctions.isPresent(s21_G00_51_012) ? 
      (Operators.in(s21_G00_51_011, Arrays.asList("001", "002", "003", "010")) ? 
        Operators.neq(s21_G00_51_012, BigDecimal.valueOf(0)) : 
        true) : 
      true));
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // Failure is reported on the hours field, or on a placeholder carrying the subject's
      // qualified id when that field cannot be read.
      if (getSubject(context) == null) {
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer( getSubjectBestLineNumber(context) ));
        ruleResult = new RuleFailure(this, subject, context,
            MESSAGE);
      }
      else {
        // Re-reads field 4 rather than reusing the local value; both come from the same context.
        ruleResult = new RuleFailure(this, getSubject(context), context,
            MESSAGE);
      }
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    // Rule code made of the subject field id and the check label.
    return "S21.G00.51.012/CCH-12";
  }

  /**
   * Throws on any call, so engine code must not rely on it to list inputs.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn\'t be used");
  }

  /**
   * Returns the S21.G00.51 description fetched through getFieldDescription in the constructor.
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
