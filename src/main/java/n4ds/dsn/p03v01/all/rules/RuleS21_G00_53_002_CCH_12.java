/*
 * Checks one block of a message. From the block given to run, the code climbs three parent levels,
 * takes the child list at index 2 of that ancestor, and tests each child in that list. A child is
 * tested when its field 8 equals field 2 of the starting block's parent, field 2 of the starting
 * block is absent, and the child's field 10 is "12" or "20". For such a child, the numeric field 1
 * of the starting block must be at most 403. Descriptions resolved in the constructor feed the
 * getters, and run returns either IRule.SUCCESS or a RuleFailure carrying MESSAGE.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_53_002_CCH_12 implements IRuleWithId, StructureConstants {

    /**
     * Set to BLOCKING in the constructor and only handed out by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identity of the rule (359), returned by getUniqueId.
     */
    public final static int ID = 359;

    /**
     * The message used when the rule fails.
     */
    public static final String MESSAGE = "Vous avez renseigné une mesure d'activité supérieure à '403.00' alors que la quotité inscrite au contrat est exprimée en jours ou en forfait jour. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Each description is resolved once here from the accessor by its dotted code. The factory
     * built here is used by run only to create a placeholder field when the subject cannot be
     * read.
     */
    public RuleS21_G00_53_002_CCH_12(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.53");
        this.subject = modelAccessor.getFieldDescription("S21.G00.53.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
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
     * Returns field 1 of the block only when that field is numeric. A null block, a missing field
     * or a non-numeric field all give null, and run treats null as a missing subject.
     */
    private IMessageFieldNum getSubject(final IMessageBlock  context) {
        IMessageFieldNum  s21_G00_53_002 = null;
        
        Stream<IMessageBlock> __block = context == null ? Stream.empty() : Stream.of(context);
        Stream<IMessageFieldNum> s21_G00_53_002_ = __block
        .map(_block -> _block.getField(1))
        .filter(IMessageFieldNum.class::isInstance)
        .map(IMessageFieldNum.class::cast)
        .filter(Objects::nonNull);
        s21_G00_53_002 = s21_G00_53_002_
        .findFirst()
        .orElse(null);
        return s21_G00_53_002;
    }

    /**
     * Gives the line at which the placeholder field is located. The caller must pass a non-null
     * block.
     */
    private int getSubjectBestLineNumber(final IMessageBlock contextBlock) {
        return contextBlock.getFirstLine();
    }

    /**
     * Reads index 8 of a candidate block in the same way as getSubject, but keeps it only if
     * alphanumeric. It is called once per candidate inside the predicate.
     */
    private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock  s21_G00_40) {
        IMessageFieldAlphanum  s21_G00_40_009 = null;
        
        Stream<IMessageBlock> __s21_G00_40 = s21_G00_40 == null ? Stream.empty() : Stream.of(s21_G00_40);
        Stream<IMessageFieldAlphanum> s21_G00_40_009_ = __s21_G00_40
        .map(_s21_G00_40 -> _s21_G00_40.getField(8))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009_
        .findFirst()
        .orElse(null);
        return s21_G00_40_009;
    }

    /**
     * Index 10 counterpart of the method above. Its value is compared against "12" and "20".
     */
    private IMessageFieldAlphanum s21_G00_40_011From(final IMessageBlock  s21_G00_40) {
        IMessageFieldAlphanum  s21_G00_40_011 = null;
        
        Stream<IMessageBlock> __s21_G00_40 = s21_G00_40 == null ? Stream.empty() : Stream.of(s21_G00_40);
        Stream<IMessageFieldAlphanum> s21_G00_40_011_ = __s21_G00_40
        .map(_s21_G00_40 -> _s21_G00_40.getField(10))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        s21_G00_40_011 = s21_G00_40_011_
        .findFirst()
        .orElse(null);
        return s21_G00_40_011;
    }

    /**
     * Each value is pulled through its own fresh stream, because a Java stream can be consumed
     * only once. So the ancestor chain is rebuilt for every lookup instead of being shared.
     */
    public IRuleResult run(final IMessageBlock root) {
        IRuleResult __result = null;
        
        Boolean $ = false;
        {
        	IMessageBlock  _root = root;
        
        
        // Three getParent steps, each dropping a null parent. A block with fewer than three
        // ancestors therefore yields an empty candidate list instead of an exception.
        Stream<IMessageBlock> __s21_G00_51 = root == null ? Stream.empty() : Stream.of(root);
        Stream<IMessageBlock> _s21_G00_51 = __s21_G00_51.map(b -> b.getParent()).filter(Objects::nonNull);
        
        Stream<IMessageBlock> __s21_G00_50 = _s21_G00_51 == null ? Stream.empty() : _s21_G00_51;
        Stream<IMessageBlock> _s21_G00_50 = __s21_G00_50.map(b -> b.getParent()).filter(Objects::nonNull);
        
        Stream<IMessageBlock> __s21_G00_30 = _s21_G00_50 == null ? Stream.empty() : _s21_G00_50;
        Stream<IMessageBlock> _s21_G00_30 = __s21_G00_30.map(b -> b.getParent()).filter(Objects::nonNull);
        
        Stream<IMessageBlock> __s21_G00_40_ = _s21_G00_30 == null ? Stream.empty() : _s21_G00_30;
        // getBlock(2) returns a collection for the ancestor. flatMap merges it into one stream of
        // candidates and drops null entries.
        Stream<IMessageBlock> s21_G00_40_ = __s21_G00_40_
        	.map(b -> b.getBlock(2))
        	.flatMap(Collection::stream)
        	.filter(Objects::nonNull);
        // Materialised as a list so it can be handed to Operators.every as an Iterable.
        Iterable<IMessageBlock> s21_G00_40 = s21_G00_40_
            .collect(Collectors.toList());
        
        
        
        
        
        Stream<IMessageBlock> __s21_G00_51_ = root == null ? Stream.empty() : Stream.of(root);
        Stream<IMessageBlock> _s21_G00_51_ = __s21_G00_51_.map(b -> b.getParent()).filter(Objects::nonNull);
        
        // Field 2 of the direct parent, kept only if alphanumeric. Each candidate's field 8 is
        // compared with this value.
        IMessageFieldAlphanum s21_G00_51_010 = _s21_G00_51_
        .map(b -> b.getField(2))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
        
        
        
        
        // Rebuilds the same three-level chain and gathers field 8 of every candidate into a list.
        // The predicate below reads that field again through s21_G00_40_009From.
        Stream<IMessageBlock> __root_ = root == null ? Stream.empty() : Stream.of(root);
        Stream<IMessageBlock> _s21_G00_51___ = __root_.map(b -> b.getParent()).filter(Objects::nonNull);
        
        Stream<IMessageBlock> __s21_G00_50_ = _s21_G00_51___ == null ? Stream.empty() : _s21_G00_51___;
        Stream<IMessageBlock> _s21_G00_50_ = __s21_G00_50_.map(b -> b.getParent()).filter(Objects::nonNull);
        
        Stream<IMessageBlock> __s21_G00_30_ = _s21_G00_50_ == null ? Stream.empty() : _s21_G00_50_;
        Stream<IMessageBlock> _s21_G00_30_ = __s21_G00_30_.map(b -> b.getParent()).filter(Objects::nonNull);
        
        Stream<IMessageBlock> __s21_G00_40__ = _s21_G00_30_ == null ? Stream.empty() : _s21_G00_30_;
        Stream<IMessageBlock> s21_G00_40__ = __s21_G00_40__
        	.map(b -> b.getBlock(2))
        	.flatMap(Collection::stream)
        	.filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40__
        	.map(b -> b.getField(8))
        	.filter(IMessageFieldAlphanum.class::isInstance)
        	.map(IMessageFieldAlphanum.class::cast)
        	.filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> _s21_G00_40_009 = s21_G00_40_009
            .collect(Collectors.toList());
        
        
        
        
        
        Stream<IMessageBlock> __root__ = root == null ? Stream.empty() : Stream.of(root);
        // Field 2 of the block itself. The bound applies only while BuiltinFunctions.isAbsent
        // reports it absent.
        IMessageFieldAlphanum s21_G00_53_003 = __root__
        .map(b -> b.getField(2))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
        
        
        
        // Same chain again, this time gathering field 10 of every candidate.
        Stream<IMessageBlock> __s21_G00_51__ = root == null ? Stream.empty() : Stream.of(root);
        Stream<IMessageBlock> _s21_G00_51__ = __s21_G00_51__.map(b -> b.getParent()).filter(Objects::nonNull);
        
        Stream<IMessageBlock> __s21_G00_50__ = _s21_G00_51__ == null ? Stream.empty() : _s21_G00_51__;
        Stream<IMessageBlock> _s21_G00_50__ = __s21_G00_50__.map(b -> b.getParent()).filter(Objects::nonNull);
        
        Stream<IMessageBlock> __s21_G00_30__ = _s21_G00_50__ == null ? Stream.empty() : _s21_G00_50__;
        Stream<IMessageBlock> _s21_G00_30__ = __s21_G00_30__.map(b -> b.getParent()).filter(Objects::nonNull);
        
        Stream<IMessageBlock> __s21_G00_40___ = _s21_G00_30__ == null ? Stream.empty() : _s21_G00_30__;
        Stream<IMessageBlock> s21_G00_40___ = __s21_G00_40___
        	.map(b -> b.getBlock(2))
        	.flatMap(Collection::stream)
        	.filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_40_011 = s21_G00_40___
        	.map(b -> b.getField(10))
        	.filter(IMessageFieldAlphanum.class::isInstance)
        	.map(IMessageFieldAlphanum.class::cast)
        	.filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> _s21_G00_40_011 = s21_G00_40_011
            .collect(Collectors.toList());
        
        
        Stream<IMessageBlock> __root___ = root == null ? Stream.empty() : Stream.of(root);
        // Numeric field 1 of the block, the value checked against 403 through Operators.le.
        IMessageFieldNum s21_G00_53_002 = __root___
        .map(b -> b.getField(1))
        .filter(IMessageFieldNum.class::isInstance)
        .map(IMessageFieldNum.class::cast)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
        
        
        
        
        
    		/*LET: ['S21.G00.40.009']: */
    		/*EVERY: ['S21.G00.51.010'].eq(la('S21.G00.40.009').singleValue()).and(no('S21.G00.53.003')).and('S21.G00.40.011'.singleValue().in('12', '20')).implies(get('S21.G00.53.002').le(403))*/
    	
    	$ = Operators.every(s21_G00_40, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(IMessageBlock ___candidate) {
                final IMessageBlock candidate = ___candidate;
    		    // Because && binds tighter than ?:, the three tests together form the condition,
    		    // and the bound is checked only when all hold; otherwise the candidate passes.
    		    // Example: parent field 2 equals the candidate's field 8, field 2 is absent, field
    		    // 10 is "20" and field 1 is 410. Then le(410, 403) is false, so every is false and
    		    // the rule fails. With field 10 set to "10", the candidate passes whatever field 1
    		    // holds.
    		    Boolean $ = Operators.eq(s21_G00_51_010, s21_G00_40_009From(candidate))
    && (BuiltinFunctions.isAbsent(s21_G00_53_003))
    && (Operators.in(s21_G00_40_011From(candidate), Arrays.asList("12", "20") )) ? Operators.le(s21_G00_53_002, BigDecimal.valueOf(403)) : (Boolean)true;
                return $;
            }

        });
            
    // A single failing candidate is enough to make the whole rule fail.
    if ($) {
            /*True*/
            __result = IRule.SUCCESS;
        } else {
            /*False*/
            if (getSubject(root) == null) {
                /*Missing*/
                IMessageField subject = (IMessageField) messageElementFactory.createMessageField(
                getSubject().getFullQualifiedId(),
                null,
                new SequentialLocalizer(getSubjectBestLineNumber(root)));
                __result = new RuleFailure(this, subject, root, MESSAGE);
            } else {
                // Otherwise the failure reports the actual field, with the checked block as its
                // context.
                __result = new RuleFailure(this, getSubject(root), root, MESSAGE);
            }
        }   }
     	
        return __result;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Text code of the rule, separate from the numeric ID.
        return "S21.G00.53.002/CCH-12";
    }


    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Description looked up in the constructor from the code "S21.G00.30".
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
