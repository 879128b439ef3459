package pl.eldalio.jtc.common;

import pl.eldalio.jtc.common.dao.Table;
import pl.eldalio.jtc.common.dataset.Column;

/**
 * Budowanie fragmentów tekstu SQL w danym dialekcie.
 */
public final class SQL {

	public enum Dialect {
		SQL92;

		/**
		 * Zwraca dialekt o podanej nazwie; dla null lub nieznanej nazwy SQL92.
		 */
		public static Dialect findByName(String pmName) {
			for (Dialect lvDialect : values()) {
				if (lvDialect.name().equalsIgnoreCase(pmName)) {
					return lvDialect;
				}
			}
			return SQL92;
		}
	}

	private SQL() {
	}

	/**
	 * Literał tekstowy w apostrofach (apostrofy podwojone); null daje NULL gdy pmNullable, inaczej ''.
	 */
	public static String formatString(Dialect pmDialect, String pmValue, boolean pmNullable) {
		if (pmValue == null) {
			return pmNullable ? "NULL" : "''";
		}
		return "'" + pmValue.replace("'", "''") + "'";
	}

	/**
	 * Literał liczbowy; null daje NULL gdy pmNullable, inaczej 0.
	 */
	public static String formatInteger(Dialect pmDialect, Integer pmValue, boolean pmNullable) {
		if (pmValue == null) {
			return pmNullable ? "NULL" : "0";
		}
		return pmValue.toString();
	}

	public static String getSQLField(Dialect pmDialect, Column pmColumn) {
		return pmColumn.getFieldName();
	}

	public static String getSQLTable(Dialect pmDialect, Table pmTable) {
		return pmTable.getName();
	}

	/**
	 * Tabela z aliasem do klauzuli FROM ("tabela alias").
	 */
	public static String getSQLTableAlias(Dialect pmDialect, Table pmTable) {
		if (Strings.isEmpty(pmTable.getAlias())) {
			return pmTable.getName();
		}
		return pmTable.getName() + " " + pmTable.getAlias();
	}

	/**
	 * Pole kwalifikowane aliasem tabeli ("alias.pole").
	 */
	public static String getSQLTableField(Dialect pmDialect, Column pmColumn) {
		if (Strings.isEmpty(pmColumn.getTableAlias())) {
			return pmColumn.getFieldName();
		}
		return pmColumn.getTableAlias() + "." + pmColumn.getFieldName();
	}

	public static String getSQLProcedureName(Dialect pmDialect, String pmName) {
		return pmName;
	}
}
