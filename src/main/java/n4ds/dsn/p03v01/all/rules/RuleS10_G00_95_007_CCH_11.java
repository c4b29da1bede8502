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

/**
 * Interdiction du champ
 * Tous les contextes
 *
 */
public class RuleS10_G00_95_007_CCH_11 implements IRuleWithId, StructureConstants  {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;

  /**
   * Each shown rule has its own value, 12 to 15.
   */
  public static final int ID = 13;
  public static final String MESSAGE = "Rubrique interdite";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * The subject code must agree with getCode and with the field index read in the lookups.
   */
  public RuleS10_G00_95_007_CCH_11(StandardAccessor modelAccessor) {
  	context = modelAccessor.getBlockDescription("S10.G00.95");
  	subject = modelAccessor.getFieldDescription("S10.G00.95.007");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S10.G00.95");
  	ruleCriticity = RuleCriticity.BLOCKING;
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
   * Retrieves the subject field from the given block
   *
   * @param context the context in which this rule is triggered
   *
   * @return the subject field (if any, null otherwise)
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
  	IMessageBlock ctxt = context;
  	
    IMessageFieldAlphanum s10_G00_95_007 = null;
  

    // A null block gives an empty stream, so the lookup returns null instead of throwing.
    final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

    // keep the first alphanumeric field at the subject's position
    final Stream<IMessageFieldAlphanum> s10_G00_95_007Stream = ctxtStream.map(b -> b.getField(4)).
    filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).
    filter(Objects::nonNull);
    // Index 4 is the subject's slot in the block. A field there that is not alphanumeric is
    // dropped and counts as not found.
    s10_G00_95_007 = s10_G00_95_007Stream.findFirst().orElse(null); 	
  	    
    return s10_G00_95_007;
  }

  /**
   * Retrieves the best line number for subject element according to a context
   *
   * @param context the context in which this rule is triggered
   *
   * @return the best line number for the subject field
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
  	// Dereferences the block, so the block must not be null here.
  	return context.getFirstLine();
  }
  /**
   * The rule forbids the field. It succeeds only when the field is absent; otherwise it returns a
   * blocking failure on that field.
   */
  @Override
  public IRuleResult run(IMessageBlock context) {
  	IRuleResult ruleResult = null;
  	IMessageFieldAlphanum s10_G00_95_007;
  	Boolean result = false;
    
    IMessageBlock ctxt = context;

 
    IMessageBlock root = ctxt;

    
    final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

    // keep the first alphanumeric field at the subject's position
    final Stream<IMessageFieldAlphanum> s10_G00_95_007Stream = ctxtStream.map(b -> b.getField(4)).
    filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).
    filter(Objects::nonNull);
     s10_G00_95_007 = s10_G00_95_007Stream.findFirst().orElse(null); 	 
  	

      

  	result = BuiltinFunctions.isAbsent(s10_G00_95_007);

  	if(result) {
  	  ruleResult = IRule.SUCCESS;
  	} else {
  		// The lookup runs again. If it finds nothing, a field is built from the subject
  		// description and placed on the block's first line, so the failure still points at a
  		// location.
  		if(getSubject(context) == null) {
  			// create one message field from the description of the rule's subject
  			IMessageField<?> subject = messageElementFactory.createMessageField(
  			getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
  			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
  		} else {
  	    ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
  		}
  	}

  	return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S10.G00.95.007/CCH-11";
  }
  /**
   * Always throws, so callers must not ask this rule for its used data.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
