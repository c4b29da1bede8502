/*
 * Checks one S89.G00.89 block. When the block's field at index 7 (S89.G00.89.008) is present, a
 * 9-character slice of it must equal field 0 of a child block under the block's parent (named
 * S21.G00.06 here). The constructor resolves the block and field descriptions once, and the
 * getters hand them to the engine. run reads the values through fresh streams and returns
 * IRule.SUCCESS or a BLOCKING RuleFailure. The failure is attached to the subject field, or to a
 * placeholder for it when the field is missing.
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
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_89_008_CCH_12 implements IRuleWithId, StructureConstants {
   private final RuleCriticity ruleCriticity;

   private final BlockDescription context;

   private final FieldDescription subject;

   private final MessageElementFactory messageElementFactory;

   public static final int ID = 622;

   /**
    * run passes its own literal copy of this text to RuleFailure, so editing this constant alone
    * does not change the reported message.
    */
   public static final String MESSAGE = "Le NTT que vous avez renseigné n\'est pas égal à la valeur déclarée dans la rubrique \"SIREN - S21.G00.06.001\" de la 2ème à la 10ème position. Ceci n\'est pas admis." ;

   private final MessageElementDescription deepestAncestor;

   private final StandardAccessor modelAccessor;

   /**
    * Resolves every description by identifier once, so run performs no model lookups per block;
    * the deepest ancestor is recorded as S20.G00.05.
    */
   public RuleS89_G00_89_008_CCH_12(StandardAccessor modelAccessor) {
      this.context = modelAccessor.getBlockDescription("S89.G00.89");
      this.subject = modelAccessor.getFieldDescription("S89.G00.89.008");
      this.messageElementFactory = new MessageElementFactory(modelAccessor);
      this.modelAccessor = modelAccessor;
      this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
    * Reads the same index-7 field as run and returns null when the block is null or that field is
    * not alphanumeric. run relies on that null to decide whether a placeholder subject is needed.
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
    * A placeholder subject has no position of its own, so it borrows the first line of the checked
    * block.
    */
   private int getSubjectBestLineNumber(IMessageBlock context) {
      return context.getFirstLine();
   }

   @Override
   public IRuleResult run(IMessageBlock context) {
      IMessageBlock root = context;
      // A Java stream can be consumed only once, so each lookup starts from a new single-element
      // stream over context, or an empty one when context is null.
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      Stream<IMessageFieldAlphanum> s89_G00_89_008Stream = blockStream.map(b -> b.getField(7))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
      IMessageFieldAlphanum s89_G00_89_008 = s89_G00_89_008Stream.findFirst().orElse(null);
      // The first stream was already consumed by findFirst, so the walk toward the parent needs a
      // new one.
      Stream<IMessageBlock> blockStream1 = context == null ? Stream.empty() : Stream.of(context);
      // Goes up to the parent, then flattens the parent's child blocks at index 3. If several
      // exist, findFirst keeps only the first whose field 0 is alphanumeric, so later blocks are
      // never compared.
      Stream<IMessageBlock> _s20_G00_05Stream = blockStream1.map(b -> b.getParent())
            .filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
      Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream.map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
      IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
      IRuleResult ruleResult = null;
      Boolean result = Boolean.valueOf(false);
      // An absent subject passes. Otherwise the subject is sliced with start 2 and length 9, which
      // the message describes as the 2nd to 10th positions. For "X123456789", that slice is
      // "123456789", and it is compared with the SIREN field.
      result = BuiltinFunctions.isPresent(s89_G00_89_008)
            ? Operators.eq(BuiltinFunctions.substring(s89_G00_89_008 == null ? null : s89_G00_89_008, BigDecimal.valueOf(2L), BigDecimal.valueOf(9L)), (IMessageField) s21_G00_06_001)
            : true;
      if (result) {
         ruleResult = IRule.SUCCESS;
      } else {
         // With no real field to blame, a null-valued field is built from the subject's
         // description and located at the block's first line, so the failure still carries a
         // position.
         if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "Le NTT que vous avez renseigné n\'est pas égal à la valeur déclarée dans la rubrique \"SIREN - S21.G00.06.001\" de la 2ème à la 10ème position. Ceci n\'est pas admis.");
         } else {
            ruleResult = new RuleFailure(this, getSubject(context), context, "Le NTT que vous avez renseigné n\'est pas égal à la valeur déclarée dans la rubrique \"SIREN - S21.G00.06.001\" de la 2ème à la 10ème position. Ceci n\'est pas admis.");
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
      return "S89.G00.89.008/CCH-12";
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
