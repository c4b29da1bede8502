/*
 * Checks one S89.G00.92 block: its date field at index 10 must compare as less than or equal to a
 * limit built from a date read from the block two levels above it. The constructor resolves the
 * model descriptions once. run reads both dates, passes the ancestor date through addMonths with 1
 * and then lastDayOfMonth, and compares the two with Operators.le. A true result returns the
 * shared SUCCESS result; otherwise run returns a blocking RuleFailure with a fixed message,
 * attached to the subject field or, when that field is missing, to a placeholder built for it.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class RuleS89_G00_92_011_CCH_12 implements IRuleWithId, StructureConstants {
    /**
     * Set to BLOCKING once in the constructor and only read back by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    /**
     * Model descriptions resolved once by identifier; getContext and getSubject return them so the
     * engine knows which block the rule runs on and which field its failures name.
     */
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId; getCode returns the textual one.
     */
    public final static int ID = 674;
    public final static String MESSAGE = "Vous avez déclaré une \"Date de versement - S89.G00.92.011\" qui n'est pas inférieure ou égale à la date du dernier jour du mois suivant le mois principal déclaré. Ceci n'est pas admis.";
    /**
     * Resolved from the S20.G00.05 identifier, the same name run gives to the context's
     * grandparent, and returned by getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_92_011_CCH_12(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.92");
        this.subject = modelAccessor.getFieldDescription( "S89.G00.92.011");
        // In this class the factory is used only on failure, to build a placeholder subject when
        // the block has no date at index 10.
        this.messageElementFactory=new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
        this.modelAccessor=modelAccessor;
        this.deepestAncestor=modelAccessor.getFieldDescription( "S20.G00.05");
        this.ruleCriticity=RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS89_G00_92_011_CCH_12.ID;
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
     * The subject of the rule
     * @param ctxt the analyzed context
     * @return first occurrence of the subject {@code S89.G00.92.011}
     */
    private IMessageFieldDate getSubject(final IMessageBlock ctxt) {
        IMessageBlock _ctxt=ctxt;
        fr.brisalor.saturne.validator.message.api.IMessageFieldDate s89_G00_92_011=null;
        // Wrapping the block in a zero-or-one element stream makes a null context yield null
        // instead of throwing.
        Stream<IMessageBlock> ctxtStream = _ctxt==null?Stream.empty():Stream.of(_ctxt);
        // The isInstance filter drops both a missing field and one that is not a date, so either
        // case ends in a null return.
        Stream<IMessageFieldDate> _s89_G00_92_011Stream = ctxtStream.map(b->b.getField(10)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        Optional<IMessageFieldDate> a89_G00_92_011Opt=_s89_G00_92_011Stream.findFirst();
        s89_G00_92_011= a89_G00_92_011Opt.orElse(null);
        
        return s89_G00_92_011;
    }

    /**
     * Line that a placeholder failure points to when the subject field is absent: the context
     * block's first line.
     */
    private int getSubjectBestLineNumber(final IMessageBlock ctxt) {
        return ctxt.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock ctxt) {
        IMessageBlock root=ctxt;
        IMessageBlock _ctxt=ctxt;
        // Each lookup builds its own stream, because findFirst consumes a stream and it cannot be
        // reused.
        Stream<IMessageBlock> ctxtStream = _ctxt==null?Stream.empty():Stream.of(_ctxt);
        
        Stream<IMessageFieldDate> _s89_G00_92_011Stream = ctxtStream.map(b->b.getField(10)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        Optional<IMessageFieldDate> a89_G00_92_011Opt=_s89_G00_92_011Stream.findFirst();
        fr.brisalor.saturne.validator.message.api.IMessageFieldDate s89_G00_92_011=a89_G00_92_011Opt.orElse(null);
        
        Stream<IMessageBlock> ctxtStream_1 = _ctxt==null?Stream.empty():Stream.of(_ctxt);
        // Walks up two parents; a null parent at either level empties the stream, so the ancestor
        // date ends up null.
        Stream<IMessageBlock> _s89_G00_91Stream = ctxtStream_1.map(b->b.getParent()).filter(Objects::nonNull);
        
        Stream<IMessageBlock> _s20_G00_05Stream = _s89_G00_91Stream.map(b->b.getParent()).filter(Objects::nonNull);
        
        // Field index 4 of the grandparent, kept only if it is a date field.
        Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b->b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        Optional<IMessageFieldDate> a20_G00_05_005Opt=s20_G00_05_005Stream.findFirst();
        fr.brisalor.saturne.validator.message.api.IMessageFieldDate s20_G00_05_005=a20_G00_05_005Opt.orElse(null);
        
        
        IRuleResult ruleResult=null;
        Boolean result = false;
        // The limit comes from the ancestor date moved by addMonths with 1, then lastDayOfMonth;
        // the subject date must compare le against it. A missing ancestor date is passed on as
        // null, so the outcome then depends on how these builtins and le treat null.
        result = Operators.le((IMessageField)s89_G00_92_011,BuiltinFunctions.lastDayOfMonth(BuiltinFunctions.addMonths(s20_G00_05_005==null?null:s20_G00_05_005,BigDecimal.valueOf(1L))));
        if (result){
            ruleResult=IRule.SUCCESS;
        } else {
            if (getSubject(ctxt)==null) { //if a structural test, failure must be attached to a field which doesn't exists
                // The placeholder carries the subject's fully qualified id, a null value and the
                // block's first line, so the failure can still be located.
                final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(ctxt)));
                ruleResult=new RuleFailure(this, subject,ctxt, "Vous avez déclaré une \"Date de versement - S89.G00.92.011\" qui n'est pas inférieure ou égale à la date du dernier jour du mois suivant le mois principal déclaré. Ceci n'est pas admis.");
            } else {
                // getSubject reads the same index-10 date field that run read above.
                ruleResult=new RuleFailure(this, getSubject(ctxt), ctxt, "Vous avez déclaré une \"Date de versement - S89.G00.92.011\" qui n'est pas inférieure ou égale à la date du dernier jour du mois suivant le mois principal déclaré. Ceci n'est pas admis.");
            }
        }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity(){
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.92.011/CCH-12";
    }

    /**
     * Callers must not rely on this list: the method always throws.
     */
    @Override public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
