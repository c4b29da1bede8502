package n4ds.dsn.p03v01.all.rules;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Each private helper follows a fixed path of child indexes down from the context blocks and
 * collects what it reaches. An empty result at any step empties the whole result.
 */
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

	// Each step descends into the child blocks found at the given index and drops missing ones.
	private Iterable<IMessageBlock> getMessageBlockS21_G00_06(final Iterable<IMessageBlock> ctxt) {
		// A null context gives an empty list rather than an exception.
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		// getBlock must return a collection, possibly empty, for every block reached. Only null
		// entries inside that collection are removed, by the filter after flatMap.
		final Stream<IMessageBlock> s21_G00_06Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		// Nothing is read from the blocks until this collect. The result is a fresh list, in
		// parent order and then child order, with duplicates kept. For example, two context blocks
		// with two children each at index 3 give four entries.
		final Iterable<IMessageBlock> s21_G00_06 = s21_G00_06Stream
				.collect(Collectors.toList());
		return s21_G00_06;
	}

	/**
	 * Follows indexes 3, 1, 1. The first step is the same as getMessageBlockS21_G00_06.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_15(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_15Stream = _s21_G00_11Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_15 = s21_G00_15Stream
				.collect(Collectors.toList());
		return s21_G00_15;
	}

	/**
	 * Follows indexes 3, 1, 6, 2, 1. The first three steps are shared with S21_G00_53 and
	 * S21_G00_86.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_45(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_45Stream = _s21_G00_40Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_45 = s21_G00_45Stream
				.collect(Collectors.toList());
		return s21_G00_45;
	}

	/**
	 * Follows indexes 3, 1, 6, 3, 0, 0. The last two steps both take index 0 of the block below.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_53(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream
				.map(b -> b.getBlock(0))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_53Stream = _s21_G00_51Stream
				.map(b -> b.getBlock(0))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_53 = s21_G00_53Stream
				.collect(Collectors.toList());
		return s21_G00_53;
	}

	/**
	 * Takes index 4 of the context blocks themselves, with no step through index 3.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_85(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s21_G00_85Stream = ctxtStream
				.map(b -> b.getBlock(4))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_85 = s21_G00_85Stream
				.collect(Collectors.toList());
		return s21_G00_85;
	}

	/**
	 * Follows indexes 3, 1, 6, 4.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_86(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_86Stream = _s21_G00_30Stream
				.map(b -> b.getBlock(4))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_86 = s21_G00_86Stream
				.collect(Collectors.toList());
		return s21_G00_86;
	}
}
