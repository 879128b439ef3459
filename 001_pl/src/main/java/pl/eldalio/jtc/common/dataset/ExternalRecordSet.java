package pl.eldalio.jtc.common.dataset;

import java.util.ArrayList;

/**
 * Wynik dowolnego zapytania SQL: nazwy kolumn i wiersze wartości.
 */
public interface ExternalRecordSet {
	ArrayList<String> getColumnNames();

	ArrayList<Object[]> getRows();
}
