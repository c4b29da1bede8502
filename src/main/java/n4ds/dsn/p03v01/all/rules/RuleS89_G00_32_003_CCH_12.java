/*
 * Applies the blocking check S89.G00.32.003/CCH-12, which requires a S89.G00.32 block to carry
 * exactly one of two complete identity sets. Either fields 1 and 2 are present with fields 3 to 5
 * absent, or fields 3 to 5 are present with fields 1 and 2 absent. run reads the five fields as
 * alphanumeric fields, evaluates the condition with BuiltinFunctions presence tests, and on
 * failure reports against field index 2. When that field is not in the block, the failure is
 * attached to a field created from the .003 description and located at the block's first line.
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
 * Unique Id: 561
 * Code: S89.G00.32.003/CCH-12
 * Error message: 'Vous devez déclarer un et un seul des deux ensembles  "Nom du bénéficiaire des honoraires - S89.G00.32.002" / "Prénom du bénéficiaire des honoraires - S89.G00.32.003" ou "Siren du bénéficiaire des honoraires S89.G00.32.004" / "Nic du bénéficiaire des honoraires S89.G00.32.005" / "Raison sociale du bénéficiaire des honoraires S89.G00.32.006".'
 * Criticity: Blocking
 * 
 * Conditions:
 *   (S89.G00.32.002 Présent ET S89.G00.32.003 Présent ET S89.G00.32.004 Absent ET S89.G00.32.005 Absent ET S89.G00.32.006 Absent) OU (S89.G00.32.004 Présent ET S89.G00.32.005 Présent ET S89.G00.32.006 Présent ET S89.G00.32.002 Absent ET S89.G00.32.003 Absent)
 * 
 * Checked Fields:
 *   S89.G00.32.003
 * 
 * Unchecked Fields:
 *   S89.G00.32.006, S89.G00.32.004, S89.G00.32.002, S89.G00.32.005
 */
public class RuleS89_G00_32_003_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 561;
    public static final String MESSAGE = "Vous devez déclarer un et un seul des deux ensembles  \"Nom du bénéficiaire des honoraires - S89.G00.32.002\" / \"Prénom du bénéficiaire des honoraires - S89.G00.32.003\" ou \"Siren du bénéficiaire des honoraires S89.G00.32.004\" / \"Nic du bénéficiaire des honoraires S89.G00.32.005\" / \"Raison sociale du bénéficiaire des honoraires S89.G00.32.006\".";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * Resolves the block and .003 descriptions once; subject is reused when a failure must be
     * reported on a field the block does not hold.
     */
    public RuleS89_G00_32_003_CCH_12(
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
     * Returns field index 2 as IMessageFieldAlphanum, or null if the block is null or the field is
     * missing or not alphanumeric.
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

    /**
     * Field indexes 1 to 5 line up with S89.G00.32.002 to .006 as the locals name them. Each is
     * read through its own single-use stream, and a null block turns every lookup into null rather
     * than an exception.
     */
    @Override
    public IRuleResult run( final IMessageBlock context ) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

			Stream< IMessageBlock > ctxtStream = ( ctxt == null ) ? Stream.empty()
                    : Stream.of(ctxt);
			Stream< IMessageFieldAlphanum > s89_G00_32_002Stream = ctxtStream
                    .map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_002 = s89_G00_32_002Stream
                .findFirst().orElse(null);


			Stream< IMessageBlock > ctxtStream1 = ( ctxt == null ) ? Stream.empty()
                    : Stream.of(ctxt);
			Stream< IMessageFieldAlphanum > s89_G00_32_003Stream = ctxtStream1
                    .map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_003 = s89_G00_32_003Stream
                .findFirst().orElse(null);


			// Indexes 3, 4 and 5 form the second identity set; a non-alphanumeric field is treated
			// like a missing one, since the isInstance filter drops it.
			Stream< IMessageBlock > ctxtStream2 = ( ctxt == null ) ? Stream.empty()
                    : Stream.of(ctxt);
			Stream< IMessageFieldAlphanum > s89_G00_32_004Stream = ctxtStream2
                    .map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_004 = s89_G00_32_004Stream
                .findFirst().orElse(null);


			Stream< IMessageBlock > ctxtStream3 = ( ctxt == null ) ? Stream.empty()
                    : Stream.of(ctxt);
			Stream< IMessageFieldAlphanum > s89_G00_32_005Stream = ctxtStream3
                    .map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_005 = s89_G00_32_005Stream
                .findFirst().orElse(null);


			Stream< IMessageBlock > ctxtStream4 = ( ctxt == null ) ? Stream.empty()
                    : Stream.of(ctxt);
			Stream< IMessageFieldAlphanum > s89_G00_32_006Stream = ctxtStream4
                    .map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_006 = s89_G00_32_006Stream
                .findFirst().orElse(null);



        IRuleResult ruleResult = null;


        Boolean __msg_result = false;
        // Two mutually exclusive clauses: the first needs fields 1 and 2 with 3 to 5 absent, the
        // second the reverse. If 1, 2 and 3 are present, the first clause fails on isAbsent of 3
        // and the second on isAbsent of 1, so the rule fails. If 3, 4 and 5 are present alone, the
        // rule passes. If only 3 and 4 are present, neither clause matches and the rule fails.
        __msg_result =
                (BuiltinFunctions.isPresent(s89_G00_32_002) && BuiltinFunctions.isPresent(s89_G00_32_003) && BuiltinFunctions.isAbsent(s89_G00_32_004) && BuiltinFunctions.isAbsent(s89_G00_32_005) && BuiltinFunctions.isAbsent(s89_G00_32_006)) || (BuiltinFunctions.isPresent(s89_G00_32_004) && BuiltinFunctions.isPresent(s89_G00_32_005) && BuiltinFunctions.isPresent(s89_G00_32_006) && BuiltinFunctions.isAbsent(s89_G00_32_002) && BuiltinFunctions.isAbsent(s89_G00_32_003));
        // A satisfied condition yields the shared IRule.SUCCESS result and builds nothing else.
        if ( __msg_result ) {
        	ruleResult = IRule.SUCCESS;
        	} else {
				// Field 2 is null whenever it is absent or not alphanumeric, as when only fields 3
				// and 4 were supplied. A field with a null value is then created from the .003
				// description and placed at the block's first line through SequentialLocalizer, so
				// the failure still has a location.
				if ( getSubject(context) == null ) {
					IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(
							getSubject().getFullQualifiedId(),
							null,
                            new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure( this, subject,context,MESSAGE);
				}
				else {
					// Field 2 is in the block, so the failure is attached to it directly, even
					// when the field that broke the condition is another one.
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
        return "S89.G00.32.003/CCH-12";
    }

    @Override
    public List<FieldDescription> getUsedData () {
        throw new UnsupportedOperationException( "shouldn't be used" );
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
    	return deepestAncestor;
    }
}
