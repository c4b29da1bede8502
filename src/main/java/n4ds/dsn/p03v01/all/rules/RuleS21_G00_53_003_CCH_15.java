/*
 * Checks one S21.G00.53 block as a blocking rule. When the alphanumeric field at position 2 equals
 * "40", the alphanumeric field at position 0 must be present and equal "01"; otherwise the block
 * passes. The constructor resolves the model descriptions once. run pulls both fields from the
 * given block, evaluates that implication and returns IRule.SUCCESS or a RuleFailure with MESSAGE.
 * On failure the report is placed on the position-2 field, which getSubject(IMessageBlock) looks
 * up again. If that lookup returns null, a null-valued field is created at the block's first line
 * instead.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_53_003_CCH_15 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	

	public static final int ID=363;
	public static final String MESSAGE = "Vous avez renseigné une unité de mesure de l'activité à \"40 - Jours calendaires de la période d’emploi pris en compte dans le calcul du plafond de Sécurité Sociale\" alors que vous avez déclaré un type d'activité différent de \"01 - Travail rémunéré\". Ceci n'est pas admis.";
	
	/**
	 * Reported as the deepest ancestor. It is resolved with the block identifier S21.G00.53 via
	 * getFieldDescription.
	 */
	private final MessageElementDescription deepestAncestor;

	/**
	 * {@link StandardAccessor} is used to retrieve static description of the model
	 */
	private final StandardAccessor modelAccessor;

	/**
	 * Descriptions are fetched here once and never change. run keeps no state between calls, so
	 * one instance can check block after block.
	 */
	public RuleS21_G00_53_003_CCH_15(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.53");		
		subject = modelAccessor.getFieldDescription("S21.G00.53.003");
	
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.53");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

    /**
     * Same stream lookup of position 2 as in run. A null block, a null field or a non-alphanumeric
     * field all give null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock root = context;
        IMessageFieldAlphanum S21_G00_53_003 = null;
        Stream<IMessageBlock> rootStream = ((root == null) ? Stream.empty() : Stream.of(root));
        Stream<IMessageFieldAlphanum> S21_G00_53_003Stream = rootStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        S21_G00_53_003 = S21_G00_53_003Stream.findFirst().orElse(null);
        return S21_G00_53_003;
    }

	/**
	 * Line number given to a field that has to be created on failure, taken from the start of the
	 * checked block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
	return context.getFirstLine();
    }

	@Override
	public IRuleResult run(IMessageBlock context) {
			IMessageBlock root = context;
        // Wrapping a possibly null block in an empty stream lets both lookups finish as null
        // instead of calling a method on null.
        Stream<IMessageBlock> rootStream = ((root == null) ? Stream.empty() : Stream.of(root));
        Stream<IMessageFieldAlphanum> S21_G00_53_003Stream = rootStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum S21_G00_53_003 = S21_G00_53_003Stream.findFirst().orElse(null);
        Stream<IMessageBlock> rootStream1 = ((root == null) ? Stream.empty() : Stream.of(root));
        // Position 0 counts only if it is alphanumeric. Otherwise it stays null and fails the
        // check when position 2 is "40".
        Stream<IMessageFieldAlphanum> S21_G00_53_001Stream = rootStream1.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum S21_G00_53_001 = S21_G00_53_001Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Implication: only code "40" triggers the test. Example: "40" with "01" passes, "40" with
        // "02" or with position 0 missing fails, and "10" passes whatever position 0 holds.
        result = 
	   BuiltinFunctions.isPresent(S21_G00_53_003) && Operators.eq(S21_G00_53_003, "40")
	    ? BuiltinFunctions.isPresent(S21_G00_53_001) && Operators.eq(S21_G00_53_001, "01")
	    : true;
    
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // Without a subject field to attach to, a field with a null value is built from the
            // subject's full qualified id and the block's first line, so the failure still names a
            // location.
            if (this.getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
			null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                
                ruleResult = new RuleFailure(this, subject, context,
			MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, this.getSubject(context), context,
			MESSAGE);
            }
        }
        return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.53.003/CCH-15";
	}
	
	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so this rule never lists its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
