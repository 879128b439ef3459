/*
 * Parses a search condition into a tree of nodes that can be rendered as SQL or evaluated against
 * an in-memory Record. Parser tokenises the whole text first, then descends through or(), and(),
 * not() and operand(). OR binds loosest, then AND, then NOT and comparisons. Each node's sql()
 * maps column names through a lower-case-keyed map. Each node's eval() returns its value for one
 * record, and comparisons coerce date and boolean text before delegating to RecordComparator.
 */
package pl.eldalio.jtc.common.condition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.dataset.RecordComparator;

/**
 * Wyrażenie warunku wyszukiwania. Składnia (jak w SQL, nazwy to nazwy kolumn zestawu danych):
 * warunki łączone AND / OR / NOT i nawiasami; porównania = &lt;&gt; != &lt; &lt;= &gt; &gt;=,
 * [NOT] LIKE, IS [NOT] NULL, [NOT] IN (...); stałe: liczby, 'teksty' ('' wewnątrz), TRUE, FALSE, NULL.
 * Daty podaje się jako teksty 'rrrr-mm-dd[ gg:mm[:ss]]'. Sama nazwa kolumny logicznej jest warunkiem.
 * Wyrażenie daje tekst SQL (nazwy zamienione na pola bazy) albo wartość dla rekordu w pamięci
 * (nazwy zamienione na nazwy wartości rekordu; bez odwzorowania - nazwa bez względu na wielkość liter).
 */
abstract class Expression {

	abstract String sql(Map<String, String> pmNames);

	abstract Object eval(Record pmRecord, Map<String, String> pmNames);

	boolean test(Record pmRecord, Map<String, String> pmNames) {
		// Only Boolean.TRUE counts as a match. Null, FALSE or a non-Boolean value such as the
		// number 1 is a miss.
		return Boolean.TRUE.equals(eval(pmRecord, pmNames));
	}

	static Expression parse(String pmText) {
		Parser lvParser = new Parser(pmText);
		Expression lvExpression = lvParser.or();
		// Leftover tokens are rejected: "a = 1 b" parses "a = 1", stops at "b", and throws here.
		if (lvParser.mPos < lvParser.mTokens.size()) {
			throw new IllegalArgumentException("Niepoprawny warunek: '" + pmText + "'");
		}
		return lvExpression;
	}

	// --- węzły

	static class Literal extends Expression {
		Object mValue;

		Literal(Object pmValue) {
			mValue = pmValue;
		}

		String sql(Map<String, String> pmNames) {
			if (mValue == null || mValue instanceof String) {
				return SQL.formatString(SQL.Dialect.SQL92, (String) mValue, true);
			}
			return mValue instanceof Boolean ? ((Boolean) mValue ? "TRUE" : "FALSE") : mValue.toString();
		}

		Object eval(Record pmRecord, Map<String, String> pmNames) {
			return mValue;
		}
	}

	static class Name extends Expression {
		String mName;

		Name(String pmName) {
			mName = pmName;
		}

		String sql(Map<String, String> pmNames) {
			// The lookup lower-cases the name, so "Amount" and "AMOUNT" both find the entry stored
			// under "amount".
			String lvField = pmNames.get(mName.toLowerCase());
			if (lvField == null) {
				throw new IllegalArgumentException("Nieznana kolumna '" + mName + "' w warunku.");
			}
			return lvField;
		}

		Object eval(Record pmRecord, Map<String, String> pmNames) {
			// A mapped name wins first, then an exact record value name, then a case-insensitive
			// match. An unknown column evaluates to null instead of failing.
			String lvName = pmNames != null ? pmNames.get(mName.toLowerCase()) : null;
			if (lvName != null) {
				return pmRecord.getValue(lvName);
			}
			if (pmRecord.hasValue(mName)) {
				return pmRecord.getValue(mName);
			}
			for (String lvRecordName : pmRecord.getNames()) {
				if (lvRecordName.equalsIgnoreCase(mName)) {
					return pmRecord.getValue(lvRecordName);
				}
			}
			return null;
		}
	}

