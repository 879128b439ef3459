/*
 * Orders records by the given sort columns, and the first column whose values differ decides the
 * order; compareValues is also used on its own to compare single values.
 */
package pl.eldalio.jtc.common.dataset;

import java.util.Comparator;

import pl.eldalio.jtc.common.SQL;

/**
 * Porządek rekordów według kolumn sortowania (ColumnSet.getSortColumns: kolejność getSortOrder, kierunek getSortDirection).
 * Wartości puste są na końcu, jak NULLS LAST przy ORDER BY ... ASC.
 */
public class RecordComparator implements Comparator<Record> {
	private ColumnSet mColumns = null;

	public RecordComparator(SQL.Dialect pmDialect, ColumnSet pmSortColumns) {
		mColumns = pmSortColumns;
	}

	public int compare(Record pmRecord1, Record pmRecord2) {
		for (Column lvColumn : mColumns) {
			int lvResult = compareValues(pmRecord1.getValue(lvColumn.getName()), pmRecord2.getValue(lvColumn.getName()));
			if (lvResult != 0) {
				// Only a non-zero result is negated, so under DESC a null, which compares as
				// greater, moves to the front.
				return Column.SORT_DESC.equalsIgnoreCase(lvColumn.getSortDirection()) ? -lvResult : lvResult;
			}
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	public static int compareValues(Object pmValue1, Object pmValue2) {
		if (pmValue1 == null || pmValue2 == null) {
			// A null against a value returns 1, so nulls sort after values in ascending order; two
			// nulls compare as equal.
			return pmValue1 == pmValue2 ? 0 : (pmValue1 == null ? 1 : -1);
		}
		if (pmValue1 instanceof Number && pmValue2 instanceof Number) {
			// Mixed numeric classes compare by their double values: Integer 3 against Double 2.5
			// gives 1.
			return Double.compare(((Number) pmValue1).doubleValue(), ((Number) pmValue2).doubleValue());
		}
		if (pmValue1 instanceof Comparable && pmValue1.getClass().isInstance(pmValue2)) {
			return ((Comparable<Object>) pmValue1).compareTo(pmValue2);
		}
		// As a last resort the text forms are compared, so Integer 10 against String "9" gives a
		// negative result, because "1" comes before "9".
		return pmValue1.toString().compareTo(pmValue2.toString());
	}
}
