/*
 * Orders columns so visible ones come before hidden ones, and columns of equal visibility by
 * ascending position.
 */
package pl.eldalio.jtc.common.dataset;

import java.util.Comparator;

/**
 * Porządek wyświetlania kolumn: najpierw widoczne, według pozycji.
 */
public class ColumnVisibleComparator implements Comparator<Column> {
	public int compare(Column pmColumn1, Column pmColumn2) {
		if (pmColumn1.isVisible() != pmColumn2.isVisible()) {
			return pmColumn1.isVisible() ? -1 : 1;
		}
		// Integer.compare cannot overflow, unlike subtracting the positions.
		return Integer.compare(pmColumn1.getPosition(), pmColumn2.getPosition());
	}
}
