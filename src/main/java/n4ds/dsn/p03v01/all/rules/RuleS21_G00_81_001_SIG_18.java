/*
 * Checks, for one base block, that each child contribution coded "131" whose base period lies
 * inside the declared month is matched by a different contribution coded "142" somewhere under the
 * same parent. run gathers the block's index-1 child blocks, the period start and end dates at
 * field indexes 1 and 2, the declared date at field index 4 five parents up, and the direct
 * parent. Nested every/some predicates then search the parent's index-6 child blocks and their
 * index-1 children for a "142" code. The private helpers supply those child lists and each block's
 * code field. A non-blocking failure is reported against the first child code field found, or
 * against a placeholder field located at the block's first line.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.validator.engine.IRuleWithId;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
*
* Vous avez déclaré, sous un même bloc « Versement individu - S21.G00.50 » parent, un bloc «Base assujettie - S21.G00.78 » portant une « Date de début de période de rattachement - S21.G00.78.002 » et une « Date de fin de période de rattachement - S21.G00.78.003 » incluses dans le mois principal déclaré ainsi qu'un bloc « Cotisation individuelle - S21.G00.81 » portant la valeur « 131 - Cotisation régime unifié Agirc-Arrco » en rubrique « Code de cotisation - S21.G00.81.001 » sans déclarer de bloc « Cotisation individuelle - S21.G00.81 » portant la valeur « 142 - Cotisation régime unifié Agirc-Arrco (part patronale tranche T1) ». Ceci est interdit.
*
* Condition de déclenchement
* Un bloc «Cotisation individuelle - S21.G00.81» du bloc «Base assujettie - S21.G00.78» porte "131", les dates S21.G00.78.002 et S21.G00.78.003 sont renseignées et dans le mois de «Date - S20.G00.05.005», et aucun autre bloc S21.G00.81 portant "142" n'existe sous un bloc S21.G00.78 du même bloc «Versement individu - S21.G00.50» parent.
*/
public class RuleS21_G00_81_001_SIG_18 implements IRuleWithId, StructureConstants
{
    /**
     * Set to NOT_BLOCKING in the constructor and returned by getCriticity, so a failure of this
     * rule does not block the declaration.
     */
    private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
    /**
     * Block description looked up by the "S21.G00.78" code and returned by getContext; it
     * describes the kind of block that run receives.
     */
    private final fr.brisalor.saturne.api.model.access.BlockDescription context;
    /**
     * Description of the contribution code field; its getFullQualifiedId names the placeholder
     * field built when a failure has no real field to point at.
     */
    private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
    /**
     * Built over the same model accessor and used only to create placeholder fields for failures.
     */
    private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;
    public static final int ID = 511;

    /**
     * Text given to every RuleFailure this rule creates.
     */
    public static final String MESSAGE = "Vous avez déclaré, sous un même bloc « Versement individu - S21.G00.50 » parent, un bloc «Base assujettie - S21.G00.78 » portant une « Date de début de période de rattachement - S21.G00.78.002 » et une « Date de fin de période de rattachement - S21.G00.78.003 » incluses dans le mois principal déclaré ainsi qu'un bloc « Cotisation individuelle - S21.G00.81 » portant la valeur « 131 - Cotisation régime unifié Agirc-Arrco » en rubrique « Code de cotisation - S21.G00.81.001 » sans déclarer de bloc « Cotisation individuelle - S21.G00.81 » portant la valeur « 142 - Cotisation régime unifié Agirc-Arrco (part patronale tranche T1) ». Ceci est interdit.";
    	/**
    	 * Resolved from the "S20.G00.05" code through getFieldDescription and returned as is by
    	 * getDeepestAncestor.
    	 */
    	private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	/**
	 * Resolves every model description once, so run relies only on numeric block and field
	 * indexes.
	 */
	public RuleS21_G00_81_001_SIG_18(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.81.001");
        this.messageElementFactory = new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        ruleCriticity = fr.brisalor.saturne.RuleCriticity.NOT_BLOCKING;
    }

    public int getUniqueId() { return ID; }

    public fr.brisalor.saturne.api.model.access.BlockDescription getContext() { return this.context; }

    public fr.brisalor.saturne.api.model.access.FieldDescription getSubject() { return this.subject; }

