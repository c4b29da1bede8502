/*
 * Implements a blocking validation rule that runs on one block and checks its payment sub-blocks
 * against the declaration's main month. The constructor resolves the context, subject and ancestor
 * descriptions once from the accessor. run climbs four parents to read a type code and a
 * main-month date from the ancestor, then gathers the context's child blocks from two child lists.
 * It applies a nested every/some predicate, using the small xxxFrom readers to pull single fields
 * out of each block. On failure, getSubject and getSubjectBestLineNumber choose the field the
 * failure is attached to.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every field is final and set in the constructor, and run keeps all its working data in locals,
 * so one instance can check any number of context blocks in turn.
 */
public class RuleS21_G00_51_011_CCH_16 implements IRuleWithId, StructureConstants{
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Same number as the literal returned by getUniqueId, so the two must be changed together.
   */
  public static final int ID = 335;
  /**
   * run passes its own copies of this text to RuleFailure, so editing this constant alone does not
   * change the reported failure message.
   */
  public static final String MESSAGE = "Vous avez d\u00e9clar\u00e9 une r\u00e9mun\u00e9ration brute non plafonn\u00e9e (type 001) diff\u00e9rente de \u00ab 0.00 \u00bb pour une p\u00e9riode incluse dans le mois principal d\u00e9clar\u00e9 sans avoir renseign\u00e9, sous le m\u00eame bloc \u00ab Versement individu - S21.G00.50 \u00bb parent, une base assujettie de type \u00ab 03 - Assiette brute d\u00e9plafonn\u00e9e \u00bb, \u00ab 11 - Base forfaitaire soumise aux cotisations de S\u00e9curit\u00e9 Sociale \u00bb, \u00ab 22 - Base brute sp\u00e9cifique \u00bb ou \u00ab 23 - Base exceptionnelle (Agirc Arrco) \u00bb rattach\u00e9e au mois principal d\u00e9clar\u00e9 (S20.G00.05.005). Ceci n'est pas admis.";
  /**
   * Description of S20.G00.05, returned by getDeepestAncestor; run reaches the matching block by
   * four getParent steps from the context.
   */
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;
  
  /**
   * Only the accessor is taken in; the criticity is fixed to BLOCKING below and nothing later
   * changes it.
   */
  public RuleS21_G00_51_011_CCH_16(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.50");
    this.subject = modelAccessor.getFieldDescription("S21.G00.51.011");
    // Kept so that run can build a placeholder subject field when a failure has no real
    // S21.G00.51.011 field to point at.
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }
  
  @Override
  public int getUniqueId() {
    // Must equal ID.
    return 335;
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
   * Reads field index 3 of every block in the context's child list 0, keeping only alphanumeric
   * fields. A null context yields an empty sequence, not null.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    Iterable<IMessageFieldAlphanum> s21_G00_51_011 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_51Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    // The lambda hands out the iterator of one single stream, so each returned Iterable supports
    // only one iterator() call. A second call throws IllegalStateException, which is why run calls
    // getSubject again each time it needs an iterator.
    s21_G00_51_011 = (() -> s21_G00_51_011Stream.iterator());
    return s21_G00_51_011;
  }
  
  /**
   * Used only to place a placeholder subject. It returns the first line of the context block
   * itself, because no subject field exists to take a line from.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    int lineNumber = ctxt.getFirstLine();
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    return lineNumber;
  }
  
  /**
   * Each xxxFrom reader returns the field at a fixed index of one block when that field has the
   * expected type. It returns null for a null block, an absent field or a field of another type,
   * and that null is then handed on to the Operators comparisons. Here the index is 0, read as a
   * date (the payment start).
   */
  private IMessageFieldDate s21_G00_51_001From(final IMessageBlock ctxt) {
    IMessageFieldDate s21_G00_51_001 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldDate> s21_G00_51_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    s21_G00_51_001 = s21_G00_51_001Stream.findFirst().orElse(null);
    return s21_G00_51_001;
  }
  
  /**
   * Index 1 of a payment block, read as a date (the payment end).
   */
  private IMessageFieldDate s21_G00_51_002From(final IMessageBlock ctxt) {
    IMessageFieldDate s21_G00_51_002 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldDate> s21_G00_51_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    s21_G00_51_002 = s21_G00_51_002Stream.findFirst().orElse(null);
    return s21_G00_51_002;
  }
  
