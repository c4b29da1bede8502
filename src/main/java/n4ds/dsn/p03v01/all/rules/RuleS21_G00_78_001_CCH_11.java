/*
 * Checks one S21.G00.30 block. Each S21.G00.78 block under its S21.G00.50 blocks may have a 78.001
 * code of 21, 34, 35, 36, 39 or 40. For each such block, every S21.G00.40 block of the same 30
 * block whose 40.009 equals a reference value must have a 40.022 code in 01–37 or a S21.G00.41
 * child with 41.023 in 01–37 or 99. The reference is 78.006 when present, otherwise the 51.010 of
 * each S21.G00.51 block of that 50 block. run walks the nested blocks and stops at the first
 * failing 40 block; the private helpers fetch one child list or field by position.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Les codes base assujettie au passage doivent concerner que des individus affiliés aux caisses CIBTP
 * Implémentation de la règle S21.G00.78.001 CCH 11
 *
 */
public class RuleS21_G00_78_001_CCH_11 implements IRuleWithId, StructureConstants {
    /**
     * Set to BLOCKING by the constructor, so a failure of this rule is reported with blocking
     * criticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    /**
     * Description of the S21.G00.78.001 field; run uses its qualified id to build a placeholder
     * field when no real 78.001 field can be reported.
     */
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId.
     */
    public static final int ID = 36;
    public static final String MESSAGE = "Les codes de base assujettie que vous avez renseign\u00e9s ne sont autoris\u00e9s que pour un individu affili\u00e9 \u00e0 une caisse de cong\u00e9s pay\u00e9s CIBTP ou ayant \u00e9t\u00e9 d\u00e9clar\u00e9 comme affili\u00e9 \u00e0 une caisse de cong\u00e9s pay\u00e9s CIBTP.";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    /**
     * Identifiers of the blocks and fields the rule reads; getUsedData does not expose them.
     */
    public static final String[] USED_DATA = {"S21.G00.78.001", "S21.G00.30", "S21.G00.50", "S21.G00.51", "S21.G00.40",
            "S21.G00.40.009", "S21.G00.40.022", "S21.G00.51.010", "S21.G00.41.023"};

    /**
     * Resolves the S21.G00.30 context and the S21.G00.78.001 subject once, and builds the factory
     * that creates placeholder fields for failures.
     */
    public RuleS21_G00_78_001_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.78.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * Get unique rule identifier.
     * @return the unique rule identifier.
     */
    @Override
    public int getUniqueId() {
        return ID;
    }

    /**
     * Not supported by this rule.
     */
    @SuppressWarnings("unused")
	@Override
    public List<FieldDescription> getUsedData() {
        // Throws UnsupportedOperationException on every call; the read identifiers are listed only
        // in USED_DATA.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

    /**
     * retourne la description du context de la règle.
     * @return la description du block contexte.
     */
    @Override
    public BlockDescription getContext() {
        return context;
    }

    /**
     * retourne la criticité de la règle.
     * @return  criticité de la règle.
     */
    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }


    @Override
    public String getCode() {
        // Code string identifying the rule, made of the subject field id and the CCH-11 label.
        return "S21.G00.78.001/CCH-11";

    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Collects the alphanumeric 78.001 fields of every S21.G00.78 block (position 6) under every
     * S21.G00.50 block (position 3) of the context. The returned Iterable is lazy and backed by a
     * single stream, so only one iterator can be drawn from it; a second iterator() call would
     * reach an already consumed stream and throw IllegalStateException. For that reason run calls
     * this method again for each iterator it needs.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        Iterable<IMessageFieldAlphanum> s21_G00_78_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty() : 
                                                                       ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_78Stream = _s21_G00_50Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = _s21_G00_78Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_78_001 = s21_G00_78_001Stream::iterator;
        return s21_G00_78_001;	
    }

    /**
     * Gives the line at which a placeholder field is placed: the first line of the context block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        return lineNumber;
    } 

    /**
     * effectue les validations pour un block.
     * @param block block a valider
     * @return le résultat de l'exécution de la règle.
     */
    @Override
    public IRuleResult run(IMessageBlock block) {

        IMessageBlock ctxt = block;

        // Child blocks at position 3 of the context are the S21.G00.50 blocks. They are collected
        // into a list for the outer loop, and a null context gives an empty list.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_50Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Position 2 holds the S21.G00.40 blocks. They are kept as a list because they are
        // iterated again for every qualifying 78 block.
        Stream<IMessageBlock> s21_G00_40Stream = ctxtStream1 == null ? Stream.empty() : ctxtStream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());

        IRuleResult ruleResult = null;

