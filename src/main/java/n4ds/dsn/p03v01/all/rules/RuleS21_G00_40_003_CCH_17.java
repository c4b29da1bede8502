/*
 * Checks one S21.G00.40 block against a blocking cross-field rule. The guard requires the fields
 * at indices 2 and 1 to be present, the index-2 value to equal "04", the index-1 value to differ
 * from "04" and the index-18 value to differ from "134". When the guard holds, the nested blocks
 * from getBlock(7) go to Operators.some with a predicate that accepts "RETA", "RUAA" or "CAVEC" in
 * their first field. If the outcome is false, run attaches MESSAGE to the index-2 field, or to a
 * null-valued field created at the block's first line when that field is missing.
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
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Descriptors are resolved once in the constructor, and run uses only local variables, so one
 * instance holds no per-block state between calls.
 */
public class RuleS21_G00_40_003_CCH_17 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity; 
    private final BlockDescription context; 
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 183;
    /**
     * Failure text sent with every RuleFailure from run; it repeats the guard values "04", "04"
     * and "134" and the accepted codes, so it must change whenever the condition in run changes.
     */
    public static final java.lang.String MESSAGE = "Vous avez déclaré un code statut catégoriel retraite complémentaire obligatoire à \u00ab 04 - Non cadre \u00bb, un statut du salarié (conventionnel) avec une valeur différente de \u00ab 04 - autres cadres au sens de la convention collective (ou du statut pour les régimes spéciaux) \u00bb et un code régime de base risque vieillesse avec une valeur différente de \u00ab 134 - régime spécial de la branche ferroviaire \u00bb sans avoir renseigné un bloc \u00ab Retraite complémentaire - S21.G00.71 \u00bb portant la valeur \u00ab RETA \u00bb, \u00ab RUAA \u00bb ou \u00ab CAVEC \u00bb au niveau du code régime retraite complémentaire. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the block and field descriptors from their dotted ids through the accessor, and
     * fixes the criticity to BLOCKING.
     */
    public RuleS21_G00_40_003_CCH_17(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
     * Returns the block's field at index 2 only when it is an IMessageFieldAlphanum; a null block,
     * a missing field or a field of another type all give null, and run uses that null to decide
     * whether to create a placeholder subject.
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
     * Supplies the line where a placeholder subject is localized; it dereferences context, so it
     * needs a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	return context.getFirstLine();
    }

    /**
     * Same extraction as getSubject but reads index 0 of a nested block; the predicate in run
     * calls it so each nested block is judged on its own first field.
     */
    private IMessageFieldAlphanum s21_G00_71_002From(IMessageBlock ctxt) {
    	IMessageFieldAlphanum s21_G00_71_002 = null;

    	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    	Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = ctxtStream
    	 .map(b -> b.getField(0))
    	 .filter(IMessageFieldAlphanum.class::isInstance)
    	 .map(IMessageFieldAlphanum.class::cast)
    	 .filter(f -> f != null);

    	s21_G00_71_002 = s21_G00_71_002Stream.findFirst().orElse(null);

    	return s21_G00_71_002;
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
    	IRuleResult ruleResult = null;

        Boolean result = false;
    		IMessageBlock ctxt = context;

    		IMessageBlock rootBlock = ctxt;

    		// A Stream can be consumed only once, so a fresh one-element stream over the block is
    		// built for every field read below; a null context gives empty streams, and so null
    		// fields.
    		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    		Stream<IMessageFieldAlphanum> s21_G00_40_003Stream = ctxtStream
    		 .map(b -> b.getField(2))
    		 .filter(IMessageFieldAlphanum.class::isInstance)
    		 .map(IMessageFieldAlphanum.class::cast)
    		 .filter(f -> f != null);

    		IMessageFieldAlphanum s21_G00_40_003 = s21_G00_40_003Stream.findFirst().orElse(null);

    		Stream<IMessageBlock> ctxtStream402 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    		Stream<IMessageFieldAlphanum> s21_G00_40_002Stream = ctxtStream402
    		 .map(b -> b.getField(1))
    		 .filter(IMessageFieldAlphanum.class::isInstance)
    		 .map(IMessageFieldAlphanum.class::cast)
    		 .filter(f -> f != null);

    		IMessageFieldAlphanum s21_G00_40_002 = s21_G00_40_002Stream.findFirst().orElse(null);

    		// Index 18 holds the value compared with "134"; unlike indices 2 and 1, it is not
    		// checked with isPresent before the comparison.
    		Stream<IMessageBlock> ctxtStream4020 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    		Stream<IMessageFieldAlphanum> s21_G00_40_020Stream = ctxtStream4020
    		 .map(b -> b.getField(18))
    		 .filter(IMessageFieldAlphanum.class::isInstance)
    		 .map(IMessageFieldAlphanum.class::cast)
    		 .filter(f -> f != null);

    		IMessageFieldAlphanum s21_G00_40_020 = s21_G00_40_020Stream.findFirst().orElse(null);

    		// Flattens the collection returned by getBlock(7) into its non-null nested blocks;
    		// these are the candidates the predicate is applied to.
    		Stream<IMessageBlock> ctxtStreamBlock71 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    		Stream<IMessageBlock> s21_G00_71Stream = ctxtStreamBlock71 == null ? Stream.empty() : ctxtStreamBlock71
    		 .map(e -> e.getBlock(7))
    		 .flatMap(Collection::stream)
    		 .filter(b -> b != null);

    		Iterable<IMessageBlock> s21_G00_71 = s21_G00_71Stream.collect(Collectors.toList());

    		Stream<IMessageBlock> ctxtStreamBlock71Field = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    		Stream<IMessageBlock> s21_G00_71BlocksStream = ctxtStreamBlock71Field == null ? Stream.empty() : ctxtStreamBlock71Field
    		 .map(e -> e.getBlock(7))
    		 .flatMap(Collection::stream)
    		 .filter(b -> b != null);

    		Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = s21_G00_71BlocksStream
    		 .map(b -> b.getField(0))
    		 .filter(IMessageFieldAlphanum.class::isInstance)
    		 .map(IMessageFieldAlphanum.class::cast)
    		 .filter(f -> f != null);

    		Iterable<IMessageFieldAlphanum> s21_G00_71_002 = s21_G00_71_002Stream.collect(Collectors.toList());

    		ruleResult = null;

    		result = false;

    		// If any guard term is false, the ": true" branch makes the rule pass outright.
    		// Example: index 2 = "04", index 1 = "01" and index 18 = "200" meet the guard, so the
    		// result comes from the nested blocks, and a block whose first field is "RETA" is one
    		// the predicate accepts. With index 1 = "04" instead, the guard fails and result is
    		// true whatever the nested blocks hold.
    		result = BuiltinFunctions.isPresent(s21_G00_40_003) && BuiltinFunctions.isPresent(s21_G00_40_002) && Operators.eq(s21_G00_40_003, "04") && Operators.neq(s21_G00_40_002, "04") && Operators.neq(s21_G00_40_020, "134") ? Operators.some(s21_G00_71, new Predicate<IMessageBlock>() {
    		 @Override
    		 public boolean test(final IMessageBlock block) {
    			 boolean result = Operators.in(s21_G00_71_002From(block), Arrays.asList("RETA", "RUAA", "CAVEC"));
    			 return result;
    		 }
    		}) : true
    		;
    		// A true result maps to the shared IRule.SUCCESS instance; otherwise a RuleFailure
    		// carrying MESSAGE is built.
    		if (result) {
    			ruleResult = IRule.SUCCESS;
    		} else {
    			// When the index-2 field is absent, a field with a null value is created from the
    			// subject descriptor's id and localized at the block's first line, so the failure
    			// still has a field and a line to report.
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
        return "S21.G00.40.003/CCH-17";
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
