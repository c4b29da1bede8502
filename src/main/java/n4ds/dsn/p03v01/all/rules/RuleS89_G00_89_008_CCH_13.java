/*
 * Checks one S89.G00.89 block. When the block's field at index 7 (S89.G00.89.008) is present, it
 * must equal at least one value gathered from a nested path. That path goes from the block's
 * parent through the child blocks at index 3, then index 1, then index 6, and reads field 19 of
 * each (S21.G00.30.020). The constructor resolves the descriptions once. run collects every
 * candidate value into a list and tests them with Operators.some. It then returns IRule.SUCCESS or
 * a BLOCKING RuleFailure tied to the subject field, or to a placeholder for it.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS89_G00_89_008_CCH_13 implements IRuleWithId, StructureConstants {
   private final RuleCriticity ruleCriticity;

   private final BlockDescription context;

   private final FieldDescription subject;

   private final MessageElementFactory messageElementFactory;

   public static final int ID = 623;

   /**
    * run passes its own literal copy of this text to RuleFailure, so changing this constant alone
    * leaves the reported message unchanged.
    */
   public static final String MESSAGE = "Vous avez renseigné un Numéro technique temporaire différent de celui déclaré dans la rubrique \"Numéro technique temporaire - S21.G00.30.020\".Cette rubrique, si elle est renseignée, doit être valorisée à l\'identique de la rubrique  \"Numéro technique temporaire - S21.G00.30.020\" de l\'individu concerné." ;

   private final MessageElementDescription deepestAncestor;

   private final StandardAccessor modelAccessor;

   /**
    * Looks up the context block, subject field and deepest ancestor (S20.G00.05) by identifier
    * once per rule instance rather than per validated block.
    */
   public RuleS89_G00_89_008_CCH_13(StandardAccessor modelAccessor) {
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
    * Overloads the public getSubject(): this one reads the actual index-7 field from a block, or
    * returns null when the block is null or the field is not alphanumeric. run uses the null to
    * choose between the real field and a placeholder.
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
    * Used only for the placeholder subject, which has no line of its own, so the block's first
    * line stands in as its location.
    */
   private int getSubjectBestLineNumber(IMessageBlock context) {
      return context.getFirstLine();
   }

   @Override
   public IRuleResult run(IMessageBlock context) {
      IMessageBlock root = context;
      // Each stream is single-use, so the subject lookup and the parent walk each start from their
      // own stream over context, or an empty stream for a null context.
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      Stream<IMessageFieldAlphanum> s89_G00_89_008Stream = blockStream.map(b -> b.getField(7))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
      IMessageFieldAlphanum s89_G00_89_008 = s89_G00_89_008Stream.findFirst().orElse(null);
      Stream<IMessageBlock> blockStream1 = context == null ? Stream.empty() : Stream.of(context);
      Stream<IMessageBlock> _s20_G00_05Stream = blockStream1.map(b -> b.getParent())
            .filter(Objects::nonNull);
      // Each step flattens a collection of child blocks, so the path fans out. For example, two
      // S21.G00.06 blocks that each hold two S21.G00.11 blocks, each holding one S21.G00.30 block,
      // yield up to four candidate values.
      Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(b -> b.getBlock(6))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
      Stream<IMessageFieldAlphanum> s21_G00_30_020Stream = _s21_G00_30Stream.map(b -> b.getField(19))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
      // Unlike the SIREN rule, no candidate is dropped by findFirst: all gathered values are kept
      // for the comparison.
      Iterable<IMessageFieldAlphanum> s21_G00_30_020 = s21_G00_30_020Stream.collect(Collectors.toList());
      IRuleResult ruleResult = null;
      Boolean result = Boolean.valueOf(false);
      // An absent subject passes. Otherwise one match is enough: for candidates "A" and "B" and a
      // subject of "B", some returns true and the rule succeeds, whereas a subject of "C" fails.
      result = BuiltinFunctions.isPresent(s89_G00_89_008)
            ? Operators.some(s21_G00_30_020, new Predicate<IMessageFieldAlphanum>() {
               @Override
               public boolean test(IMessageFieldAlphanum element) {
                  // The anonymous class can read s89_G00_89_008 only because that local is never
                  // reassigned after it is set; reassigning it would stop this from compiling.
                  boolean result = Operators.eq((IMessageField) element, (IMessageField) s89_G00_89_008);
                  return result;
               }
            })
            : true;
      if (result) {
         ruleResult = IRule.SUCCESS;
      } else {
         // When the subject cannot be read from the block, a null-valued field of the subject's
         // description is created at the block's first line so the failure still has a location.
         if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "Vous avez renseigné un Numéro technique temporaire différent de celui déclaré dans la rubrique \"Numéro technique temporaire - S21.G00.30.020\".Cette rubrique, si elle est renseignée, doit être valorisée à l\'identique de la rubrique  \"Numéro technique temporaire - S21.G00.30.020\" de l\'individu concerné.");
         } else {
            ruleResult = new RuleFailure(this, getSubject(context), context, "Vous avez renseigné un Numéro technique temporaire différent de celui déclaré dans la rubrique \"Numéro technique temporaire - S21.G00.30.020\".Cette rubrique, si elle est renseignée, doit être valorisée à l\'identique de la rubrique  \"Numéro technique temporaire - S21.G00.30.020\" de l\'individu concerné.");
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
      return "S89.G00.89.008/CCH-13";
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
