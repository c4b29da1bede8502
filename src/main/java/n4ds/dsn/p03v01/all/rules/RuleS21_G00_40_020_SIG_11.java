/*
 * Validates one S21.G00.40 block as a non-blocking rule. It reads the alphanumeric fields at
 * positions 16, 23 and 18 of the block (named s21_G00_40_018, s21_G00_40_025 and s21_G00_40_020).
 * When s21_G00_40_018 equals "140", and s21_G00_40_025 is present and differs from "01", it
 * requires s21_G00_40_020 to equal "140". run returns IRule.SUCCESS or a RuleFailure carrying
 * MESSAGE. That failure points at the s21_G00_40_020 field when the block holds one, or else at a
 * field built by the message factory and placed on the block's first line.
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

public class RuleS21_G00_40_020_SIG_11 implements IRuleWithId,StructureConstants {
	
	/**
	 * Set to NOT_BLOCKING in the constructor and handed out unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID=211;
	public final static String MESSAGE="Vous avez renseigné un code régime de base risque vieillesse différent de \"140 - clercs et employés de notaires (CRPCEN)\" alors que le code régime de base risque maladie est valorisé à \"140 - clercs et employés de notaires (CRPCEN)\" et le motif d'exclusion DSN est différent de \"01 - Fonctionnaires de l’une des trois fonctions publiques (Etat, Territoriale, Hospitalière) sauf admission spécifique\". Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Every description is looked up once, by its identifier string, so a rule instance stays tied
	 * to the StandardAccessor passed here.
	 */
	public RuleS21_G00_40_020_SIG_11(StandardAccessor modelAccessor) {
		this.context=modelAccessor.getBlockDescription("S21.G00.40");
		this.subject=modelAccessor.getFieldDescription("S21.G00.40.020");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		this.deepestAncestor=modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity=RuleCriticity.NOT_BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Wraps the block in a stream of zero or one element, so a null block yields null rather than
	 * a dereference. A field at index 18 that is absent or not alphanumeric also gives null, and
	 * run uses that null to decide whether it must synthesize a subject field.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum s21_G00_40_020=null;

		IMessageBlock ctxt=context;

		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_020Stream=ctxtStream.map(b->b.<IMessageFieldAlphanum>getField(18)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		s21_G00_40_020=s21_G00_40_020Stream.findFirst().orElse(null);
		return s21_G00_40_020;
	}

	/**
	 * Only used to place a synthesized subject field, which lands on the block's own first line.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {

		IRuleResult ruleResult=null;

		Boolean result=false;

		IMessageBlock ctxt=context;

		//input block imports
		IMessageBlock root=ctxt;
		// Each field needs a fresh stream because a Stream can be consumed only once; findFirst on
		// a stream of at most one element just unwraps the optional field.
		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_018Stream=ctxtStream.map(b->b.<IMessageFieldAlphanum>getField(16)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_018=s21_G00_40_018Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1=ctxt==null?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_025Stream=ctxtStream1.map(b->b.<IMessageFieldAlphanum>getField(23)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_025=s21_G00_40_025Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2=ctxt==null?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_020Stream=ctxtStream2.map(b->b.<IMessageFieldAlphanum>getField(18)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_020=s21_G00_40_020Stream.findFirst().orElse(null);



		//lets now check the rule semantic
		result=(Operators.eq((IMessageField) s21_G00_40_018, "140")&&BuiltinFunctions.isPresent(s21_G00_40_025)&&Operators.neq((IMessageField) s21_G00_40_025, "01") ? Operators.eq((IMessageField) s21_G00_40_020, "140") : true);

		// The guard and the check are joined by a ternary. Example: s21_G00_40_018 "140",
		// s21_G00_40_025 "02" and s21_G00_40_020 "200" make the guard true and the equality false,
		// so result is false and a failure is built. If s21_G00_40_025 is absent, the ternary
		// yields true and the block passes whatever s21_G00_40_020 holds.
		if(result) {
			ruleResult=IRule.SUCCESS;
		} else if(getSubject(context)==null) {
			// The failure still needs a field to point at when the block has no field 18, so an
			// empty one carrying the subject's fully qualified id is created at the block's first
			// line.
			IMessageField<?> subject=(IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult=new RuleFailure(this, (IMessageField) subject, context,MESSAGE);
		} else {
			ruleResult=new RuleFailure(this, (IMessageField) getSubject(context), context,MESSAGE);
        }
		
		return ruleResult;

	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Combines the subject field identifier with the rule name, which is how this rule is
		// reported.
		return "S21.G00.40.020/SIG-11";
	}

	/**
	 * Throws on every call, so callers cannot use this rule to learn which data it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}


	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