        // Stays true until one 40 block fails. Every loop condition tests it, so the first failure
        // ends all the loops.
        Boolean result = true;
        // Receives the 78.001 field of the 78 block that caused the failure; stays null on
        // success.
        IMessageFieldAlphanum res = null;
        // Accepted 41.023 values are "01" to "37" plus "99". The next list, which lacks "99", is
        // used for the 40.022 check.
        List<String> list_1_37_99 = Arrays.asList("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "99");
        List<String> list_1_37 = Arrays.asList("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37");

        Iterator<IMessageBlock> blocks_50 = s21_G00_50.iterator();
        while(blocks_50.hasNext() && result){
            IMessageBlock b_50 = blocks_50.next();
            
            // The S21.G00.51 children sit at position 0 of the 50 block.
            Iterator<IMessageBlock> blocks_51 = s21_G00_51From(b_50).iterator();
            // When a 50 block has no 51 child, a single null is iterated so that its 78 blocks are
            // still checked; in that pass s21_G00_51_010From(null) yields null.
            if (!blocks_51.hasNext()) {
                blocks_51 = Arrays.asList((IMessageBlock) null).iterator();
            }
            

            while(blocks_51.hasNext() && result){
                IMessageBlock b_51 = blocks_51.next();
                // The 78 blocks come from the 50 block, not from b_51, so they are checked once
                // per 51 block of that 50 block. With two 51 blocks, each 78 block without 78.006
                // is tested against both 51.010 values.
                Iterator<IMessageBlock> blocs_78 = s21_G00_78From(b_50).iterator();


                while(blocs_78.hasNext() && result){
                    


                    IMessageBlock b_78 = blocs_78.next();

                    // First case: the 78.001 code is among the six listed codes and 78.006 is
                    // present, so 78.006 is the value compared with each 40.009.
                    if (Operators.in( (IMessageField)  s21_G00_78_001From(b_78),Arrays.asList("21", "34", "35", "36", "39", "40"))		&&
                        BuiltinFunctions.isPresent(s21_G00_78_006From(b_78))       ){
                        Iterator<IMessageBlock> blocks_40 = s21_G00_40.iterator(); 
                        // Reset for each 40 block; it becomes true once any of that block's 41
                        // children has a 41.023 in list_1_37_99.
                        boolean field_41_023_inList = false;
                        while(blocks_40.hasNext() && result){
                            
                            IMessageBlock b_40 = blocks_40.next();
                        
                            field_41_023_inList=false;
                            Iterator<IMessageBlock> blocks_41 = s21_G00_41From(b_40).iterator();
                            // The scan stops at the first matching 41 child, so a later child that
                            // does not match cannot turn the flag back to false.
                            while(blocks_41.hasNext()){
                            
                                IMessageBlock b_41 = blocks_41.next();
                                field_41_023_inList=Operators.in((IMessageField) s21_G00_41_023From(b_41),list_1_37_99);

                                if(field_41_023_inList){
                                    break;
                                }

                            }
                            // A 40 block passes in any of three cases: its 40.009 differs from
                            // 78.006; its 40.022 is present and the part taken by
                            // BuiltinFunctions.substring with arguments 1 and 2 is in 01–37; or
                            // the flag above is set. Example: 78.006 "X", 40.009 "X", no 40.022
                            // and no matching 41.023 set result to false, which ends the loops.
                            result = ( !(Operators.eq((IMessageField) s21_G00_78_006From(b_78),(IMessageField) s21_G00_40_009From(b_40))) ||
                                (BuiltinFunctions.isPresent(s21_G00_40_022From(b_40)) &&
                                Operators.in(
                                    BuiltinFunctions.substring(s21_G00_40_022From(b_40)==null?null
                                                                                            :
                                        (String)s21_G00_40_022From(b_40).getValue()
                                        ,BigDecimal.valueOf(1L),BigDecimal.valueOf(2L))
                                    ,list_1_37)) ||  field_41_023_inList );

                        }

                    } else if    (Operators.in((IMessageField) s21_G00_78_001From(b_78), Arrays.asList("21", "34", "35", "36", "39", "40"))  	      &&
                                BuiltinFunctions.isAbsent(s21_G00_78_006From(b_78))   ){
                        // Second case: the same codes but with 78.006 absent. The 51.010 of the
                        // current b_51 takes the place of 78.006 in the comparison, and the 41
                        // scan is the same as above.
                        Iterator<IMessageBlock> blocks_40 = s21_G00_40.iterator();

                        boolean field_41_023_inList = false;
                        while(blocks_40.hasNext() && result ){

                            IMessageBlock b_40 = blocks_40.next();
                            
                            field_41_023_inList=false;
                            Iterator<IMessageBlock> blocks_41 = s21_G00_41From(b_40).iterator();
                            while(blocks_41.hasNext()){
                                IMessageBlock b_41 = blocks_41.next();
                                field_41_023_inList=Operators.in((IMessageField) s21_G00_41_023From(b_41),list_1_37_99);

                                if(field_41_023_inList){
                                    break;
                                }
                            }

                            // Same three-way test as in the first case, with 51.010 compared to
                            // 40.009.
                            result = ( !(Operators.eq((IMessageField) s21_G00_51_010From(b_51),(IMessageField) s21_G00_40_009From(b_40)))    ||
                                        ( BuiltinFunctions.isPresent(s21_G00_40_022From(b_40)) &&
                                        Operators.in(
                                            BuiltinFunctions.substring(s21_G00_40_022From(b_40)==null?null
                                                                                                    :
                                                (String)s21_G00_40_022From(b_40).getValue()
                                                ,BigDecimal.valueOf(1L),BigDecimal.valueOf(2L))
                                            ,list_1_37)) || field_41_023_inList
                                    );
                            
                        }

                    }
                    


                    
                    // Records the 78.001 field of the failing 78 block and leaves the 78 loop; the
                    // enclosing loops end because their conditions test result.
                    if(!result){
                        res = s21_G00_78_001From(b_78);
                        break;
                    }    
                }
            }
        }

        // SUCCESS is returned when no 40 block failed. This includes a context with no 50 blocks,
        // no 40 blocks, or no 78 block carrying one of the six codes.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            if (getSubject(block) == null) {
                IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(block)));
                ruleResult  = new RuleFailure(this, subject, block, MESSAGE);
            } else {
                // Takes the first 78.001 field under the context, if there is one. Each getSubject
                // call builds a new stream, so the hasNext test and the next call do not share one
                // iterator.
                IMessageField subject = getSubject(block).iterator().hasNext()
                        ? (IMessageField) getSubject(block).iterator().next() : null;

                // With no 78.001 field under the context, the failure is anchored on a placeholder
                // field placed at the first line of the context block.
                if (subject == null) {
                    subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(block)));
                    ruleResult  = new RuleFailure(this, subject, block, MESSAGE);
                } else {

                    // The failure is reported on the field returned by inList for res, which is
                    // res itself when its code is one of the six codes and null otherwise.
                    IMessageFieldAlphanum firstErrorsValue = inList(res);
                    ruleResult = new RuleFailure(this, (IMessageField) firstErrorsValue, block, MESSAGE);
                }


            }

        }
        return ruleResult;
    }

    /**
     * Returns alpha when its value, parsed as an integer, is one of 21, 34, 35, 36, 39 or 40;
     * Set.add returns false for an element already present. Example: "34" parses to 34, add fails
     * and alpha is returned; "05" parses to 5, add succeeds and null is returned. A null field
     * gives null, and a non-numeric value makes parseInt throw NumberFormatException.
     */
    private IMessageFieldAlphanum inList (IMessageFieldAlphanum alpha){
        Set<Integer> set=new HashSet<Integer>(Arrays.asList(21, 34, 35, 36, 39, 40));
        if(alpha!=null){
            
            if(!set.add(Integer.parseInt((String) alpha.getValue()) ) ){
                return alpha;
            } 
            else{
                return null;
            }
        }else {return null;}
    }
    

    /**
     * Field at position 8 of a S21.G00.40 block, kept only if alphanumeric. The result is null
     * when the block is null or the field is missing or of another type.
     */
    private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_009 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
        return s21_G00_40_009;
        }

    /**
     * Field at position 20 of a S21.G00.40 block; the same null rules apply as in
     * s21_G00_40_009From.
     */
    private IMessageFieldAlphanum s21_G00_40_022From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_022 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_022Stream = ctxtStream.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_40_022 = s21_G00_40_022Stream.findFirst().orElse(null);
        return s21_G00_40_022;
        }

    /**
     * Children at position 0 of a S21.G00.40 block, its S21.G00.41 blocks, as a list; the list is
     * empty for a null block.
     */
    private Iterable<IMessageBlock> s21_G00_41From(IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_41 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_41Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        s21_G00_41 = s21_G00_41Stream.collect(Collectors.toList());
        return s21_G00_41;
        }

    /**
     * Field at position 20 of a S21.G00.41 block, the same position index that is used for 40.022
     * on S21.G00.40 blocks.
     */
    private IMessageFieldAlphanum s21_G00_41_023From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_41_023 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_41_023Stream = ctxtStream.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_41_023 = s21_G00_41_023Stream.findFirst().orElse(null);
        return s21_G00_41_023;
        }
    
    /**
     * Children at position 0 of a S21.G00.50 block, its S21.G00.51 blocks; the list is empty for a
     * null block.
     */
    private Iterable<IMessageBlock> s21_G00_51From(IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_51 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_51Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
        return s21_G00_51;
    }

    /**
     * Field at position 2 of a S21.G00.51 block; it is null for the null placeholder that run
     * iterates when a 50 block has no 51 child.
     */
    private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_51_010 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
        return s21_G00_51_010;
    }



    /**
     * Children at position 6 of a S21.G00.50 block, its S21.G00.78 blocks, collected as a list so
     * that run can iterate them.
     */
    private Iterable<IMessageBlock> s21_G00_78From(IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_78 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_78Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        s21_G00_78 = s21_G00_78Stream.collect(Collectors.toList());
        return s21_G00_78;
        }

    /**
     * Field at position 0 of a S21.G00.78 block. run tests it against the six codes and reports it
     * on failure.
     */
    private IMessageFieldAlphanum s21_G00_78_001From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_78_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
        return s21_G00_78_001;
        }

    /**
     * Field at position 5 of a S21.G00.78 block; whether it is present decides which value is
     * compared with 40.009.
     */
    private IMessageFieldAlphanum s21_G00_78_006From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_78_006 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_78_006Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_78_006 = s21_G00_78_006Stream.findFirst().orElse(null);
        return s21_G00_78_006;
        }
    
}
