/*
 * Checks that numeric field 3 of a block described as S21.G00.13 is no greater than the year of
 * the date in field 4 of that block's grandparent, and raises a blocking failure when it is
 * greater. run walks up two parent levels from the block to reach the date. It extracts the year
 * with BuiltinFunctions.yearFromDate and compares with Operators.le. An empty field 3 passes
 * without the date being compared. On failure the private getSubject re-reads field 3 to attach
 * the failure, or a placeholder field is created at the block's first line when none exists.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

// ----------------------------------------
// rule implementation class : S21.G00.13.004.CCH.11
// ----------------------------------------
public class RuleS21_G00_13_004_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 79;
    public static final String MESSAGE = "Vous avez déclaré le \"Millésime de rattachement - S21.G00.13.004\" avec une année strictement supérieure aux quatre derniers caractères (Année) du mois principal déclaré au niveau de la rubrique \"Date du mois principal déclaré – S20.G00.05.005\".\nCeci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    
    public RuleS21_G00_13_004_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.13");
        this.subject = modelAccessor.getFieldDescription("S21.G00.13.004");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Set to the S20.G00.05 description, the block the message names for the date. run itself
        // reaches the date by going two parent levels up from the checked block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
     * Returns field 3 only when it is numeric, else null. Null tells run that a placeholder field
     * must be built for the failure.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {
    	IMessageBlock ctxt = context;
    	IMessageFieldNum s21_G00_13_004 = null;
    	Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    	Stream<IMessageFieldNum> s21_G00_13_004Stream = ctxtStream
    			.map(b -> b.getField(3))
    			.filter(IMessageFieldNum.class::isInstance)
    			.map(IMessageFieldNum.class::cast)
    			.filter(Objects::nonNull);
    	s21_G00_13_004 = s21_G00_13_004Stream.findFirst().orElse(null);
    	return s21_G00_13_004;
    }
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
    	IMessageBlock ctxt = context;
    	IMessageBlock root = ctxt;
    	Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    	Stream<IMessageFieldNum> s21_G00_13_004Stream = ctxtStream
    			.map(b -> b.getField(3))
    			.filter(IMessageFieldNum.class::isInstance)
    			.map(IMessageFieldNum.class::cast)
    			.filter(Objects::nonNull);
    	IMessageFieldNum s21_G00_13_004 = s21_G00_13_004Stream.findFirst().orElse(null);
    	// A fresh stream over the same block is needed because the previous one was consumed by
    	// findFirst.
    	Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    	// Each parent step drops a null parent, so a block with fewer than two ancestors leaves
    	// the date as null instead of throwing.
    	Stream<IMessageBlock> _s21_G00_06Stream = blockStream
    			.map(b -> b.getParent())
    			.filter(Objects::nonNull);
    	Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
    			.map(b -> b.getParent())
    			.filter(Objects::nonNull);
    	// The date is taken from field 4 of the grandparent and kept only if it is a date field.
    	Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream
    			.map(b -> b.getField(4))
    			.filter(IMessageFieldDate.class::isInstance)
    			.map(IMessageFieldDate.class::cast)
    			.filter(Objects::nonNull);
    	IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
    	IRuleResult ruleResult = null;
    	Boolean result = false;
    		// Passes when field 3 is empty. Otherwise field 3 must be less than or equal to the
    		// date's year: against a date in 2024, a value of 2023 passes and 2025 fails.
    		result = BuiltinFunctions.isPresent(s21_G00_13_004) ? 
    				Operators.le(s21_G00_13_004, BuiltinFunctions.yearFromDate(s20_G00_05_005)) : 
    				true; // ou si la donnée n'est pas présente, alors le test est OK
    	if(result) {
    		ruleResult = IRule.SUCCESS;
    	} else {
    		// The failure is attached to field 3 when it exists, else to a field created from the
    		// subject description at the block's first line.
    		if(this.getSubject(context) == null) {
    			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
    			// On passe à null pour signifier que ce champ a été crée (et donc vide)
    			ruleResult = new RuleFailure(this, subject, context, this.MESSAGE);
    		} else {
    			ruleResult = new RuleFailure(this, getSubject(context), context, this.MESSAGE);
    		}
    	}
        return ruleResult;
    }
    
    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.13.004/CCH-11";
    }
    
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