  /**
   * Index 3 of a payment block, read as alphanumeric; this is the type code compared with "001".
   */
  private IMessageFieldAlphanum s21_G00_51_011From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_51_011 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);
    return s21_G00_51_011;
  }
  
  /**
   * Index 5 of a payment block, read as a number; this is the amount compared against zero.
   */
  private IMessageFieldNum s21_G00_51_013From(final IMessageBlock ctxt) {
    IMessageFieldNum s21_G00_51_013 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_51_013Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    s21_G00_51_013 = s21_G00_51_013Stream.findFirst().orElse(null);
    return s21_G00_51_013;
  }
  
  /**
   * Index 0 of a base block, read as alphanumeric; this is the base type checked against the
   * allowed list.
   */
  private IMessageFieldAlphanum s21_G00_78_001From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_78_001 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
    return s21_G00_78_001;
  }
  
  /**
   * Index 1 of a base block, read as a date; its month must match the main month.
   */
  private IMessageFieldDate s21_G00_78_002From(final IMessageBlock ctxt) {
    IMessageFieldDate s21_G00_78_002 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldDate> s21_G00_78_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    s21_G00_78_002 = s21_G00_78_002Stream.findFirst().orElse(null);
    return s21_G00_78_002;
  }
  
  /**
   * Index 2 of a base block, read as a date; its month must also match the main month.
   */
  private IMessageFieldDate s21_G00_78_003From(final IMessageBlock ctxt) {
    IMessageFieldDate s21_G00_78_003 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldDate> s21_G00_78_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);
    return s21_G00_78_003;
  }
  
  @Override
  public IRuleResult run(final IMessageBlock context) {
    // The context is the block described by getContext; root is not read afterwards.
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Climbs four parents. If any level has no parent, the nonNull filter empties the stream and
    // s20_G00_05_001 ends up null.
    Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    // Field index 0 of the fourth ancestor. Only the value "01" switches the check on; any other
    // value, or null, makes the rule pass.
    Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
    
    Stream<IMessageBlock> ctxtStream_1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Child list 0 of the context, flattened into the payment blocks that the every predicate
    // walks.
    Stream<IMessageBlock> s21_G00_51Stream = ctxtStream_1 == null ? Stream.empty() : ctxtStream_1.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
    
    Stream<IMessageBlock> ctxtStream_2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_51Stream = ctxtStream_2 == null ? Stream.empty() : ctxtStream_2.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_51_011 = s21_G00_51_011Stream.collect(Collectors.toList());
    
    Stream<IMessageBlock> ctxtStream_3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_51Stream_1 = ctxtStream_3 == null ? Stream.empty() : ctxtStream_3.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldNum> s21_G00_51_013Stream = _s21_G00_51Stream_1.map(b -> b.getField(5)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldNum> s21_G00_51_013 = s21_G00_51_013Stream.collect(Collectors.toList());
    
    Stream<IMessageBlock> ctxtStream_4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_51Stream_2 = ctxtStream_4 == null ? Stream.empty() : ctxtStream_4.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldDate> s21_G00_51_001Stream = _s21_G00_51Stream_2.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldDate> s21_G00_51_001 = s21_G00_51_001Stream.collect(Collectors.toList());
    
    Stream<IMessageBlock> ctxtStream_5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Same four-parent climb as above, this time reading field index 4 as a date. Its month and
    // year are the reference that every payment and base date is compared with.
    Stream<IMessageBlock> _s21_G00_30Stream_1 = ctxtStream_5.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_11Stream_1 = _s21_G00_30Stream_1.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_06Stream_1 = _s21_G00_11Stream_1.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s20_G00_05Stream_1 = _s21_G00_06Stream_1.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream_1.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
    
    Stream<IMessageBlock> ctxtStream_6 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_51Stream_3 = ctxtStream_6 == null ? Stream.empty() : ctxtStream_6.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldDate> s21_G00_51_002Stream = _s21_G00_51Stream_3.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldDate> s21_G00_51_002 = s21_G00_51_002Stream.collect(Collectors.toList());
    
    Stream<IMessageBlock> ctxtStream_7 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Child list 6 of the context, holding the base blocks. They are taken from the context, not
    // from each payment, so any base under the same context can satisfy any payment.
    Stream<IMessageBlock> s21_G00_78Stream = ctxtStream_7 == null ? Stream.empty() : ctxtStream_7.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_78 = s21_G00_78Stream.collect(Collectors.toList());
    
    Stream<IMessageBlock> ctxtStream_8 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_78Stream = ctxtStream_8 == null ? Stream.empty() : ctxtStream_8.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = _s21_G00_78Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_78_001 = s21_G00_78_001Stream.collect(Collectors.toList());
    
    Stream<IMessageBlock> ctxtStream_9 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_78Stream_1 = ctxtStream_9 == null ? Stream.empty() : ctxtStream_9.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldDate> s21_G00_78_002Stream = _s21_G00_78Stream_1.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldDate> s21_G00_78_002 = s21_G00_78_002Stream.collect(Collectors.toList());
    
    Stream<IMessageBlock> ctxtStream_10 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_78Stream_2 = ctxtStream_10 == null ? Stream.empty() : ctxtStream_10.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldDate> s21_G00_78_003Stream = _s21_G00_78Stream_2.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldDate> s21_G00_78_003 = s21_G00_78_003Stream.collect(Collectors.toList());
    
    // result starts false but is always overwritten by the expression below.
    IRuleResult ruleResult = null;Boolean result = Boolean.valueOf(false);
    
    // Example: the ancestor code is "01" and one payment has type "001", amount 1500.00, and start
    // and end both in the main month. It then needs a base of type 03, 11, 22 or 23 whose two
    // dates also fall in the main month. A type 03 base whose end date is in the next month does
    // not count, so every fails and result is false.
    result = Operators.eq(s20_G00_05_001, "01") ? Operators.<IMessageBlock>every(s21_G00_51, new Predicate<IMessageBlock>() {
      // Per-payment test: payments that do not meet the condition are accepted as they are, while
      // those that do must find a matching base.
      @Override
      public boolean test(final IMessageBlock paymentBlock) {
        // only payments of type 001, non-zero and within the main month need a matching base
        boolean result = Operators.eq(RuleS21_G00_51_011_CCH_16.this.s21_G00_51_011From(paymentBlock), "001") && Operators.neq(RuleS21_G00_51_011_CCH_16.this.s21_G00_51_013From(paymentBlock), BigDecimal.valueOf(0.0)) && Operators.eq(BuiltinFunctions.monthAndYear(RuleS21_G00_51_011_CCH_16.this.s21_G00_51_001From(paymentBlock) == null ? null : RuleS21_G00_51_011_CCH_16.this.s21_G00_51_001From(paymentBlock)), BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005)) && Operators.eq(BuiltinFunctions.monthAndYear(RuleS21_G00_51_011_CCH_16.this.s21_G00_51_002From(paymentBlock) == null ? null : RuleS21_G00_51_011_CCH_16.this.s21_G00_51_002From(paymentBlock)), BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005))
            ? Operators.<IMessageBlock>some(s21_G00_78, new Predicate<IMessageBlock>() {
              // Base test, evaluated in three steps so that the month checks run only for an
              // allowed base type.
              @Override
              public boolean test(final IMessageBlock baseBlock) {
                // The allowed base types are exactly these four codes; any other type, or a null
                // field, rejects the base.
                boolean result = Operators.in(RuleS21_G00_51_011_CCH_16.this.s21_G00_78_001From(baseBlock), Arrays.<String>asList("03", "11", "22", "23"));
                if (result) {
                  // The base's start date must fall in the same month and year as the main-month
                  // date.
                  result = Operators.eq(BuiltinFunctions.monthAndYear(RuleS21_G00_51_011_CCH_16.this.s21_G00_78_002From(baseBlock) == null ? null : RuleS21_G00_51_011_CCH_16.this.s21_G00_78_002From(baseBlock)), BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005));
                  if (result) {
                    // The base's end date must fall in that month and year too, so a base spanning
                    // two months is rejected.
                    result = Operators.eq(BuiltinFunctions.monthAndYear(RuleS21_G00_51_011_CCH_16.this.s21_G00_78_003From(baseBlock) == null ? null : RuleS21_G00_51_011_CCH_16.this.s21_G00_78_003From(baseBlock)), BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005));
                  }
                }
                // true only when the type, start month and end month all matched.
                return result;
              }
            }) : true;
        // A payment outside the condition yields true through the ": true" branch, so it never
        // causes a failure.
        return result;
      }
    }) : true;
    
    
    // A passing check returns the shared SUCCESS result; a failure builds a new RuleFailure below.
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // Handles a missing subject by building a placeholder field with a null value, located at
      // the context's first line.
      if (getSubject(context) == null) {
        IMessageField<?> _subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, _subject, context, "Vous avez d\u00e9clar\u00e9 une r\u00e9mun\u00e9ration brute non plafonn\u00e9e (type 001) diff\u00e9rente de \u00ab 0.00 \u00bb pour une p\u00e9riode incluse dans le mois principal d\u00e9clar\u00e9 sans avoir renseign\u00e9, sous le m\u00eame bloc \u00ab Versement individu - S21.G00.50 \u00bb parent, une base assujettie de type \u00ab 03 - Assiette brute d\u00e9plafonn\u00e9e \u00bb, \u00ab 11 - Base forfaitaire soumise aux cotisations de S\u00e9curit\u00e9 Sociale \u00bb, \u00ab 22 - Base brute sp\u00e9cifique \u00bb ou \u00ab 23 - Base exceptionnelle (Agirc Arrco) \u00bb rattach\u00e9e au mois principal d\u00e9clar\u00e9 (S20.G00.05.005). Ceci n'est pas admis.");
      } else {
        // The failure is attached to the type field of the first payment block in child list 0.
        // This is not necessarily the payment that made every fail. getSubject is called a second
        // time for next() because each call builds a new single-use stream.
        IMessageField<?> _subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
        if (_subject == null) {
          // No payment block carries an alphanumeric index 3 field, so a placeholder is built the
          // same way as above.
          _subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
          ruleResult = new RuleFailure(this, _subject, context, "Vous avez d\u00e9clar\u00e9 une r\u00e9mun\u00e9ration brute non plafonn\u00e9e (type 001) diff\u00e9rente de \u00ab 0.00 \u00bb pour une p\u00e9riode incluse dans le mois principal d\u00e9clar\u00e9 sans avoir renseign\u00e9, sous le m\u00eame bloc \u00ab Versement individu - S21.G00.50 \u00bb parent, une base assujettie de type \u00ab 03 - Assiette brute d\u00e9plafonn\u00e9e \u00bb, \u00ab 11 - Base forfaitaire soumise aux cotisations de S\u00e9curit\u00e9 Sociale \u00bb, \u00ab 22 - Base brute sp\u00e9cifique \u00bb ou \u00ab 23 - Base exceptionnelle (Agirc Arrco) \u00bb rattach\u00e9e au mois principal d\u00e9clar\u00e9 (S20.G00.05.005). Ceci n'est pas admis.");
        } else {
          // The usual failure path, attached to the real field with the same message text.
          ruleResult = new RuleFailure(this, _subject, context, "Vous avez d\u00e9clar\u00e9 une r\u00e9mun\u00e9ration brute non plafonn\u00e9e (type 001) diff\u00e9rente de \u00ab 0.00 \u00bb pour une p\u00e9riode incluse dans le mois principal d\u00e9clar\u00e9 sans avoir renseign\u00e9, sous le m\u00eame bloc \u00ab Versement individu - S21.G00.50 \u00bb parent, une base assujettie de type \u00ab 03 - Assiette brute d\u00e9plafonn\u00e9e \u00bb, \u00ab 11 - Base forfaitaire soumise aux cotisations de S\u00e9curit\u00e9 Sociale \u00bb, \u00ab 22 - Base brute sp\u00e9cifique \u00bb ou \u00ab 23 - Base exceptionnelle (Agirc Arrco) \u00bb rattach\u00e9e au mois principal d\u00e9clar\u00e9 (S20.G00.05.005). Ceci n'est pas admis.");
        }
      }
    }
    // Never null, because both the SUCCESS branch and every failure branch assign a result.
    return ruleResult;
  }
  
  @Override
  public RuleCriticity getCriticity() {
    // Always BLOCKING, as set in the constructor.
    return this.ruleCriticity;
  }
  
  @Override
  public String getCode() {
    // Combines the subject field identifier with the rule label.
    return "S21.G00.51.011/CCH-16";
  }
  
  @Override
  public List<FieldDescription> getUsedData() {
    // Throws on every call, so callers must not ask this rule for its used data.
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  @Override
  public MessageElementDescription getDeepestAncestor() {
    // Returns the S20.G00.05 description resolved once in the constructor.
    return deepestAncestor;
  }
}
