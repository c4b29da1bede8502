/*
 * Enforces a presence rule inside one S89.G00.92 block: the number field at index 12 (named 013 in
 * the code) must be present exactly when the alphanumeric field at index 1 (named 002) is present
 * with value "50" and the number field at index 17 (named 018) is absent. run reads the three
 * fields from the block itself, evaluates both sides of that equivalence and compares them.
 * Agreement returns the shared SUCCESS result. A mismatch returns a blocking RuleFailure with a
 * fixed message, attached to the 013 field or, when that field is missing, to a placeholder
 * located at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class RuleS89_G00_92_013_CCH_11 implements IRuleWithId, StructureConstants {
    /**
     * Always BLOCKING, since it is assigned once in the constructor; getCriticity returns it.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier for getUniqueId. MESSAGE holds the same text that run passes to
     * RuleFailure in both failure branches, so changing the wording means changing all three
     * places.
     */
    public final static int ID = 675;
    public final static String MESSAGE = "Vous avez déclaré la rubrique « Montant soumis au PAS - S89.G00.92.013 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est renseignée avec une valeur différente de « 50 - Assiette brute déplafonnée » ou alors vous n'avez pas déclaré la rubrique « Montant soumis au PAS - S89.G00.92.013 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est valorisée à « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » n’est pas renseignée, ou alors vous avez déclaré la rubrique « Montant soumis au PAS - S89.G00.92.013 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est présente. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_92_013_CCH_11(final StandardAccessor modelAccessor) {
        // Context and subject are resolved once from the model; getContext and getSubject return
        // them unchanged to the engine.
        this.context = modelAccessor.getBlockDescription("S89.G00.92");
        this.subject = modelAccessor.getFieldDescription( "S89.G00.92.013");
        // Within this class the factory is only used when a mismatch is found and the 013 field is
        // missing, to build a placeholder to attach the failure to.
        this.messageElementFactory=new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
        this.modelAccessor=modelAccessor;
        this.deepestAncestor=modelAccessor.getFieldDescription( "S89.G00.92");
        this.ruleCriticity=RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS89_G00_92_013_CCH_11.ID;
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
     * @return first occurrence of the subject {@code S89.G00.92.013}
     */
    private IMessageFieldNum getSubject(final IMessageBlock ctxt) {
        IMessageBlock _ctxt=ctxt;
        fr.brisalor.saturne.validator.message.api.IMessageFieldNum s89_G00_92_013=null;
        // A null context gives an empty stream and therefore a null result.
        Stream<IMessageBlock> ctxtStream = _ctxt==null?Stream.empty():Stream.of(_ctxt);
        // Index 12 is read as a number field; a missing field and a field of another type both
        // give null, which run treats as an absent subject.
        Stream<IMessageFieldNum> _s89_G00_92_013Stream = ctxtStream.map(b->b.getField(12)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        Optional<IMessageFieldNum> a89_G00_92_013Opt=_s89_G00_92_013Stream.findFirst();
        s89_G00_92_013= a89_G00_92_013Opt.orElse(null);
        
        return s89_G00_92_013;
    }

    /**
     * Location used for a placeholder subject: the first line of the context block.
     */
    private int getSubjectBestLineNumber(final IMessageBlock ctxt) {
        return ctxt.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock ctxt) {
        IMessageBlock root=ctxt;
        IMessageBlock _ctxt=ctxt;
        // Each of the three lookups starts from a fresh one-element stream over the same block,
        // since a stream cannot be reused after findFirst.
        Stream<IMessageBlock> ctxtStream = _ctxt==null?Stream.empty():Stream.of(_ctxt);
        
        // Index 1 is kept only if it is alphanumeric; a missing field or one of another type
        // leaves the variable null.
        Stream<IMessageFieldAlphanum> _s89_G00_92_002Stream = ctxtStream.map(b->b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Optional<IMessageFieldAlphanum> a89_G00_92_002Opt=_s89_G00_92_002Stream.findFirst();
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s89_G00_92_002=a89_G00_92_002Opt.orElse(null);
        
        Stream<IMessageBlock> ctxtStream_1 = _ctxt==null?Stream.empty():Stream.of(_ctxt);
        
        // Index 17 read as a number field; below, only whether it is present matters, never its
        // value.
        Stream<IMessageFieldNum> _s89_G00_92_018Stream = ctxtStream_1.map(b->b.getField(17)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        Optional<IMessageFieldNum> a89_G00_92_018Opt=_s89_G00_92_018Stream.findFirst();
        fr.brisalor.saturne.validator.message.api.IMessageFieldNum s89_G00_92_018=a89_G00_92_018Opt.orElse(null);
        
        Stream<IMessageBlock> ctxtStream_2 = _ctxt==null?Stream.empty():Stream.of(_ctxt);
        
        // Index 12 again, the same field getSubject reads; here too only its presence is tested.
        Stream<IMessageFieldNum> _s89_G00_92_013Stream = ctxtStream_2.map(b->b.getField(12)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        Optional<IMessageFieldNum> a89_G00_92_013Opt=_s89_G00_92_013Stream.findFirst();
        fr.brisalor.saturne.validator.message.api.IMessageFieldNum s89_G00_92_013=a89_G00_92_013Opt.orElse(null);
        
        
        IRuleResult ruleResult=null;
        Boolean result = false;
        // The left side is true only when 002 is present, equals "50" and 018 is absent; && stops
        // at the first false, so eq is not called when 002 is absent. The rule passes when both
        // sides agree. For example: 002 "50", 018 absent, 013 present gives true == true, success;
        // 002 "50", 018 present, 013 present gives false == true, failure; 002 "20", 013 absent
        // gives false == false, success; 002 "50", 018 absent, 013 absent gives true == false,
        // failure.
        result = (BuiltinFunctions.isPresent(s89_G00_92_002)&&Operators.eq((IMessageField)s89_G00_92_002,"50")&&BuiltinFunctions.isAbsent(s89_G00_92_018))==BuiltinFunctions.isPresent(s89_G00_92_013);
        if (result){
            ruleResult=IRule.SUCCESS;
        } else {
            if (getSubject(ctxt)==null) { //if a structural test, failure must be attached to a field which doesn't exists
                // The placeholder carries the subject's fully qualified id, a null value and the
                // block's first line, so the missing 013 still gives the failure a location.
                final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(ctxt)));
                ruleResult=new RuleFailure(this, subject,ctxt, "Vous avez déclaré la rubrique « Montant soumis au PAS - S89.G00.92.013 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est renseignée avec une valeur différente de « 50 - Assiette brute déplafonnée » ou alors vous n'avez pas déclaré la rubrique « Montant soumis au PAS - S89.G00.92.013 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est valorisée à « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » n’est pas renseignée, ou alors vous avez déclaré la rubrique « Montant soumis au PAS - S89.G00.92.013 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est présente. Ceci n'est pas admis.");
            } else {
                // When 013 exists, the failure is attached to that actual field, found again
                // through getSubject.
                ruleResult=new RuleFailure(this, getSubject(ctxt), ctxt, "Vous avez déclaré la rubrique « Montant soumis au PAS - S89.G00.92.013 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est renseignée avec une valeur différente de « 50 - Assiette brute déplafonnée » ou alors vous n'avez pas déclaré la rubrique « Montant soumis au PAS - S89.G00.92.013 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est valorisée à « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » n’est pas renseignée, ou alors vous avez déclaré la rubrique « Montant soumis au PAS - S89.G00.92.013 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est présente. Ceci n'est pas admis.");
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
        return "S89.G00.92.013/CCH-11";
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
