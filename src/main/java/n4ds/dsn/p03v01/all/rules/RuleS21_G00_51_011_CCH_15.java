/*
 * Checks that a block of type S21.G00.50 contains child blocks carrying all three remuneration
 * codes "001", "002" and "010" in field 3, but only when field 0 of the block four parent levels
 * above it equals "07". run walks up four getParent steps to read that field. It collects the
 * first child-block group (getBlock(0)) into a list and evaluates a nested existence test over it.
 * On success it returns IRule.SUCCESS. Otherwise it builds a blocking RuleFailure anchored on the
 * first child code field, or on a placeholder field when no such field exists.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("all")
public class RuleS21_G00_51_011_CCH_15 implements IRuleWithId, StructureConstants {
  /**
   * Always BLOCKING, set once in the constructor and exposed through getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  /**
   * Description of the block type this rule is run against, resolved from the accessor by its
   * qualified id.
   */
  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Same value that getUniqueId returns as a literal, so the two must be kept equal.
   */
  public static final int ID = 334;

  public static final String MESSAGE = "Vous n\'avez pas d\u00e9clar\u00e9, dans un signalement \'Fin de contrat de Travail Unique\', les r\u00e9mun\u00e9rations de type \"001 - R\u00e9mun\u00e9ration brute non plafonn\u00e9e\", \"002 - Salaire brut servant aux calculs des droits de l\'Assurance ch\u00f4mage\" et \"010 - Salaire de base\". Ceci n\'est pas admis.\n";

  /**
   * Although typed as a general element description, it is looked up with getFieldDescription; it
   * is only handed out through getDeepestAncestor.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Every description is resolved once here, so a rule instance is bound to the model of the
   * accessor it was built with.
   */
  public RuleS21_G00_51_011_CCH_15(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.50");
    this.subject = modelAccessor.getFieldDescription("S21.G00.51.011");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);;
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return 334;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Returns the field-3 alphanumeric values of every block in the context's first child group,
   * skipping null blocks and fields of any other type. A null context gives an empty sequence, not
   * null.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    Iterable<IMessageFieldAlphanum> s21_G00_51_011 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_51Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    // The Iterable wraps a single stream, so it supports one iterator() call; callers needing a
    // second pass must call getSubject again.
    s21_G00_51_011 = (Iterable<IMessageFieldAlphanum>) s21_G00_51_011Stream::iterator;
    return s21_G00_51_011;
  }

  /**
   * The failure is located at the context block's first line, because the child code field has no
   * position of its own when it is missing.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    int lineNumber = ctxt.getFirstLine();
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    return lineNumber;
  }

  /**
   * Reads field 3 of one child block as alphanumeric, yielding null for a null block, an absent
   * field or a field of another type.
   */
  private IMessageFieldAlphanum s21_G00_51_011From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_51_011 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);
    return s21_G00_51_011;
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // Each hop drops null parents, so if any of the four ancestors is missing the stream empties
    // and the field read below ends up null.
    Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream_1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_51Stream = (ctxtStream_1 == null) ? Stream.empty() : ctxtStream_1.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    // Materialised as a list because Operators.some scans it again inside every nested predicate,
    // and a stream could be consumed only once.
    Iterable<IMessageBlock> s21_G00_51 = (Iterable<IMessageBlock>) s21_G00_51Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream_2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_51Stream = (ctxtStream_2 == null) ? Stream.empty() : ctxtStream_2.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_51_011 = (Iterable<IMessageFieldAlphanum>) s21_G00_51_011Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // True when some child has a code in {001,002,010} whose two partner codes also occur among
    // the children, so in effect all three codes must be present. Example with "07" and children
    // coded 001 and 010: the 001 item needs a 002, which is absent, and the 010 item also needs a
    // 002, so the result is false and the rule fails.
    result = (Operators.eq(s20_G00_05_001, "07") ? Operators.some(s21_G00_51, ((java.util.function.Predicate<? super IMessageBlock>) (IMessageBlock item1) -> {
      boolean result_1 = Operators.in(RuleS21_G00_51_011_CCH_15.this.s21_G00_51_011From(item1), Arrays.asList("001", "002", "010")) && (!Operators.eq(RuleS21_G00_51_011_CCH_15.this.s21_G00_51_011From(item1), "001") || Operators.some(s21_G00_51, ((java.util.function.Predicate<? super IMessageBlock>) (IMessageBlock item2) -> {
        boolean result_2 = Operators.eq(RuleS21_G00_51_011_CCH_15.this.s21_G00_51_011From(item2), "002") && Operators.some(s21_G00_51, ((java.util.function.Predicate<? super IMessageBlock>) (IMessageBlock item3) -> {
          boolean result_3 = Operators.eq(RuleS21_G00_51_011_CCH_15.this.s21_G00_51_011From(item3), "010");
          return result_3;
        }));
        return result_2;
      }))) && (!Operators.eq(RuleS21_G00_51_011_CCH_15.this.s21_G00_51_011From(item1), "002") || Operators.some(s21_G00_51, ((java.util.function.Predicate<? super IMessageBlock>) (IMessageBlock item4) -> {
        boolean result_4 = Operators.eq(RuleS21_G00_51_011_CCH_15.this.s21_G00_51_011From(item4), "001") && Operators.some(s21_G00_51, ((java.util.function.Predicate<? super IMessageBlock>) (IMessageBlock item5) -> {
          boolean result_5 = Operators.eq(RuleS21_G00_51_011_CCH_15.this.s21_G00_51_011From(item5), "010");
          return result_5;
        }));
        return result_4;
      }))) && (!Operators.eq(RuleS21_G00_51_011_CCH_15.this.s21_G00_51_011From(item1), "010") || Operators.some(s21_G00_51, ((java.util.function.Predicate<? super IMessageBlock>) (IMessageBlock item6) -> {
        boolean result_6 = Operators.eq(RuleS21_G00_51_011_CCH_15.this.s21_G00_51_011From(item6), "001") && Operators.some(s21_G00_51, ((java.util.function.Predicate<? super IMessageBlock>) (IMessageBlock item7) -> {
          boolean result_7 = Operators.eq(RuleS21_G00_51_011_CCH_15.this.s21_G00_51_011From(item7), "002");
          return result_7;
        }));
        return result_6;
      })));
      return result_1;
    })) : true);
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // A failure needs a field to point at; the code field is reported, or a null-valued
      // placeholder of the subject type when no child supplies one.
      if (getSubject(context) == null) {
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer( getSubjectBestLineNumber(context) ));
        ruleResult = new RuleFailure(this, subject, context,
            MESSAGE);
      }
      else {
        // Each getSubject call builds a fresh stream, so hasNext and next run on separate
        // iterators, and both start from the first code field.
        IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
        if (subject == null) {
          subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer( getSubjectBestLineNumber(context) ));
          ruleResult = new RuleFailure(this, subject, context,
              MESSAGE);
        }
        else {
          // The first child code field found is reported, not necessarily the one that caused the
          // check to fail.
          ruleResult = new RuleFailure(this, subject, context,
              MESSAGE);
        }
      }
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    // Human-readable rule code pairing the subject field id with the check label; ID carries the
    // separate numeric identity.
    return "S21.G00.51.011/CCH-15";
  }

  /**
   * Throws on every call instead of returning the fields read by this rule.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn\'t be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
