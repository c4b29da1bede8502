/*
 * Checks that a payment block's amount equals the sum of the amounts in its child component
 * blocks, within 0.001. The check applies only when the block's identifier is found in at least
 * one of three external reference lists and both amount sources are present. A negative child sum
 * instead requires the block amount to be zero. run gathers the child amounts, the block amount
 * and the identifier, and folds presence tests, list lookups and ExternalFunctions.sigma_external
 * into one boolean. A failure is blocking and is attached to the amount field, or to an empty one
 * placed at the block's first line.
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
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_20_005_CCH_12 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  public static final int ID = 102;
  public static final String MESSAGE =
      "Le montant du versement que vous avez renseigné n'est pas égal à la somme des montants renseignés dans la rubrique \"Montant versé - S21.G00.55.001\" dans les Composants de versement qui en dépendent. Ceci n'est pas autorisé pour les versements à destination d'un organisme de prévoyance. \nDans le cas où la somme des montants renseignés dans la rubrique \"Montant versé - S21.G00.55.001\" fait ressortir un montant négatif, le montant du versement renseigné doit être nul.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_20_005_CCH_12(StandardAccessor modelAccessor) {
    context = modelAccessor.getBlockDescription("S21.G00.20");
    subject = modelAccessor.getFieldDescription("S21.G00.20.005");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
    ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return ID;
  }

  public BlockDescription getContext() {
    return context;
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Reads the amount at field index 4. It returns null when the block is null or that slot is not
   * numeric; run relies on that null to pick the failure anchor.
   */
  private IMessageFieldNum getSubject(IMessageBlock context) {
    IMessageBlock _root = context;
    IMessageFieldNum s21_G00_20_005 = null;
    Stream<IMessageBlock> __s21_G00_20 = _root == null ? Stream.empty() : Stream.of(_root);
    Stream<IMessageFieldNum> _s21_G00_20_005 =
        __s21_G00_20.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast).filter(x -> x != null);
    s21_G00_20_005 = _s21_G00_20_005.findFirst().orElse(null);
    return s21_G00_20_005;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock _root = context;
    // getBlock(0) yields a collection of child blocks. flatMap merges it into one stream and drops
    // null entries, so an empty collection ends as an empty list below.
    Stream<IMessageBlock> ___S21_G00_55 =
        _root == null ? Stream.empty() : Stream.of(_root).map(b -> b.getBlock(0)).flatMap(Collection::stream)
            .filter(x -> x != null);
    Stream<IMessageFieldNum> _s21_G00_55_001 =
        ___S21_G00_55.map(b -> b.getField(0)).filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast).filter(x -> x != null);
    // The amounts are collected into a list because they are read twice, by isPresent and by
    // sigma_external. A stream could be consumed only once.
    Iterable<IMessageFieldNum> s21_G00_55_001 = _s21_G00_55_001.collect(Collectors.toList());
    Stream<IMessageBlock> __s21_G00_20 = _root == null ? Stream.empty() : Stream.of(_root);
    Stream<IMessageFieldNum> _s21_G00_20_005 =
        __s21_G00_20.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast).filter(x -> x != null);
    IMessageFieldNum s21_G00_20_005 = _s21_G00_20_005.findFirst().orElse(null);
    // A new stream over the same root, because the previous one was consumed by findFirst and
    // cannot be reused.
    Stream<IMessageBlock> __s21_G00_201 = _root == null ? Stream.empty() : Stream.of(_root);
    Stream<IMessageFieldAlphanum> _s21_G00_20_001 =
        __s21_G00_201.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(x -> x != null);
    IMessageFieldAlphanum s21_G00_20_001 = _s21_G00_20_001.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Three outcomes. If the child amounts or the block amount are absent, the rule passes. If the
    // identifier is in none of the three lists, it passes without summing. Otherwise the nested
    // test on the sum decides.
    result = (BuiltinFunctions.isPresent(s21_G00_55_001) && BuiltinFunctions.isPresent(s21_G00_20_005)) ? (!BuiltinFunctions
        .isInExternalRef(modelAccessor, "csv://NEODESP27-PREV-P27V01#1", s21_G00_20_001) && !BuiltinFunctions
        .isInExternalRef(modelAccessor, "csv://NEODESP27-ASSU-P27V01#1",
            s21_G00_20_001) && !BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-MUT-P27V01#1", s21_G00_20_001)) ? true : (Boolean) Operators
        .let(ExternalFunctions.sigma_external(s21_G00_55_001), new Function<BigDecimal, Boolean>() {
          @Override
          public Boolean apply(BigDecimal sigma_externalResult) {
            // && binds tighter than ||, so the tolerance applies only to a non-negative sum, and a
            // negative sum only demands a zero amount. Example: amount 100.00 passes with sum
            // 100.0005; sum 99.99 is below 99.999 and fails. Sum -5 passes only when the amount is
            // 0.
            if ((Operators.ge(sigma_externalResult, BigDecimal.valueOf(0L)) && (!Operators
                .le(s21_G00_20_005
                    .subtract(BigDecimal.valueOf(1L).divide(BigDecimal.valueOf(1000L))), sigma_externalResult) || !Operators
                .le(sigma_externalResult, s21_G00_20_005.add(BigDecimal.valueOf(1L).divide(BigDecimal.valueOf(1000L)))))) || Operators
                .lt(sigma_externalResult, BigDecimal.valueOf(0L)) && !Operators.eq((IMessageField) s21_G00_20_005, BigDecimal.valueOf(0.0))) {
              return false;
            } else {
              return true;
            }
          }
        }) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When the block has no amount field, the failure gets an empty amount field at the block's
      // first line instead.
      if (getSubject(context) == null) {
        IMessageField<?> subject =
            (IMessageField<?>) messageElementFactory
                .createMessageField(getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
      }
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.20.005/CCH-12";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
