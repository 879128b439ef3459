/*
 * Filename filter for directory listings that turns a wildcard mask into one compiled regular
 * expression and accepts names that match it in full.
 */
package pl.eldalio.jtc.common.files;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Filtr nazw plików według maski ze znakami '*' (dowolny ciąg) i '?' (dowolny znak).
 */
public class FileNameFilter implements FilenameFilter {

	private Pattern mPattern;

	public FileNameFilter(String pmMask) {
		StringBuilder lvRegex = new StringBuilder();
		StringBuilder lvLiteral = new StringBuilder();
		// Ordinary characters are gathered into a run and quoted as a single literal, so regex
		// symbols such as '.' match only themselves. Example: *.txt becomes .* followed by the
		// quoted literal .txt.
		for (char lvChar : pmMask.toCharArray()) {
			if (lvChar == '*' || lvChar == '?') {
				if (lvLiteral.length() > 0) {
					lvRegex.append(Pattern.quote(lvLiteral.toString()));
					lvLiteral.setLength(0);
				}
				lvRegex.append(lvChar == '*' ? ".*" : ".");
			} else {
				lvLiteral.append(lvChar);
			}
		}
		if (lvLiteral.length() > 0) {
			lvRegex.append(Pattern.quote(lvLiteral.toString()));
		}
		mPattern = Pattern.compile(lvRegex.toString());
	}

	public boolean accept(File pmDir, String pmName) {
		// matches() requires the whole name to fit the mask, so *.txt rejects notes.txt.bak.
		return mPattern.matcher(pmName).matches();
	}
}
