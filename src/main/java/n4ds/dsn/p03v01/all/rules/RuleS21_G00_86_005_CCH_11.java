/*
 * Checks that a contract number filled in seniority block S21.G00.86 (field S21.G00.86.005) equals
 * the contract number S21.G00.40.009 of at least one contract of the same employee. From the given
 * block, run climbs to its parent, which the variable names treat as S21.G00.30. It collects the
 * parent's child blocks at index 2 as the contracts and tests each one through a predicate that
 * reads its number with s21_G00_40_009From. The outcome is the shared SUCCESS result or a blocking
 * RuleFailure carrying MESSAGE.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** S21.G00.86.005/CCH-11 : all
  * <div>
  * <p>Bloc Ancienneté S21.G00.86
  * <p>Si S21.G00.86.005 renseigné
  * <p>ALORS S21.G00.86.005 = S21.G00.40.009 d'au moins un contrat du même salarié
  * </div>
  */
public class RuleS21_G00_86_005_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 556;

  public static final String MESSAGE = "Le numéro de contrat que vous avez renseigné en rubrique S21.G00.86.005 n\'est identique à aucun des numéros de contrats que vous avez renseigné en rubrique S21.G00.40.009 pour ce salarié. Ceci n\'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * The rule runs on S21.G00.86 and blames S21.G00.86.005, but its deepest ancestor is S21.G00.30,
   * the parent level whose contracts the check has to look at.
   */
  public RuleS21_G00_86_005_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.<BlockDescription>getBlockDescription("S21.G00.86");
    this.subject = modelAccessor.getFieldDescription("S21.G00.86.005");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.<MessageElementDescription>getFieldDescription("S21.G00.30");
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
   * Returns the alphanumeric field at position 3 (S21.G00.86.005), or null when the block is null
   * or that field is absent or not alphanumeric.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_86_005 = null;

    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_86_005Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_86_005 = s21_G00_86_005Stream.findFirst().orElse(null);

    return s21_G00_86_005;
  }

  /**
   * When the contract number field is missing, a failure is located at the first line of the
   * seniority block; the block must not be null.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * Reads the contract number S21.G00.40.009 at position 8 of one contract block; a null block, a
   * missing field or a non-alphanumeric one gives null.
   */
  private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_40_009 = null;

    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);

    return s21_G00_40_009;
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;

    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // The contract number on the seniority block is read as alphanumeric, so it is compared as
    // text with each contract's number.
    Stream<IMessageFieldAlphanum> s21_G00_86_005Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_86_005 = s21_G00_86_005Stream.findFirst().orElse(null);


    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Goes up to the parent block and takes its child blocks at index 2, flattening the returned
    // collection; a block without a parent gives an empty contract list.
    Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_40Stream = (_s21_G00_30Stream == null ? Stream.empty() : _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull));
    // The contracts are collected into a list so the predicate below can iterate over them.
    Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());


    Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_30Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_40Stream = (_s21_G00_30Stream1 == null ? Stream.empty() : _s21_G00_30Stream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull));
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());

    IRuleResult ruleResult = null;

    Boolean result = false;

    // s21_G00_86_005.Exists().Then(s21_G00_40.Some(contrat => s21_G00_40_009.From(contrat).Eq(s21_G00_86_005))) 
    result = ((BuiltinFunctions.isPresent(s21_G00_86_005))) ?
        Operators.<IMessageBlock>some(s21_G00_40, new Predicate<IMessageBlock>() {
        @Override
        public boolean test(final IMessageBlock contrat) {
          // Compares the seniority block's contract number with the number read from the current
          // contract.
          boolean result = Operators.eq(s21_G00_86_005, s21_G00_40_009From(contrat));
          return result;
        }
      }) : true
    ;
    // result is true when S21.G00.86.005 is absent, or when some contract of the same parent
    // passes the test above. Example: contracts numbered "A1" and "B2" with S21.G00.86.005 = "B2"
    // pass at the second contract; a value "C3" matches neither, so a failure with MESSAGE is
    // reported.
    if (result) {
      ruleResult = IRule.SUCCESS;
    }
    else {
      // Without a contract number field, a field with that id and a null value is built at the
      // block's first line so the failure still has a location.
      if (getSubject(context) == null) {
        IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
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
    return "S21.G00.86.005/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Throws on every call, so this rule gives no list of the fields it reads.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    // Returns the S21.G00.30 description, the level above the rule's own block that the check
    // reaches to find the contracts.
    return this.deepestAncestor;
  }
}
