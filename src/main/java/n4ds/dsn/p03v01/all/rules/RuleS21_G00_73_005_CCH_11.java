/*
 * Validates the birth date held at position 4 of an S21.G00.73 block, passing when the date is
 * absent and otherwise delegating the judgement to ExternalFunctions.isDsnBirthdayDate. The
 * constructor resolves the block and field descriptions once from the StandardAccessor, and the
 * engine reads them back through the getters. run pulls the field out through a null-tolerant
 * stream and returns IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. On failure it
 * attaches the real field when one exists, or else a null-valued field placed at the block's first
 * line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_73_005_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Numeric identifier reported by getUniqueId, kept apart from the textual code returned by
	 * getCode.
	 */
	public static final int ID = 475;
	/**
	 * Text given to the RuleFailure in both failure branches of run.
	 */
	public static final String MESSAGE = "Le salarié déclaré est âgé de moins d'un an ou de plus de 120 ans. Ceci n'est pas permis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

  public RuleS21_G00_73_005_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.73");
    this.subject = modelAccessor.getFieldDescription("S21.G00.73.005");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.73");
    ruleCriticity = RuleCriticity.BLOCKING;
  }

	/**
	* @return le champ qui est sous analyse.
	 */
  private IMessageFieldDate getSubject(IMessageBlock context){
		// Wrapping the block in an empty or one-element stream lets a null block end in a null
		// result instead of an exception.
		Stream<IMessageBlock> contextStream = context == null ? Stream.<IMessageBlock>empty() : Stream.of(context);
	   // Returns null when position 4 is empty or holds a field that is not a date, which is what
	   // run tests to choose how to anchor a failure.
	   return
			contextStream
				.map(t -> t.getField(4))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}

	private int getSubjectBestLineNumber(IMessageBlock messageBlock) {
		int retour = -1;
		// The block is dereferenced without a null check, so it must be non-null when this is
		// called.
		retour = messageBlock.getFirstLine();
		return retour;
	}

	public int getUniqueId(){
	return ID;
	}

	@Override
	public String getCode() {
		return "S21.G00.73.005/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
	throw new UnsupportedOperationException("shouldn't be used");
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public IRuleResult run(final IMessageBlock messageBlock) {
		// Same extraction as the private getSubject, done inline to get the value under test.
		final IMessageFieldDate birthDate = (messageBlock == null ? Stream.<IMessageBlock>empty() : Stream.of(messageBlock))
			.map(t -> t.getField(4))
			.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// A missing date short-circuits to true, so isDsnBirthdayDate is only consulted for a date
		// that is present.
		result = (BuiltinFunctions.isPresent(birthDate) ? ExternalFunctions.isDsnBirthdayDate(birthDate) : true);
		if (result) {
      ruleResult = IRule.SUCCESS;
		} else if (getSubject(messageBlock) == null) {
			//il n'y a pas encore de ligne dans le message
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(messageBlock)));
			// With no real field to point at, the failure uses a placeholder built from the
			// subject description with a null value, located at the block's first line.
			ruleResult = new RuleFailure(this, subject, messageBlock, MESSAGE);
    } else {
			// The field is read a second time so the failure references the actual date element of
			// the block.
			ruleResult = new RuleFailure(this, getSubject(messageBlock), messageBlock, MESSAGE);
    }
		return ruleResult;
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}


}
