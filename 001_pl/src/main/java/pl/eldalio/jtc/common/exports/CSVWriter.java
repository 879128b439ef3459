/*
 * Writes semicolon-separated CSV: a caller writes one header line with writeColumnHeader, then one
 * line per record with writeRecord, passing the same column list each time so the fields line up.
 * Both methods send each field through write, which adds the separator and any quoting.
 */
package pl.eldalio.jtc.common.exports;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.eldalio.jtc.common.dataset.Record;

/**
 * Zapis CSV: pola rozdzielone średnikiem, wiersze CRLF; pole ze średnikiem, cudzysłowem lub końcem
 * wiersza w cudzysłowach (cudzysłów podwojony); daty "rrrr-MM-dd GG:mm:ss", puste wartości - puste pola.
 */
public class CSVWriter {
	private static final String SEPARATOR = ";";

	public void writeColumnHeader(List<ExportColumn> pmColumns, Writer pmWriter) throws IOException {
		for (int i = 0; i < pmColumns.size(); i++) {
			write(pmWriter, i, pmColumns.get(i).getLabel());
		}
		pmWriter.write("\r\n");
	}

	public void writeRecord(List<ExportColumn> pmColumns, Record pmRecord, Writer pmWriter) throws IOException {
		for (int i = 0; i < pmColumns.size(); i++) {
			Object lvValue = pmRecord.getValue(pmColumns.get(i).getName());
			// Each date gets a new SimpleDateFormat, so no formatter is shared between calls; null
			// becomes an empty field and any other value uses toString().
			write(pmWriter, i, lvValue instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lvValue)
					: lvValue == null ? "" : lvValue.toString());
		}
		pmWriter.write("\r\n");
	}

	private static void write(Writer pmWriter, int pmIndex, String pmText) throws IOException {
		// The separator is written before every field except the first, so a line never starts or
		// ends with a semicolon.
		if (pmIndex > 0) {
			pmWriter.write(SEPARATOR);
		}
		// Example: the text a;b"c becomes "a;b""c", because the inner quote is doubled and the
		// whole field is wrapped in quotes.
		if (pmText.contains(SEPARATOR) || pmText.contains("\"") || pmText.contains("\n") || pmText.contains("\r")) {
			pmText = "\"" + pmText.replace("\"", "\"\"") + "\"";
		}
		pmWriter.write(pmText);
	}
}
