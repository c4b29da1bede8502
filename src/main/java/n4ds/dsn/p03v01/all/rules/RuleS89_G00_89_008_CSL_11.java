/*
 * Checks that the S89.G00.89 block's field at index 7 (S89.G00.89.008), when present, starts with
 * "1" or "2". Only the block itself is read, so no parent or child navigation is involved. The
 * constructor resolves the descriptions once. run returns IRule.SUCCESS or a BLOCKING RuleFailure
 * attached to the real field, or to a placeholder for it located at the block's first line.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_89_008_CSL_11 implements IRuleWithId, StructureConstants {
   private final RuleCriticity ruleCriticity;

   private final BlockDescription context;

   private final FieldDescription subject;

   private final MessageElementFactory messageElementFactory;

   public static final int ID = 624;

   /**
    * run passes its own copy of this literal to RuleFailure, so changing this constant alone does
    * not change the reported message.
    */
   public static final String MESSAGE = "Le NTT que vous avez renseigné ne commence pas par un \"1\" ou un \"2\". Ceci n\'est pas admis." ;

   private final MessageElementDescription deepestAncestor;

   private final StandardAccessor modelAccessor;

   public RuleS89_G00_89_008_CSL_11(StandardAccessor modelAccessor) {
      this.context = modelAccessor.getBlockDescription("S89.G00.89");
      this.subject = modelAccessor.getFieldDescription("S89.G00.89.008");
      this.messageElementFactory = new MessageElementFactory(modelAccessor);
      this.modelAccessor = modelAccessor;
      // Unlike the two neighbouring rules, the deepest ancestor here is the checked block's own
      // identifier, because this rule reads nothing outside the block.
      this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.89");
      this.ruleCriticity = RuleCriticity.BLOCKING;
   }

   @Override
   public int getUniqueId() {
      return ID;
   }

   @Override
   public BlockDescription getContext() {
      return context;
   }

   @Override
   public FieldDescription getSubject() {
      return subject;
   }

   /**
    * Returns the block's alphanumeric index-7 field, or null for a null block or a field of
    * another type. run uses the null to decide whether a placeholder subject must be built.
    */
   private IMessageFieldAlphanum getSubject(IMessageBlock context) {
      IMessageFieldAlphanum s89_G00_89_008 = null;
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      Stream<IMessageFieldAlphanum> s89_G00_89_008Stream = blockStream.map(b -> b.getField(7))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
      s89_G00_89_008 = s89_G00_89_008Stream.findFirst().orElse(null);
      return s89_G00_89_008;
   }

   /**
    * Supplies the location of a placeholder subject, which has no line of its own.
    */
   private int getSubjectBestLineNumber(IMessageBlock context) {
      return context.getFirstLine();
   }

   @Override
   public IRuleResult run(IMessageBlock context) {
      IMessageBlock root = context;
      // A fresh single-element stream over context, or an empty one for a null context, feeds the
      // subject lookup; findFirst then consumes it.
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      Stream<IMessageFieldAlphanum> s89_G00_89_008Stream = blockStream.map(b -> b.getField(7))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
      IMessageFieldAlphanum s89_G00_89_008 = s89_G00_89_008Stream.findFirst().orElse(null);
      IRuleResult ruleResult = null;
      Boolean result = Boolean.valueOf(false);
      // An absent subject passes. Otherwise the slice with start 1 and length 1, the first
      // character, must be in the list: "123..." and "2..." pass, while "3..." or "A..." fail.
      result = BuiltinFunctions.isPresent(s89_G00_89_008)
            ? Operators.in(BuiltinFunctions.substring(s89_G00_89_008 == null ? null : s89_G00_89_008, BigDecimal.valueOf(1L), BigDecimal.valueOf(1L)), Arrays.asList(new String[] { "1", "2" }))
            : true;
      if (result) {
         ruleResult = IRule.SUCCESS;
      } else {
         // Without a readable field, a null-valued field of the subject's description is built at
         // the block's first line so the failure is still positioned.
         if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "Le NTT que vous avez renseigné ne commence pas par un \"1\" ou un \"2\". Ceci n\'est pas admis.");
         } else {
            ruleResult = new RuleFailure(this, getSubject(context), context, "Le NTT que vous avez renseigné ne commence pas par un \"1\" ou un \"2\". Ceci n\'est pas admis.");
         }
      }
      return ruleResult;
   }

   @Override
   public RuleCriticity getCriticity() {
      return ruleCriticity;
   }
   
   @Override
   public String getCode() {
      return "S89.G00.89.008/CSL-11";
   }

   @Override
   public List<FieldDescription> getUsedData() {
      throw new UnsupportedOperationException("shouldn't be used");
   }

   @Override
   public MessageElementDescription getDeepestAncestor() {
      return deepestAncestor;
   }
}
