/*
 * Checks one S21.G00.52 block of a declaration: when its S21.G00.52.001 field equals "039", the
 * rule climbs two parents to the enclosing S21.G00.30 block and passes its S21.G00.40 children to
 * Operators.some. The predicate tests whether a child's S21.G00.40.009 equals the block's
 * S21.G00.52.006 and its S21.G00.40.007 is outside a fixed list of codes. Any other value of the
 * field passes at once. The constructor resolves the descriptions from the StandardAccessor once,
 * and run only reads the message blocks it is handed. On failure run returns a BLOCKING
 * RuleFailure carrying MESSAGE, attached to the subject field or to a placeholder field when the
 * block lacks it.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("all")
public class RuleS21_G00_52_001_CCH_32 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  
  private final BlockDescription context;
  
  private final FieldDescription subject;
  
  private final MessageElementFactory messageElementFactory;
  
  /**
   * Numeric identifier returned by getUniqueId, kept separate from the textual code returned by
   * getCode.
   */
  public static final int ID = 343;
  
  /**
   * French text attached to every RuleFailure this rule produces; it lists the same contract codes
   * that the predicate in run tests.
   */
  public static final String MESSAGE = "Vous avez déclaré une prime, gratification ou indemnité de type \"039 - Complément de rémunération à la charge de l\'Etat\" alors que la nature du contrat est renseignée à \"01 - Contrat de travail à durée indéterminée de droit privé\", \"02 - Contrat de travail à durée déterminée de droit privé\", \"03 - Contrat de mission (contrat de travail temporaire)\", \"07 - Contrat à durée indéterminée intermittent\", \"08 - Contrat à durée indéterminée intérimaire\", « 53 - Contrat d\'emploi pénitentiaire », « 54 - Contrat d\'apprentissage détenu » ou \"60 - Contrat d\'engagement éducatif\" ou \"82 - Contrat de travail à durée indéterminée de Chantier ou d\'opération\". Ceci n\'est pas admis.";
  
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  /**
   * Resolves every description eagerly from the accessor, so a missing identifier in the model
   * surfaces here rather than during run.
   */
  public RuleS21_G00_52_001_CCH_32(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.52");
    this.subject = modelAccessor.getFieldDescription("S21.G00.52.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
    this.ruleCriticity = RuleCriticity.BLOCKING;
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
   * Wraps the block in a zero-or-one stream so a null block or a missing or non-alphanumeric field
   * at index 0 all yield null instead of throwing.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
    Stream<IMessageFieldAlphanum> s21_G00_52_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
    return s21_G00_52_001;
  }
  
  /**
   * Used only to place the placeholder field when the subject is absent, so the failure still
   * points at the block's first line.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }
  
  /**
   * Same null-tolerant lookup as getSubject, reading index 6 of an S21.G00.40 block; run's
   * predicate calls it once per candidate block.
   */
  private IMessageFieldAlphanum s21_G00_40_007From(final IMessageBlock block) {
    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = blockStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
    return s21_G00_40_007;
  }
  
  /**
   * Reads index 8 of an S21.G00.40 block, which the predicate compares with the S21.G00.52.006
   * value of the checked block.
   */
  private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock block) {
    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = blockStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
    return s21_G00_40_009;
  }
  
  /**
   * Runs once per S21.G00.52 block and returns IRule.SUCCESS, or a failure naming this rule, the
   * subject field and the block.
   */
  @Override
  public IRuleResult run(final IMessageBlock context) {
    IRuleResult ruleResult = null;
    IMessageBlock block = context;
    final IMessageBlock rootBlock;
    {
      rootBlock = block;
      Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
      Stream<IMessageFieldAlphanum> s21_G00_52_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      IMessageFieldAlphanum s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
      // Each navigation starts from a fresh single-element stream because a Java Stream cannot be
      // consumed twice.
      Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
      // Two getParent steps reach the S21.G00.30 block; if either parent is null the stream
      // empties and the S21.G00.40 list ends up empty.
      Stream<IMessageBlock> _s21_G00_50Stream = blockStream1.map(b -> b.getParent()).filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
      // getBlock(2) returns a collection of child blocks, flattened so every S21.G00.40 block
      // under the same S21.G00.30 becomes a candidate.
      Stream<IMessageBlock> s21_G00_40Stream = _s21_G00_30Stream == null ? Stream.empty() : _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
      Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
      Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
      Stream<IMessageBlock> _s21_G00_50Stream1 = blockStream2.map(b -> b.getParent()).filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream1 == null ? Stream.empty() : _s21_G00_30Stream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
      Stream<IMessageBlock> blockStream3 = block == null ? Stream.empty() : Stream.of(block);
      // Index 4 of the checked block gives the S21.G00.52.006 value each candidate's
      // S21.G00.40.009 must match.
      Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = blockStream3.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      IMessageFieldAlphanum s21_G00_52_006 = s21_G00_52_006Stream.findFirst().orElse(null);
      Stream<IMessageBlock> blockStream4 = block == null ? Stream.empty() : Stream.of(block);
      Stream<IMessageBlock> _s21_G00_50Stream2 = blockStream4.map(b -> b.getParent()).filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_40Stream1 = _s21_G00_30Stream2 == null ? Stream.empty() : _s21_G00_30Stream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _s21_G00_40Stream1.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      Iterable<IMessageFieldAlphanum> s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());
      Boolean result = false;
      // Only the value "039" triggers the search; for example "020" makes result true and the rule
      // passes without looking at any S21.G00.40 block.
      result = (Operators.eq((IMessageField) s21_G00_52_001, "039") ?
        Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
          @Override
          public boolean test(IMessageBlock it) {
            // Example: with S21.G00.52.006 = "5", a candidate with S21.G00.40.009 = "5" and
            // S21.G00.40.007 = "01" is rejected, while the same candidate with "10" is accepted;
            // if no candidate is accepted, the rule fails.
            return (Operators.eq((IMessageField) s21_G00_40_009From(it), (IMessageField) s21_G00_52_006) && 
              (!Operators.in((IMessageField) s21_G00_40_007From(it), Arrays.asList("01", "02", "03", "07", "08", "53", "54", "60", "82"))));
          }
        }) : true);
      // Success returns early, so the failure-building code below only runs when the predicate
      // found no accepted candidate.
      if ((result).booleanValue()) {
        ruleResult = IRule.SUCCESS;
        return ruleResult;
      }
      if ((getSubject(context) == null)) {
        // When the subject field is absent, a field with a null value is created under the
        // subject's qualified id so RuleFailure still receives a field to report on.
        final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        // getSubject is evaluated again rather than cached; it reads the same block and so returns
        // the same field as the check above.
        ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
      }
    }
    return ruleResult;
  }
  
  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }
  
  @Override
  public String getCode() {
    // Textual code combining the subject field identifier and the rule label, distinct from the
    // numeric ID.
    return "S21.G00.52.001/CCH-32";
  }
  
  public List<FieldDescription> getUsedData() {
    // Always throws, so callers must not use this method to discover which fields the rule reads.
    throw new UnsupportedOperationException("shouldn\'t be used");
  }
  
  /**
   * The deepest ancestor that should be used around this rule
   */
  public MessageElementDescription getDeepestAncestor() {
    // Returns the description resolved in the constructor from the S21.G00.30 identifier.
    return this.deepestAncestor;
  }
}
