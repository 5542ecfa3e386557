package unnamed;

import java.util.BitSet;

/**
 * A zero bound means unbounded. Both bounds are strict comparisons.
 */
public final class SqlRangeBuilder {

    /**
     * Builds a SQL clause which restricts resulting records for a given date
     * range.
     * 
     * 
     * @param fieldName
     *                the name of the SQL field (table column name)
     * @param start
     *                the start date
     * @param end
     *                the end of the date range
     * @param mask
     *                the bit mask to be filled
     * @return the SQL statement portion
     */
    public static String buildRangeCondition(String fieldName, long start,
            long end, BitSet mask) {
        StringBuffer result = new StringBuffer();

        // Without any bound, no clause is added and the mask is left untouched.
        if (start == 0 && end == 0) {
            return result.toString();
        }

        result.append(" AND ");
        if (start != 0) {
            // Bit 0 marks a start placeholder and bit 1 an end placeholder. Values are bound in
            // that order.
            mask.set(0, true);
            result.append(fieldName + " > ?");
        }

        if (end != 0) {
            mask.set(1, true);
            if (mask.get(0)) {
                result.append(" AND ");
            }
            // For example, start 5 and end 9 give " AND f > ? AND f < ?" with bits 0 and 1 set.
            result.append(fieldName + " < ?");
        }

        return result.toString();
    }
}
