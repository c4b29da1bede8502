/*
 * Checks that the notice periods declared under one S21.G00.62 block neither overlap nor leave
 * gaps between them. run collects the child blocks returned by getBlock(0) into lists, along with
 * their field 0 identifiers, field 1 start dates and field 2 end dates. It then applies a nested
 * some/every test, and the per-block helpers re-read those fields for each pair. On failure the
 * rule reports against the first start date found among the children, or against a placeholder
 * field located at the context's first line when no start date is found.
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

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_63_002_CCH_15 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 449;
	public static final String MESSAGE = "Vous avez déclaré plusieurs préavis dont les périodes se chevauchent ou dont les périodes ne sont pas strictement contigües. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_63_002_CCH_15(StandardAccessor modelAccessor) {
		// The context is the parent S21.G00.62 block and the subject is the start date of its
		// S21.G00.63 children, so one result covers all notice periods of that parent.
		this.context = modelAccessor.getBlockDescription("S21.G00.62");
		this.subject = modelAccessor.getFieldDescription("S21.G00.63.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");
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

  // The returned Iterable wraps a single stream and can only be iterated once.
  private Iterable<IMessageFieldDate> getSubject(IMessageBlock context) {
    // Walks from the context to its first child list and takes field 1 of each child, keeping only
    // date-typed fields; a null context, null child or non-date field yields nothing rather than
    // an error.
    Stream<IMessageFieldDate> s21_G00_63_002Stream = Stream.of(context).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(block -> block.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull).map(block -> block.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    return s21_G00_63_002Stream::iterator;
  }

  /**
   * Gives the line used to place a placeholder subject, so a failure without any start date still
   * points at the start of the checked block.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * Each of the three helpers reads one field of a single S21.G00.63 block by position (0, 1 or
   * 2). It returns null when the block is null or the field has another type, and isPresent then
   * rejects that null.
   */
  private IMessageFieldAlphanum s21_G00_63_001From(IMessageBlock block) {
    return Stream.of(block).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
  }

  private IMessageFieldDate s21_G00_63_002From(IMessageBlock block) {
    return Stream.of(block).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
  }

  private IMessageFieldDate s21_G00_63_003From(IMessageBlock block) {
    return Stream.of(block).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
	  final IMessageBlock root = context;
    // The four lists are collected eagerly, unlike the getSubject stream, because the predicates
    // below walk them many times and a stream-backed Iterable could only be walked once.
    final Iterable<IMessageFieldAlphanum> s21_G00_63_001 = Stream.of(context).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull).map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).collect(Collectors.toList());
    final Iterable<IMessageBlock> s21_G00_63 = Stream.of(context).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toList());
    final Iterable<IMessageFieldDate> s21_G00_63_002 = Stream.of(context).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull).map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).collect(Collectors.toList());
    final Iterable<IMessageFieldDate> s21_G00_63_003 = Stream.of(context).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull).map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).collect(Collectors.toList());

	  IRuleResult ruleResult = null;
    Boolean result = false;
    // The period check runs only when some pair of identifiers compares unequal under
    // Operators.neq; when every 001 value is equal, the ternary yields true.
    result = Operators.some(s21_G00_63_001, new Predicate<IMessageFieldAlphanum>() {
      public boolean test(IMessageFieldAlphanum first) {
        boolean result = Operators.some(s21_G00_63_001, new Predicate<IMessageFieldAlphanum>() {
          public boolean test(IMessageFieldAlphanum second) {
            boolean result = Operators.neq((IMessageField) first, (IMessageField) second);
            return result;
          }
        });
        return result;
      }
    }) ? Operators.every(s21_G00_63, new Predicate<IMessageBlock>() {
      public boolean test(IMessageBlock left) {
        boolean result = Operators.every(s21_G00_63, new Predicate<IMessageBlock>() {
          public boolean test(IMessageBlock right) {
            // The && chain is the ternary's condition: pairs that are the same block, miss any of
            // the six fields, or have left starting after right all pass. Otherwise left must end
            // strictly before right starts, and some block (any block, not necessarily right) must
            // start the day after left ends. Example: left 01/01–31/01, right 01/02–28/02 passes
            // because 31/01 < 01/02 and right starts on 31/01 + 1 day; if right started 15/01, the
            // comparison 31/01 < 15/01 fails and so does the rule.
            boolean result = left != right && BuiltinFunctions.isPresent(s21_G00_63_001From(left)) && BuiltinFunctions.isPresent(s21_G00_63_002From(left)) && BuiltinFunctions.isPresent(s21_G00_63_003From(left)) && BuiltinFunctions.isPresent(s21_G00_63_001From(right)) && BuiltinFunctions.isPresent(s21_G00_63_002From(right)) && BuiltinFunctions.isPresent(s21_G00_63_003From(right)) && Operators.le((IMessageField) s21_G00_63_002From(left), (IMessageField) s21_G00_63_002From(right)) ? Operators.lt((IMessageField) s21_G00_63_003From(left), (IMessageField) s21_G00_63_002From(right)) && Operators.some(s21_G00_63, new Predicate<IMessageBlock>() {
              public boolean test(IMessageBlock candidate) {
                boolean result = Operators.eq((IMessageField) s21_G00_63_003From(left), BuiltinFunctions.subDays(s21_G00_63_002From(candidate), BigDecimal.valueOf(1)));
                return result;
              }
            }) : true;
            return result;
          }
        });
        return result;
      }
    }) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      if (this.getSubject(context) == null) {
        IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_63_002_CCH_15.MESSAGE);
      } else {
        // getSubject builds a new stream on each call, so the two calls here get independent
        // iterators; the first child start date becomes the reported subject.
        IMessageField<?> subject = this.getSubject(context).iterator().hasNext() ? this.getSubject(context).iterator().next() : null;
        if (subject == null) {
          // No start date exists among the children, so a field with no value is created for the
          // subject's id and located at the context's first line.
          subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
          ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_63_002_CCH_15.MESSAGE);
        } else {
          ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_63_002_CCH_15.MESSAGE);
        }
      }
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.63.002/CCH-15";
  }

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
