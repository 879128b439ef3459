package pl.eldalio.jtc.common.filters;

/**
 * Szablon raportu z listy: wierszowy (nazwa kolumny i wartość w wierszu; etykiety w grupach, do lewej
 * lub do prawej) albo kolumnowy (bez ramek lub w ramkach). getFile() - zasób szablonu .jrxml.
 */
public enum ReportTemplate {
	ROW_TEMPLATE("RowTemplate.jrxml"), ROW_TEMPLATE_LEFT("RowTemplate.jrxml"), ROW_TEMPLATE_RIGHT("RowTemplate.jrxml"),
	COLUMN_TEMPLATE("ColumnTemplate.jrxml"), COLUMN_TEMPLATE_FRAME("ColumnTemplate.jrxml");

	private String mFile;

	ReportTemplate(String pmFile) {
		mFile = pmFile;
	}

	public String getFile() {
		return "/pl/eldalio/jtc/common/filters/" + mFile;
	}
}
