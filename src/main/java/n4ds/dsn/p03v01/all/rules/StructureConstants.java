package n4ds.dsn.p03v01.all.rules;

import n4ds.dsn.p03v01.all.StdIdxBlocksFields;

/**
 * Field positions shared by the rules and executors of the norm. Only the positions read by name
 * are listed; they come from the norm's index table.
 */
public interface StructureConstants {

    int S21_G00_30_009 = StdIdxBlocksFields.S21_G00_30._009;

    int S21_G00_30_010 = StdIdxBlocksFields.S21_G00_30._010;
}
