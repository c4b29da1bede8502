/*
 * Checks that an S21.G00.22 block's numeric amount (field 4) is zero or more, but only under one
 * set of conditions. The declaration type (field 1 of the block three parents up) must not be "02"
 * or "05". The block must have payment blocks. Every payment block must have a payment date no
 * later than the block's period date (field 3). Field 0 followed by "URS" must be found in an
 * external CSV reference. In every other case `run` reports success; otherwise it returns a
 * blocking `RuleFailure` anchored on the amount field, or on a placeholder field when the amount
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * One instance serves many blocks: all fields are set once in the constructor, and `run` keeps its
 * per-block values in local variables only.
 */
public class RuleS21_G00_22_005_CCH_11 implements IRuleWithId, StructureConstants {
   private final RuleCriticity ruleCriticity;
   private final BlockDescription context;
   private final FieldDescription subject;
   private final MessageElementFactory messageElementFactory;
   /**
    * Duplicated as the literal returned by `getUniqueId`, so both must change together.
    */
   public static final int ID = 129;
   /**
    * The same text is repeated as literals in both failure branches of `run`, so an edit here must
    * be copied there to change what users see.
    */
   public static final String MESSAGE = "Votre d\u00e9claration porte un bordereau de cotisations pour la paie courante dont le montant de cotisations dues est n\u00e9gatif alors que le \u00abType de la d\u00e9claration - S20.G00.05.002 \u00bb n\u2019est ni valoris\u00e9 \u00e0 \u00ab 02 - d\u00e9claration normale sans individu \u00bb ni \u00e0 \u00ab 05 - annule et remplace sans individu \u00bb. Pour la paie courante et dans le cas d'un bordereau relatif \u00e0 une caisse Urssaf, ce montant doit \u00eatre nul ou sup\u00e9rieur \u00e0 0.";
   /**
    * Resolved with `getFieldDescription` on the id "S20.G00.05" and exposed unchanged through
    * `getDeepestAncestor`.
    */
   private final MessageElementDescription deepestAncestor;
   private final StandardAccessor modelAccessor;

   /**
    * Every description is looked up by string id once, here; `run` itself reads fields by
    * positional index instead.
    */
   public RuleS21_G00_22_005_CCH_11(StandardAccessor modelAccessor) {
      this.context = modelAccessor.getBlockDescription("S21.G00.22");
      this.subject = modelAccessor.getFieldDescription("S21.G00.22.005");
      this.messageElementFactory = new MessageElementFactory(modelAccessor);
      this.modelAccessor = modelAccessor;

      this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
      this.ruleCriticity = RuleCriticity.BLOCKING;
   }

   public int getUniqueId() {
      return 129;
   }

   public BlockDescription getContext() {
      return this.context;
   }

   public FieldDescription getSubject() {
      return this.subject;
   }

   /**
    * Returns the block's field at index 4 when it is a numeric field, and null when the block is
    * null or that field is absent or of another type. `run` uses a null result to decide whether
    * the failure needs a synthesized field.
    */
   private IMessageFieldNum getSubject(IMessageBlock context) {
      IMessageBlock S21_G00_22 = context;
      Stream<IMessageBlock> blocks = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      Stream<IMessageFieldNum> fields = blocks.map((block) -> {
         return block.getField(4);
      }).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
      Optional<IMessageFieldNum> firstField = fields.findFirst();
      IMessageFieldNum amount = null;
      amount = (IMessageFieldNum)firstField.orElse(amount);
      return amount;
   }

   /**
    * Used only to place a synthesized subject field; it assumes `context` is non-null.
    */
   private int getSubjectBestLineNumber(IMessageBlock context) {
      return context.getFirstLine();
   }

