/*
 * Assigns every block and field of a dotted, four-part identifier scheme a fixed zero-based
 * position, held as compile-time int constants next to the full identifier string. Each nested
 * interface stands for one block: fqid holds its identifier, each underscore constant gives a
 * field's position inside that block, and each constant named after another block gives that
 * child's position among the block's children. A child's own idx repeats the position its parent
 * gives it, so the tree can be read downward from the parent or upward from the child. S10_G00_00
 * and S90_G00_90 carry no idx, and no block lists either as a child. The constants hold no state
 * and need no call order.
 */
package n4ds.dsn.p03v01.all;

/**
 * Declares no members of its own and only holds the nested block interfaces, so a class that
 * implements it can name S21_G00_40 and the others without the outer prefix. Every int and String
 * here is a constant expression, so Java copies its value into each class that reads it when that
 * class is compiled. A renumbered position therefore reaches other classes only once they are
 * recompiled as well.
 */
public interface StdIdxBlocksFields {

	/**
	 * A root block with no idx, because no block names it as a child. Its eight fields, suffixes
	 * 001 to 008, take positions 0 to 7 with no gap. Its child list holds four blocks, S10.G00.01,
	 * S10.G00.02, S10.G00.95 and S20.G00.05, at 0 to 3. Through S20.G00.05 that list reaches most
	 * of the S21 and S89 blocks below.
	 */
	public static interface S10_G00_00 {
		/**
		 * The pattern holds across the file: fqid is the interface name with dots in place of
		 * underscores, and each _NNN_fqid is fqid followed by a dot and the three-digit suffix.
		 * Here _008_fqid is fqid plus ".008".
		 */
		public static final String fqid = "S10.G00.00";
			/**
			 * Field positions are zero-based, so suffix 001 is position 0 and suffix 008 is
			 * position 7. The int is one less than the suffix only while no suffix has been
			 * skipped; later blocks skip suffixes and break this shortcut.
			 */
			public static final int _001 = 0;
			public static final String _001_fqid = "S10.G00.00.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S10.G00.00.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S10.G00.00.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S10.G00.00.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S10.G00.00.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S10.G00.00.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S10.G00.00.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S10.G00.00.008";
		/**
		 * Child positions count from 0 on their own, apart from the field positions above. The
		 * value 0 here is the same number as _001 but indexes a different list, the children
		 * rather than the fields. This child constant must agree with the idx declared inside
		 * S10_G00_01.
		 */
		public static final int S10_G00_01 = 0;
		public static final String S10_G00_01_fqid = "S10.G00.01";
		public static final int S10_G00_02 = 1;
		public static final String S10_G00_02_fqid = "S10.G00.02";
		public static final int S10_G00_95 = 2;
		public static final String S10_G00_95_fqid = "S10.G00.95";
		public static final int S20_G00_05 = 3;
		public static final String S20_G00_05_fqid = "S20.G00.05";
	}

	/**
	 * Child 0 of S10_G00_00. Its ten fields with suffixes 001 to 010 fill positions 0 to 9 with no
	 * gap, and it lists no children of its own, so every int below is a field position.
	 */
	public static interface S10_G00_01 {
		/**
		 * idx is a separate literal from S10_G00_00.S10_G00_01. Moving this block to another place
		 * in its parent's child list means editing both numbers, or the downward and upward views
		 * of the tree stop agreeing.
		 */
		public static final int idx = 0;
		public static final String fqid = "S10.G00.01";
			public static final int _001 = 0;
			public static final String _001_fqid = "S10.G00.01.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S10.G00.01.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S10.G00.01.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S10.G00.01.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S10.G00.01.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S10.G00.01.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S10.G00.01.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S10.G00.01.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S10.G00.01.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S10.G00.01.010";
	}

	/**
	 * Child 1 of S10_G00_00, with five fields and no children. It is the first block here whose
	 * field positions cannot be read off the suffixes, because one suffix in its range is not
	 * declared.
	 */
	public static interface S10_G00_02 {
		public static final int idx = 1;
		public static final String fqid = "S10.G00.02";
			public static final int _001 = 0;
			public static final String _001_fqid = "S10.G00.02.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S10.G00.02.002";
			/**
			 * No field with suffix 003 is declared, so suffix 004 takes position 2 rather than 3,
			 * and 005 and 006 follow at 3 and 4. Adding a 003 field before it would push each of
			 * these three values up by one.
			 */
			public static final int _004 = 2;
			public static final String _004_fqid = "S10.G00.02.004";
			public static final int _005 = 3;
			public static final String _005_fqid = "S10.G00.02.005";
			public static final int _006 = 4;
			public static final String _006_fqid = "S10.G00.02.006";
	}

	/**
	 * Child 2 of S10_G00_00, with ten fields and no children. Its suffixes skip two values inside
	 * the low range and then jump into the 900 range, yet its positions still run 0 to 9 without a
	 * hole.
	 */
	public static interface S10_G00_95 {
		public static final int idx = 2;
		public static final String fqid = "S10.G00.95";
			public static final int _001 = 0;
			public static final String _001_fqid = "S10.G00.95.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S10.G00.95.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S10.G00.95.003";
			/**
			 * Suffixes 004 and 005 are absent, so suffix 006 lands at position 3. From here to
			 * suffix 010 at position 7, each position is the suffix minus three.
			 */
			public static final int _006 = 3;
			public static final String _006_fqid = "S10.G00.95.006";
			public static final int _007 = 4;
			public static final String _007_fqid = "S10.G00.95.007";
			public static final int _008 = 5;
			public static final String _008_fqid = "S10.G00.95.008";
			public static final int _009 = 6;
			public static final String _009_fqid = "S10.G00.95.009";
			public static final int _010 = 7;
			public static final String _010_fqid = "S10.G00.95.010";
			/**
			 * The jump from suffix 010 to 900 costs no positions: 900 takes the next slot, 8, and
			 * 901 takes 9, the last in the block.
			 */
			public static final int _900 = 8;
			public static final String _900_fqid = "S10.G00.95.900";
			public static final int _901 = 9;
			public static final String _901_fqid = "S10.G00.95.901";
	}

	/**
	 * Child 3 of the root S10_G00_00 and the block with the most children here, eleven in all. Its
	 * fourteen fields, suffixes 001 to 014, fill positions 0 to 13 with no gap. It heads both the
	 * S21.G00.06 and S21.G00.85 branches and all the S89 blocks.
	 */
	public static interface S20_G00_05 {
		public static final int idx = 3;
		public static final String fqid = "S20.G00.05";
			public static final int _001 = 0;
			public static final String _001_fqid = "S20.G00.05.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S20.G00.05.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S20.G00.05.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S20.G00.05.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S20.G00.05.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S20.G00.05.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S20.G00.05.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S20.G00.05.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S20.G00.05.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S20.G00.05.010";
			public static final int _011 = 10;
			public static final String _011_fqid = "S20.G00.05.011";
			public static final int _012 = 11;
			public static final String _012_fqid = "S20.G00.05.012";
			public static final int _013 = 12;
			public static final String _013_fqid = "S20.G00.05.013";
			public static final int _014 = 13;
			public static final String _014_fqid = "S20.G00.05.014";
		/**
		 * One zero-based child list mixes three identifier prefixes: S20 blocks at 0 to 2, S21
		 * blocks at 3 and 4, and S89 blocks at 5 to 10. Each value matches the idx of the block it
		 * names, for example S89_G00_91.idx is 10.
		 */
		public static final int S20_G00_07 = 0;
		public static final String S20_G00_07_fqid = "S20.G00.07";
		public static final int S20_G00_08 = 1;
		public static final String S20_G00_08_fqid = "S20.G00.08";
		public static final int S20_G00_96 = 2;
		public static final String S20_G00_96_fqid = "S20.G00.96";
		public static final int S21_G00_06 = 3;
		public static final String S21_G00_06_fqid = "S21.G00.06";
		public static final int S21_G00_85 = 4;
		public static final String S21_G00_85_fqid = "S21.G00.85";
		public static final int S89_G00_32 = 5;
		public static final String S89_G00_32_fqid = "S89.G00.32";
		public static final int S89_G00_67 = 6;
		public static final String S89_G00_67_fqid = "S89.G00.67";
		public static final int S89_G00_87 = 7;
		public static final String S89_G00_87_fqid = "S89.G00.87";
		public static final int S89_G00_88 = 8;
		public static final String S89_G00_88_fqid = "S89.G00.88";
		public static final int S89_G00_89 = 9;
		public static final String S89_G00_89_fqid = "S89.G00.89";
		public static final int S89_G00_91 = 10;
		public static final String S89_G00_91_fqid = "S89.G00.91";
	}

