/*
 * Checks that an S21.G00.60 block is consistent: its date at field index 4 must be present exactly
 * when its alphanumeric field at index 3 equals "01". The constructor resolves the block and field
 * descriptions from the StandardAccessor once. run then reads both fields from the block it is
 * given and returns either IRule.SUCCESS or a RuleFailure carrying MESSAGE. When it builds a
 * failure it reads the date again through getSubject(IMessageBlock), so the failure points at the
 * real field, or at a placeholder on the block's first line when the date is absent.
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

public class RuleS21_G00_60_005_CCH_11 implements IRuleWithId, StructureConstants {
        
    
    /**
     * Set to BLOCKING in the constructor and read only through getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId; the two other rules shown use 408 and 409.
     */
    public static final int ID = 407;
    
    

    /**
     * Text attached to every RuleFailure from this rule; it covers both mismatches: a date without
     * the subrogation request, and a request without the date.
     */
    public static final String MESSAGE = "Vous ne pouvez demander la subrogation des indemnités journalières sans préciser la date de début de la période visée par votre demande de subrogation. De même, vous ne pouvez pas déclarer le début d'une période au titre de laquelle vous demandez la subrogation si vous n'avez pas simultanément renseigné cette subrogation en rubrique S21.G00.60.004."; 
    
    
    
    private final MessageElementDescription deepestAncestor; 
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the S21.G00.60 block and the S21.G00.60.005 field descriptions once, and run reuses
     * them for every block it checks; the subject description supplies the qualified id for
     * placeholder fields.
     */
    public RuleS21_G00_60_005_CCH_11(StandardAccessor modelAccessor) {
    		
        this.context = modelAccessor.getBlockDescription("S21.G00.60");
        this.subject = modelAccessor.getFieldDescription("S21.G00.60.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.60");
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

    // TODO is it really a field ?
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the date at field index 4, or null when the block is null, when that slot is empty,
     * or when it holds a field that is not an IMessageFieldDate, since isInstance rejects null as
     * well as other types.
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
     * Gives the line used to place a placeholder field; the block must be non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock rootBlock = block;
        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
        // Same lookup as getSubject, so a missing or differently typed slot yields null.
        Stream<IMessageFieldDate> s21_G00_60_005Stream = blockStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldDate s21_G00_60_005 = s21_G00_60_005Stream.findFirst().orElse(null);
        
        // A new stream is needed because findFirst already consumed the first one, and a Java
        // stream can be traversed only once.
        Stream<IMessageBlock> blockStream_1 = (block == null) ? Stream.empty() : Stream.of(block);
        // Index 3 holds the alphanumeric code the comparison reads.
        Stream<IMessageFieldAlphanum> s21_G00_60_004Stream = blockStream_1
                .map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_60_004 = s21_G00_60_004Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Passes when both sides agree. With a date present and the code "01", true == true gives
        // success. With no date and any other code, false == false also gives success. With a date
        // present and the code "02", true == false gives a failure.
        result = (BuiltinFunctions.isPresent(s21_G00_60_005) == Operators.eq((IMessageField) s21_G00_60_004, "01"));

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the date is absent there is no field to report on, so a value-less field is
            // made from the subject's qualified id and placed on the block's first line.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, (IMessageField) subject, context, MESSAGE);
            } else {
                // When the date exists, the failure carries it directly, so its own location is
                // reported.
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
        return "S21.G00.60.005/CCH-11";
    }


    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
