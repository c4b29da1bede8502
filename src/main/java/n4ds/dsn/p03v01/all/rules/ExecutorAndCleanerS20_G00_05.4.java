package n4ds.dsn.p03v01.all.rules;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

// Collects nested message blocks by following fixed child block indexes from the given context blocks.
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

	/**
	 * Returns the blocks reached from every context block by the index path 3, 1, 3. Each local
	 * name spells the path walked so far, so stream313 holds the result after the third step.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_20(final Iterable<IMessageBlock> ctxt) {
		// A null context is treated like an empty one and gives an empty list, not an exception.
		// An empty iterable gives the same result.
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// Each step replaces every block with all of its children at one index, so counts
		// multiply. For example, two context blocks with two children each at index 3 give four
		// blocks here. Null entries inside a child collection are dropped here so that the next
		// lambda never calls getBlock on null.
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		// An empty child collection ends that branch quietly and adds nothing to the result. The
		// stream is sequential, so results keep parent order first and then each child
		// collection's own order.
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream313 = stream31.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		// The intermediate streams are lazy, so no block is read before this collect. Each stream
		// variable is consumed once by the step after it, and using one again would throw
		// IllegalStateException. Each call builds a new list. There is no distinct step, so a
		// block reached along two branches appears twice.
		final Iterable<IMessageBlock> blocks = stream313.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 4. Every method here repeats the 3, 1 prefix on its own, so
	 * changing a shared step means editing each copy.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_22(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream314 = stream31.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream314.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 4, 0. It gives the index-0 children of what the 3, 1, 4
	 * method returns, but it walks again from the context instead of reusing that list.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_23(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream314 = stream31.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3140 = stream314.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream3140.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6. That prefix is also the start of the paths in the 3, 1,
	 * 6, 0 method and in the longer 3, 1, 6, 2 and 3, 1, 6, 3 methods.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_30(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream316.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 0. A block that has no index-0 children under index 6
	 * adds nothing to the result.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_31(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3160 = stream316.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream3160.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 2, which the 3, 1, 6, 2, 0, the 3, 1, 6, 2, 2 and the 3,
	 * 1, 6, 2, 3 methods extend by one more index.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_40(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3162 = stream316.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream3162.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 2, 0, five levels below each context block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_41(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3162 = stream316.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31620 = stream3162.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31620.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 5.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_44(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream315 = stream31.map(b -> b.getBlock(5)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream315.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 3. The methods whose paths start 3, 1, 6, 3 each add one
	 * more index: 0, 1, 2, 3, 4 or 5.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_50(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream3163.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 3, 0.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_51(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31630 = stream3163.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31630.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 3, 1.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_52(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31631 = stream3163.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31631.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 3, 3. Index 3 is read at two successive levels, so the
	 * name stream31633 has to match both steps.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_54(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31633 = stream3163.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31633.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 3, 0. It gives the index-0 children of the blocks returned
	 * by the 3, 1, 3 method.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_55(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream313 = stream31.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3130 = stream313.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream3130.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 3, 4.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_56(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31634 = stream3163.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31634.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 3, 5.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_58(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31635 = stream3163.map(b -> b.getBlock(5)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31635.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 3, 2. Unlike the methods around it, its name does not
	 * follow the order of the last index.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_59(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31632 = stream3163.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31632.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 2, 2. Index 2 is read at two successive levels.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_60(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3162 = stream316.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31622 = stream3162.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31622.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * This method takes the path 3, 1, 6, 2, 3.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_62(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3162 = stream316.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31623 = stream3162.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31623.collect(Collectors.toList());
		return blocks;
	}
}
