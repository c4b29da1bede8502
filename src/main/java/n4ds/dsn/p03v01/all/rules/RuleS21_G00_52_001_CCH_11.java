/*
 * Checks, within one S21.G00.30 block, the S21.G00.52 blocks reached through its S21.G00.50
 * children (block slot 3, then slot 1). No two of them may share both the same field 0 value
 * (named s21_G00_52_001) and the same field 4 value (s21_G00_52_006), when field 0 is in a fixed
 * list of codes. run gathers those blocks into a list and compares every ordered pair through
 * nested Operators.every calls, reading both fields through the two From helpers. A clash yields a
 * blocking RuleFailure carrying MESSAGE, whose subject is the first field 0 found under the
 * context or else a field synthesized on the context's first line.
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

public class RuleS21_G00_52_001_CCH_11 implements IRuleWithId,StructureConstants {
	
	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID=314;
	public final static String MESSAGE="Vous avez déclaré plusieurs indemnités de fin de contrat de même type pour un même contrat. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_52_001_CCH_11(StandardAccessor modelAccessor) {
		this.context=modelAccessor.getBlockDescription("S21.G00.30");
		this.subject=modelAccessor.getFieldDescription("S21.G00.52.001");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		this.deepestAncestor=modelAccessor.getFieldDescription("S21.G00.30");
		this.ruleCriticity=RuleCriticity.BLOCKING;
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
	 * Returns an Iterable backed by a single stream's iterator. Because a Stream hands out only
	 * one iterator, the result can be traversed once, which is why run calls this method again
	 * each time it needs the fields. Flattening drops null children at both levels and any field 0
	 * that is absent or not alphanumeric.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
		Iterable<IMessageFieldAlphanum> s21_G00_52_001=null;

		IMessageBlock ctxt=context;

		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream=ctxtStream==null?Stream.empty():ctxtStream.map(b->b.<IMessageBlock>getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_52Stream=_s21_G00_50Stream.map(b->b.<IMessageBlock>getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_52_001Stream=_s21_G00_52Stream.map(b->b.<IMessageFieldAlphanum>getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_52_001=s21_G00_52_001Stream::iterator;
		return s21_G00_52_001;
	}

	/**
	 * The line number comes from the context block itself; the stream built here is never
	 * consumed.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock ctxt=context;

		int lineNumber=ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		return lineNumber;
	}

	/**
	 * Reads field 0 of one S21.G00.52 block and returns null when the block is null or the field
	 * is absent or not alphanumeric. The pair predicate in run calls it for both blocks.
	 */
	private IMessageFieldAlphanum s21_G00_52_001From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_52_001=null;

		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_52_001Stream=ctxtStream.map(b->b.<IMessageFieldAlphanum>getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_52_001=s21_G00_52_001Stream.findFirst().orElse(null);
		return s21_G00_52_001;
	}

	/**
	 * Same lookup as s21_G00_52_001From, but for field 4, the value that decides whether two
	 * blocks are compared.
	 */
	private IMessageFieldAlphanum s21_G00_52_006From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_52_006=null;

		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_52_006Stream=ctxtStream.map(b->b.<IMessageFieldAlphanum>getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_52_006=s21_G00_52_006Stream.findFirst().orElse(null);
		return s21_G00_52_006;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {

		IRuleResult ruleResult=null;

		Boolean result=false;

		IMessageBlock ctxt=context;

		//input block imports
		IMessageBlock root=ctxt;
		// The S21.G00.52 blocks are collected into a List rather than kept as a stream, because
		// the nested every calls walk them once per outer element and a stream could be traversed
		// only once.
		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream=ctxtStream==null?Stream.empty():ctxtStream.map(b->b.<IMessageBlock>getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_52Stream=_s21_G00_50Stream.map(b->b.<IMessageBlock>getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_52=s21_G00_52Stream.collect(Collectors.toList());
		// Each navigation starts again from a new stream of the context, for the same single-use
		// reason; the field lists are collected the same way.
		Stream<IMessageBlock> ctxtStream1=ctxt==null?Stream.empty():Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream1=ctxtStream1==null?Stream.empty():ctxtStream1.map(b->b.<IMessageBlock>getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_52Stream=_s21_G00_50Stream1.map(b->b.<IMessageBlock>getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_52_001Stream=_s21_G00_52Stream.map(b->b.<IMessageFieldAlphanum>getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_52_001=s21_G00_52_001Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream2=ctxt==null?Stream.empty():Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream2=ctxtStream2==null?Stream.empty():ctxtStream2.map(b->b.<IMessageBlock>getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_52Stream1=_s21_G00_50Stream2.map(b->b.<IMessageBlock>getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_52_006Stream=_s21_G00_52Stream1.map(b->b.<IMessageFieldAlphanum>getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_52_006=s21_G00_52_006Stream.collect(Collectors.toList());



		//lets now check the rule semantic
		result=Operators.every(s21_G00_52,new Predicate<IMessageBlock>() {
			// For each block first, the inner every must hold against every block second, so the
			// work grows with the square of the number of S21.G00.52 blocks.
			public boolean test(IMessageBlock first) {
				boolean result=Operators.every(s21_G00_52,new Predicate<IMessageBlock>() {
					public boolean test(IMessageBlock second) {
						// first!=second compares references, so a block is skipped against itself
						// while distinct blocks with equal values are still compared. Example: two
						// blocks both with field 0 "010" and equal field 4 pass the guard, neq
						// gives false, and the rule fails. A field 0 outside the list, such as
						// "024", makes the guard false, so that pair passes. With a single block
						// the only pair is the block with itself, which passes.
						boolean result=(first!=second&&Operators.in((IMessageField) s21_G00_52_001From(first),Arrays.asList(new String[]{"001","002","003","004","005","006","007","008","009","010","011","012","013","014","015","016","017","018","019","020","021","022","023","025"}))&&Operators.eq((IMessageField) s21_G00_52_006From(second),(IMessageField) s21_G00_52_006From(first))?Operators.neq((IMessageField) s21_G00_52_001From(first),(IMessageField) s21_G00_52_001From(second)):true);
						return result;
					}
				});
				return result;
			}
		});

		if(result) {
			ruleResult=IRule.SUCCESS;
		} else if(getSubject(context)==null) {
			IMessageField<?> subject=(IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult=new RuleFailure(this, (IMessageField) subject, context,MESSAGE);
		} else {
			// The reported subject is the first field 0 under the context, not necessarily one
			// from the clashing pair. When there is none, a field is synthesized on the context's
			// first line, as in the branch above.
			IMessageField<?> subject=getSubject(context).iterator().hasNext()?(IMessageField) getSubject(context).iterator().next():null;
			if(subject==null) {
				subject=(IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult=new RuleFailure(this, (IMessageField) subject, context,MESSAGE);
			} else {
				ruleResult=new RuleFailure(this, (IMessageField) subject, context,MESSAGE);
			}
		}
		
		return ruleResult;

	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Combines the subject field identifier with the rule name, which is how this rule is
		// reported.
		return "S21.G00.52.001/CCH-11";
	}

	/**
	 * Throws on every call, so callers cannot use this rule to learn which data it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}


	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
