package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.validator.message.api.IMessageBlock;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

// Each getter below walks down from the given blocks through the listed child block indexes
// and collects the non-null blocks found at the end of the path.
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

	/**
	 * Path 3, 1, 6, 2, 4 from each input block. The path is an ordered list of child indexes, one
	 * per level, so swapping two steps selects different blocks even when the same indexes remain.
	 * A null input gives an empty list rather than an exception.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_65(Iterable<IMessageBlock> ctxt) {
		// The spliterator is wrapped as a sequential stream, so the result keeps encounter order:
		// all descendants of the first input block come before those of the second.
		Stream<IMessageBlock> _s21_G00_65Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		// Each step fans out. With 2 input blocks holding 3 and 1 non-null children at index 3,
		// the next step sees 4 blocks. A block with no children at that index ends its branch
		// without failing the others.
		_s21_G00_65Stream = _s21_G00_65Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_65Stream = _s21_G00_65Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_65Stream = _s21_G00_65Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_65Stream = _s21_G00_65Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_65Stream = _s21_G00_65Stream.map(b -> b.getBlock(4)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		// The stream is collected into a list because a stream can be consumed only once, while
		// callers may iterate the returned Iterable repeatedly.
		Iterable<IMessageBlock> s21_G00_65;
		s21_G00_65 = _s21_G00_65Stream.collect(Collectors.toList());
		return s21_G00_65;
	}

	/**
	 * Path 3, 1, 6, 2, 6. Index 6 appears twice, but each occurrence is read on a different level,
	 * relative to the block reached by the previous step.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_70(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_70Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_70Stream = _s21_G00_70Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_70Stream = _s21_G00_70Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_70Stream = _s21_G00_70Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_70Stream = _s21_G00_70Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_70Stream = _s21_G00_70Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_70;
		s21_G00_70 = _s21_G00_70Stream.collect(Collectors.toList());
		return s21_G00_70;
	}

	/**
	 * Path 3, 1, 6, 2, 6, 0: the path of getMessageBlockS21_G00_70 plus one step. The prefix is
	 * copied rather than shared, so a change to it must be repeated in each method that carries
	 * it.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_73(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_73Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_73;
		s21_G00_73 = _s21_G00_73Stream.collect(Collectors.toList());
		return s21_G00_73;
	}

	/**
	 * Path 3, 1, 6, 2, 5. It shares the first four steps with getMessageBlockS21_G00_65 and
	 * getMessageBlockS21_G00_70 and differs only in the last.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_75(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_75Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_75Stream = _s21_G00_75Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_75Stream = _s21_G00_75Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_75Stream = _s21_G00_75Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_75Stream = _s21_G00_75Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_75Stream = _s21_G00_75Stream.map(b -> b.getBlock(5)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_75;
		s21_G00_75 = _s21_G00_75Stream.collect(Collectors.toList());
		return s21_G00_75;
	}

	/**
	 * Path 3, 1, 6, 3, 6. Index 3 is read both at the first level and at the fourth.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_78(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_78Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_78Stream = _s21_G00_78Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_78Stream = _s21_G00_78Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_78Stream = _s21_G00_78Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_78Stream = _s21_G00_78Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_78Stream = _s21_G00_78Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_78;
		s21_G00_78 = _s21_G00_78Stream.collect(Collectors.toList());
		return s21_G00_78;
	}

	/**
	 * Path 3, 1, 6, 3, 6, 0: the path of getMessageBlockS21_G00_78 with one more step into index
	 * 0.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_79(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_79Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_79;
		s21_G00_79 = _s21_G00_79Stream.collect(Collectors.toList());
		return s21_G00_79;
	}

	/**
	 * Path 3, 1, 6, 3, 6, 1. It ends in index 1 where getMessageBlockS21_G00_79 ends in index 0.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_81(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_81Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_81;
		s21_G00_81 = _s21_G00_81Stream.collect(Collectors.toList());
		return s21_G00_81;
	}

	/**
	 * Path 3, 1, 2, the shortest of the S21 paths. It leaves the 3, 1, 6 prefix that the other S21
	 * getters share.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_82(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_82Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_82Stream = _s21_G00_82Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_82Stream = _s21_G00_82Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_82Stream = _s21_G00_82Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_82;
		s21_G00_82 = _s21_G00_82Stream.collect(Collectors.toList());
		return s21_G00_82;
	}

	/**
	 * Path 3, 1, 6, 3, 7.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_83(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_83Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_83Stream = _s21_G00_83Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_83Stream = _s21_G00_83Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_83Stream = _s21_G00_83Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_83Stream = _s21_G00_83Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_83Stream = _s21_G00_83Stream.map(b -> b.getBlock(7)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_83;
		s21_G00_83 = _s21_G00_83Stream.collect(Collectors.toList());
		return s21_G00_83;
	}

	/**
	 * Path 3, 1, 6, 3, 7, 0: the path of getMessageBlockS21_G00_83 plus a final step into index 0.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_84(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_84Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(7)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_84;
		s21_G00_84 = _s21_G00_84Stream.collect(Collectors.toList());
		return s21_G00_84;
	}

	/**
	 * Path 3, 1, 6, 5.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_98(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_98Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_98Stream = _s21_G00_98Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_98Stream = _s21_G00_98Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_98Stream = _s21_G00_98Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_98Stream = _s21_G00_98Stream.map(b -> b.getBlock(5)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_98;
		s21_G00_98 = _s21_G00_98Stream.collect(Collectors.toList());
		return s21_G00_98;
	}

	/**
	 * Single step into index 5. The S89 getters read children of the given blocks directly, so the
	 * blocks passed in must already be the parents these indexes apply to.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_32(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_32Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_32Stream = _s89_G00_32Stream.map(b -> b.getBlock(5)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_32;
		s89_G00_32 = _s89_G00_32Stream.collect(Collectors.toList());
		return s89_G00_32;
	}

	/**
	 * Single step into index 6.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_67(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_67Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_67Stream = _s89_G00_67Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_67;
		s89_G00_67 = _s89_G00_67Stream.collect(Collectors.toList());
		return s89_G00_67;
	}

	/**
	 * Single step into index 7.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_87(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_87Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_87Stream = _s89_G00_87Stream.map(b -> b.getBlock(7)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_87;
		s89_G00_87 = _s89_G00_87Stream.collect(Collectors.toList());
		return s89_G00_87;
	}

	/**
	 * Single step into index 8.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_88(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_88Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_88Stream = _s89_G00_88Stream.map(b -> b.getBlock(8)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_88;
		s89_G00_88 = _s89_G00_88Stream.collect(Collectors.toList());
		return s89_G00_88;
	}

	/**
	 * Single step into index 9.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_89(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_89Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_89Stream = _s89_G00_89Stream.map(b -> b.getBlock(9)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_89;
		s89_G00_89 = _s89_G00_89Stream.collect(Collectors.toList());
		return s89_G00_89;
	}

	/**
	 * Single step into index 10. The same index starts getMessageBlockS89_G00_92 and
	 * getMessageBlockS89_G00_93.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_91(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_91Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_91Stream = _s89_G00_91Stream.map(b -> b.getBlock(10)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_91;
		s89_G00_91 = _s89_G00_91Stream.collect(Collectors.toList());
		return s89_G00_91;
	}

	/**
	 * Path 10, 0.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_92(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_92Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_92Stream = _s89_G00_92Stream.map(b -> b.getBlock(10)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s89_G00_92Stream = _s89_G00_92Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_92;
		s89_G00_92 = _s89_G00_92Stream.collect(Collectors.toList());
		return s89_G00_92;
	}

	/**
	 * Path 10, 0, 0. Each 0 is taken from the block found one level above it, so this goes two
	 * levels below getMessageBlockS89_G00_91.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_93(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_93Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_93Stream = _s89_G00_93Stream.map(b -> b.getBlock(10)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s89_G00_93Stream = _s89_G00_93Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s89_G00_93Stream = _s89_G00_93Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_93;
		s89_G00_93 = _s89_G00_93Stream.collect(Collectors.toList());
		return s89_G00_93;
	}

	/**
	 * Single step into index 0. The S20 getters also read direct children of the given blocks.
	 */
	private Iterable<IMessageBlock> getMessageBlockS20_G00_07(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s20_G00_07Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s20_G00_07Stream = _s20_G00_07Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s20_G00_07;
		s20_G00_07 = _s20_G00_07Stream.collect(Collectors.toList());
		return s20_G00_07;
	}

	/**
	 * Single step into index 1.
	 */
	private Iterable<IMessageBlock> getMessageBlockS20_G00_08(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s20_G00_08Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s20_G00_08Stream = _s20_G00_08Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s20_G00_08;
		s20_G00_08 = _s20_G00_08Stream.collect(Collectors.toList());
		return s20_G00_08;
	}

	/**
	 * Single step into index 2.
	 */
	private Iterable<IMessageBlock> getMessageBlockS20_G00_96(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s20_G00_96Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s20_G00_96Stream = _s20_G00_96Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s20_G00_96;
		s20_G00_96 = _s20_G00_96Stream.collect(Collectors.toList());
		return s20_G00_96;
	}
}