	/**
	 * Child 0 of S20_G00_05, with four fields at positions 0 to 3 and no gap in suffixes. It has
	 * no children, so its int constants are all field positions.
	 */
	public static interface S20_G00_07 {
		public static final int idx = 0;
		public static final String fqid = "S20.G00.07";
			public static final int _001 = 0;
			public static final String _001_fqid = "S20.G00.07.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S20.G00.07.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S20.G00.07.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S20.G00.07.004";
	}

	/**
	 * Child 1 of S20_G00_05. It holds a single field, so position 0 is the only field position
	 * this block defines, and it names no children.
	 */
	public static interface S20_G00_08 {
		public static final int idx = 1;
		public static final String fqid = "S20.G00.08";
			public static final int _001 = 0;
			public static final String _001_fqid = "S20.G00.08.001";
	}

	/**
	 * Child 2 of S20_G00_05. Its two fields are not numbered from 001, so the first one, suffix
	 * 010, is position 0 and the second, suffix 902, is position 1. Nothing in the suffix gives
	 * the position here.
	 */
	public static interface S20_G00_96 {
		public static final int idx = 2;
		public static final String fqid = "S20.G00.96";
			public static final int _010 = 0;
			public static final String _010_fqid = "S20.G00.96.010";
			public static final int _902 = 1;
			public static final String _902_fqid = "S20.G00.96.902";
	}

	/**
	 * Child 3 of S20_G00_05, with thirteen fields and two children. Its own child list and that of
	 * S21_G00_11 below it lead on to most of the S21 blocks.
	 */
	public static interface S21_G00_06 {
		public static final int idx = 3;
		public static final String fqid = "S21.G00.06";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.06.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.06.002";
			/**
			 * Suffix 003 is skipped, so 004 is position 2. Later gaps at 009, 013 and 014 place
			 * 010 at 7 and 015 at 10, and the high suffixes 903 and 910 close the block at 11 and
			 * 12.
			 */
			public static final int _004 = 2;
			public static final String _004_fqid = "S21.G00.06.004";
			public static final int _005 = 3;
			public static final String _005_fqid = "S21.G00.06.005";
			public static final int _006 = 4;
			public static final String _006_fqid = "S21.G00.06.006";
			public static final int _007 = 5;
			public static final String _007_fqid = "S21.G00.06.007";
			public static final int _008 = 6;
			public static final String _008_fqid = "S21.G00.06.008";
			public static final int _010 = 7;
			public static final String _010_fqid = "S21.G00.06.010";
			public static final int _011 = 8;
			public static final String _011_fqid = "S21.G00.06.011";
			public static final int _012 = 9;
			public static final String _012_fqid = "S21.G00.06.012";
			public static final int _015 = 10;
			public static final String _015_fqid = "S21.G00.06.015";
			public static final int _903 = 11;
			public static final String _903_fqid = "S21.G00.06.903";
			public static final int _910 = 12;
			public static final String _910_fqid = "S21.G00.06.910";
		/**
		 * S21.G00.13 is listed first at 0 and S21.G00.11 second at 1, so this child order runs
		 * against the numeric order of the identifiers. Sorting the identifiers would not
		 * reproduce these positions.
		 */
		public static final int S21_G00_13 = 0;
		public static final String S21_G00_13_fqid = "S21.G00.13";
		public static final int S21_G00_11 = 1;
		public static final String S21_G00_11_fqid = "S21.G00.11";
	}

	/**
	 * Child 1 of S21_G00_06 and parent of seven blocks. Its twenty-one fields take positions 0 to
	 * 20, with several suffixes skipped along the way and a run of 100-range suffixes near the
	 * end.
	 */
	public static interface S21_G00_11 {
		public static final int idx = 1;
		public static final String fqid = "S21.G00.11";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.11.001";
			/**
			 * Suffix 002 is absent, so 003 starts at position 1. Gaps at 008, 010 to 014, 018 and
			 * 021 then place 009 at 6, 015 at 7, 019 at 10 and 022 at 12.
			 */
			public static final int _003 = 1;
			public static final String _003_fqid = "S21.G00.11.003";
			public static final int _004 = 2;
			public static final String _004_fqid = "S21.G00.11.004";
			public static final int _005 = 3;
			public static final String _005_fqid = "S21.G00.11.005";
			public static final int _006 = 4;
			public static final String _006_fqid = "S21.G00.11.006";
			public static final int _007 = 5;
			public static final String _007_fqid = "S21.G00.11.007";
			public static final int _009 = 6;
			public static final String _009_fqid = "S21.G00.11.009";
			public static final int _015 = 7;
			public static final String _015_fqid = "S21.G00.11.015";
			public static final int _016 = 8;
			public static final String _016_fqid = "S21.G00.11.016";
			public static final int _017 = 9;
			public static final String _017_fqid = "S21.G00.11.017";
			public static final int _019 = 10;
			public static final String _019_fqid = "S21.G00.11.019";
			public static final int _020 = 11;
			public static final String _020_fqid = "S21.G00.11.020";
			public static final int _022 = 12;
			public static final String _022_fqid = "S21.G00.11.022";
			public static final int _023 = 13;
			public static final String _023_fqid = "S21.G00.11.023";
			public static final int _024 = 14;
			public static final String _024_fqid = "S21.G00.11.024";
			public static final int _025 = 15;
			public static final String _025_fqid = "S21.G00.11.025";
			/**
			 * The 100-range suffixes follow 025 at 15 with no hole in positions: 110, 111 and 112
			 * take 16 to 18, and then 904 and 910 take 19 and 20.
			 */
			public static final int _110 = 16;
			public static final String _110_fqid = "S21.G00.11.110";
			public static final int _111 = 17;
			public static final String _111_fqid = "S21.G00.11.111";
			public static final int _112 = 18;
			public static final String _112_fqid = "S21.G00.11.112";
			public static final int _904 = 19;
			public static final String _904_fqid = "S21.G00.11.904";
			public static final int _910 = 20;
			public static final String _910_fqid = "S21.G00.11.910";
		/**
		 * Seven children in listed order. S21.G00.82 sits at 2 ahead of S21.G00.20 at 3, so from
		 * that point the child positions and the numeric order of the identifiers differ.
		 */
		public static final int S21_G00_12 = 0;
		public static final String S21_G00_12_fqid = "S21.G00.12";
		public static final int S21_G00_15 = 1;
		public static final String S21_G00_15_fqid = "S21.G00.15";
		public static final int S21_G00_82 = 2;
		public static final String S21_G00_82_fqid = "S21.G00.82";
		public static final int S21_G00_20 = 3;
		public static final String S21_G00_20_fqid = "S21.G00.20";
		public static final int S21_G00_22 = 4;
		public static final String S21_G00_22_fqid = "S21.G00.22";
		public static final int S21_G00_44 = 5;
		public static final String S21_G00_44_fqid = "S21.G00.44";
		public static final int S21_G00_30 = 6;
		public static final String S21_G00_30_fqid = "S21.G00.30";
	}