    /**
     * Yields the code field (field 0) of each non-null index-1 child of the context, keeping only
     * alphanumeric fields. The Iterable wraps one stream, so iterator() may be called once per
     * returned value and a second call throws IllegalStateException. Each call to this method
     * builds a fresh stream, which is why run calls it again rather than reusing a result.
     */
    private Iterable<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> getSubject(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
        Iterable<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_81_001 = null;
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = context == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(context);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_81Stream = ctxtStream == null ? java.util.stream.Stream.empty() : ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_81_001Stream = _s21_G00_81Stream.map(b -> b.getField(0)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        s21_G00_81_001 = s21_G00_81_001Stream::iterator;
        return s21_G00_81_001;
    }

    /**
     * Failure location is the context block's first line; getFirstLine is called before anything
     * else, so context must not be null here.
     */
    private int getSubjectBestLineNumber(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
        int lineNumber = context.getFirstLine();
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = context == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(context);
        return lineNumber;
    }


    /**
     * Collects the non-null index-6 children of the given block into a list, so the nested search
     * in run can iterate them freely; a null block gives an empty list.
     */
    private Iterable<fr.brisalor.saturne.validator.message.api.IMessageBlock> s21_G00_78From(fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt){
    	Iterable<fr.brisalor.saturne.validator.message.api.IMessageBlock> s21_G00_78 = null;
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> s21_G00_78Stream = ctxtStream == null ? java.util.stream.Stream.empty() : ctxtStream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        s21_G00_78 = s21_G00_78Stream.collect(java.util.stream.Collectors.toList());
		return	s21_G00_78;
    }
    
     /**
      * Collects the non-null index-1 children of the given block into a list; in run these are the
      * contribution blocks under each candidate base block. A null block gives an empty list.
      */
     private Iterable<fr.brisalor.saturne.validator.message.api.IMessageBlock> s21_G00_81From(fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt){
    	Iterable<fr.brisalor.saturne.validator.message.api.IMessageBlock> s21_G00_81 = null;
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> s21_G00_81Stream = ctxtStream == null ? java.util.stream.Stream.empty() : ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        s21_G00_81 = s21_G00_81Stream.collect(java.util.stream.Collectors.toList());
		return	s21_G00_81;
    }
    
    /**
     * Returns field 0 of the block when it is alphanumeric, otherwise null; a null block also
     * gives null, which the "131" and "142" comparisons receive as is.
     */
    private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_81_001From(fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt){
    	fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_81_001 = null;
    	java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_81_001Stream = ctxtStream.map(b -> b.getField(0)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_81_001 = s21_G00_81_001Stream.findFirst().orElse(null);
		return	s21_G00_81_001;
    }

    

    /**
     * Succeeds only when every index-1 child either fails the "131"-in-month test or is matched by
     * a different "142" block under the same parent; otherwise builds a RuleFailure carrying
     * MESSAGE.
     */
    @Override
    public fr.brisalor.saturne.validator.engine.IRuleResult run(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
    	var ctxt = context;
		var root = ctxt;
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> s21_G00_81Stream = ctxtStream == null ? java.util.stream.Stream.empty() : ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        // Collected into a list: these are the outer contribution blocks that the every predicate
        // tests one by one.
        Iterable<fr.brisalor.saturne.validator.message.api.IMessageBlock> s21_G00_81 = s21_G00_81Stream.collect(java.util.stream.Collectors.toList());
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_81Stream = ctxtStream1 == null ? java.util.stream.Stream.empty() : ctxtStream1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_81_001Stream = _s21_G00_81Stream.map(b -> b.getField(0)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        Iterable<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_81_001 = s21_G00_81_001Stream.collect(java.util.stream.Collectors.toList());
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream2 = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        // Period start is field 1 and period end is field 2 of the context; each is null when
        // missing or when the field is not a date field.
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldDate> s21_G00_78_002Stream = ctxtStream2.map(b -> b.getField(1)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::cast).filter(java.util.Objects::nonNull);
        fr.brisalor.saturne.validator.message.api.IMessageFieldDate s21_G00_78_002 = s21_G00_78_002Stream.findFirst().orElse(null);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream3 = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldDate> s21_G00_78_003Stream = ctxtStream3.map(b -> b.getField(2)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::cast).filter(java.util.Objects::nonNull);
        fr.brisalor.saturne.validator.message.api.IMessageFieldDate s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);
		// Five getParent steps lead from the context to the ancestor whose field 4 is the declared
		// date; if any level is missing, the stream empties and the declared date becomes null.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream4 = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_50Stream = ctxtStream4.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::cast).filter(java.util.Objects::nonNull);
        fr.brisalor.saturne.validator.message.api.IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream5 = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        // The direct parent is the only block searched for a "142" code; it is null when the
        // context has no parent.
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> s21_G00_50Stream = ctxtStream5.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        fr.brisalor.saturne.validator.message.api.IMessageBlock s21_G00_50 = s21_G00_50Stream.findFirst().orElse(null);
		// The context itself is the base block, and it is also among the parent's index-6 children
		// that the search visits.
		var s21_G00_78 = ctxt;

		fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;

		Boolean result = false;
		result = fr.brisalor.saturne.validator.message.Operators.every(s21_G00_81,new Predicate<fr.brisalor.saturne.validator.message.api.IMessageBlock>() {
			@Override
			public boolean test(fr.brisalor.saturne.validator.message.api.IMessageBlock outerBlock) {
				// The conditional operator binds looser than &&, so all five conditions form its
				// test, and when any of them fails the outer block passes with true and nothing is
				// searched. Example: code "131", both dates filled, and both in the same month and
				// year as the declared date, so the parent is searched; if instead the end date
				// falls in the following month, its monthAndYear differs, the test is false, and
				// no "142" is required.
				boolean result = fr.brisalor.saturne.validator.message.Operators.eq((fr.brisalor.saturne.validator.message.api.IMessageField) s21_G00_81_001From(outerBlock), "131") && n4ds.dsn.p03v01.common.ExternalFunctions.notEmptyDate(s21_G00_78_002 == null ? null : s21_G00_78_002) && n4ds.dsn.p03v01.common.ExternalFunctions.notEmptyDate(s21_G00_78_003 == null ? null : s21_G00_78_003) && fr.brisalor.saturne.validator.message.Operators.eq(fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.monthAndYear(s21_G00_78_003 == null ? null : s21_G00_78_003), fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005)) && fr.brisalor.saturne.validator.message.Operators.eq(fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.monthAndYear(s21_G00_78_002 == null ? null : s21_G00_78_002), fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005)) ? fr.brisalor.saturne.validator.message.Operators.some(s21_G00_50,new Predicate<fr.brisalor.saturne.validator.message.api.IMessageBlock>() {
					@Override
					public boolean test(fr.brisalor.saturne.validator.message.api.IMessageBlock parentBlock) {
						// Searches every index-6 child of the parent, including the context block,
						// so a "142" under the same base block also satisfies the rule.
						boolean result = fr.brisalor.saturne.validator.message.Operators.some(s21_G00_78From(parentBlock),new Predicate<fr.brisalor.saturne.validator.message.api.IMessageBlock>() {
							@Override
							public boolean test(fr.brisalor.saturne.validator.message.api.IMessageBlock baseBlock) {
								boolean result = fr.brisalor.saturne.validator.message.Operators.some(s21_G00_81From(baseBlock),new Predicate<fr.brisalor.saturne.validator.message.api.IMessageBlock>() {
									@Override
									public boolean test(fr.brisalor.saturne.validator.message.api.IMessageBlock innerBlock) {
										// Reference comparison keeps the outer block from matching
										// itself; the inner block's code is read through the same
										// helper as the outer one.
										boolean result = (outerBlock != innerBlock) && fr.brisalor.saturne.validator.message.Operators.eq((fr.brisalor.saturne.validator.message.api.IMessageField) s21_G00_81_001From(innerBlock), "142");
										return result;
									}
								});
								return result;
							}
						});
						return result;
					}
				}) : true;
				return result;
			}
		});

        // A single outer block that fails its predicate makes result false and leads to a failure.
        if(result) {
            ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
        } else if(getSubject(context) == null) {
            fr.brisalor.saturne.validator.message.api.IMessageField<?> subject = (fr.brisalor.saturne.validator.message.api.IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new fr.brisalor.saturne.validator.SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, RuleS21_G00_81_001_SIG_18.MESSAGE);
        } else {
            // The reported subject is the code field of the first index-1 child that has an
            // alphanumeric code, not necessarily the "131" block that failed; getSubject is called
            // twice because each returned Iterable supports only one iterator.
            fr.brisalor.saturne.validator.message.api.IMessageField<?> subject = getSubject(context).iterator().hasNext() ? (fr.brisalor.saturne.validator.message.api.IMessageField<?>) getSubject(context).iterator().next() : null;
            if(subject == null){
                // When no child has an alphanumeric code, a placeholder field with a null value is
                // created at the block's first line, so the failure still has a location.
                subject = (fr.brisalor.saturne.validator.message.api.IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new fr.brisalor.saturne.validator.SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, RuleS21_G00_81_001_SIG_18.MESSAGE);
            } else {
                ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, RuleS21_G00_81_001_SIG_18.MESSAGE);
            }
        }

		return ruleResult;
    }

    public fr.brisalor.saturne.RuleCriticity getCriticity() { return ruleCriticity; }

    /**
     * Rule code in field/identifier form, distinct from the numeric ID returned by getUniqueId.
     */
    @Override
    public String getCode() { return "S21.G00.81.001/SIG-18" ; }

    /**
     * Always throws, so callers must not ask this rule for the data it uses.
     */
    public List<fr.brisalor.saturne.api.model.access.FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }


	public fr.brisalor.saturne.api.model.access.MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
