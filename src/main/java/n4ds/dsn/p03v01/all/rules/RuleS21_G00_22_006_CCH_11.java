/*
 * Checks that when an S21.G00.22 block carries a text value at index 5 together with dates at
 * indexes 2 and 3, both dates fall strictly before the date at index 4 of the block three parents
 * up. If any of the three block fields is absent or of another type, the check passes. `run`
 * evaluates the condition and returns success, or a blocking `RuleFailure` anchored on the index-5
 * field, or on a placeholder when that field is missing.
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

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class RuleS21_G00_22_006_CCH_11 implements IRuleWithId, StructureConstants {
   private final RuleCriticity ruleCriticity;
   private final BlockDescription context;
   private final FieldDescription subject;
   private final MessageElementFactory messageElementFactory;
   /**
    * Duplicated as the literal in `getUniqueId`; the two must stay equal.
    */
   public static final int ID = 130;
   /**
    * Repeated verbatim as literals in both failure branches of `run`.
    */
   public static final String MESSAGE = "Vous avez renseign\u00e9 un identifiant de CRM \u00e0 l'origine d'une r\u00e9gularisation dans un bloc dont la p\u00e9riode de rattachement n'est pas inf\u00e9rieure au mois principal d\u00e9clar\u00e9. Ceci n'est pas admis.";
   private final MessageElementDescription deepestAncestor;
   private final StandardAccessor modelAccessor;

   /**
    * Resolves the block, subject and ancestor descriptions once by string id; `run` reads values
    * by positional index.
    */
   public RuleS21_G00_22_006_CCH_11(StandardAccessor modelAccessor) {
      this.context = modelAccessor.getBlockDescription("S21.G00.22");
      this.subject = modelAccessor.getFieldDescription("S21.G00.22.006");
      this.messageElementFactory = new MessageElementFactory(modelAccessor);
      this.modelAccessor = modelAccessor;

      this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
      this.ruleCriticity = RuleCriticity.BLOCKING;
   }

   public int getUniqueId() {
      return 130;
   }

   public BlockDescription getContext() {
      return this.context;
   }

   public FieldDescription getSubject() {
      return this.subject;
   }

   /**
    * Returns index 5 of the block when it is an alphanumeric field, otherwise null; `run` uses
    * null to choose the synthesized-field branch.
    */
   private IMessageFieldAlphanum getSubject(IMessageBlock context) {
      IMessageBlock S21_G00_22 = context;
      Stream<IMessageBlock> blocks = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      Stream<IMessageFieldAlphanum> fields = blocks.map((block) -> {
         return block.getField(5);
      }).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      Optional<IMessageFieldAlphanum> firstField = fields.findFirst();
      IMessageFieldAlphanum crmId = null;
      crmId = (IMessageFieldAlphanum)firstField.orElse(crmId);
      return crmId;
   }

   /**
    * Assumes a non-null `context`; used only when the subject field has to be synthesized.
    */
   private int getSubjectBestLineNumber(IMessageBlock context) {
      return context.getFirstLine();
   }

   @Override
   public IRuleResult run(IMessageBlock context) {
      IMessageBlock S21_G00_22 = context;
      IMessageBlock S10_G00_00 = S21_G00_22;
      // Read here separately from `getSubject(context)` but with the same index and type filter,
      // so the two always agree.
      Stream<IMessageBlock> crmContextStream = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      Stream<IMessageFieldAlphanum> crmIdStream = crmContextStream.map((b) -> {
         return b.getField(5);
      }).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      IMessageFieldAlphanum crmId = crmIdStream.findFirst().orElse(null);
      // Index 2 is the first of the two dates compared with the declared month.
      Stream<IMessageBlock> startContextStream = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      Stream<IMessageFieldDate> startDateStream = startContextStream.map((b) -> {
         return b.getField(2);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      IMessageFieldDate startDate = startDateStream.findFirst().orElse(null);
      // Index 3 is the second compared date.
      Stream<IMessageBlock> periodContextStream = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      Stream<IMessageFieldDate> periodDateStream = periodContextStream.map((b) -> {
         return b.getField(3);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      IMessageFieldDate periodDate = periodDateStream.findFirst().orElse(null);
      // Declared month, three levels up (S21.G00.11 -> S21.G00.06 -> S20.G00.05)
      Stream<IMessageBlock> monthContextStream = S21_G00_22 == null ? Stream.empty() : Stream.of(S21_G00_22);
      // Null parents are filtered at each level, so a missing ancestor leaves `declaredMonth`
      // null.
      Stream<IMessageBlock> establishmentStream = monthContextStream.map((b) -> {
         return b.getParent();
      }).filter(Objects::nonNull);
      Stream<IMessageBlock> companyStream = establishmentStream.map((b) -> {
         return b.getParent();
      }).filter(Objects::nonNull);
      Stream<IMessageBlock> headerStream = companyStream.map((b) -> {
         return b.getParent();
      }).filter(Objects::nonNull);
      Stream<IMessageFieldDate> declaredMonthStream = headerStream.map((b) -> {
         return b.getField(4);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      IMessageFieldDate declaredMonth = declaredMonthStream.findFirst().orElse(null);
      IRuleResult ruleResult = null;
      Boolean result = false;
      // The check is skipped when the index-5 value, start date or period date is absent, so a
      // block without the identifier always passes. Otherwise both comparisons are strict.
      // Example: with the declared month M, a start and period both in the month before M pass,
      // but a period date equal to M fails, even if the start date is earlier.
      result = !BuiltinFunctions.isPresent(crmId) || !BuiltinFunctions.isPresent(startDate) || !BuiltinFunctions.isPresent(periodDate) || Operators.lt((IMessageField)startDate, (IMessageField)declaredMonth) && Operators.lt((IMessageField)periodDate, (IMessageField)declaredMonth);
      // Every skipped or satisfied case returns the shared success result.
      if (result) {
         ruleResult = IRule.SUCCESS;
      } else if (this.getSubject(context) == null) {
         IMessageField<?> subject = (IMessageField)this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
         ruleResult = new RuleFailure((IRule)this, (IMessageField)subject, context, "Vous avez renseign\u00e9 un identifiant de CRM \u00e0 l'origine d'une r\u00e9gularisation dans un bloc dont la p\u00e9riode de rattachement n'est pas inf\u00e9rieure au mois principal d\u00e9clar\u00e9. Ceci n'est pas admis.");
      } else {
         // Usual failure path, anchored on the index-5 field itself.
         ruleResult = new RuleFailure(this, (IMessageField)this.getSubject(context), context, "Vous avez renseign\u00e9 un identifiant de CRM \u00e0 l'origine d'une r\u00e9gularisation dans un bloc dont la p\u00e9riode de rattachement n'est pas inf\u00e9rieure au mois principal d\u00e9clar\u00e9. Ceci n'est pas admis.");
      }

      return ruleResult;
   }

   /**
    * Fixed to `BLOCKING` in the constructor.
    */
   public RuleCriticity getCriticity() {
      return this.ruleCriticity;
   }

   @Override
   public String getCode() {
      // The rule code is a literal, separate from the field id used for `subject`.
      return "S21.G00.22.006/CCH-11";
   }

   public List<FieldDescription> getUsedData() {
      // Throws unconditionally; callers must not query this rule for its used data.
      throw new UnsupportedOperationException("shouldn't be used");
   }

   public MessageElementDescription getDeepestAncestor() {
      // Returns the description resolved from "S20.G00.05" in the constructor.
      return this.deepestAncestor;
   }
}
