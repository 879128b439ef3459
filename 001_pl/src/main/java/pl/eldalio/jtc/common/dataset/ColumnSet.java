/*
 * An ordered list of Column objects with lookups and derived views: a by-name search, the sorted
 * subset of sort columns, name maps for expression resolution and SQL generation, and one search
 * condition built from the columns' own conditions. Each view is built fresh on every call from
 * the current columns, so a change to a Column shows up on the next call.
 */
package pl.eldalio.jtc.common.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.sql.exp.ExpNames;

/**
 * Zbiór kolumn zestawu danych.
 */
public class ColumnSet extends ArrayList<Column> {
	private static final long serialVersionUID = 7526071238520466082L;

	private String[] mTableNames = new String[0];

	/**
	 * A linear, case-insensitive scan that returns the first match, so get("ID") finds a column
	 * named "id"; it returns null when nothing matches.
	 */
	public Column get(String pmName) {
		for (Column lvColumn : this) {
			if (lvColumn.getName().equalsIgnoreCase(pmName)) {
				return lvColumn;
			}
		}
		return null;
	}

	// kolumny z ustawionym sortowaniem, w kolejności sortowania
	public ColumnSet getSortColumns() {
		ColumnSet lvColumns = new ColumnSet();
		for (Column lvColumn : this) {
			if (lvColumn.isSorted()) {
				lvColumns.add(lvColumn);
			}
		}
		// Collections.sort is stable, so columns with equal sort order keep their list order:
		// orders 2, 1, 2 on columns A, B, C give B, A, C.
		Collections.sort(lvColumns, new Comparator<Column>() {
			public int compare(Column pmColumn1, Column pmColumn2) {
				return Integer.compare(pmColumn1.getSortOrder(), pmColumn2.getSortOrder());
			}
		});
		return lvColumns;
	}

	// odwzorowanie nazw kolumn (małymi literami) na nazwy wartości rekordu
	public ExpNames getResolvedNames() {
		ExpNames lvNames = new ExpNames();
		for (Column lvColumn : this) {
			// Keys are lowercased so that lookups can ignore case; two names that differ only in
			// case collapse to one entry, and the later column wins.
			lvNames.put(lvColumn.getName().toLowerCase(), lvColumn.getName());
		}
		return lvNames;
	}

	// odwzorowanie nazw kolumn (małymi literami) na wyrażenia SQL ("alias.pole")
	public HashMap<String, String> getSQLNames(SQL.Dialect pmDialect) {
		HashMap<String, String> lvNames = new HashMap<String, String>();
		for (Column lvColumn : this) {
			lvNames.put(lvColumn.getName().toLowerCase(), SQL.getSQLTableField(pmDialect, lvColumn));
		}
		return lvNames;
	}

	// warunki kolumn połączone ich operatorami (AND/OR)
	public SearchCondition getSearchCondition() {
		StringBuilder lvBuffer = new StringBuilder();
		for (Column lvColumn : this) {
			if (lvColumn.getCondition().hasCondition()) {
				if (lvBuffer.length() > 0) {
					// For example, A with "x>1", B with operator OR and "y=2", and C with no
					// operator and "z=3" give "(x>1) OR (y=2) AND (z=3)". Columns with an empty
					// condition are skipped and add no connector.
					lvBuffer.append("OR".equalsIgnoreCase(lvColumn.getOperator()) ? " OR " : " AND ");
				}
				lvBuffer.append("(").append(lvColumn.getCondition().getSearchString()).append(")");
			}
		}
		return new SearchCondition(lvBuffer.toString());
	}

	/**
	 * Returns the array stored by setTableNames for any variant argument; it starts as an empty
	 * array.
	 */
	public String[] getTableNames(String pmSQLVariant) {
		return mTableNames;
	}

	public void setTableNames(String[] pmTableNames) {
		mTableNames = pmTableNames;
	}
}
