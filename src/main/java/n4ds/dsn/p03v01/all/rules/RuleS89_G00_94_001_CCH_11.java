/*
 * Checks an S89.G00.92 block as blocking rule 694 with code S89.G00.94.001/CCH-11. The rule
 * applies when the block's alphanumeric field at index 0 is 01, 02 or 03 and the parent block's
 * field at index 17 differs from 10; it then fails if the child blocks at index 1 do not supply
 * both their field 0 and their numeric field 1. run gathers these values through separate
 * single-use streams and combines them into one boolean. On failure it anchors the RuleFailure on
 * the first child field 0 found by getSubject, or on a placeholder created at the context block's
 * first line.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS89_G00_94_001_CCH_11 implements IRuleWithId, StructureConstants {


  private final RuleCriticity ruleCriticity;
  private final fr.brisalor.saturne.api.model.access.BlockDescription context;
  private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
  private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;
  public static final int ID = 694;
  public static final String MESSAGE = "Vous n'avez pas déclaré un bloc \"Cotisation individu non salarié - S89.G00.94\" alors que la rubrique \"Type - S89.G00.92.001\" est renseignée avec la valeur \"01 - Allocation de chômage pour les entreprises en auto-assurance chômage\", \"02 - Allocation de cessation anticipée d'activité Amiante\" ou \"03 - Allocation de pré-retraite suite à rupture du contrat\" et la rubrique \"Code statut catégoriel Retraite Complémentaire obligatoire - S89.G00.91.018\" avec une valeur différente de \"10 - sans statut catégoriel\". Ceci n'est pas admis.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS89_G00_94_001_CCH_11(StandardAccessor modelAccessor) {
    super();
    // The context is the S89.G00.92 block, while the subject lives in a child S89.G00.94 block and
    // the checked category lives in the parent, so run walks both up and down from the context.
    context =  modelAccessor.getBlockDescription("S89.G00.92");
    subject =  modelAccessor.getFieldDescription("S89.G00.94.001");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
    ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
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
   * Returns an Iterable backed by a single stream's iterator method, so each result can be
   * iterated only once; a second call to iterator on the same result throws IllegalStateException.
   * Each call to this method builds a new stream, which is why callers ask for it afresh before
   * each traversal.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
    IMessageBlock block = context;
    Iterable<IMessageFieldAlphanum> field001 = null;
    Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
    // getBlock(1) yields a collection of child blocks, and flatMap turns every child into a
    // separate stream element.
    Stream<IMessageBlock> block94Stream = blockStream == null? Stream.empty() : blockStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    // Children whose index-0 slot is empty or holds a non-alphanumeric field contribute nothing.
    Stream<IMessageFieldAlphanum> field001Stream = block94Stream.map(b -> b.getField(0))
      .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    field001 = field001Stream::iterator;
    return field001;
  }

  /**
   * Dereferences the block at once, so context must not be null; the result is simply the block's
   * first line.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    IMessageBlock block = context;
    int lineNumber = block.getFirstLine();
    Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
    return lineNumber;
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock block = context;
    IMessageBlock root = block;
    Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldAlphanum> type001Stream = blockStream.map(b -> b.getField(0))
      .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldAlphanum type001 = type001Stream.findFirst().orElse(null);
    Stream<IMessageBlock> blockStream1 = (block == null) ? Stream.empty() : Stream.of(block);
    // getParent steps up to the enclosing block, whose field at index 17 is the category compared
    // against 10; without a parent the category stays null.
    Stream<IMessageBlock> parent91Stream = blockStream1.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> category018Stream = parent91Stream.map(b -> b.getField(17))
      .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldAlphanum category018 = category018Stream.findFirst().orElse(null);
    Stream<IMessageBlock> blockStream2 = (block == null) ? Stream.empty() : Stream.of(block);
    Stream<IMessageBlock> block94Stream = blockStream2 == null? Stream.empty() : blockStream2.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> field001Stream = block94Stream.map(b -> b.getField(0))
      .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    // Collected into a list, so these values can be traversed any number of times, unlike the
    // single-use Iterable from getSubject.
    Iterable<IMessageFieldAlphanum> field001 = field001Stream.collect(Collectors.toList());
    Stream<IMessageBlock> blockStream3 = (block == null) ? Stream.empty() : Stream.of(block);
    Stream<IMessageBlock> block94Stream1 = blockStream3 == null? Stream.empty() : blockStream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    // Only numeric fields at index 1 count; an alphanumeric field in that slot is dropped as if
    // absent.
    Stream<IMessageFieldNum> field002Stream = block94Stream1.map(b -> b.getField(1))
      .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
    Iterable<IMessageFieldNum> field002 = field002Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Types 01/02/03 with a category other than 10 require S89.G00.94.001 and S89.G00.94.002
    result = (Operators.in((IMessageField) type001, Arrays.asList("01", "02", "03")) &&  Operators.neq((IMessageField) category018, "10")) ? (BuiltinFunctions.isPresent(field001) &&  BuiltinFunctions.isPresent(field002)) : true;
    // Example: type 02 with category 20 makes the guard true, so success needs both child values
    // present. Type 04, or category 10, makes the guard false, and the block passes without
    // looking at the children.
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      if (getSubject(context) == null) {
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, "Vous n'avez pas déclaré un bloc \"Cotisation individu non salarié - S89.G00.94\" alors que la rubrique \"Type - S89.G00.92.001\" est renseignée avec la valeur \"01 - Allocation de chômage pour les entreprises en auto-assurance chômage\", \"02 - Allocation de cessation anticipée d'activité Amiante\" ou \"03 - Allocation de pré-retraite suite à rupture du contrat\" et la rubrique \"Code statut catégoriel Retraite Complémentaire obligatoire - S89.G00.91.018\" avec une valeur différente de \"10 - sans statut catégoriel\". Ceci n'est pas admis.");
      } else {
        // getSubject is called twice because each returned Iterable can be iterated only once: one
        // call tests for a first element and the other fetches it.
        IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
        // No child carries an alphanumeric index-0 field, so a null-valued placeholder at the
        // block's first line stands in as the subject.
        if (subject == null) {
          subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
          ruleResult = new RuleFailure(this, subject, context, "Vous n'avez pas déclaré un bloc \"Cotisation individu non salarié - S89.G00.94\" alors que la rubrique \"Type - S89.G00.92.001\" est renseignée avec la valeur \"01 - Allocation de chômage pour les entreprises en auto-assurance chômage\", \"02 - Allocation de cessation anticipée d'activité Amiante\" ou \"03 - Allocation de pré-retraite suite à rupture du contrat\" et la rubrique \"Code statut catégoriel Retraite Complémentaire obligatoire - S89.G00.91.018\" avec une valeur différente de \"10 - sans statut catégoriel\". Ceci n'est pas admis.");
        } else {
          // Otherwise the failure is attached to the first index-0 field found among the children.
          ruleResult = new RuleFailure(this, subject, context, "Vous n'avez pas déclaré un bloc \"Cotisation individu non salarié - S89.G00.94\" alors que la rubrique \"Type - S89.G00.92.001\" est renseignée avec la valeur \"01 - Allocation de chômage pour les entreprises en auto-assurance chômage\", \"02 - Allocation de cessation anticipée d'activité Amiante\" ou \"03 - Allocation de pré-retraite suite à rupture du contrat\" et la rubrique \"Code statut catégoriel Retraite Complémentaire obligatoire - S89.G00.91.018\" avec une valeur différente de \"10 - sans statut catégoriel\". Ceci n'est pas admis.");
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
    return "S89.G00.94.001/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so this rule cannot report its used data.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
