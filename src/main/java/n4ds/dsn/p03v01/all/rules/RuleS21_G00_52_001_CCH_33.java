/*
 * Checks one bonus block: when its type field (index 0) is "045", at least one block in a list
 * reached from its grandparent must carry a matching reference and contract nature "03". run walks
 * from the given block to its grandparent, takes that grandparent's child-block list at index 2
 * and tests each entry with an inner predicate that calls the two field helpers. A pass returns
 * IRule.SUCCESS; a failure returns a RuleFailure pinned to the type field. Nothing changes after
 * construction, so one instance can be run on any number of blocks.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_52_001_CCH_33 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 344;

  /**
   * The single failure text, in French, used by both failure branches of run.
   */
  public static final String MESSAGE = "Vous avez renseigné la rubrique \"Type - S21.G00.52.001\" avec la valeur \"045 - Dommages et intérêts à la non remise du contrat de mission\" et la rubrique \"Nature de contrat - S21.G00.40.007\" avec une valeur différente de \"03 - Contrat de mission (contrat de travail temporaire)\". Ceci n\'est pas admis.";

  private final StandardAccessor modelAccessor;

  /**
   * Resolves every model description once, by identifier, so run does no lookups; the accessor
   * must know all three identifiers.
   */
  public RuleS21_G00_52_001_CCH_33(final StandardAccessor modelAccessor) {
    this.context=modelAccessor.getBlockDescription("S21.G00.52");
    this.subject=modelAccessor.getFieldDescription("S21.G00.52.001");
    this.messageElementFactory=new MessageElementFactory(modelAccessor);
    this.modelAccessor=modelAccessor;
    this.deepestAncestor=modelAccessor.getFieldDescription("S21.G00.30");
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
   * Returns field index 0 only when it is alphanumeric; a null block, an absent field or another
   * field type all give null, which run treats as a missing subject.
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
   * Needs a non-null block; only called on the failure path, where the block was already used.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * Used inside run's predicate for each candidate block: field index 6, or null if absent or not
   * alphanumeric.
   */
  private IMessageFieldAlphanum s21_G00_40_007From(IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_40_007=null;
    Stream<IMessageBlock> ctxtStream = ctxt==null?Stream.empty():Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream.map(b->b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_40_007= s21_G00_40_007Stream.findFirst().orElse(null);
    return s21_G00_40_007;
  }

  /**
   * Same pattern as the helper above, for field index 8, which the predicate compares with the
   * bonus block's field index 4.
   */
  private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_40_009=null;
    Stream<IMessageBlock> ctxtStream = ctxt==null?Stream.empty():Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b->b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_40_009= s21_G00_40_009Stream.findFirst().orElse(null);
    return s21_G00_40_009;
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt=context;
    IMessageBlock root=ctxt;
    Stream<IMessageBlock> ctxtStream = ctxt==null?Stream.empty():Stream.of(ctxt);
    // Two getParent steps reach the grandparent; a missing parent at either step empties the
    // stream, so the candidate list ends up empty.
    Stream<IMessageBlock> s21_G00_50Stream = ctxtStream.map(b->b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_30Stream = s21_G00_50Stream.map(b->b.getParent()).filter(Objects::nonNull);
    // Flattens the grandparent's child list at index 2 into the candidate blocks; null entries are
    // dropped.
    Stream<IMessageBlock> s21_G00_40Stream = s21_G00_30Stream==null?Stream.empty():s21_G00_30Stream.map(b->b.getBlock(2)).flatMap(l->l.stream()).filter(Objects::nonNull);
    // Collected into a list so the predicate in the result expression can go over the candidates.
    Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
    // Java streams cannot be reused after a terminal operation, so each value read from the block
    // starts a new single-element stream.
    Stream<IMessageBlock> ctxtStream2 = ctxt==null?Stream.empty():Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_52_001Stream = ctxtStream2.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_52_001= s21_G00_52_001Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream3 = ctxt==null?Stream.empty():Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = ctxtStream3.map(b->b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_52_006= s21_G00_52_006Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream2b = ctxt==null?Stream.empty():Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_50Stream2 = ctxtStream2b.map(b->b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_30Stream2 = s21_G00_50Stream2.map(b->b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_40Stream2 = s21_G00_30Stream2==null?Stream.empty():s21_G00_30Stream2.map(b->b.getBlock(2)).flatMap(l->l.stream()).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = s21_G00_40Stream2.map(b->b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream4 = ctxt==null?Stream.empty():Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_50Stream4 = ctxtStream4.map(b->b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_30Stream4 = s21_G00_50Stream4.map(b->b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_40Stream4 = s21_G00_30Stream4==null?Stream.empty():s21_G00_30Stream4.map(b->b.getBlock(2)).flatMap(l->l.stream()).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = s21_G00_40Stream4.map(b->b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());
    IRuleResult ruleResult=null;
    Boolean result=false;
    // Passes at once when the type is not "045". Otherwise some candidate must have field 8 equal
    // to this block's field 4 and field 6 equal to "03". Example: type "045", field 4 "A1",
    // candidates (field 8 "A2", field 6 "03") and (field 8 "A1", field 6 "01"): neither meets both
    // conditions, so the rule fails. Change the second candidate's field 6 to "03" and it passes.
    result = !Operators.eq(s21_G00_52_001, "045") || Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
      @Override
      public boolean test(final IMessageBlock b) {
        boolean result=false;
        result = Operators.eq(s21_G00_52_001, "045")?Operators.eq(s21_G00_52_006, s21_G00_40_009From(b))&&Operators.eq(s21_G00_40_007From(b), "03"):true;
        return result;
      }
    });
    if(result) {
      ruleResult=IRule.SUCCESS;
    } else if(getSubject(context)==null) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult= new RuleFailure(this, (IMessageField<?>)subject, context, MESSAGE);
    } else {
      // Otherwise the failure carries the type field actually read from the block.
      ruleResult= new RuleFailure(this, getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.52.001/CCH-33";
  }

  /**
   * Not supported by this rule: every call throws.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  /**
   * Looked up with the identifier "S21.G00.30" in the constructor and handed to callers by the
   * getter below.
   */
  private final MessageElementDescription deepestAncestor;
  
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
