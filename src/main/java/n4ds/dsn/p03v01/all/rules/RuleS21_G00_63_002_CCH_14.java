/*
 * Checks one S21.G00.63 notice block against its S21.G00.62 parent. When the notice type differs
 * from "90" and both the notice start date and the parent's dismissal-procedure engagement date
 * are present and non-empty, the start date must satisfy the strict gt comparison against the
 * engagement date. Otherwise run returns a BLOCKING failure. run reads fields by position from the
 * block and its parent, folds every condition into one boolean, and on failure reports the subject
 * field, or a value-less placeholder positioned at the block's first line.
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

/**
 * Date de début du préavis<br>
 * Préavis de type différent de 90 (S21.G00.63.001 (Type du préavis) différent de 90)<br>
 * <br>
 * Vous avez déclaré une date de début d'un préavis de type différent de 90, antérieure à la date d'engagement de la
 * procédure de licenciement.
 *
 */
public class RuleS21_G00_63_002_CCH_14 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * @see #getUniqueId()
	 */
	public static final int ID=448;

	/**
	 * Failure text attached to every RuleFailure built by run, in both failure branches.
	 */
	public static final String MESSAGE="Vous avez d\u00e9clar\u00e9 une date de d\u00e9but d'un pr\u00e9avis de type diff\u00e9rent de 90, ant\u00e9rieure à la date d'engagement de la procédure de licenciement. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_63_002_CCH_14 (final StandardAccessor modelAccessor){
		this.context=modelAccessor.getBlockDescription("S21.G00.63");
		this.subject=modelAccessor.getFieldDescription("S21.G00.63.002");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		// The S21.G00.62 parent holds the engagement date that run compares against;
		// getDeepestAncestor returns this description unchanged.
		this.deepestAncestor=modelAccessor.getFieldDescription("S21.G00.62");

		// Set once here, so getCriticity returns BLOCKING for every result of this rule.
		this.ruleCriticity=RuleCriticity.BLOCKING;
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
	 * Index 1 is element 002. A null block, a missing field or a non-date field yields null, which
	 * tells run to build a placeholder subject.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context){
		IMessageFieldDate s21_G00_63_002 = null;
		IMessageBlock ctxt=context;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_63_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_63_002 = s21_G00_63_002Stream.findFirst().orElse(null);
		return s21_G00_63_002;
	}

	private int getSubjectBestLineNumber(final IMessageBlock context){
		// Gives the placeholder subject the block's first line as its position.
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run (final IMessageBlock context){
		IMessageBlock ctxt=context;
		IMessageBlock root=ctxt;
		// A fresh one-element stream is opened for each lookup because a Java stream can be
		// consumed only once. A null block gives an empty stream, so every field then resolves to
		// null.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Field indices are the element number minus one, so index 0 reads element 001 and index 4
		// below reads 62.005.
		Stream<IMessageFieldAlphanum> s21_G00_63_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_63_001 = s21_G00_63_001Stream.findFirst().orElse(null);// S21.G00.63.001 - Type du préavis
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_63_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldDate s21_G00_63_002 = s21_G00_63_002Stream.findFirst().orElse(null);// S21.G00.63.002 - Date de début du préavis
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Moves up to the parent block. Without a parent the stream is empty and the engagement
		// date resolves to null.
		ctxtStream = ctxtStream.map(b -> b.getParent())
				.filter(Objects::nonNull);			// _parent : S21.G00.62
		Stream<IMessageFieldDate> s21_G00_62_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);			// Getting S21.G00.62.005 - Date d'engagement de la procédure de licenciement
		IMessageFieldDate s21_G00_62_005 = s21_G00_62_005Stream.findFirst().orElse(null);// S21.G00.62.005 - Date d'engagement de la procédure de licenciement
		IRuleResult ruleResult=null;
		Boolean result=false;
		// Type "90", a missing date or an empty date each leave result true, so only a fully dated
		// notice of another type can fail. Because the test is gt rather than ge, a start date
		// equal to the engagement date fails. Example: type "01" with both dates on the same day
		// passes neq, passes both presence and emptiness tests, fails gt, and sets result to
		// false.
		result = Operators.neq(s21_G00_63_001, "90") ? BuiltinFunctions.isPresent(s21_G00_63_002) && BuiltinFunctions.isPresent(s21_G00_62_005) ?
				ExternalFunctions.notEmptyDate(s21_G00_63_002) && ExternalFunctions.notEmptyDate(s21_G00_62_005) ? Operators.gt(s21_G00_63_002, s21_G00_62_005) : true : true : true;
		if(result) {
			ruleResult=IRule.SUCCESS;
		} else if(getSubject(context)==null){
			IMessageField<?> subject=(IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult=new RuleFailure(this, subject, context, MESSAGE);
		} else{
			// Looks up index 1 of the same block again and reports that field as the failing
			// subject.
			ruleResult=new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity (){
		return this.ruleCriticity;
	}

	@Override
	public String getCode (){
		// Textual rule code paired with the numeric ID 448 returned by getUniqueId.
		return "S21.G00.63.002/CCH-14";
	}

	@Override
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
