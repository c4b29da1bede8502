/*
 * Validates the alphanumeric field read at index 15 of an S21.G00.85 block by passing it to
 * ExternalFunctions.isDsnBirthday, and accepts the block when the field is absent. The constructor
 * resolves the block and field descriptions from the StandardAccessor once. The run method reads
 * the field, returns IRule.SUCCESS when the check passes, and otherwise returns a blocking
 * RuleFailure carrying MESSAGE. The failure is attached to the field itself, or to a null-valued
 * placeholder at the block's first line when the private getSubject(IMessageBlock) finds none.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * L'âge du particulier employeur doit être supérieur à un an et inférieur à 120 ans
 */
public class RuleS21_G00_85_016_CCH_12 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Follows 518 of RuleS21_G00_85_016_CCH_11 and precedes 520 of RuleS21_G00_85_016_CSL_11.
	 */
	public final static int ID = 519;

	public static final String MESSAGE = "Le particulier employeur déclaré est âgé de moins d'un an ou de plus de 120 ans. Ceci n'est pas permis";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_85_016_CCH_12(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.016");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId(){
		return ID;
	}

	@Override
	public BlockDescription getContext(){
		return context;
	}

	@Override
	public FieldDescription getSubject(){
		return subject;
	}

	/**
	 * Returns the index-15 field, or null when the block is null, the field is missing, or it is
	 * not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageBlock block = context;
		IMessageFieldAlphanum s21_G00_85_016 = null;
		if(block != null){
			Stream<IMessageBlock> blockStream = Stream.of(block);
			Stream<IMessageFieldAlphanum> s21_G00_85_016Stream = blockStream.map(b -> b.getField(15))
																			.filter(IMessageFieldAlphanum.class::isInstance)
																			.map(IMessageFieldAlphanum.class::cast)
																			.filter(Objects::nonNull);
			s21_G00_85_016 = s21_G00_85_016Stream.findFirst().orElse(null);
		}
		return s21_G00_85_016;
	}

	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context){
		final IMessageBlock root = context;

		IMessageBlock block = context;
		// A null block yields an empty stream, so the field becomes null rather than causing an
		// exception.
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		// Only index 15 is read; unlike RuleS21_G00_85_016_CCH_11, this rule does not consult the
		// field at index 9.
		Stream<IMessageFieldAlphanum> s21_G00_85_016Stream = blockStream.map(b -> b.getField(15))
					 .filter(IMessageFieldAlphanum.class::isInstance)
					 .map(IMessageFieldAlphanum.class::cast)
					 .filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_85_016 = s21_G00_85_016Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// An absent field passes here. Whether the field must be present is checked by
		// RuleS21_G00_85_016_CCH_11, so this rule only judges a value that exists. When the field
		// is present, ExternalFunctions.isDsnBirthday alone decides the result.
		result = BuiltinFunctions.isPresent(s21_G00_85_016) ? ExternalFunctions.isDsnBirthday(s21_G00_85_016) : true;
		if(result){
			ruleResult = IRule.SUCCESS;
		}
		else {
			// The fallback places a placeholder at the block's first line, so a failure always has
			// a field to point to.
			if(getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
																					null,
																					new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_85_016_CCH_12.MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, RuleS21_G00_85_016_CCH_12.MESSAGE);
			}
		}
		return ruleResult;
	}


	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode(){
		return "S21.G00.85.016/CCH-12";
	}

	@Override
	public List<FieldDescription> getUsedData(){
		// Every call throws UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor(){
		return deepestAncestor;
	}
}
