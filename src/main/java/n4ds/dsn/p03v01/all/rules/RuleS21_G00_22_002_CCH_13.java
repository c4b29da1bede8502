/*
 * Checks one block against related blocks elsewhere in the message. If the block's alphanumeric
 * field at index 1 is present and is one of "CNIEG_COT_RS", "CNIEG_COT_POOL" or "CNIEG_COT_RDC",
 * then among the fields at index 18 gathered from the related blocks, Operators.some must accept
 * one equal to "147". run gathers those fields by going up to the block's parent, then through
 * child lists 6 and 2, and collects the result into a list. Every other value of field 1 passes. A
 * failure reports field 1 or, when that field object does not exist, a placeholder field on the
 * block's first line.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/*@rule(S21.G00.22.002/CCH-13,
 *  scope = (path S21.G00.11 ~> S21.G00.30 ~> S21.G00.40)
 * (
 *  S21.G00.22.002 = ("CNIEG_COT_RS","CNIEG_COT_POOL","CNIEG_COT_RDC") => (S21.G00.40.020 = ("147"))
 *  )@*/
public class RuleS21_G00_22_002_CCH_13 implements IRuleWithId,StructureConstants {
	/**
	 * Set to BLOCKING in the constructor and exposed by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Used only on the failure path, to build a placeholder for field 1 when the block has no such
     * field object.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric id for getUniqueId; getCode returns the textual code.
     */
    public static final int ID = 125;
	public static final String MESSAGE = "Vous avez déclaré une population au titre de laquelle est établi un bordereau de cotisation due à destination de la CNIEG sans avoir déclaré de salarié affilié au Régime spécial des industries électriques et gazières (S21.G00.40.020). Ceci n'est pas permis.";

    /**
     * Resolved from the accessor under "S21.G00.11", the id at the top of the path that run
     * follows; getDeepestAncestor returns it.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    
    /**
     * Descriptions are resolved once here; run only walks message data.
     */
    public RuleS21_G00_22_002_CCH_13(final StandardAccessor modelAccessor){
        this.context = modelAccessor.getBlockDescription("S21.G00.22");
        this.subject = modelAccessor.getFieldDescription("S21.G00.22.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");

        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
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
     * Returns the alphanumeric field at index 1, or null for a null block, an absent field or a
     * field of another type; run uses that null to choose the failure form.
     */
    private IMessageFieldAlphanum getSubject (final IMessageBlock context){
        final IMessageBlock root = context;
        IMessageFieldAlphanum s21_G00_22_002 = null;
            Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
            Stream<IMessageFieldAlphanum> s21_G00_22_002Stream = blockStream.map(v-> v.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_22_002 = s21_G00_22_002Stream.findFirst().orElse(null);

        return s21_G00_22_002;

    }

    /**
     * Line used to localize the placeholder field; only called when the rule fails.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock root = context;
        // Each lookup needs its own stream, because a Stream is single-use; this one reads field 1
        // of the block itself.
        Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
        Stream<IMessageFieldAlphanum> s21_G00_22_002Stream = blockStream.map(v-> v.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_22_002 = s21_G00_22_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream1 = root == null ? Stream.empty() : Stream.of(root);
        // Starts the second path from the block's parent; a null parent is filtered out, which
        // leaves nothing to collect.
        Stream<IMessageBlock> s21_G00_11Stream = blockStream1.map(v->((IMessageBlock) v).getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_30Stream = s21_G00_11Stream==null ? Stream.empty() : s21_G00_11Stream.map(v-> v.getBlock(6)).flatMap(e->e.stream()).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_40Stream = s21_G00_30Stream.map(v-> v.getBlock(2)).flatMap(e->e.stream()).filter(Objects::nonNull);
        // Only IMessageFieldAlphanum values at index 18 are kept, so fields of another type or
        // missing fields are not compared.
        Stream<IMessageFieldAlphanum> s21_G00_40_020Stream = s21_G00_40Stream.map(v-> v.getField(18)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        // Collected eagerly on every call, even when field 1 does not trigger the check, so the
        // traversal cost is paid for every block.
        Iterable<IMessageFieldAlphanum> s21_G00_40_020 = s21_G00_40_020Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
  
        Boolean result = false;
  // This reads as (present and in list) ? some(collected, equals "147") : true. Example: field 1 =
  // "CNIEG_COT_RS" with collected values "100" and "147" gives true; with only "100" it gives
  // false; field 1 = "OTHER" gives true without looking at the collection.
  result = BuiltinFunctions.isPresent(s21_G00_22_002) && Operators.in(s21_G00_22_002,Arrays.asList("CNIEG_COT_RS","CNIEG_COT_POOL","CNIEG_COT_RDC")) ? Operators.some(s21_G00_40_020,new Predicate<IMessageFieldAlphanum>(){
          @Override public boolean test(IMessageFieldAlphanum value){
              final boolean result = Operators.eq(value,"147");
              return result;
          }}): true;

  if (result) {
      ruleResult = IRule.SUCCESS;
  } else {
      // With no field object at index 1, a null-valued field is built from the subject description
      // at the block's first line; otherwise the existing field 1 is reported, even though the
      // missing value lies in the other blocks.
      if (getSubject(context)==null) {
      final IMessageField<?> subject = this.messageElementFactory.createMessageField(
              this.getSubject().getFullQualifiedId(), null,
              new SequentialLocalizer(getSubjectBestLineNumber(context)));
              ruleResult = new RuleFailure(this,subject,context,"Vous avez déclaré une population au titre de laquelle est établi un bordereau de cotisation due à destination de la CNIEG sans avoir déclaré de salarié affilié au Régime spécial des industries électriques et gazières (S21.G00.40.020). Ceci n'est pas permis.")  ;
      
  } else {
      ruleResult = new RuleFailure(this,this.getSubject(context),context,"Vous avez déclaré une population au titre de laquelle est établi un bordereau de cotisation due à destination de la CNIEG sans avoir déclaré de salarié affilié au Régime spécial des industries électriques et gazières (S21.G00.40.020). Ceci n'est pas permis.");
  }

      }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {return this.ruleCriticity;}

    @Override
    public String getCode() {
        // Code reported alongside the numeric ID 125.
        return "S21.G00.22.002/CCH-13";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor(){
      return this.deepestAncestor;
    }

    

}
