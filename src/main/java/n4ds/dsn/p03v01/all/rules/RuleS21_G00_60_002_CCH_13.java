/*
 * Checks that the date in the context block's field at index 1 is not earlier than the date in
 * field index 0 of the block's parent, but only for a narrowed set of blocks. run gathers six
 * values, each through its own single-use stream. Some come from the block itself, some from its
 * parent, and one from the block five getParent steps up. Nested ternaries apply the filters first
 * and the date comparison last, and every unmatched case passes. A false result becomes a blocking
 * RuleFailure on the index-1 date, or on a placeholder at the block's first line when that field
 * is missing.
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
 * Every field is final and set in the constructor, and run writes none of them, so the same
 * instance is reused for each block it checks.
 */
public class RuleS21_G00_60_002_CCH_13 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 402;

  /**
   * The two failure branches of run carry their own copies of this text, so all three must be kept
   * identical.
   */
  public static final String MESSAGE = "Vous avez renseigné une date du dernier jour travaillé inférieure à la date de début du contrat. Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_60_002_CCH_13(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.60");
    this.subject = modelAccessor.getFieldDescription("S21.G00.60.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Unlike the context block, this names S20.G00.05; getDeepestAncestor returns it as is.
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return RuleS21_G00_60_002_CCH_13.ID;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Gives the index-1 date of the block, or null when the block is null or that field is not a
   * date. The failure branches in run use it to pick the real field or a placeholder.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldDate s21_G00_60_002 = null;
    final Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
    s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);
    return s21_G00_60_002;
  }

  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    final IMessageBlock var_root = ctxt;
    final Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    // Climbs five getParent levels in a row. A null parent at any step is filtered out and leaves
    // an empty stream, so a block with fewer than five ancestors leaves the index-0 field read
    // below as null.
    final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    final IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
    final Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    // Only one level up: the parent supplies field index 6 here, and its index-0 date is read
    // further down as the lower bound.
    final Stream<IMessageBlock> _s21_G00_40Stream1 = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _s21_G00_40Stream1.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
    // Field index 0 and field index 9 of the block itself feed the middle filter. Index 1 is read
    // separately as the date under test.
    final Stream<IMessageBlock> ctxtStream2 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldAlphanum> s21_G00_60_001Stream = ctxtStream2.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_60_001 = s21_G00_60_001Stream.findFirst().orElse(null);
    final Stream<IMessageBlock> ctxtStream3 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldAlphanum> s21_G00_60_011Stream = ctxtStream3.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_60_011 = s21_G00_60_011Stream.findFirst().orElse(null);
    final Stream<IMessageBlock> ctxtStream4 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream4.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
    final IMessageFieldDate s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);
    final Stream<IMessageBlock> ctxtStream5 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageBlock> _s21_G00_40Stream2 = ctxtStream5.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageFieldDate> s21_G00_40_001Stream = _s21_G00_40Stream2.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
    final IMessageFieldDate s21_G00_40_001 = s21_G00_40_001Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The outer guard needs the distant ancestor's code to be "01" or "07", and the parent's
    // index-6 code to be absent or not "50". The middle filter then needs either a block code
    // outside "15", "16", "17", "18" and "99" with index 9 absent or not "02", or a missing block
    // code with index 9 not "02". Example: ancestor "01", parent "10", block code "01", index 9
    // absent; the dates are then compared with Operators.ge. An ancestor code of "03" passes
    // without any date check.
    result = (BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.in(s20_G00_05_001, Arrays.asList("01", "07"))
        && (BuiltinFunctions.isAbsent(s21_G00_40_007) || Operators.neq(s21_G00_40_007, "50")))
            ? ((BuiltinFunctions.isPresent(s21_G00_60_001) && !Operators.in(s21_G00_60_001, Arrays.asList("15", "16", "17", "18", "99"))
                && (BuiltinFunctions.isAbsent(s21_G00_60_011) || Operators.neq(s21_G00_60_011, "02")))
                    || (BuiltinFunctions.isAbsent(s21_G00_60_001) && Operators.neq(s21_G00_60_011, "02")))
                        ? ((BuiltinFunctions.isPresent(s21_G00_60_002) && BuiltinFunctions.isPresent(s21_G00_40_001))
                            ? ((ExternalFunctions.notEmptyDate((s21_G00_60_002 == null) ? null : s21_G00_60_002)
                                && ExternalFunctions.notEmptyDate((s21_G00_40_001 == null) ? null : s21_G00_40_001)) ? Operators.ge(s21_G00_60_002, s21_G00_40_001) : true)
                            : true)
                        : true
            : true;
    // Any branch not reaching Operators.ge has already set result to true, so a failure here
    // always comes from the date comparison.
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (this.getSubject(context) == null) {
      // When the block has no date at index 1, a field with a null value is created from the
      // subject's qualified id and placed at the block's first line, so the failure still has a
      // location.
      final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
          new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, "Vous avez renseigné une date du dernier jour travaillé inférieure à la date de début du contrat. Ceci n'est pas admis.");
    } else {
      ruleResult = new RuleFailure(this, this.getSubject(context), context,
          "Vous avez renseigné une date du dernier jour travaillé inférieure à la date de début du contrat. Ceci n'est pas admis.");
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.60.002/CCH-13";
  }

  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException; the inputs of this rule are not listed here.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
