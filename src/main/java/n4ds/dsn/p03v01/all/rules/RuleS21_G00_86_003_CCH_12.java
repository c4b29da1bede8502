/*
 * Checks, in one seniority block S21.G00.86, that a filled value S21.G00.86.003 is not zero when
 * the type S21.G00.86.001 is one of '02', '03', '04', '06' or '07'. The engine passes run a single
 * block, and run reads the value and the type by their positions in that block. It then evaluates
 * the nested condition and returns the shared SUCCESS result or a blocking RuleFailure carrying
 * MESSAGE. The other getters return the id, code, criticity and model descriptions fixed when the
 * rule is built.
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

/** S21.G00.86.003/CCH-12 : all
  * <div>
  * <p>Bloc Ancienneté S21.G00.86
  * <p>Si S21.G00.86.003 renseigné et S21.G00.86.001 = {'02','03','04','06','07'} ALORS S21.G00.86.003 &lt;&gt; 0
  * </div>
  */
public class RuleS21_G00_86_003_CCH_12 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 555;

  public static final String MESSAGE = "Vous avez renseigné la rubrique \"Valeur - S21.G00.86.003\" à zéro pour un type d\'ancienneté \"02 - Ancienneté dans la branche professionnelle ou le secteur d\'activité\", \"03 - Ancienneté dans le collège ou la catégorie professionnelle\", \"04 - Ancienneté dans le poste\", \"06 - Ancienneté dans le groupe\" ou \"07 - Ancienneté dans l\'entreprise\". Ceci n\'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * All descriptions are looked up once by dotted id; the rule runs on S21.G00.86 blocks and
   * blames field S21.G00.86.003.
   */
  public RuleS21_G00_86_003_CCH_12(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.<BlockDescription>getBlockDescription("S21.G00.86");
    this.subject = modelAccessor.getFieldDescription("S21.G00.86.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.<MessageElementDescription>getFieldDescription("S21.G00.86");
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
   * Returns the numeric field at position 2 (S21.G00.86.003), or null if the block is null or that
   * field is absent or not numeric; run uses this to pick the field a failure points to.
   */
  private IMessageFieldNum getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldNum s21_G00_86_003 = null;

    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_86_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    s21_G00_86_003 = s21_G00_86_003Stream.findFirst().orElse(null);

    return s21_G00_86_003;
  }

  /**
   * Gives the block's first line as the place to report a failure when no value field exists;
   * needs a non-null block.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;

    // A null block turns into an empty stream, so the value becomes null rather than raising an
    // exception.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_86_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    IMessageFieldNum s21_G00_86_003 = s21_G00_86_003Stream.findFirst().orElse(null);


    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // The type is S21.G00.86.001 at position 0, read as alphanumeric so it can be tested against
    // the list of string codes.
    Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = ctxtStream1.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_86_001 = s21_G00_86_001Stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;

    Boolean result = false;

    // (s21_G00_86_003.Exists()).AND(s21_G00_86_001.In({'02','03','04','06','07'})).then(s21_G00_86_003.Ne(0)) 
    result = (((BuiltinFunctions.isPresent(s21_G00_86_003))) ? ((Operators.in(s21_G00_86_001, Arrays.asList("07", "02", "03", "04", "06")) ? Operators.neq(s21_G00_86_003, BigDecimal.valueOf(0)) : true)) : true);
    if (result) {
      ruleResult = IRule.SUCCESS;
    }
    else {
      // A missing value field cannot be blamed directly, so the factory builds one with a null
      // value at the block's first line.
      if (getSubject(context) == null) {
        IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        // getSubject is evaluated again here, on the same block, to obtain the field passed to the
        // failure.
        ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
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
    return "S21.G00.86.003/CCH-12";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Every call throws, so callers cannot get the list of fields this rule reads.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
