/*
 * Pairs an aggregate function with a column name. The pair's text name is used as the value name
 * in an aggregate record.
 */
package pl.eldalio.jtc.common.aggregate;

import java.io.Serializable;

/**
 * Agregat kolumny: funkcja i nazwa kolumny; w rekordzie agregatów wartość ma nazwę "FUNKCJA(kolumna)".
 */
public class Aggregate implements Serializable {
	private static final long serialVersionUID = 2843915146127618532L;

	public enum Function {
		SUM, COUNT, MIN, MAX, AVG
	}

	private Function mFunction = null;
	private String mColumnName = null;

	public Aggregate(Function pmFunction, String pmColumnName) {
		mFunction = pmFunction;
		mColumnName = pmColumnName;
	}

	public Function getFunction() {
		return mFunction;
	}

	public String getColumnName() {
		return mColumnName;
	}

	/**
	 * For example, SUM over column amount gives "SUM(amount)".
	 */
	public String getName() {
		return mFunction.name() + "(" + mColumnName + ")";
	}
}
