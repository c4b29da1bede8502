/*
 * Checks one block of the structure identified "S21.G00.62": its date at field index 5 must fall
 * strictly before the start date of each child block from getBlock(0) whose type code is "02",
 * "03", "10", "50", "51" or "61". run reads the block's own date and tests every child with an
 * anonymous predicate. That predicate calls the private readers s21_G00_63_001From and
 * s21_G00_63_002From, and run then returns IRule.SUCCESS or a blocking RuleFailure. On failure,
 * getSubject(IMessageBlock) finds the field to report. When that lookup yields null,
 * messageElementFactory builds a placeholder field at the line given by getSubjectBestLineNumber.
 * The instance holds only descriptions resolved in the constructor, so one instance can evaluate
 * many blocks.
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
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("all")
public class RuleS21_G00_62_006_CCH_12 implements IRuleWithId, StructureConstants {
  /**
   * Set to RuleCriticity.BLOCKING by the constructor and returned unchanged by getCriticity.
   */
  private final RuleCriticity ruleCriticity;
  
  /**
   * Description of the block kind this rule is evaluated against; run receives a block of this
   * kind.
   */
  private final BlockDescription context;
  
  /**
   * Description of the checked date field; its full qualified id names the placeholder field
   * created when the block lacks a readable date.
   */
  private final FieldDescription subject;
  
  /**
   * Builds the placeholder message field that a failure reports when the subject date cannot be
   * read from the block.
   */
  private final MessageElementFactory messageElementFactory;
  
  /**
   * Numeric id returned by getUniqueId.
   */
  public final static int ID = 431;
  
  /**
   * Failure text; run passes the same string literally to each RuleFailure it builds, so editing
   * only one of them makes the reported text and this constant differ.
   */
  public final static String MESSAGE = "Vous avez renseigné une date de \"Dernier jour travaillé et payé au salaire habituel - S21.G00.62.006\" supérieure ou égale à la \"Date de début de préavis - S21.G00.63.002\" pour un \"Type de réalisation et paiement du préavis - S21.G00.63.001 : \" 02 - préavis non effectué et payé\", \"03 - préavis non effectué et non payé\", \"10 - préavis non effectué non payé dans le cadre d’un contrat de sécurisation professionnelle (CSP)\", \"50 - préavis non effectué et payé dans le cadre d’un congé de reclassement\", \"51 - préavis non effectué et payé dans le cadre d’un congé de mobilité\" ou \"61 - préavis non effectué et non payé dans le cadre du parcours d’accompagnement personnalisé (PAP)\". Ceci n\'est pas autorisé.";
  
  /**
   * Resolved through getFieldDescription with a block identifier and exposed only through
   * getDeepestAncestor.
   */
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  /**
   * Every description is looked up here once against the given accessor, by string identifier;
   * nothing is resolved again during run.
   */
  public RuleS21_G00_62_006_CCH_12(final StandardAccessor modelAccessor) {
    BlockDescription _contentOf = modelAccessor.getBlockDescription("S21.G00.62");
    this.context = _contentOf;
    FieldDescription _contentOf_1 = modelAccessor.getFieldDescription("S21.G00.62.006");
    this.subject = _contentOf_1;
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    FieldDescription _contentOf_2 = modelAccessor.getFieldDescription("S21.G00.62");
    this.deepestAncestor = _contentOf_2;
    RuleCriticity _contentOf_3 = RuleCriticity.BLOCKING;
    this.ruleCriticity = _contentOf_3;
  }
  
  @Override
  public int getUniqueId() {
    int _contentOf = RuleS21_G00_62_006_CCH_12.ID;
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
   * Returns the date field at index 5 of the given block, or null when the block is null, the
   * field is absent, or it is not a date field. Wrapping the block in a zero-or-one element stream
   * lets a null context flow through to null instead of throwing.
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
    Stream<IMessageFieldDate> s21_G00_62_006Stream = ctxtStream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate _findFirst = s21_G00_62_006Stream.findFirst().orElse(null);
    s21_G00_62_006 = _findFirst;
    return s21_G00_62_006;
  }
  
  /**
   * Line where the placeholder field is placed on failure: the first line of the context block
   * itself.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }
  
  /**
   * Reads field index 0 of a child block as an alphanumeric code and returns null when the block
   * is null or the field is absent or of another type; the predicate in run tests this code
   * against the listed values.
   */
  private IMessageFieldAlphanum s21_G00_63_001From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_63_001 = null;
    Stream<IMessageBlock> ctxtStream = null;
    if ((ctxt == null)) {
      ctxtStream = Stream.<IMessageBlock>empty();
    } else {
      ctxtStream = Stream.<IMessageBlock>of(ctxt);
    }
    Stream<IMessageFieldAlphanum> s21_G00_63_001Stream = ctxtStream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum _findFirst = s21_G00_63_001Stream.findFirst().orElse(null);
    s21_G00_63_001 = _findFirst;
    return s21_G00_63_001;
  }
  
  /**
   * Reads field index 1 of a child block as a date, returning null in the same cases as the code
   * reader; the predicate calls it twice, once to test presence and once for the comparison.
   */
  private IMessageFieldDate s21_G00_63_002From(final IMessageBlock ctxt) {
    IMessageFieldDate s21_G00_63_002 = null;
    Stream<IMessageBlock> ctxtStream = null;
    if ((ctxt == null)) {
      ctxtStream = Stream.<IMessageBlock>empty();
    } else {
      ctxtStream = Stream.<IMessageBlock>of(ctxt);
    }
    Stream<IMessageFieldDate> s21_G00_63_002Stream = ctxtStream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate _findFirst = s21_G00_63_002Stream.findFirst().orElse(null);
    s21_G00_63_002 = _findFirst;
    return s21_G00_63_002;
  }
  
  /**
   * Evaluates the rule for one block; when the block's own date is not present, the rule passes
   * without looking at any child, otherwise the children decide.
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
    // The block's own date, read once and captured by the predicate so each child is compared with
    // the same value.
    Stream<IMessageFieldDate> s21_G00_62_006Stream = ctxtStream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s21_G00_62_006 = s21_G00_62_006Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream_1 = null;
    if ((ctxt == null)) {
      ctxtStream_1 = Stream.<IMessageBlock>empty();
    } else {
      ctxtStream_1 = Stream.<IMessageBlock>of(ctxt);
    }
    Stream<IMessageBlock> _ctxtStream_1 = ctxtStream_1;
    Stream<IMessageBlock> s21_G00_63Stream = null;
    if ((_ctxtStream_1 == null)) {
      s21_G00_63Stream = Stream.<IMessageBlock>empty();
    } else {
      // getBlock(0) yields a collection of child blocks; flattening it and dropping nulls gives
      // the list the predicate runs over, and an empty list when the context is null.
      s21_G00_63Stream = _ctxtStream_1.map((IMessageBlock b) -> b.getBlock(0)).flatMap(Collection::stream).<IMessageBlock>filter(Objects::nonNull);
    }
    Iterable<IMessageBlock> s21_G00_63 = s21_G00_63Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream_2 = null;
    if ((ctxt == null)) {
      ctxtStream_2 = Stream.<IMessageBlock>empty();
    } else {
      ctxtStream_2 = Stream.<IMessageBlock>of(ctxt);
    }
    Stream<IMessageBlock> _ctxtStream_2 = ctxtStream_2;
    Stream<IMessageBlock> _s21_G00_63Stream = null;
    if ((_ctxtStream_2 == null)) {
      _s21_G00_63Stream = Stream.<IMessageBlock>empty();
    } else {
      _s21_G00_63Stream = _ctxtStream_2.map((IMessageBlock b) -> b.getBlock(0)).flatMap(Collection::stream).<IMessageBlock>filter(Objects::nonNull);
    }
    Stream<IMessageFieldDate> s21_G00_63_002Stream = _s21_G00_63Stream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldDate> s21_G00_63_002 = s21_G00_63_002Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream_3 = null;
    if ((ctxt == null)) {
      ctxtStream_3 = Stream.<IMessageBlock>empty();
    } else {
      ctxtStream_3 = Stream.<IMessageBlock>of(ctxt);
    }
    Stream<IMessageBlock> _ctxtStream_3 = ctxtStream_3;
    Stream<IMessageBlock> _s21_G00_63Stream_1 = null;
    if ((_ctxtStream_3 == null)) {
      _s21_G00_63Stream_1 = Stream.<IMessageBlock>empty();
    } else {
      _s21_G00_63Stream_1 = _ctxtStream_3.map((IMessageBlock b) -> b.getBlock(0)).flatMap(Collection::stream).<IMessageBlock>filter(Objects::nonNull);
    }
    Stream<IMessageFieldAlphanum> s21_G00_63_001Stream = _s21_G00_63Stream_1.<IMessageField<?>>map((IMessageBlock b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_63_001 = s21_G00_63_001Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = Boolean.valueOf(false);
    boolean _xifexpression = false;
    boolean _isPresent = BuiltinFunctions.isPresent(s21_G00_62_006);
    if (_isPresent) {
      // A child passes when its start date is absent, when its code is not in the list, or when
      // Operators.lt holds between the block date and the child start date; only a listed code
      // with a present start date can fail. Example: code "02" with both dates equal makes the
      // strict comparison false, so this child and the rule fail.
      final Predicate<IMessageBlock> _function = new Predicate<IMessageBlock>() {
        @Override
        public boolean test(final IMessageBlock block) {
          boolean _xifexpression = false;
          IMessageFieldDate _s21_G00_63_002From = RuleS21_G00_62_006_CCH_12.this.s21_G00_63_002From(block);
          boolean _isPresent = BuiltinFunctions.isPresent(_s21_G00_63_002From);
          if (_isPresent) {
            // Codes for which the date comparison applies; a child with any other code passes
            // whatever its dates.
            String[] _newArrayList = new String[] { "02", "03", "10", "50", "51", "61" };
            IMessageFieldAlphanum _s21_G00_63_001From = RuleS21_G00_62_006_CCH_12.this.s21_G00_63_001From(block);
            List<String> _asList = Arrays.<String>asList(_newArrayList);
            boolean _in = Operators.in(_s21_G00_63_001From, _asList);
            boolean _xifexpression_1 = false;
            if (_in) {
              IMessageFieldDate _s21_G00_63_002From_1 = RuleS21_G00_62_006_CCH_12.this.s21_G00_63_002From(block);
              boolean _lt = Operators.lt(s21_G00_62_006, _s21_G00_63_002From_1);
              _xifexpression_1 = _lt;
            } else {
              _xifexpression_1 = true;
            }
            _xifexpression = _xifexpression_1;
          } else {
            _xifexpression = true;
          }
          return _xifexpression;
        }
      };
      // Operators.every combines the per-child results over the children collected from
      // getBlock(0).
      boolean _every = Operators.<IMessageBlock>every(s21_G00_63, _function);
      _xifexpression = _every;
    } else {
      _xifexpression = true;
    }
    result = Boolean.valueOf(_xifexpression);
    // A true result maps to the shared IRule.SUCCESS; anything else becomes a failure tied to this
    // rule and the context block.
    if ((result).booleanValue()) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When no date field can be read at index 5, a field with the subject's full id and a null
      // value is created at the context's first line, so the failure still points to a location in
      // the message.
      if (((this.getSubject(context) == null))) {
        FieldDescription _subject = this.getSubject();
        String _fullQualifiedId = _subject.getFullQualifiedId();
        IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(_fullQualifiedId, null, 
          new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
        IRuleResult _ruleFailure = new RuleFailure(this, subject, context, 
          "Vous avez renseigné une date de \"Dernier jour travaillé et payé au salaire habituel - S21.G00.62.006\" supérieure ou égale à la \"Date de début de préavis - S21.G00.63.002\" pour un \"Type de réalisation et paiement du préavis - S21.G00.63.001 : \" 02 - préavis non effectué et payé\", \"03 - préavis non effectué et non payé\", \"10 - préavis non effectué non payé dans le cadre d’un contrat de sécurisation professionnelle (CSP)\", \"50 - préavis non effectué et payé dans le cadre d’un congé de reclassement\", \"51 - préavis non effectué et payé dans le cadre d’un congé de mobilité\" ou \"61 - préavis non effectué et non payé dans le cadre du parcours d’accompagnement personnalisé (PAP)\". Ceci n\'est pas autorisé.");
        ruleResult = _ruleFailure;
      } else {
        // Otherwise the failure carries the date field actually found in the block.
        ruleResult = new RuleFailure(this, this.getSubject(context), context, 
          "Vous avez renseigné une date de \"Dernier jour travaillé et payé au salaire habituel - S21.G00.62.006\" supérieure ou égale à la \"Date de début de préavis - S21.G00.63.002\" pour un \"Type de réalisation et paiement du préavis - S21.G00.63.001 : \" 02 - préavis non effectué et payé\", \"03 - préavis non effectué et non payé\", \"10 - préavis non effectué non payé dans le cadre d’un contrat de sécurisation professionnelle (CSP)\", \"50 - préavis non effectué et payé dans le cadre d’un congé de reclassement\", \"51 - préavis non effectué et payé dans le cadre d’un congé de mobilité\" ou \"61 - préavis non effectué et non payé dans le cadre du parcours d’accompagnement personnalisé (PAP)\". Ceci n\'est pas autorisé.");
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
    // Fixed code string that combines the subject field identifier with "CCH-12".
    return "S21.G00.62.006/CCH-12";
  }
  
  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException, so callers must not invoke it on this rule.
    throw new UnsupportedOperationException("shouldn\'t be used");
  }
  
  @Override
  public MessageElementDescription getDeepestAncestor() {
    // Returns the description resolved in the constructor.
    return this.deepestAncestor;
  }
}
