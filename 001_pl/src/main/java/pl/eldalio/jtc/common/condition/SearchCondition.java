package pl.eldalio.jtc.common.condition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.sql.exp.ExpNames;

/**
 * Warunek wyszukiwania: części (w składni opisanej w {@link Expression}) łączone AND.
 * Operator pierwszy (AND/OR, domyślnie AND) łączy ten warunek z warunkiem własnym zestawu danych.
 */
public class SearchCondition implements Serializable {
	private static final long serialVersionUID = -3905764001733127154L;

	private ArrayList<String> mParts = new ArrayList<String>();
	private String mFirstOperator = null;

	public SearchCondition() {
	}

	public SearchCondition(String pmCondition) {
		and(pmCondition);
	}

	// dołącza warunek operatorem AND (pusty warunek jest pomijany)
	public void and(String pmCondition) {
		if (pmCondition != null && pmCondition.trim().length() > 0) {
			mParts.add(pmCondition.trim());
		}
	}

	public void and(SearchCondition pmCondition) {
		if (pmCondition != null && pmCondition.hasCondition()) {
			mParts.add(pmCondition.getSearchString());
		}
	}

	public String getFirstOperator() {
		return "OR".equalsIgnoreCase(mFirstOperator) ? "OR" : "AND";
	}

	public void setFirstOperator(String pmFirstOperator) {
		mFirstOperator = pmFirstOperator;
	}

	public boolean hasCondition() {
		return !mParts.isEmpty();
	}

	public String getSearchString() {
		if (mParts.size() == 1) {
			return mParts.get(0);
		}
		StringBuilder lvBuffer = new StringBuilder();
		for (String lvPart : mParts) {
			lvBuffer.append(lvBuffer.length() > 0 ? " AND " : "").append("(").append(lvPart).append(")");
		}
		return lvBuffer.toString();
	}

	/**
	 * Tekst SQL warunku; pmNames: nazwa kolumny (małymi literami) - wyrażenie SQL pola.
	 * Zwraca null, gdy warunek jest pusty.
	 */
	public String getSQL(Map<String, String> pmNames) {
		return hasCondition() ? Expression.parse(getSearchString()).sql(pmNames) : null;
	}

	// sprawdza warunek dla rekordu; pmNames: nazwa w warunku (małymi literami) - nazwa wartości rekordu
	public boolean evaluate(ExpNames pmNames, Record pmRecord) {
		return !hasCondition() || Expression.parse(getSearchString()).test(pmRecord, pmNames);
	}

	@Override
	public String toString() {
		return getSearchString();
	}
}
