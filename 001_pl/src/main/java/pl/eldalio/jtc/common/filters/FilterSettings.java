/*
 * Serializable holder of list-report settings with plain getters and setters. The defaults are an
 * empty ColumnSet, a null variant name, the column template, row numbering and column-width
 * adjusting both off, and portrait orientation.
 */
package pl.eldalio.jtc.common.filters;

import java.io.Serializable;

import pl.eldalio.jtc.common.dataset.ColumnSet;

/**
 * Ustawienia raportu z listy: kolumny (z warunkami, sortowaniem i agregatami), wariant zapytania,
 * szablon, numerowanie wierszy, dopasowanie szerokości kolumn i orientacja strony.
 */
public class FilterSettings implements Serializable {
	private static final long serialVersionUID = 1316129566374880384L;

	/**
	 * Starts as a new empty set, so getColumns returns a non-null value unless setColumns is given
	 * null.
	 */
	private ColumnSet mColumns = new ColumnSet();
	private String mVariantName = null;
	private ReportTemplate mTemplate = ReportTemplate.COLUMN_TEMPLATE;
	private boolean mNumbering = false;
	private boolean mAdjusting = false;
	private PageOrientation mPageOrientation = PageOrientation.PORTRAIT;

	public ColumnSet getColumns() {
		return mColumns;
	}

	public void setColumns(ColumnSet pmColumns) {
		// Stores the reference as given, so the caller and these settings share one ColumnSet.
		mColumns = pmColumns;
	}

	public String getVariantName() {
		return mVariantName;
	}

	public void setVariantName(String pmVariantName) {
		mVariantName = pmVariantName;
	}

	public ReportTemplate getTemplate() {
		return mTemplate;
	}

	public void setTemplate(ReportTemplate pmTemplate) {
		mTemplate = pmTemplate;
	}

	public boolean isNumbering() {
		return mNumbering;
	}

	public void setNumbering(boolean pmNumbering) {
		mNumbering = pmNumbering;
	}

	public boolean isAdjusting() {
		return mAdjusting;
	}

	public void setAdjusting(boolean pmAdjusting) {
		mAdjusting = pmAdjusting;
	}

	public PageOrientation getPageOrientation() {
		return mPageOrientation;
	}

	public void setPageOrientation(PageOrientation pmPageOrientation) {
		mPageOrientation = pmPageOrientation;
	}
}
