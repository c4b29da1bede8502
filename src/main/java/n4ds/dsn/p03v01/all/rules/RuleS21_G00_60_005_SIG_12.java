/*
 * Warns, without blocking, when the date at field index 4 of an S21.G00.60 block is later than the
 * date at field index 6 of the block five parent levels above it. run climbs the parent chain
 * twice: once to read that ancestor's alphanumeric field at index 0, and once to read its date at
 * index 6. It also reads the block's own date. The dates are compared only when the index-0 field
 * is present and differs from "01", both dates are present, and both pass
 * ExternalFunctions.notEmptyDate; every other combination passes. On failure the result points at
 * the block's date, or at a placeholder on the block's first line when that date is absent.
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
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_60_005_SIG_12 implements IRuleWithId, StructureConstants {
        
    
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId, distinct from the other rules shown.
     */
    public static final int ID = 408;
    
    

    /**
     * Text attached to each failure; it names S20.G00.05.007 as the reference date.
     */
    public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale à la date de constitution du fichier (S20.G00.05.007). Ceci n'est pas admis."; 
    
    
    
    private final MessageElementDescription deepestAncestor; 
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_60_005_SIG_12(StandardAccessor modelAccessor) {
    		
        // The context is the S21.G00.60 block, while the reference data is read from an ancestor
        // reached in run.
        this.context = modelAccessor.getBlockDescription("S21.G00.60");
        this.subject = modelAccessor.getFieldDescription("S21.G00.60.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Refers to S20.G00.05, the highest block run climbs to, not the context block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // NOT_BLOCKING, unlike the presence rules beside it, so a failure here is reported as a
        // warning level.
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
        
        
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    // TODO is it really a field ?
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the block's date at index 4, or null for a null block, an empty slot, or a slot that
     * is not an IMessageFieldDate.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageFieldDate s21_G00_60_005 = null;
        
        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldDate> s21_G00_60_005Stream = blockStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        
        s21_G00_60_005 = s21_G00_60_005Stream.findFirst().orElse(null);
        return s21_G00_60_005;
    }
    
    /**
     * Placeholder location; requires a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock rootBlock = block;
        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
        // Each getParent hop drops a null parent, so a block with fewer than five ancestors leaves
        // the stream empty, and the index-0 field comes out null. The variable names record which
        // block each level is taken to be.
        Stream<IMessageBlock> _s21_G00_40Stream = blockStream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        // Index 0 of the ancestor is the alphanumeric field that gates the whole comparison.
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        
        // The block's own date is read from a fresh stream, because findFirst has consumed the
        // earlier one.
        Stream<IMessageBlock> blockStream_1 = (block == null) ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldDate> s21_G00_60_005Stream = blockStream_1
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldDate s21_G00_60_005 = s21_G00_60_005Stream.findFirst().orElse(null);
        
        // The chain is climbed a second time for the same reason: the earlier ancestor stream has
        // been consumed.
        Stream<IMessageBlock> blockStream_2 = (block == null) ? Stream.empty() : Stream.of(block);
        Stream<IMessageBlock> _s21_G00_40Stream_1 = blockStream_2
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream_1 = _s21_G00_40Stream_1
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream_1 = _s21_G00_30Stream_1
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream_1 = _s21_G00_11Stream_1
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream_1 = _s21_G00_06Stream_1
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        // Index 6 of the ancestor is the reference date the block's date must not exceed.
        Stream<IMessageFieldDate> s20_G00_05_007Stream = _s20_G00_05Stream_1
                .map(b -> b.getField(6))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_007 = s20_G00_05_007Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Reads as A && B && C && D ? (E && F ? le : true) : true, so only the inner le can fail
        // the rule. For example, with the index-0 field "02", both dates present and non-empty,
        // and the block date one day after the reference date, le is false and a failure is
        // returned. Equal dates pass, and a value of "01" skips the check.
        result = BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.neq((IMessageField) s20_G00_05_001, "01") && BuiltinFunctions.isPresent(s21_G00_60_005) && BuiltinFunctions.isPresent(s20_G00_05_007) ? ExternalFunctions.notEmptyDate(s21_G00_60_005 == null ? null : s21_G00_60_005) && ExternalFunctions.notEmptyDate(s20_G00_05_007 == null ? null : s20_G00_05_007) ? Operators.le((IMessageField) s21_G00_60_005, (IMessageField) s20_G00_05_007) : true : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // With no date in the block, a value-less field is created from the subject's
            // qualified id, on the block's first line, so the warning still has a location.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, (IMessageField) subject, context, MESSAGE);
            } else {
                // Otherwise the warning is attached to the block's actual date field.
                ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.60.005/SIG-12";
    }


    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