   /**
    * Reads index 0 of a payment block as a date field. A null block, a missing field or a non-date
    * field all yield null, which the predicate in `run` treats as a failed condition.
    */
   private IMessageFieldDate paymentDateFrom(IMessageBlock block) {
      Stream<IMessageBlock> blocks = block == null ? Stream.empty() : Stream.of(block);
      Stream<IMessageFieldDate> fields = blocks.map((_block) -> {
         return _block.getField(0);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      Optional<IMessageFieldDate> firstField = fields.findFirst();
      IMessageFieldDate paymentDate = null;
      paymentDate = (IMessageFieldDate)firstField.orElse(paymentDate);
      return paymentDate;
   }

   @Override
   public IRuleResult run(IMessageBlock context) {
      IMessageBlock S21_G00_22 = context;
      IMessageBlock S10_G00_00 = S21_G00_22;
      // Declaration type, three levels up (S21.G00.11 -> S21.G00.06 -> S20.G00.05)
      Stream<IMessageBlock> declarationStream = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      // Each `getParent` step drops nulls, so if any ancestor is missing the stream empties and
      // `declarationType` ends up null.
      Stream<IMessageBlock> establishmentStream = declarationStream.map((block) -> {
         return block.getParent();
      }).filter(Objects::nonNull);
      Stream<IMessageBlock> companyStream = establishmentStream.map((block) -> {
         return block.getParent();
      }).filter(Objects::nonNull);
      Stream<IMessageBlock> headerStream = companyStream.map((block) -> {
         return block.getParent();
      }).filter(Objects::nonNull);
      Stream<IMessageFieldAlphanum> declarationTypeStream = headerStream.map((block) -> {
         return block.getField(1);
      }).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      IMessageFieldAlphanum declarationType = declarationTypeStream.findFirst().orElse(null);
      // Payment blocks are found by going to the parent block, taking its child blocks at index 6,
      // then each of those children's blocks at index 3, flattened into one list. For example, a
      // parent with two index-6 children holding one and two index-3 blocks gives three payment
      // blocks.
      Stream<IMessageBlock> paymentContextStream = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      Stream<IMessageBlock> paymentParentStream = paymentContextStream.map((b) -> {
         return b.getParent();
      }).filter(Objects::nonNull);
      Stream<IMessageBlock> paymentOwnerStream = paymentParentStream == null ? Stream.empty() : paymentParentStream.map((b) -> {
         return b.getBlock(6);
      }).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageBlock> paymentBlockStream = paymentOwnerStream.map((b) -> {
         return b.getBlock(3);
      }).flatMap(Collection::stream).filter(Objects::nonNull);
      // Collected into a list because `isPresent` and `every` below both iterate it, and a stream
      // could be consumed only once.
      Iterable<IMessageBlock> paymentBlocks = paymentBlockStream.collect(Collectors.toList());
      Stream<IMessageBlock> dateContextStream = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      Stream<IMessageBlock> dateParentStream = dateContextStream.map((b) -> {
         return b.getParent();
      }).filter(Objects::nonNull);
      Stream<IMessageBlock> dateOwnerStream = dateParentStream == null ? Stream.empty() : dateParentStream.map((b) -> {
         return b.getBlock(6);
      }).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageBlock> datePaymentBlockStream = dateOwnerStream.map((b) -> {
         return b.getBlock(3);
      }).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageFieldDate> paymentDateStream = datePaymentBlockStream.map((b) -> {
         return b.getField(0);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      Iterable<IMessageFieldDate> paymentDates = paymentDateStream.collect(Collectors.toList());
      // Index 3 of the current block is the date each payment date is compared against.
      Stream<IMessageBlock> periodContextStream = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      Stream<IMessageFieldDate> periodDateStream = periodContextStream.map((b) -> {
         return b.getField(3);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      IMessageFieldDate periodDate = periodDateStream.findFirst().orElse(null);
      // Index 0 of the current block is read as text; below it is suffixed with "URS" to build the
      // key looked up in the external reference.
      Stream<IMessageBlock> organismContextStream = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      Stream<IMessageFieldAlphanum> organismStream = organismContextStream.map((b) -> {
         return b.getField(0);
      }).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      IMessageFieldAlphanum organism = organismStream.findFirst().orElse(null);
      // Same lookup as `getSubject(context)`: index 4, numeric, or null.
      Stream<IMessageBlock> amountContextStream = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      Stream<IMessageFieldNum> amountStream = amountContextStream.map((b) -> {
         return b.getField(4);
      }).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
      IMessageFieldNum amount = amountStream.findFirst().orElse(null);
      IRuleResult ruleResult = null;
      Boolean result = false;
      // This is a nested conditional that defaults to true. The sign check `ge(amount, 0)` runs
      // only if the type is not "02"/"05", payment blocks exist, every payment date is on or
      // before `periodDate`, and the organism key is in the external reference. Example: type
      // "01", one payment dated before the period date, a listed organism and amount -5 give false
      // (failure), while amount 0 gives true. Type "02" gives true whatever the amount.
      result = !Operators.in((IMessageField)declarationType, Arrays.asList(new String[]{"02", "05"})) && BuiltinFunctions.isPresent(paymentBlocks) ? Operators.every(paymentBlocks, new Predicate<IMessageBlock>() {
         @Override
         public boolean test(IMessageBlock paymentBlock) {
            // A payment block with no date field makes `every` false, which skips the amount check
            // entirely instead of failing the rule.
            boolean result = BuiltinFunctions.isPresent(RuleS21_G00_22_005_CCH_11.this.paymentDateFrom(paymentBlock)) && Operators.le((IMessageField)RuleS21_G00_22_005_CCH_11.this.paymentDateFrom(paymentBlock), (IMessageField)periodDate);
            return result;
         }
      }) && ExternalFunctions.isInExternalRefConcat("csv://NEODESP27-IVO-P27V01#1", "csv://NEODESP27-IVO-P27V01#3", BuiltinFunctions.concat(organism == null ? null : organism, "URS")) ? Operators.ge((IMessageField)amount, BigDecimal.valueOf(0L)) : true : true;
      // Any true outcome, including every skipped-check case, is a plain success.
      if (result) {
         ruleResult = IRule.SUCCESS;
      } else if (this.getSubject(context) == null) {
         IMessageField<?> subject = (IMessageField)this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
         ruleResult = new RuleFailure((IRule)this, (IMessageField)subject, context, "Votre d\u00e9claration porte un bordereau de cotisations pour la paie courante dont le montant de cotisations dues est n\u00e9gatif alors que le \u00abType de la d\u00e9claration - S20.G00.05.002 \u00bb n\u2019est ni valoris\u00e9 \u00e0 \u00ab 02 - d\u00e9claration normale sans individu \u00bb ni \u00e0 \u00ab 05 - annule et remplace sans individu \u00bb. Pour la paie courante et dans le cas d'un bordereau relatif \u00e0 une caisse Urssaf, ce montant doit \u00eatre nul ou sup\u00e9rieur \u00e0 0.");
      } else {
         // Normal failure case, anchored on the existing amount field.
         ruleResult = new RuleFailure(this, (IMessageField)this.getSubject(context), context, "Votre d\u00e9claration porte un bordereau de cotisations pour la paie courante dont le montant de cotisations dues est n\u00e9gatif alors que le \u00abType de la d\u00e9claration - S20.G00.05.002 \u00bb n\u2019est ni valoris\u00e9 \u00e0 \u00ab 02 - d\u00e9claration normale sans individu \u00bb ni \u00e0 \u00ab 05 - annule et remplace sans individu \u00bb. Pour la paie courante et dans le cas d'un bordereau relatif \u00e0 une caisse Urssaf, ce montant doit \u00eatre nul ou sup\u00e9rieur \u00e0 0.");
      }

      return ruleResult;
   }

   /**
    * Always `BLOCKING`, fixed in the constructor.
    */
   public RuleCriticity getCriticity() {
      return this.ruleCriticity;
   }

   @Override
   public String getCode() {
      // Returned as a literal, independent of the description ids looked up in the constructor.
      return "S21.G00.22.005/CCH-11";
   }

   /**
    * Throws on every call, so callers must not rely on this rule listing its data.
    */
   public List<FieldDescription> getUsedData() {
      throw new UnsupportedOperationException("shouldn't be used");
   }

   /**
    * Returns the description resolved in the constructor.
    */
   public MessageElementDescription getDeepestAncestor() {
      return this.deepestAncestor;
   }
}