	static class Logic extends Expression {
		String mOperator;
		Expression mLeft, mRight;

		Logic(String pmOperator, Expression pmLeft, Expression pmRight) {
			mOperator = pmOperator;
			mLeft = pmLeft;
			mRight = pmRight;
		}

		String sql(Map<String, String> pmNames) {
			if (mOperator.equals("NOT")) {
				return "NOT (" + mLeft.sql(pmNames) + ")";
			}
			// Every binary node is parenthesised, so "a=1 OR b=2 AND c=3" renders as (a = 1 OR (b
			// = 2 AND c = 3)).
			return "(" + mLeft.sql(pmNames) + " " + mOperator + " " + mRight.sql(pmNames) + ")";
		}

		Object eval(Record pmRecord, Map<String, String> pmNames) {
			if (mOperator.equals("NOT")) {
				return !mLeft.test(pmRecord, pmNames);
			}
			if (mOperator.equals("AND")) {
				return mLeft.test(pmRecord, pmNames) && mRight.test(pmRecord, pmNames);
			}
			return mLeft.test(pmRecord, pmNames) || mRight.test(pmRecord, pmNames);
		}
	}

	static class Predicate extends Expression {
		String mOperator;
		boolean mNot;
		Expression mLeft;
		ArrayList<Expression> mRight = new ArrayList<Expression>();

		Predicate(String pmOperator, boolean pmNot, Expression pmLeft) {
			mOperator = pmOperator;
			mNot = pmNot;
			mLeft = pmLeft;
		}

		String sql(Map<String, String> pmNames) {
			String lvLeft = mLeft.sql(pmNames);
			String lvNot = mNot ? "NOT " : "";
			if (mOperator.equals("IS")) {
				return lvLeft + " IS " + lvNot + "NULL";
			}
			if (mOperator.equals("IN")) {
				StringBuilder lvBuffer = new StringBuilder(lvLeft).append(" ").append(lvNot).append("IN (");
				for (int i = 0; i < mRight.size(); i++) {
					lvBuffer.append(i > 0 ? ", " : "").append(mRight.get(i).sql(pmNames));
				}
				return lvBuffer.append(")").toString();
			}
			return lvLeft + " " + lvNot + mOperator + " " + mRight.get(0).sql(pmNames);
		}

		Object eval(Record pmRecord, Map<String, String> pmNames) {
			Object lvLeft = mLeft.eval(pmRecord, pmNames);
			if (mOperator.equals("IS")) {
				return (lvLeft == null) != mNot;
			}
			// Any predicate other than IS is false on a null left value whatever mNot is, so "x
			// NOT IN (1)" misses a null x.
			if (lvLeft == null) {
				return false;
			}
			boolean lvResult = false;
			if (mOperator.equals("IN")) {
				for (Expression lvItem : mRight) {
					// Matches when any item compares equal. Every item is still evaluated after a
					// hit.
					lvResult |= compare(lvLeft, lvItem.eval(pmRecord, pmNames)) == 0;
				}
			} else if (mOperator.equals("LIKE")) {
				Object lvPattern = mRight.get(0).eval(pmRecord, pmNames);
				// The whole string must match, so 'ab%' matches "abc" but 'b%' does not.
				lvResult = lvPattern != null && lvLeft.toString().matches(likeToRegex(lvPattern.toString()));
			} else {
				Object lvRight = mRight.get(0).eval(pmRecord, pmNames);
				if (lvRight == null) {
					return false;
				}
				int lvCompare = compare(lvLeft, lvRight);
				if (mOperator.equals("=")) lvResult = lvCompare == 0;
				else if (mOperator.equals("<>")) lvResult = lvCompare != 0;
				else if (mOperator.equals("<")) lvResult = lvCompare < 0;
				else if (mOperator.equals("<=")) lvResult = lvCompare <= 0;
				else if (mOperator.equals(">")) lvResult = lvCompare > 0;
				else lvResult = lvCompare >= 0;
			}
			// mNot is applied last, turning the computed match into NOT IN, NOT LIKE and so on.
			return lvResult != mNot;
		}
	}