	/**
	 * Child 0 of S21_G00_11, with three gap-free fields. Its idx of 0 equals that of S21_G00_13
	 * because idx counts only within one parent's child list, and these two blocks have different
	 * parents. An idx alone therefore does not pick out a block.
	 */
	public static interface S21_G00_12 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.12";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.12.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.12.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.12.003";
	}

	/**
	 * Child 0 of S21_G00_06, listed ahead of its sibling S21_G00_11 at 1 despite its higher
	 * number. Four fields fill positions 0 to 3 and it names no children.
	 */
	public static interface S21_G00_13 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.13";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.13.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.13.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.13.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.13.004";
	}

	/**
	 * Child 1 of S21_G00_11, with five gap-free fields at 0 to 4. It has one child, S21.G00.16, at
	 * position 0.
	 */
	public static interface S21_G00_15 {
		public static final int idx = 1;
		public static final String fqid = "S21.G00.15";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.15.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.15.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.15.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.15.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.15.005";
		public static final int S21_G00_16 = 0;
		public static final String S21_G00_16_fqid = "S21.G00.16";
	}

	/**
	 * The only child of S21_G00_15, so its idx is 0. Three fields sit at positions 0 to 2 and it
	 * names no children.
	 */
	public static interface S21_G00_16 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.16";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.16.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.16.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.16.003";
	}

	/**
	 * Child 3 of S21_G00_11, listed after S21.G00.82 at 2. It has thirteen fields and one child,
	 * S21.G00.55.
	 */
	public static interface S21_G00_20 {
		public static final int idx = 3;
		public static final String fqid = "S21.G00.20";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.20.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.20.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.20.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.20.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.20.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.20.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.20.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S21.G00.20.008";
			/**
			 * Suffix 009 is missing, so 010 drops to position 8, and 011 to 014 follow at 9 to 12.
			 * Adding a 009 field here would push each of those values up by one.
			 */
			public static final int _010 = 8;
			public static final String _010_fqid = "S21.G00.20.010";
			public static final int _011 = 9;
			public static final String _011_fqid = "S21.G00.20.011";
			public static final int _012 = 10;
			public static final String _012_fqid = "S21.G00.20.012";
			public static final int _013 = 11;
			public static final String _013_fqid = "S21.G00.20.013";
			public static final int _014 = 12;
			public static final String _014_fqid = "S21.G00.20.014";
		/**
		 * S21.G00.55 is the only child, at 0, matching S21_G00_55.idx.
		 */
		public static final int S21_G00_55 = 0;
		public static final String S21_G00_55_fqid = "S21.G00.55";
	}

	/**
	 * Child 4 of S21_G00_11, with six gap-free fields at 0 to 5 and a single child, S21.G00.23, at
	 * position 0.
	 */
	public static interface S21_G00_22 {
		public static final int idx = 4;
		public static final String fqid = "S21.G00.22";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.22.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.22.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.22.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.22.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.22.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.22.006";
		public static final int S21_G00_23 = 0;
		public static final String S21_G00_23_fqid = "S21.G00.23";
	}

	/**
	 * The only child of S21_G00_22, so its idx is 0. Seven fields fill positions 0 to 6 with no
	 * gap.
	 */
	public static interface S21_G00_23 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.23";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.23.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.23.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.23.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.23.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.23.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.23.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.23.007";
	}

	/**
	 * Child 6 of S21_G00_11 and parent of six blocks. It holds forty-two fields, at positions 0 to
	 * 41, mixing low suffixes with 300- and 400-range ones.
	 */
	public static interface S21_G00_30 {
		public static final int idx = 6;
		public static final String fqid = "S21.G00.30";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.30.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.30.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.30.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.30.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.30.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.30.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.30.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S21.G00.30.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S21.G00.30.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S21.G00.30.010";
			public static final int _011 = 10;
			public static final String _011_fqid = "S21.G00.30.011";
			public static final int _012 = 11;
			public static final String _012_fqid = "S21.G00.30.012";
			public static final int _013 = 12;
			public static final String _013_fqid = "S21.G00.30.013";
			public static final int _014 = 13;
			public static final String _014_fqid = "S21.G00.30.014";
			public static final int _015 = 14;
			public static final String _015_fqid = "S21.G00.30.015";
			public static final int _016 = 15;
			public static final String _016_fqid = "S21.G00.30.016";
			public static final int _017 = 16;
			public static final String _017_fqid = "S21.G00.30.017";
			public static final int _018 = 17;
			public static final String _018_fqid = "S21.G00.30.018";
			public static final int _019 = 18;
			public static final String _019_fqid = "S21.G00.30.019";
			public static final int _020 = 19;
			public static final String _020_fqid = "S21.G00.30.020";
			/**
			 * Suffix 021 is not declared, so 022 takes 20. Suffixes 026 to 028 are absent as well,
			 * so 029 takes 24 and 030 takes 25.
			 */
			public static final int _022 = 20;
			public static final String _022_fqid = "S21.G00.30.022";
			public static final int _023 = 21;
			public static final String _023_fqid = "S21.G00.30.023";
			public static final int _024 = 22;
			public static final String _024_fqid = "S21.G00.30.024";
			public static final int _025 = 23;
			public static final String _025_fqid = "S21.G00.30.025";
			public static final int _029 = 24;
			public static final String _029_fqid = "S21.G00.30.029";
			public static final int _030 = 25;
			public static final String _030_fqid = "S21.G00.30.030";
			/**
			 * The 300 range continues straight on from 030 at 25: 300 is 26 and 313 is 39. Then
			 * 400 and 405 take 40 and 41, so the large jumps in suffix leave no empty positions.
			 */
			public static final int _300 = 26;
			public static final String _300_fqid = "S21.G00.30.300";
			public static final int _301 = 27;
			public static final String _301_fqid = "S21.G00.30.301";
			public static final int _302 = 28;
			public static final String _302_fqid = "S21.G00.30.302";
			public static final int _303 = 29;
			public static final String _303_fqid = "S21.G00.30.303";
			public static final int _304 = 30;
			public static final String _304_fqid = "S21.G00.30.304";
			public static final int _305 = 31;
			public static final String _305_fqid = "S21.G00.30.305";
			public static final int _306 = 32;
			public static final String _306_fqid = "S21.G00.30.306";
			public static final int _307 = 33;
			public static final String _307_fqid = "S21.G00.30.307";
			public static final int _308 = 34;
			public static final String _308_fqid = "S21.G00.30.308";
			public static final int _309 = 35;
			public static final String _309_fqid = "S21.G00.30.309";
			public static final int _310 = 36;
			public static final String _310_fqid = "S21.G00.30.310";
			public static final int _311 = 37;
			public static final String _311_fqid = "S21.G00.30.311";
			public static final int _312 = 38;
			public static final String _312_fqid = "S21.G00.30.312";
			public static final int _313 = 39;
			public static final String _313_fqid = "S21.G00.30.313";
			public static final int _400 = 40;
			public static final String _400_fqid = "S21.G00.30.400";
			public static final int _405 = 41;
			public static final String _405_fqid = "S21.G00.30.405";
		/**
		 * Six children listed as S21.G00.31, .34, .40, .50, .86 and .98 at 0 to 5. Each value
		 * equals that block's idx, so reordering this list means changing the idx inside each
		 * block that moves.
		 */
		public static final int S21_G00_31 = 0;
		public static final String S21_G00_31_fqid = "S21.G00.31";
		public static final int S21_G00_34 = 1;
		public static final String S21_G00_34_fqid = "S21.G00.34";
		public static final int S21_G00_40 = 2;
		public static final String S21_G00_40_fqid = "S21.G00.40";
		public static final int S21_G00_50 = 3;
		public static final String S21_G00_50_fqid = "S21.G00.50";
		public static final int S21_G00_86 = 4;
		public static final String S21_G00_86_fqid = "S21.G00.86";
		public static final int S21_G00_98 = 5;
		public static final String S21_G00_98_fqid = "S21.G00.98";
	}

	/**
	 * Child 0 of S21_G00_30, with five fields and no children. Most of the suffixes in its low
	 * range are skipped.
	 */
	public static interface S21_G00_31 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.31";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.31.001";
			/**
			 * Suffixes 002 to 007 are absent, so 008 takes position 1 directly after 001. Then
			 * 009, 010 and 011 follow at 2, 3 and 4.
			 */
			public static final int _008 = 1;
			public static final String _008_fqid = "S21.G00.31.008";
			public static final int _009 = 2;
			public static final String _009_fqid = "S21.G00.31.009";
			public static final int _010 = 3;
			public static final String _010_fqid = "S21.G00.31.010";
			public static final int _011 = 4;
			public static final String _011_fqid = "S21.G00.31.011";
	}

	/**
	 * Child 1 of S21_G00_30, with three gap-free fields at 0 to 2 and no children.
	 */
	public static interface S21_G00_34 {
		public static final int idx = 1;
		public static final String fqid = "S21.G00.34";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.34.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.34.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.34.003";
	}

	/**
	 * Child 2 of S21_G00_30 and the block with the most fields here: eighty-two, at positions 0 to
	 * 81. It also has eight children. Because of the skipped suffixes, most of its positions trail
	 * their suffixes by two or more.
	 */
	public static interface S21_G00_40 {
		public static final int idx = 2;
		public static final String fqid = "S21.G00.40";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.40.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.40.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.40.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.40.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.40.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.40.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.40.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S21.G00.40.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S21.G00.40.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S21.G00.40.010";
			public static final int _011 = 10;
			public static final String _011_fqid = "S21.G00.40.011";
			public static final int _012 = 11;
			public static final String _012_fqid = "S21.G00.40.012";
			public static final int _013 = 12;
			public static final String _013_fqid = "S21.G00.40.013";
			public static final int _014 = 13;
			public static final String _014_fqid = "S21.G00.40.014";
			/**
			 * Suffix 015 is absent, so 016 takes 14. From here to 033 at 31, each position is the
			 * suffix minus two.
			 */
			public static final int _016 = 14;
			public static final String _016_fqid = "S21.G00.40.016";
			public static final int _017 = 15;
			public static final String _017_fqid = "S21.G00.40.017";
			public static final int _018 = 16;
			public static final String _018_fqid = "S21.G00.40.018";
			public static final int _019 = 17;
			public static final String _019_fqid = "S21.G00.40.019";
			public static final int _020 = 18;
			public static final String _020_fqid = "S21.G00.40.020";
			public static final int _021 = 19;
			public static final String _021_fqid = "S21.G00.40.021";
			public static final int _022 = 20;
			public static final String _022_fqid = "S21.G00.40.022";
			public static final int _023 = 21;
			public static final String _023_fqid = "S21.G00.40.023";
			public static final int _024 = 22;
			public static final String _024_fqid = "S21.G00.40.024";
			public static final int _025 = 23;
			public static final String _025_fqid = "S21.G00.40.025";
			public static final int _026 = 24;
			public static final String _026_fqid = "S21.G00.40.026";
			public static final int _027 = 25;
			public static final String _027_fqid = "S21.G00.40.027";
			public static final int _028 = 26;
			public static final String _028_fqid = "S21.G00.40.028";
			public static final int _029 = 27;
			public static final String _029_fqid = "S21.G00.40.029";
			public static final int _030 = 28;
			public static final String _030_fqid = "S21.G00.40.030";
			public static final int _031 = 29;
			public static final String _031_fqid = "S21.G00.40.031";
			public static final int _032 = 30;
			public static final String _032_fqid = "S21.G00.40.032";
			public static final int _033 = 31;
			public static final String _033_fqid = "S21.G00.40.033";
			/**
			 * With 034 also absent, 035 sits at 32 and the offset grows to three. Suffixes 038 and
			 * 047 are absent too, so 048 is 43 and the last suffix, 086, is 81.
			 */
			public static final int _035 = 32;
			public static final String _035_fqid = "S21.G00.40.035";
			public static final int _036 = 33;
			public static final String _036_fqid = "S21.G00.40.036";
			public static final int _037 = 34;
			public static final String _037_fqid = "S21.G00.40.037";
			public static final int _039 = 35;
			public static final String _039_fqid = "S21.G00.40.039";
			public static final int _040 = 36;
			public static final String _040_fqid = "S21.G00.40.040";
			public static final int _041 = 37;
			public static final String _041_fqid = "S21.G00.40.041";
			public static final int _042 = 38;
			public static final String _042_fqid = "S21.G00.40.042";
			public static final int _043 = 39;
			public static final String _043_fqid = "S21.G00.40.043";
			public static final int _044 = 40;
			public static final String _044_fqid = "S21.G00.40.044";
			public static final int _045 = 41;
			public static final String _045_fqid = "S21.G00.40.045";
			public static final int _046 = 42;
			public static final String _046_fqid = "S21.G00.40.046";
			public static final int _048 = 43;
			public static final String _048_fqid = "S21.G00.40.048";
			public static final int _049 = 44;
			public static final String _049_fqid = "S21.G00.40.049";
			public static final int _050 = 45;
			public static final String _050_fqid = "S21.G00.40.050";
			public static final int _051 = 46;
			public static final String _051_fqid = "S21.G00.40.051";
			public static final int _052 = 47;
			public static final String _052_fqid = "S21.G00.40.052";
			public static final int _053 = 48;
			public static final String _053_fqid = "S21.G00.40.053";
			public static final int _054 = 49;
			public static final String _054_fqid = "S21.G00.40.054";
			public static final int _055 = 50;
			public static final String _055_fqid = "S21.G00.40.055";
			public static final int _056 = 51;
			public static final String _056_fqid = "S21.G00.40.056";
			public static final int _057 = 52;
			public static final String _057_fqid = "S21.G00.40.057";
			public static final int _058 = 53;
			public static final String _058_fqid = "S21.G00.40.058";
			public static final int _059 = 54;
			public static final String _059_fqid = "S21.G00.40.059";
			public static final int _060 = 55;
			public static final String _060_fqid = "S21.G00.40.060";
			public static final int _061 = 56;
			public static final String _061_fqid = "S21.G00.40.061";
			public static final int _062 = 57;
			public static final String _062_fqid = "S21.G00.40.062";
			public static final int _063 = 58;
			public static final String _063_fqid = "S21.G00.40.063";
			public static final int _064 = 59;
			public static final String _064_fqid = "S21.G00.40.064";
			public static final int _065 = 60;
			public static final String _065_fqid = "S21.G00.40.065";
			public static final int _066 = 61;
			public static final String _066_fqid = "S21.G00.40.066";
			public static final int _067 = 62;
			public static final String _067_fqid = "S21.G00.40.067";
			public static final int _068 = 63;
			public static final String _068_fqid = "S21.G00.40.068";
			public static final int _069 = 64;
			public static final String _069_fqid = "S21.G00.40.069";
			public static final int _070 = 65;
			public static final String _070_fqid = "S21.G00.40.070";
			public static final int _071 = 66;
			public static final String _071_fqid = "S21.G00.40.071";
			public static final int _072 = 67;
			public static final String _072_fqid = "S21.G00.40.072";
			public static final int _073 = 68;
			public static final String _073_fqid = "S21.G00.40.073";
			public static final int _074 = 69;
			public static final String _074_fqid = "S21.G00.40.074";
			public static final int _075 = 70;
			public static final String _075_fqid = "S21.G00.40.075";
			public static final int _076 = 71;
			public static final String _076_fqid = "S21.G00.40.076";
			public static final int _077 = 72;
			public static final String _077_fqid = "S21.G00.40.077";
			public static final int _078 = 73;
			public static final String _078_fqid = "S21.G00.40.078";
			public static final int _079 = 74;
			public static final String _079_fqid = "S21.G00.40.079";
			public static final int _080 = 75;
			public static final String _080_fqid = "S21.G00.40.080";
			public static final int _081 = 76;
			public static final String _081_fqid = "S21.G00.40.081";
			public static final int _082 = 77;
			public static final String _082_fqid = "S21.G00.40.082";
			public static final int _083 = 78;
			public static final String _083_fqid = "S21.G00.40.083";
			public static final int _084 = 79;
			public static final String _084_fqid = "S21.G00.40.084";
			public static final int _085 = 80;
			public static final String _085_fqid = "S21.G00.40.085";
			public static final int _086 = 81;
			public static final String _086_fqid = "S21.G00.40.086";
		/**
		 * Eight children. S21.G00.75 is placed at 5, ahead of S21.G00.70 at 6 and S21.G00.71 at 7,
		 * so these positions do not follow the identifier numbers.
		 */
		public static final int S21_G00_41 = 0;
		public static final String S21_G00_41_fqid = "S21.G00.41";
		public static final int S21_G00_45 = 1;
		public static final String S21_G00_45_fqid = "S21.G00.45";
		public static final int S21_G00_60 = 2;
		public static final String S21_G00_60_fqid = "S21.G00.60";
		public static final int S21_G00_62 = 3;
		public static final String S21_G00_62_fqid = "S21.G00.62";
		public static final int S21_G00_65 = 4;
		public static final String S21_G00_65_fqid = "S21.G00.65";
		public static final int S21_G00_75 = 5;
		public static final String S21_G00_75_fqid = "S21.G00.75";
		public static final int S21_G00_70 = 6;
		public static final String S21_G00_70_fqid = "S21.G00.70";
		public static final int S21_G00_71 = 7;
		public static final String S21_G00_71_fqid = "S21.G00.71";
	}

	/**
	 * Child 0 of S21_G00_40, with sixty-five fields at positions 0 to 64 and no children. It is
	 * the second-largest field list here.
	 */
	public static interface S21_G00_41 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.41";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.41.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.41.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.41.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.41.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.41.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.41.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.41.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S21.G00.41.008";
			/**
			 * Suffix 009 is absent, so 010 takes 8. Suffixes 015 and 026 are also absent, so 016
			 * takes 13, 027 takes 23, and the last suffix, 068, ends at 64, which is four below
			 * it.
			 */
			public static final int _010 = 8;
			public static final String _010_fqid = "S21.G00.41.010";
			public static final int _011 = 9;
			public static final String _011_fqid = "S21.G00.41.011";
			public static final int _012 = 10;
			public static final String _012_fqid = "S21.G00.41.012";
			public static final int _013 = 11;
			public static final String _013_fqid = "S21.G00.41.013";
			public static final int _014 = 12;
			public static final String _014_fqid = "S21.G00.41.014";
			public static final int _016 = 13;
			public static final String _016_fqid = "S21.G00.41.016";
			public static final int _017 = 14;
			public static final String _017_fqid = "S21.G00.41.017";
			public static final int _018 = 15;
			public static final String _018_fqid = "S21.G00.41.018";
			public static final int _019 = 16;
			public static final String _019_fqid = "S21.G00.41.019";
			public static final int _020 = 17;
			public static final String _020_fqid = "S21.G00.41.020";
			public static final int _021 = 18;
			public static final String _021_fqid = "S21.G00.41.021";
			public static final int _022 = 19;
			public static final String _022_fqid = "S21.G00.41.022";
			public static final int _023 = 20;
			public static final String _023_fqid = "S21.G00.41.023";
			public static final int _024 = 21;
			public static final String _024_fqid = "S21.G00.41.024";
			public static final int _025 = 22;
			public static final String _025_fqid = "S21.G00.41.025";
			public static final int _027 = 23;
			public static final String _027_fqid = "S21.G00.41.027";
			public static final int _028 = 24;
			public static final String _028_fqid = "S21.G00.41.028";
			public static final int _029 = 25;
			public static final String _029_fqid = "S21.G00.41.029";
			public static final int _030 = 26;
			public static final String _030_fqid = "S21.G00.41.030";
			public static final int _031 = 27;
			public static final String _031_fqid = "S21.G00.41.031";
			public static final int _032 = 28;
			public static final String _032_fqid = "S21.G00.41.032";
			public static final int _033 = 29;
			public static final String _033_fqid = "S21.G00.41.033";
			public static final int _034 = 30;
			public static final String _034_fqid = "S21.G00.41.034";
			public static final int _035 = 31;
			public static final String _035_fqid = "S21.G00.41.035";
			public static final int _036 = 32;
			public static final String _036_fqid = "S21.G00.41.036";
			public static final int _037 = 33;
			public static final String _037_fqid = "S21.G00.41.037";
			public static final int _038 = 34;
			public static final String _038_fqid = "S21.G00.41.038";
			public static final int _039 = 35;
			public static final String _039_fqid = "S21.G00.41.039";
			public static final int _040 = 36;
			public static final String _040_fqid = "S21.G00.41.040";
			public static final int _041 = 37;
			public static final String _041_fqid = "S21.G00.41.041";
			public static final int _042 = 38;
			public static final String _042_fqid = "S21.G00.41.042";
			public static final int _043 = 39;
			public static final String _043_fqid = "S21.G00.41.043";
			public static final int _044 = 40;
			public static final String _044_fqid = "S21.G00.41.044";
			public static final int _045 = 41;
			public static final String _045_fqid = "S21.G00.41.045";
			public static final int _046 = 42;
			public static final String _046_fqid = "S21.G00.41.046";
			public static final int _047 = 43;
			public static final String _047_fqid = "S21.G00.41.047";
			public static final int _048 = 44;
			public static final String _048_fqid = "S21.G00.41.048";
			public static final int _049 = 45;
			public static final String _049_fqid = "S21.G00.41.049";
			public static final int _050 = 46;
			public static final String _050_fqid = "S21.G00.41.050";
			public static final int _051 = 47;
			public static final String _051_fqid = "S21.G00.41.051";
			public static final int _052 = 48;
			public static final String _052_fqid = "S21.G00.41.052";
			public static final int _053 = 49;
			public static final String _053_fqid = "S21.G00.41.053";
			public static final int _054 = 50;
			public static final String _054_fqid = "S21.G00.41.054";
			public static final int _055 = 51;
			public static final String _055_fqid = "S21.G00.41.055";
			public static final int _056 = 52;
			public static final String _056_fqid = "S21.G00.41.056";
			public static final int _057 = 53;
			public static final String _057_fqid = "S21.G00.41.057";
			public static final int _058 = 54;
			public static final String _058_fqid = "S21.G00.41.058";
			public static final int _059 = 55;
			public static final String _059_fqid = "S21.G00.41.059";
			public static final int _060 = 56;
			public static final String _060_fqid = "S21.G00.41.060";
			public static final int _061 = 57;
			public static final String _061_fqid = "S21.G00.41.061";
			public static final int _062 = 58;
			public static final String _062_fqid = "S21.G00.41.062";
			public static final int _063 = 59;
			public static final String _063_fqid = "S21.G00.41.063";
			public static final int _064 = 60;
			public static final String _064_fqid = "S21.G00.41.064";
			public static final int _065 = 61;
			public static final String _065_fqid = "S21.G00.41.065";
			public static final int _066 = 62;
			public static final String _066_fqid = "S21.G00.41.066";
			public static final int _067 = 63;
			public static final String _067_fqid = "S21.G00.41.067";
			public static final int _068 = 64;
			public static final String _068_fqid = "S21.G00.41.068";
	}

	/**
	 * Child 5 of S21_G00_11, with four gap-free fields at 0 to 3 and no children.
	 */
	public static interface S21_G00_44 {
		public static final int idx = 5;
		public static final String fqid = "S21.G00.44";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.44.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.44.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.44.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.44.004";
	}

	/**
	 * Child 1 of S21_G00_40, with two fields at positions 0 and 1 and no children.
	 */
	public static interface S21_G00_45 {
		public static final int idx = 1;
		public static final String fqid = "S21.G00.45";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.45.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.45.002";
	}

	/**
	 * Child 3 of S21_G00_30, with twelve fields and nine children, the second-largest child list
	 * after S20_G00_05.
	 */
	public static interface S21_G00_50 {
		public static final int idx = 3;
		public static final String fqid = "S21.G00.50";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.50.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.50.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.50.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.50.004";
			/**
			 * Suffix 005 is absent, so 006 takes 4. Suffixes 010 and 014 to 019 are absent too, so
			 * 011 lands at 8 and the last, 020, at 11.
			 */
			public static final int _006 = 4;
			public static final String _006_fqid = "S21.G00.50.006";
			public static final int _007 = 5;
			public static final String _007_fqid = "S21.G00.50.007";
			public static final int _008 = 6;
			public static final String _008_fqid = "S21.G00.50.008";
			public static final int _009 = 7;
			public static final String _009_fqid = "S21.G00.50.009";
			public static final int _011 = 8;
			public static final String _011_fqid = "S21.G00.50.011";
			public static final int _012 = 9;
			public static final String _012_fqid = "S21.G00.50.012";
			public static final int _013 = 10;
			public static final String _013_fqid = "S21.G00.50.013";
			public static final int _020 = 11;
			public static final String _020_fqid = "S21.G00.50.020";
		/**
		 * Nine children. S21.G00.59 is placed at 2, ahead of S21.G00.54 at 3, so this list is not
		 * in the numeric order of the identifiers either.
		 */
		public static final int S21_G00_51 = 0;
		public static final String S21_G00_51_fqid = "S21.G00.51";
		public static final int S21_G00_52 = 1;
		public static final String S21_G00_52_fqid = "S21.G00.52";
		public static final int S21_G00_59 = 2;
		public static final String S21_G00_59_fqid = "S21.G00.59";
		public static final int S21_G00_54 = 3;
		public static final String S21_G00_54_fqid = "S21.G00.54";
		public static final int S21_G00_56 = 4;
		public static final String S21_G00_56_fqid = "S21.G00.56";
		public static final int S21_G00_58 = 5;
		public static final String S21_G00_58_fqid = "S21.G00.58";
		public static final int S21_G00_78 = 6;
		public static final String S21_G00_78_fqid = "S21.G00.78";
		public static final int S21_G00_83 = 7;
		public static final String S21_G00_83_fqid = "S21.G00.83";
		public static final int S21_G00_95 = 8;
		public static final String S21_G00_95_fqid = "S21.G00.95";
	}

	/**
	 * Child 0 of S21_G00_50, with eleven fields and one child, S21.G00.53.
	 */
	public static interface S21_G00_51 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.51";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.51.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.51.002";
			/**
			 * Suffixes 003 to 009 are absent, so 010 follows 002 at position 2. Suffixes 017 and
			 * 018 are absent as well, so 019 and 020 take 9 and 10.
			 */
			public static final int _010 = 2;
			public static final String _010_fqid = "S21.G00.51.010";
			public static final int _011 = 3;
			public static final String _011_fqid = "S21.G00.51.011";
			public static final int _012 = 4;
			public static final String _012_fqid = "S21.G00.51.012";
			public static final int _013 = 5;
			public static final String _013_fqid = "S21.G00.51.013";
			public static final int _014 = 6;
			public static final String _014_fqid = "S21.G00.51.014";
			public static final int _015 = 7;
			public static final String _015_fqid = "S21.G00.51.015";
			public static final int _016 = 8;
			public static final String _016_fqid = "S21.G00.51.016";
			public static final int _019 = 9;
			public static final String _019_fqid = "S21.G00.51.019";
			public static final int _020 = 10;
			public static final String _020_fqid = "S21.G00.51.020";
		/**
		 * The only child, S21.G00.53, sits at 0, matching S21_G00_53.idx.
		 */
		public static final int S21_G00_53 = 0;
		public static final String S21_G00_53_fqid = "S21.G00.53";
	}

	/**
	 * Child 1 of S21_G00_50, with six fields. Suffix 005 is absent, so 006 and 007 take positions
	 * 4 and 5 rather than 5 and 6.
	 */
	public static interface S21_G00_52 {
		public static final int idx = 1;
		public static final String fqid = "S21.G00.52";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.52.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.52.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.52.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.52.004";
			public static final int _006 = 4;
			public static final String _006_fqid = "S21.G00.52.006";
			public static final int _007 = 5;
			public static final String _007_fqid = "S21.G00.52.007";
	}

	/**
	 * The only child of S21_G00_51, so its idx is 0. Three fields sit at 0 to 2.
	 */
	public static interface S21_G00_53 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.53";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.53.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.53.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.53.003";
	}

	/**
	 * Child 3 of S21_G00_50, placed after S21.G00.59 at 2 despite its lower number. Five gap-free
	 * fields fill 0 to 4.
	 */
	public static interface S21_G00_54 {
		public static final int idx = 3;
		public static final String fqid = "S21.G00.54";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.54.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.54.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.54.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.54.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.54.005";
	}

	/**
	 * The only child of S21_G00_20, so its idx is 0. Five gap-free fields fill 0 to 4.
	 */
	public static interface S21_G00_55 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.55";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.55.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.55.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.55.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.55.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.55.005";
	}

	/**
	 * Child 4 of S21_G00_50, with eleven fields. Suffixes 001 to 010 fill 0 to 9, and with 011 to
	 * 014 absent, 015 takes position 10.
	 */
	public static interface S21_G00_56 {
		public static final int idx = 4;
		public static final String fqid = "S21.G00.56";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.56.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.56.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.56.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.56.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.56.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.56.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.56.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S21.G00.56.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S21.G00.56.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S21.G00.56.010";
			public static final int _015 = 10;
			public static final String _015_fqid = "S21.G00.56.015";
	}

	/**
	 * Child 5 of S21_G00_50, with four gap-free fields at 0 to 3 and no children.
	 */
	public static interface S21_G00_58 {
		public static final int idx = 5;
		public static final String fqid = "S21.G00.58";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.58.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.58.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.58.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.58.004";
	}

	/**
	 * Child 2 of S21_G00_50, placed before S21_G00_54 despite its higher number, so its idx is
	 * below that block's. Six fields fill positions 0 to 5.
	 */
	public static interface S21_G00_59 {
		public static final int idx = 2;
		public static final String fqid = "S21.G00.59";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.59.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.59.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.59.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.59.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.59.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.59.006";
	}

	/**
	 * Child 2 of S21_G00_40, with twelve fields and one child, S21.G00.66, at 0.
	 */
	public static interface S21_G00_60 {
		public static final int idx = 2;
		public static final String fqid = "S21.G00.60";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.60.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.60.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.60.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.60.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.60.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.60.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.60.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S21.G00.60.008";
			/**
			 * Suffix 009 is absent, so 010 takes 8. After 012 at 10 the suffix jumps to 600, which
			 * still takes only the next position, 11.
			 */
			public static final int _010 = 8;
			public static final String _010_fqid = "S21.G00.60.010";
			public static final int _011 = 9;
			public static final String _011_fqid = "S21.G00.60.011";
			public static final int _012 = 10;
			public static final String _012_fqid = "S21.G00.60.012";
			public static final int _600 = 11;
			public static final String _600_fqid = "S21.G00.60.600";
		public static final int S21_G00_66 = 0;
		public static final String S21_G00_66_fqid = "S21.G00.66";
	}

	/**
	 * Child 3 of S21_G00_40, with sixteen fields and one child, S21.G00.63, at 0.
	 */
	public static interface S21_G00_62 {
		public static final int idx = 3;
		public static final String fqid = "S21.G00.62";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.62.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.62.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.62.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.62.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.62.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.62.006";
			/**
			 * Suffix 007 is absent, so 008 is 6. With 009, 010, 012 and 015 absent too, 011 is 7,
			 * 013 is 8, 014 is 9 and 016 is 10, and 021 comes last at 15.
			 */
			public static final int _008 = 6;
			public static final String _008_fqid = "S21.G00.62.008";
			public static final int _011 = 7;
			public static final String _011_fqid = "S21.G00.62.011";
			public static final int _013 = 8;
			public static final String _013_fqid = "S21.G00.62.013";
			public static final int _014 = 9;
			public static final String _014_fqid = "S21.G00.62.014";
			public static final int _016 = 10;
			public static final String _016_fqid = "S21.G00.62.016";
			public static final int _017 = 11;
			public static final String _017_fqid = "S21.G00.62.017";
			public static final int _018 = 12;
			public static final String _018_fqid = "S21.G00.62.018";
			public static final int _019 = 13;
			public static final String _019_fqid = "S21.G00.62.019";
			public static final int _020 = 14;
			public static final String _020_fqid = "S21.G00.62.020";
			public static final int _021 = 15;
			public static final String _021_fqid = "S21.G00.62.021";
		public static final int S21_G00_63 = 0;
		public static final String S21_G00_63_fqid = "S21.G00.63";
	}

	/**
	 * The only child of S21_G00_62, so its idx is 0. Three fields sit at 0 to 2.
	 */
	public static interface S21_G00_63 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.63";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.63.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.63.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.63.003";
	}

	/**
	 * Child 4 of S21_G00_40, with five gap-free fields at 0 to 4 and no children.
	 */
	public static interface S21_G00_65 {
		public static final int idx = 4;
		public static final String fqid = "S21.G00.65";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.65.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.65.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.65.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.65.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.65.005";
	}

	/**
	 * The only child of S21_G00_60, so its idx is 0. Three fields sit at 0 to 2.
	 */
	public static interface S21_G00_66 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.66";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.66.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.66.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.66.003";
	}

	/**
	 * Child 6 of S21_G00_40, listed after S21.G00.75 at 5. It has twelve fields and one child,
	 * S21.G00.73, at 0.
	 */
	public static interface S21_G00_70 {
		public static final int idx = 6;
		public static final String fqid = "S21.G00.70";
			/**
			 * No field has suffix 001, 002 or 003, so the first field, 004, is position 0. Suffix
			 * 006 is absent as well, so 007 is 2 and the last, 016, is 11.
			 */
			public static final int _004 = 0;
			public static final String _004_fqid = "S21.G00.70.004";
			public static final int _005 = 1;
			public static final String _005_fqid = "S21.G00.70.005";
			public static final int _007 = 2;
			public static final String _007_fqid = "S21.G00.70.007";
			public static final int _008 = 3;
			public static final String _008_fqid = "S21.G00.70.008";
			public static final int _009 = 4;
			public static final String _009_fqid = "S21.G00.70.009";
			public static final int _010 = 5;
			public static final String _010_fqid = "S21.G00.70.010";
			public static final int _011 = 6;
			public static final String _011_fqid = "S21.G00.70.011";
			public static final int _012 = 7;
			public static final String _012_fqid = "S21.G00.70.012";
			public static final int _013 = 8;
			public static final String _013_fqid = "S21.G00.70.013";
			public static final int _014 = 9;
			public static final String _014_fqid = "S21.G00.70.014";
			public static final int _015 = 10;
			public static final String _015_fqid = "S21.G00.70.015";
			public static final int _016 = 11;
			public static final String _016_fqid = "S21.G00.70.016";
		public static final int S21_G00_73 = 0;
		public static final String S21_G00_73_fqid = "S21.G00.73";
	}

	/**
	 * Child 7 of S21_G00_40 and the last in that list. Its one field, suffix 002, is at position
	 * 0, and its child S21.G00.72 is also at 0, in the separate child list.
	 */
	public static interface S21_G00_71 {
		public static final int idx = 7;
		public static final String fqid = "S21.G00.71";
			public static final int _002 = 0;
			public static final String _002_fqid = "S21.G00.71.002";
		public static final int S21_G00_72 = 0;
		public static final String S21_G00_72_fqid = "S21.G00.72";
	}

	/**
	 * The only child of S21_G00_71. It has a single field, at 0.
	 */
	public static interface S21_G00_72 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.72";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.72.001";
	}

	/**
	 * The only child of S21_G00_70, with eleven gap-free fields at 0 to 10 and no children.
	 */
	public static interface S21_G00_73 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.73";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.73.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.73.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.73.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.73.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.73.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.73.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.73.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S21.G00.73.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S21.G00.73.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S21.G00.73.010";
			public static final int _011 = 10;
			public static final String _011_fqid = "S21.G00.73.011";
	}

	/**
	 * Child 5 of S21_G00_40, placed ahead of S21.G00.70 and S21.G00.71. Four fields sit at 0 to 3.
	 */
	public static interface S21_G00_75 {
		public static final int idx = 5;
		public static final String fqid = "S21.G00.75";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.75.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.75.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.75.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.75.004";
	}

	/**
	 * Child 6 of S21_G00_50, with seven gap-free fields at 0 to 6. It has two children, S21.G00.79
	 * at 0 and S21.G00.81 at 1.
	 */
	public static interface S21_G00_78 {
		public static final int idx = 6;
		public static final String fqid = "S21.G00.78";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.78.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.78.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.78.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.78.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.78.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.78.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.78.007";
		public static final int S21_G00_79 = 0;
		public static final String S21_G00_79_fqid = "S21.G00.79";
		public static final int S21_G00_81 = 1;
		public static final String S21_G00_81_fqid = "S21.G00.81";
	}

	/**
	 * Child 0 of S21_G00_78. Suffixes 002 and 003 are absent, so its three fields 001, 004 and 005
	 * sit at 0, 1 and 2.
	 */
	public static interface S21_G00_79 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.79";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.79.001";
			public static final int _004 = 1;
			public static final String _004_fqid = "S21.G00.79.004";
			public static final int _005 = 2;
			public static final String _005_fqid = "S21.G00.79.005";
	}

	/**
	 * Child 1 of S21_G00_78, with eight gap-free fields at 0 to 7 and no children.
	 */
	public static interface S21_G00_81 {
		public static final int idx = 1;
		public static final String fqid = "S21.G00.81";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.81.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.81.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.81.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.81.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.81.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.81.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.81.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S21.G00.81.008";
	}

	/**
	 * Child 2 of S21_G00_11, placed between S21.G00.15 and S21.G00.20 in that list. Six gap-free
	 * fields fill 0 to 5.
	 */
	public static interface S21_G00_82 {
		public static final int idx = 2;
		public static final String fqid = "S21.G00.82";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.82.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.82.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.82.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.82.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.82.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.82.006";
	}

	/**
	 * Child 7 of S21_G00_50, with two fields at 0 and 1 and one child, S21.G00.84, at 0.
	 */
	public static interface S21_G00_83 {
		public static final int idx = 7;
		public static final String fqid = "S21.G00.83";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.83.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.83.002";
		public static final int S21_G00_84 = 0;
		public static final String S21_G00_84_fqid = "S21.G00.84";
	}

	/**
	 * The only child of S21_G00_83, so its idx is 0. Five fields sit at 0 to 4.
	 */
	public static interface S21_G00_84 {
		public static final int idx = 0;
		public static final String fqid = "S21.G00.84";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.84.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.84.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.84.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.84.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.84.005";
	}

	/**
	 * Child 4 of S20_G00_05, so it is a sibling of S21_G00_06 rather than one of its descendants.
	 * It has thirteen fields and no children.
	 */
	public static interface S21_G00_85 {
		public static final int idx = 4;
		public static final String fqid = "S21.G00.85";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.85.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.85.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.85.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.85.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.85.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S21.G00.85.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S21.G00.85.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S21.G00.85.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S21.G00.85.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S21.G00.85.010";
			public static final int _011 = 10;
			public static final String _011_fqid = "S21.G00.85.011";
			/**
			 * After 011 at 10, suffixes 850 and 910 take the next two positions, 11 and 12.
			 */
			public static final int _850 = 11;
			public static final String _850_fqid = "S21.G00.85.850";
			public static final int _910 = 12;
			public static final String _910_fqid = "S21.G00.85.910";
	}

	/**
	 * Child 4 of S21_G00_30. Suffix 004 is absent, so its four fields 001, 002, 003 and 005 sit at
	 * 0 to 3.
	 */
	public static interface S21_G00_86 {
		public static final int idx = 4;
		public static final String fqid = "S21.G00.86";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.86.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.86.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.86.003";
			public static final int _005 = 3;
			public static final String _005_fqid = "S21.G00.86.005";
	}

	/**
	 * Child 8 of S21_G00_50 and the last in that list. Five gap-free fields fill 0 to 4.
	 */
	public static interface S21_G00_95 {
		public static final int idx = 8;
		public static final String fqid = "S21.G00.95";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.95.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.95.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.95.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.95.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S21.G00.95.005";
	}

	/**
	 * Child 5 of S21_G00_30 and the last in that list. Four gap-free fields fill 0 to 3.
	 */
	public static interface S21_G00_98 {
		public static final int idx = 5;
		public static final String fqid = "S21.G00.98";
			public static final int _001 = 0;
			public static final String _001_fqid = "S21.G00.98.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S21.G00.98.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S21.G00.98.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S21.G00.98.004";
	}

	/**
	 * Child 5 of S20_G00_05 and the first of its S89 children. It has eighteen gap-free fields at
	 * 0 to 17 and three children.
	 */
	public static interface S89_G00_32 {
		public static final int idx = 5;
		public static final String fqid = "S89.G00.32";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.32.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.32.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S89.G00.32.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S89.G00.32.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S89.G00.32.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S89.G00.32.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S89.G00.32.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S89.G00.32.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S89.G00.32.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S89.G00.32.010";
			public static final int _011 = 10;
			public static final String _011_fqid = "S89.G00.32.011";
			public static final int _012 = 11;
			public static final String _012_fqid = "S89.G00.32.012";
			public static final int _013 = 12;
			public static final String _013_fqid = "S89.G00.32.013";
			public static final int _014 = 13;
			public static final String _014_fqid = "S89.G00.32.014";
			public static final int _015 = 14;
			public static final String _015_fqid = "S89.G00.32.015";
			public static final int _016 = 15;
			public static final String _016_fqid = "S89.G00.32.016";
			public static final int _017 = 16;
			public static final String _017_fqid = "S89.G00.32.017";
			public static final int _018 = 17;
			public static final String _018_fqid = "S89.G00.32.018";
		/**
		 * Children S89.G00.33, .35 and .43 sit at 0, 1 and 2. The numeric jumps between their
		 * identifiers leave no empty positions.
		 */
		public static final int S89_G00_33 = 0;
		public static final String S89_G00_33_fqid = "S89.G00.33";
		public static final int S89_G00_35 = 1;
		public static final String S89_G00_35_fqid = "S89.G00.35";
		public static final int S89_G00_43 = 2;
		public static final String S89_G00_43_fqid = "S89.G00.43";
	}

	/**
	 * Child 0 of S89_G00_32, with two fields at 0 and 1 and no children.
	 */
	public static interface S89_G00_33 {
		public static final int idx = 0;
		public static final String fqid = "S89.G00.33";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.33.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.33.002";
	}

	/**
	 * Child 1 of S89_G00_32, with two fields at 0 and 1 and no children.
	 */
	public static interface S89_G00_35 {
		public static final int idx = 1;
		public static final String fqid = "S89.G00.35";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.35.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.35.002";
	}

	/**
	 * Child 2 of S89_G00_32 and the last in that list, with two fields at 0 and 1.
	 */
	public static interface S89_G00_43 {
		public static final int idx = 2;
		public static final String fqid = "S89.G00.43";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.43.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.43.002";
	}

	/**
	 * Child 6 of S20_G00_05, with five gap-free fields at 0 to 4 and no children.
	 */
	public static interface S89_G00_67 {
		public static final int idx = 6;
		public static final String fqid = "S89.G00.67";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.67.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.67.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S89.G00.67.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S89.G00.67.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S89.G00.67.005";
	}

	/**
	 * Child 7 of S20_G00_05, with eight gap-free fields at 0 to 7 and no children.
	 */
	public static interface S89_G00_87 {
		public static final int idx = 7;
		public static final String fqid = "S89.G00.87";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.87.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.87.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S89.G00.87.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S89.G00.87.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S89.G00.87.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S89.G00.87.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S89.G00.87.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S89.G00.87.008";
	}

	/**
	 * Child 8 of S20_G00_05, with nine gap-free fields at 0 to 8 and no children.
	 */
	public static interface S89_G00_88 {
		public static final int idx = 8;
		public static final String fqid = "S89.G00.88";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.88.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.88.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S89.G00.88.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S89.G00.88.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S89.G00.88.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S89.G00.88.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S89.G00.88.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S89.G00.88.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S89.G00.88.009";
	}

	/**
	 * Child 9 of S20_G00_05, with eight gap-free fields at 0 to 7 and no children.
	 */
	public static interface S89_G00_89 {
		public static final int idx = 9;
		public static final String fqid = "S89.G00.89";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.89.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.89.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S89.G00.89.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S89.G00.89.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S89.G00.89.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S89.G00.89.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S89.G00.89.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S89.G00.89.008";
	}

	/**
	 * Child 10 of S20_G00_05 and the last in that list. It has thirty-five fields at 0 to 34 and
	 * one child, S89.G00.92.
	 */
	public static interface S89_G00_91 {
		public static final int idx = 10;
		public static final String fqid = "S89.G00.91";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.91.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.91.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S89.G00.91.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S89.G00.91.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S89.G00.91.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S89.G00.91.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S89.G00.91.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S89.G00.91.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S89.G00.91.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S89.G00.91.010";
			public static final int _011 = 10;
			public static final String _011_fqid = "S89.G00.91.011";
			public static final int _012 = 11;
			public static final String _012_fqid = "S89.G00.91.012";
			public static final int _013 = 12;
			public static final String _013_fqid = "S89.G00.91.013";
			public static final int _014 = 13;
			public static final String _014_fqid = "S89.G00.91.014";
			public static final int _015 = 14;
			public static final String _015_fqid = "S89.G00.91.015";
			public static final int _016 = 15;
			public static final String _016_fqid = "S89.G00.91.016";
			public static final int _017 = 16;
			public static final String _017_fqid = "S89.G00.91.017";
			public static final int _018 = 17;
			public static final String _018_fqid = "S89.G00.91.018";
			public static final int _019 = 18;
			public static final String _019_fqid = "S89.G00.91.019";
			public static final int _020 = 19;
			public static final String _020_fqid = "S89.G00.91.020";
			public static final int _021 = 20;
			public static final String _021_fqid = "S89.G00.91.021";
			/**
			 * After 021 at 20, the suffixes jump to 300, which takes 21. Suffixes 301 to 313 then
			 * run on to 34, so in this range each position is the suffix minus 279.
			 */
			public static final int _300 = 21;
			public static final String _300_fqid = "S89.G00.91.300";
			public static final int _301 = 22;
			public static final String _301_fqid = "S89.G00.91.301";
			public static final int _302 = 23;
			public static final String _302_fqid = "S89.G00.91.302";
			public static final int _303 = 24;
			public static final String _303_fqid = "S89.G00.91.303";
			public static final int _304 = 25;
			public static final String _304_fqid = "S89.G00.91.304";
			public static final int _305 = 26;
			public static final String _305_fqid = "S89.G00.91.305";
			public static final int _306 = 27;
			public static final String _306_fqid = "S89.G00.91.306";
			public static final int _307 = 28;
			public static final String _307_fqid = "S89.G00.91.307";
			public static final int _308 = 29;
			public static final String _308_fqid = "S89.G00.91.308";
			public static final int _309 = 30;
			public static final String _309_fqid = "S89.G00.91.309";
			public static final int _310 = 31;
			public static final String _310_fqid = "S89.G00.91.310";
			public static final int _311 = 32;
			public static final String _311_fqid = "S89.G00.91.311";
			public static final int _312 = 33;
			public static final String _312_fqid = "S89.G00.91.312";
			public static final int _313 = 34;
			public static final String _313_fqid = "S89.G00.91.313";
		public static final int S89_G00_92 = 0;
		public static final String S89_G00_92_fqid = "S89.G00.92";
	}

	/**
	 * The only child of S89_G00_91, so its idx is 0. It has eighteen gap-free fields at 0 to 17
	 * and two children, S89.G00.93 at 0 and S89.G00.94 at 1.
	 */
	public static interface S89_G00_92 {
		public static final int idx = 0;
		public static final String fqid = "S89.G00.92";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.92.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.92.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S89.G00.92.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S89.G00.92.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S89.G00.92.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S89.G00.92.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S89.G00.92.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S89.G00.92.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S89.G00.92.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S89.G00.92.010";
			public static final int _011 = 10;
			public static final String _011_fqid = "S89.G00.92.011";
			public static final int _012 = 11;
			public static final String _012_fqid = "S89.G00.92.012";
			public static final int _013 = 12;
			public static final String _013_fqid = "S89.G00.92.013";
			public static final int _014 = 13;
			public static final String _014_fqid = "S89.G00.92.014";
			public static final int _015 = 14;
			public static final String _015_fqid = "S89.G00.92.015";
			public static final int _016 = 15;
			public static final String _016_fqid = "S89.G00.92.016";
			public static final int _017 = 16;
			public static final String _017_fqid = "S89.G00.92.017";
			public static final int _018 = 17;
			public static final String _018_fqid = "S89.G00.92.018";
		public static final int S89_G00_93 = 0;
		public static final String S89_G00_93_fqid = "S89.G00.93";
		public static final int S89_G00_94 = 1;
		public static final String S89_G00_94_fqid = "S89.G00.94";
	}

	/**
	 * Child 0 of S89_G00_92. Suffixes 001 to 010 fill 0 to 9, and with 011 and 012 absent, 013
	 * takes 10.
	 */
	public static interface S89_G00_93 {
		public static final int idx = 0;
		public static final String fqid = "S89.G00.93";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.93.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.93.002";
			public static final int _003 = 2;
			public static final String _003_fqid = "S89.G00.93.003";
			public static final int _004 = 3;
			public static final String _004_fqid = "S89.G00.93.004";
			public static final int _005 = 4;
			public static final String _005_fqid = "S89.G00.93.005";
			public static final int _006 = 5;
			public static final String _006_fqid = "S89.G00.93.006";
			public static final int _007 = 6;
			public static final String _007_fqid = "S89.G00.93.007";
			public static final int _008 = 7;
			public static final String _008_fqid = "S89.G00.93.008";
			public static final int _009 = 8;
			public static final String _009_fqid = "S89.G00.93.009";
			public static final int _010 = 9;
			public static final String _010_fqid = "S89.G00.93.010";
			public static final int _013 = 10;
			public static final String _013_fqid = "S89.G00.93.013";
	}

	/**
	 * Child 1 of S89_G00_92, with two fields at 0 and 1 and no children.
	 */
	public static interface S89_G00_94 {
		public static final int idx = 1;
		public static final String fqid = "S89.G00.94";
			public static final int _001 = 0;
			public static final String _001_fqid = "S89.G00.94.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S89.G00.94.002";
	}

	/**
	 * A second root beside S10_G00_00: it has no idx and no block names it as a child. Its two
	 * fields sit at 0 and 1.
	 */
	public static interface S90_G00_90 {
		public static final String fqid = "S90.G00.90";
			public static final int _001 = 0;
			public static final String _001_fqid = "S90.G00.90.001";
			public static final int _002 = 1;
			public static final String _002_fqid = "S90.G00.90.002";
	}

}
