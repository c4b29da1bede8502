/*
 * Checks one S89.G00.92 block: when the parent block's S89.G00.91.018 differs from "10", this
 * block's S89.G00.92.001 equals "05" and its S89.G00.92.002 equals "50", at least one S89.G00.94
 * child block must be present. run reads the parent's field and this block's two fields, collects
 * the child blocks of group 1, and evaluates the condition as an implication. On failure it builds
 * a blocking RuleFailure carrying MESSAGE. The failure is anchored on the first S89.G00.94.001
 * field it can find. If there is none, it uses an empty placeholder field located at the context
 * block's first line.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS89_G00_94_001_CCH_12 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 695;

  /**
   * Failure text attached to every RuleFailure that run returns; it restates in French the three
   * conditions and the missing S89.G00.94 block.
   */
  public static final String MESSAGE = "Vous n'avez pas déclaré un bloc « Cotisation individu non salarié - S89.G00.94 » alors que la rubrique « Type - S89.G00.92.001 » est renseignée avec la valeur  « 05 - Somme versée à un tiers », la rubrique « Code statut catégoriel Retraite Complémentaire obligatoire - S89.G00.91.018 » est renseignée avec une valeur différente de « 10 - sans statut catégoriel » et la rubrique « Code de base spécifique - S89.G00.92.002 » est renseignée avec la valeur « 50 - Assiette brute déplafonnée ». Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS89_G00_94_001_CCH_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S89.G00.92");
    this.subject = modelAccessor.getFieldDescription("S89.G00.94.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return 695;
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
   * Builds a lazy chain from the context block to each child block in group 1 and then to field
   * index 0 of each child. Only alphanumeric fields are kept. The returned Iterable wraps a single
   * stream, so only one iterator can be taken from it. This is why run calls this method again
   * each time it needs an iterator.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
    IMessageBlock root = context;
    Iterable<IMessageFieldAlphanum> s89_G00_94_001 = null;
    
    		
    Stream<IMessageBlock> ctxtStream = (root == null ? Stream.empty() : Stream.of(root));
    
    Stream<IMessageBlock>_s89_G00_94Stream = ctxtStream == null ? Stream.empty() : ctxtStream
    .map(
    	b -> 	b.getBlock(1)
    )
    .flatMap(Collection::stream)
    .filter(Objects::nonNull);
        
    
    Stream<IMessageFieldAlphanum>s89_G00_94_001Stream = _s89_G00_94Stream
    .map(
    	b -> 	b.getField(0)
    )
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
        
    
    
    s89_G00_94_001 = s89_G00_94_001Stream::iterator;
        
    
    
    return s89_G00_94_001;
  }

  /**
   * The failure location falls back to the context block's first line. A null context would fail
   * on getFirstLine, because only the unused stream guards against null.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    IMessageBlock root = context;
    int lineNumber;
    
    		
    Stream<IMessageBlock> ctxtStream = (root == null ? Stream.empty() : Stream.of(root));
    
    lineNumber = root.getFirstLine();
    return lineNumber;
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock root = context;
        
    Stream<IMessageBlock> ctxtStream = (root == null ? Stream.empty() : Stream.of(root));

    // The parent of the S89.G00.92 context is read as the S89.G00.91 block, and field .018 sits at
    // zero-based index 17 there.
    Stream<IMessageBlock>_s89_G00_91Stream = ctxtStream
    .map(
    	b -> 	b.getParent()
    )
    .filter(Objects::nonNull);
        

    Stream<IMessageFieldAlphanum>s89_G00_91_018Stream = _s89_G00_91Stream
    .map(
    	b -> 	b.getField(17)
    )
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
        
    // Null when the parent is missing or the field is absent or not alphanumeric; isPresent then
    // makes the condition false, so the rule passes.
    IMessageFieldAlphanum s89_G00_91_018 = s89_G00_91_018Stream.findFirst().orElse(null);


    Stream<IMessageBlock>_ruleNode2Dependency_0 = (root == null ? Stream.empty() : Stream.of(root));
    Stream<IMessageFieldAlphanum>s89_G00_92_001Stream = _ruleNode2Dependency_0
    .map(
    	b -> 	b.getField(0)
    )
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);

        
    IMessageFieldAlphanum s89_G00_92_001 = s89_G00_92_001Stream.findFirst().orElse(null);


    Stream<IMessageBlock>_ruleNode3Dependency_0 = (root == null ? Stream.empty() : Stream.of(root));
    Stream<IMessageFieldAlphanum>s89_G00_92_002Stream = _ruleNode3Dependency_0
    .map(
    	b -> 	b.getField(1)
    )
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);

        
    IMessageFieldAlphanum s89_G00_92_002 = s89_G00_92_002Stream.findFirst().orElse(null);


    Stream<IMessageBlock>_ruleNode4Dependency_0 = (root == null ? Stream.empty() : Stream.of(root));
    // Group 1 of the context holds the S89.G00.94 child blocks. They are collected into a list so
    // that isPresent can test them after the stream is closed.
    Stream<IMessageBlock>s89_G00_94Stream = _ruleNode4Dependency_0 == null ? Stream.empty() : _ruleNode4Dependency_0
    .map(
    	b -> 	b.getBlock(1)
    )
    .flatMap(Collection::stream)
    .filter(Objects::nonNull);

        
    Iterable<IMessageBlock> s89_G00_94 = s89_G00_94Stream.collect(Collectors.toList());


    IRuleResult ruleResult = null;
        
    Boolean result = false;
        
    // Encodes "if all three conditions hold then S89.G00.94 must be present" as condition ?
    // presence : true. For example, .018 = "02", .001 = "05" and .002 = "50" with no S89.G00.94
    // child gives false. If .001 = "01" instead, the result is true whatever the children are.
    result = BuiltinFunctions.isPresent(s89_G00_91_018) &&
    Operators.neq(s89_G00_91_018, "10") &&
    BuiltinFunctions.isPresent(s89_G00_92_001) &&
    Operators.eq(s89_G00_92_001, "05") &&
    BuiltinFunctions.isPresent(s89_G00_92_002) &&
    Operators.eq(s89_G00_92_002, "50") ? BuiltinFunctions.isPresent(s89_G00_94) : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    }
    else {
      // Failure path: choose the field the RuleFailure points at, preferring a real S89.G00.94.001
      // field.
      if (getSubject(context) == null) {
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      }
      else {
        // Each getSubject call builds a fresh stream, so hasNext and next run on separate
        // iterators. Both return the first match.
        IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;

        if (subject == null) {
          // When no subject field exists, a field with a null value is created at the context's
          // first line so the failure still has a location.
          subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

          ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
        else {
          ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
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
    return "S89.G00.94.001/CCH-12";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so callers must not use it for this rule.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
