/*
 * Checks one S21.G00.54 block's alphanumeric field against values collected higher in the message
 * tree. From the block it climbs two parents and collects field 8 of every block returned by
 * getBlock(2) there; it also climbs five parents to read a code field. The rule fails only when
 * the block's field and that code are present, the code equals "01", and Operators.some finds no
 * collected value equal to the block's field. run does all the work, the other methods describe
 * the rule to the engine, and a failure is blocking.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_54_005_CCH_11 implements IRuleWithId, StructureConstants
{

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric id returned by getUniqueId; getCode supplies the textual rule code separately.
     */
    public static final int ID = 369;
    public final static String MESSAGE =
            "Au moins un autre élément de revenu brut est déclaré avec un numéro de contrat qui ne correspond à aucun contrat déclaré pour cet individu. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * Resolves descriptions once; the subject description feeds the placeholder field created when
     * the block has no readable subject.
     */
    public RuleS21_G00_54_005_CCH_11(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.54");
        this.subject = modelAccessor.getFieldDescription("S21.G00.54.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // A failure of this rule is blocking, unlike rules constructed with NOT_BLOCKING.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId()
    {
        return ID;
    }

    @Override
    public BlockDescription getContext()
    {
        return this.context;
    }

    @Override
    public FieldDescription getSubject()
    {
        return subject;
    }

    /**
     * Reads getField(4) from the context, the same field that run compares, and returns it only if
     * it is a non-null alphanumeric field; otherwise it returns null, which selects the
     * placeholder branch in run.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        // Subject Localization
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_54_005 = null;

        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_54_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).
                map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_54_005 = s21_G00_54_005Stream.findFirst().orElse(null);

        return s21_G00_54_005;
    }

    /**
     * The context block's first line localizes a placeholder subject; the context must be
     * non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        return context.getFirstLine();

    }

    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageBlock rootBlock = ctxt;


        // Streams are single-use, so each navigation starts from its own stream over the context;
        // a null context yields empty streams and null values.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_54_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).
                map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_54_005 = s21_G00_54_005Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        
        // Five getParent steps; any missing parent empties the stream, leaving s20_G00_05_001 null
        // and the rule passing.
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).
                map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        
        // Second walk stops two levels up. getBlock(2) returns a collection of child blocks there,
        // flattened so every child is scanned, and each child whose field 8 is a non-null
        // alphanumeric value contributes one entry.
        Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream1 == null ? Stream.empty() : _s21_G00_30Stream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).
                map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    	// Operators.some takes an Iterable, so the stream is collected into a list first; if no
    	// child block has the field, the list is empty.
    	Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
    	

        IRuleResult ruleResult = null;

        Boolean result = false;

        // The lookup runs only when the code equals "01"; any other code, or a missing field or
        // code, yields true. For example, block value "C1" with collected values "C2" and "C3"
        // finds no match, so result is false and a failure is built, while adding a child carrying
        // "C1" makes it pass.
        result = BuiltinFunctions.isPresent(s21_G00_54_005) && 
        		   BuiltinFunctions.isPresent(s20_G00_05_001) ? 
        				   Operators.eq(s20_G00_05_001, "01") ? 
        						   Operators.some(s21_G00_40_009, new Predicate<IMessageFieldAlphanum>() {
        						                @Override
        						                public boolean test(IMessageFieldAlphanum candidate) 				
												{
        							        		// Matching uses Operators.eq between the block's
        							        		// field and each candidate field, the same operator
        							        		// used for the "01" test.
        							        		boolean result = Operators.eq(s21_G00_54_005, candidate);
        							        		return result;
        							        	}
        							        }) 
        				   : true 
        		   : true;
        // SUCCESS is a shared IRule constant; each failure is a new RuleFailure with this rule, a
        // subject field, the context and MESSAGE.
        if(result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null)
        {
            // When the compared field is absent or not alphanumeric, a null-valued field is built
            // from the subject description so the failure still carries a line.
            IMessageField<?> subject  = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
               null,
               new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_54_005_CCH_11.MESSAGE);
        }
        else
        {
        	// The field actually read from the block becomes the failure's subject.
        	ruleResult = new RuleFailure(this, getSubject(context), context, RuleS21_G00_54_005_CCH_11.MESSAGE);
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity()
    {
        return this.ruleCriticity;
    }

    @Override
    public String getCode()
    {
        return "S21.G00.54.005/CCH-11";
    }

 
    @Override
    public List<FieldDescription> getUsedData()
    {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Description taken from the model's S20.G00.05 entry in the constructor; run navigates by
     * parent links instead.
     */
    @Override
    public MessageElementDescription getDeepestAncestor()
    {
        return this.deepestAncestor;
    }

}