	static int compare(Object pmLeft, Object pmRight) {
		// Text compared with a date is parsed by parseDate. Text compared with a boolean goes
		// through Boolean.valueOf, so any text other than "true" is false.
		if (pmLeft instanceof Date && pmRight instanceof String) {
			pmRight = parseDate((String) pmRight);
		} else if (pmRight instanceof Date && pmLeft instanceof String) {
			pmLeft = parseDate((String) pmLeft);
		} else if (pmLeft instanceof Boolean && pmRight instanceof String) {
			pmRight = Boolean.valueOf((String) pmRight);
		}
		return RecordComparator.compareValues(pmLeft, pmRight);
	}

	static Date parseDate(String pmText) {
		// Longer formats come first, because parse accepts a leading match: the date-only pattern
		// would quietly drop a time part.
		String[] lvFormats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String lvFormat : lvFormats) {
			try {
				return new SimpleDateFormat(lvFormat).parse(pmText);
			} catch (ParseException e) {
				// następny format
			}
		}
		throw new IllegalArgumentException("Niepoprawna data '" + pmText + "'.");
	}

	static String likeToRegex(String pmPattern) {
		// (?s) lets % and _ also match line breaks. Every other character is quoted, so a dot is
		// literal.
		StringBuilder lvBuffer = new StringBuilder("(?s)");
		for (char lvChar : pmPattern.toCharArray()) {
			if (lvChar == '%') lvBuffer.append(".*");
			else if (lvChar == '_') lvBuffer.append('.');
			else lvBuffer.append(java.util.regex.Pattern.quote(String.valueOf(lvChar)));
		}
		return lvBuffer.toString();
	}

	// --- parser

	static class Parser {
		ArrayList<String> mTokens = new ArrayList<String>();
		int mPos = 0;

		Parser(String pmText) {
			int i = 0;
			while (i < pmText.length()) {
				char c = pmText.charAt(i);
				int lvStart = i;
				if (Character.isWhitespace(c)) {
					i++;
					continue;
				}
				// A doubled quote is skipped as an escape, so 'it''s' stays one token, and the
				// closing quote is included in it.
				if (c == '\'' || c == '"') {
					i++;
					while (i < pmText.length()) {
						if (pmText.charAt(i) == c) {
							if (i + 1 < pmText.length() && pmText.charAt(i + 1) == c) i++;
							else break;
						}
						i++;
					}
					if (i >= pmText.length()) {
						throw new IllegalArgumentException("Niezamknięty tekst w warunku: '" + pmText + "'");
					}
					i++;
				} else if (Character.isLetterOrDigit(c) || c == '_' || c == '.'
						|| (c == '-' && i + 1 < pmText.length() && Character.isDigit(pmText.charAt(i + 1)))) {
					// Words may hold digits, underscores and dots, so t.col and 2.5 are one token
					// each. A minus joins a token only directly before a digit, as in -3.
					i++;
					while (i < pmText.length() && (Character.isLetterOrDigit(pmText.charAt(i)) || pmText.charAt(i) == '_' || pmText.charAt(i) == '.')) i++;
				} else if (pmText.startsWith("<>", i) || pmText.startsWith("!=", i) || pmText.startsWith("<=", i) || pmText.startsWith(">=", i)) {
					// Two-character operators are matched before single characters, so "<=" is not
					// split into "<" and "=".
					i += 2;
				} else {
					i++;
				}
				mTokens.add(pmText.substring(lvStart, i));
			}
		}

		String peek() {
			return mPos < mTokens.size() ? mTokens.get(mPos) : "";
		}

		boolean accept(String pmToken) {
			if (peek().equalsIgnoreCase(pmToken)) {
				mPos++;
				return true;
			}
			return false;
		}

		void expect(String pmToken) {
			if (!accept(pmToken)) {
				throw new IllegalArgumentException("Oczekiwano '" + pmToken + "' zamiast '" + peek() + "' w warunku.");
			}
		}

		Expression or() {
			Expression lvLeft = and();
			while (accept("OR")) {
				lvLeft = new Logic("OR", lvLeft, and());
			}
			return lvLeft;
		}

		Expression and() {
			Expression lvLeft = not();
			while (accept("AND")) {
				lvLeft = new Logic("AND", lvLeft, not());
			}
			return lvLeft;
		}

		Expression not() {
			if (accept("NOT")) {
				// NOT recurses into not(), so it binds tighter than AND: "NOT a AND b" means (NOT
				// a) AND b.
				return new Logic("NOT", not(), null);
			}
			if (accept("(")) {
				Expression lvExpression = or();
				expect(")");
				return lvExpression;
			}
			Expression lvLeft = operand();
			// A NOT after the operand is allowed only before LIKE or IN, as in "x NOT IN (1, 2)".
			// IS NOT NULL reads its NOT after IS.
			boolean lvNot = accept("NOT");
			if (accept("IS")) {
				Predicate lvPredicate = new Predicate("IS", accept("NOT"), lvLeft);
				expect("NULL");
				return lvPredicate;
			}
			if (accept("LIKE")) {
				Predicate lvPredicate = new Predicate("LIKE", lvNot, lvLeft);
				lvPredicate.mRight.add(operand());
				return lvPredicate;
			}
			if (accept("IN")) {
				Predicate lvPredicate = new Predicate("IN", lvNot, lvLeft);
				expect("(");
				do {
					lvPredicate.mRight.add(operand());
				} while (accept(","));
				expect(")");
				return lvPredicate;
			}
			if (lvNot) {
				throw new IllegalArgumentException("Oczekiwano LIKE lub IN po NOT w warunku.");
			}
			String lvOperator = peek();
			if (lvOperator.matches("=|<>|!=|<|<=|>|>=")) {
				mPos++;
				// != is stored as <>, so sql() always emits <>.
				Predicate lvPredicate = new Predicate(lvOperator.equals("!=") ? "<>" : lvOperator, false, lvLeft);
				lvPredicate.mRight.add(operand());
				return lvPredicate;
			}
			// An operand with no operator, such as a logical column active, becomes active = TRUE.
			Predicate lvPredicate = new Predicate("=", false, lvLeft);
			lvPredicate.mRight.add(new Literal(Boolean.TRUE));
			return lvPredicate;
		}

		Expression operand() {
			String lvToken = peek();
			if (lvToken.isEmpty()) {
				throw new IllegalArgumentException("Niepełny warunek.");
			}
			mPos++;
			char c = lvToken.charAt(0);
			if (c == '\'') {
				return new Literal(lvToken.substring(1, lvToken.length() - 1).replace("''", "'"));
			}
			if (c == '"') {
				return new Name(lvToken.substring(1, lvToken.length() - 1).replace("\"\"", "\""));
			}
			if (Character.isDigit(c) || c == '-') {
				// A dot gives a Double, otherwise a Long. A token like 1abc makes valueOf throw
				// NumberFormatException.
				return new Literal(lvToken.contains(".") ? (Object) Double.valueOf(lvToken) : (Object) Long.valueOf(lvToken));
			}
			// Keywords are checked before names, so a column named null or true must be written in
			// double quotes.
			if (lvToken.equalsIgnoreCase("NULL")) return new Literal(null);
			if (lvToken.equalsIgnoreCase("TRUE")) return new Literal(Boolean.TRUE);
			if (lvToken.equalsIgnoreCase("FALSE")) return new Literal(Boolean.FALSE);
			if (Character.isLetter(c) || c == '_') {
				return new Name(lvToken);
			}
			throw new IllegalArgumentException("Nieoczekiwany znak '" + lvToken + "' w warunku.");
		}
	}
}
