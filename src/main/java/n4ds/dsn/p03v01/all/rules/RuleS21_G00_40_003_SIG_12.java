/*
 * Checks one S21.G00.40 block against a non-blocking rule. The first fields of the nested blocks
 * from getBlock(7) are collected and passed to Operators.some with a predicate that matches
 * "IRCANTEC" or "CRPNPAC". When that holds, the block's index-2 field must be one of "04", "98" or
 * "99"; otherwise the check passes. On failure, run attaches MESSAGE to the index-2 field, or to a
 * null-valued field created at the block's first line when that field is missing.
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
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_40_003_SIG_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity; 
    private final BlockDescription context; 
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 184;
    /**
     * Failure text sent with every RuleFailure from run; it names the accepted codes "04", "98"
     * and "99" and the two affiliations, so it must stay in step with the condition in run.
     */
    public static final java.lang.String MESSAGE = "Vous avez renseigné une valeur différente de \"04 - non cadre\", \"98 - retraite complémentaire ne définissant pas de statut cadre ou non-cadre\" ou \"99 - pas de retraite complémentaire\" (ce dernier cas concerne les fonctionnaires) alors que le salarié est affilié à l'IRCANTEC ou la CRPNPAC. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Same descriptor lookups as a blocking rule, but the criticity is fixed to NOT_BLOCKING, and
     * getCriticity reports that level for every failure.
     */
    public RuleS21_G00_40_003_SIG_12(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }
    
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns index 2 only when it is an IMessageFieldAlphanum; a null block, a missing field or a
     * field of another type gives null, which triggers the placeholder path in run.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    	IMessageBlock ctxt = context;
    
    	IMessageFieldAlphanum s21_G00_40_003 = null;

    	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    	Stream<IMessageFieldAlphanum> s21_G00_40_003Stream = ctxtStream
    	 .map(b -> b.getField(2))
    	 .filter(IMessageFieldAlphanum.class::isInstance)
    	 .map(IMessageFieldAlphanum.class::cast)
    	 .filter(f -> f != null);

    	s21_G00_40_003 = s21_G00_40_003Stream.findFirst().orElse(null);

    	return s21_G00_40_003;
    }

    /**
     * Line used to localize a placeholder subject; it dereferences context, so it needs a non-null
     * block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
    	IRuleResult ruleResult = null;

        Boolean result = false;
    		IMessageBlock ctxt = context;

    		IMessageBlock rootBlock = ctxt;

    		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    		// Nested blocks are gathered first and then reduced to their first field; blocks whose
    		// first field is missing or not alphanumeric add nothing to the collected list.
    		Stream<IMessageBlock> s21_G00_71BlocksStream = ctxtStream == null ? Stream.empty() : ctxtStream
    		 .map(e -> e.getBlock(7))
    		 .flatMap(Collection::stream)
    		 .filter(b -> b != null);

    		Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = s21_G00_71BlocksStream
    		 .map(b -> b.getField(0))
    		 .filter(IMessageFieldAlphanum.class::isInstance)
    		 .map(IMessageFieldAlphanum.class::cast)
    		 .filter(f -> f != null);

    		Iterable<IMessageFieldAlphanum> s21_G00_71_002 = s21_G00_71_002Stream.collect(Collectors.toList());

    		// A second stream over the block is needed because the first one was already consumed
    		// by the nested-block pipeline.
    		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    		Stream<IMessageFieldAlphanum> s21_G00_40_003Stream = ctxtStream1
    		 .map(b -> b.getField(2))
    		 .filter(IMessageFieldAlphanum.class::isInstance)
    		 .map(IMessageFieldAlphanum.class::cast)
    		 .filter(f -> f != null);

    		IMessageFieldAlphanum s21_G00_40_003 = s21_G00_40_003Stream.findFirst().orElse(null);

    		ruleResult = null;

    		result = false;

    		// The affiliation test picks the case, and only then is the index-2 value tested.
    		// Example: when the collected fields contain "IRCANTEC", index 2 = "01" fails and
    		// index 2 = "98" passes. When no collected field holds either code, the ": true"
    		// branch passes regardless of index 2.
    		result = Operators.some(s21_G00_71_002, new Predicate<IMessageFieldAlphanum>() {
    		 @Override
    		 public boolean test(final IMessageFieldAlphanum field) {
    			 boolean result = Operators.in(field, Arrays.asList("IRCANTEC", "CRPNPAC"));
    			 return result;
    		 }
    		}) ? Operators.in(s21_G00_40_003, Arrays.asList("04", "98", "99")) : true
    		;
    		if (result) {
    			ruleResult = IRule.SUCCESS;
    		} else {
    			// A missing index-2 field is replaced by a null-valued field built from the
    			// subject descriptor and placed at the block's first line, so the failure can
    			// still point at a line.
    			if (this.getSubject(context) == null) {
    				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
    				ruleResult = new RuleFailure(this, (IMessageField<? extends Object>) subject, context, MESSAGE);
    			} else {
    			  ruleResult = new RuleFailure(this, (IMessageField<? extends Object>) getSubject(context), context, MESSAGE);
    			}
    		}

        return ruleResult;
    }
    
    public RuleCriticity getCriticity() {
    	return this.ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.40.003/SIG-12";
    }
    
    /**
     * Throws on every call, so this rule cannot supply the list of data it reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn\'t be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
