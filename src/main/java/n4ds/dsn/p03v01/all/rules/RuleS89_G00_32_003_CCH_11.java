/*
 * Applies the blocking check S89.G00.32.003/CCH-11, which passes a S89.G00.32 block only when
 * field index 1 and field index 2 are both reported present or both reported absent. run pulls
 * each field out of the block as an alphanumeric field, compares the two presence results, and on
 * a mismatch builds a RuleFailure aimed at field index 2. When that field is not in the block, the
 * failure is attached to a field built from the .003 description with a null value, located at the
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * [Rule]
 * Unique Id: 560
 * Code: S89.G00.32.003/CCH-11
 * Error message: 'Vous avez déclaré un nom du bénéficiaire des honoraires sans déclarer son prénom ou inversement. Ceci n'est pas admis.'
 * Criticity: Blocking
 * 
 * Conditions:
 *   S89.G00.32.003 Présent <=> S89.G00.32.002 Présent
 * 
 * Checked Fields:
 *   S89.G00.32.003
 * 
 * Unchecked Fields:
 *   S89.G00.32.002
 */
public class RuleS89_G00_32_003_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 560;
    public static final String MESSAGE = "Vous avez déclaré un nom du bénéficiaire des honoraires sans déclarer son prénom ou inversement. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * Resolves descriptions once; subject is the .003 field description, which the failure branch
     * of run uses to build a field when the block lacks one.
     */
    public RuleS89_G00_32_003_CCH_11(
    		StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.32");
        this.subject = modelAccessor.getFieldDescription("S89.G00.32.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");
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

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns field index 2 as IMessageFieldAlphanum, or null when the block is null or the field
     * is missing or of another type; the failure branch of run keys on that null.
     */
    private IMessageFieldAlphanum getSubject( final IMessageBlock context ) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum __s89_G00_32_003 = null;

			Stream< IMessageBlock > ctxtStream = ( ctxt == null ) ? Stream.empty()
                    : Stream.of(ctxt);
			Stream< IMessageFieldAlphanum > s89_G00_32_003Stream = ctxtStream
                    .map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);


        __s89_G00_32_003 = s89_G00_32_003Stream.findFirst().orElse(null);
        return __s89_G00_32_003;
    }

    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run( final IMessageBlock context ) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

			// Each field gets its own stream because a Java stream can be consumed only once;
			// findFirst uses up ctxtStream.
			Stream< IMessageBlock > ctxtStream = ( ctxt == null ) ? Stream.empty()
                    : Stream.of(ctxt);
			Stream< IMessageFieldAlphanum > s89_G00_32_003Stream = ctxtStream
                    .map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_003 = s89_G00_32_003Stream
                .findFirst().orElse(null);


			// Second fresh stream over the same block, this time for field index 1.
			Stream< IMessageBlock > ctxtStream1 = ( ctxt == null ) ? Stream.empty()
                    : Stream.of(ctxt);
			Stream< IMessageFieldAlphanum > s89_G00_32_002Stream = ctxtStream1
                    .map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_002 = s89_G00_32_002Stream
                .findFirst().orElse(null);



        IRuleResult ruleResult = null;


        Boolean __msg_result = false;
        // Comparing the two booleans makes this an if-and-only-if: field 1 present with field 2
        // absent gives true == false, so the rule fails, while both present passes.
        __msg_result =
                ((BuiltinFunctions.isPresent(s89_G00_32_003)) ==
                        (BuiltinFunctions.isPresent(s89_G00_32_002)));
        if ( __msg_result ) {
        	ruleResult = IRule.SUCCESS;
        	} else {
				// Null when field 2 is absent or not alphanumeric, as when only field 1 was
				// supplied; a field with a null value is then created from the .003 description
				// and placed at the block's first line by SequentialLocalizer, so the failure
				// still has a location.
				if ( getSubject(context) == null ) {
					IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(
							getSubject().getFullQualifiedId(),
							null,
                            new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure( this, subject,context,MESSAGE);
				}
				else {
					// Field 2 exists, so the failure is attached to the actual field from the
					// block.
					ruleResult = new RuleFailure(this,getSubject(context),context,
							MESSAGE);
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
        return "S89.G00.32.003/CCH-11";
    }

    /**
     * Throws on every call, so callers must not ask this rule for the fields it reads.
     */
    @Override
    public List<FieldDescription> getUsedData () {
        throw new UnsupportedOperationException( "shouldn't be used" );
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
    	return deepestAncestor;
    }
}
