package pl.eldalio.jtc.server.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRPen;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRTableModelDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import pl.eldalio.jtc.common.Converter;
import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.StringList;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.aggregate.Aggregate;
import pl.eldalio.jtc.common.changelog.Operation;
import pl.eldalio.jtc.common.controls.ExtFormat;
import pl.eldalio.jtc.common.dao.Table;
import pl.eldalio.jtc.common.dataset.Column;
import pl.eldalio.jtc.common.dataset.ColumnSet;
import pl.eldalio.jtc.common.dataset.ColumnType;
import pl.eldalio.jtc.common.dataset.ColumnVisibleComparator;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.dataset.RecordSet;
import pl.eldalio.jtc.common.exceptions.common.MappingRuntimeException;
import pl.eldalio.jtc.common.exceptions.server.ServerRuntimeException;
import pl.eldalio.jtc.common.filters.FilterSettings;
import pl.eldalio.jtc.common.filters.PageOrientation;
import pl.eldalio.jtc.common.filters.ReportTemplate;
import pl.eldalio.jtc.common.settings.JtcConfig;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.db.Database;
import pl.eldalio.jtc.server.ejb.ReportActionBean;

/**
 * Klasa generująca raport w formacie pdf z zawartości datasetu
 * na podstawie szablonu.
 * 
 */
public class ReportGenerator
		extends ReportActionBean {
	
	private static final long serialVersionUID = 7123852918955583976L;
	/**
	 * Nazwa natywnej zmiennej nazwy raportu dla szablonu.
	 */
	private final String JR_REPORT_NAME = "NazwaRaportu";
	/**
	 * Nazwa natywnej zmiennej nazwy użytkownika dla szablonu.
	 */
	private final String JR_USER = "Wykonal";
	/**
	 * Nazwa natywnej zmiennej nazwy aplikacji dla szablonu.
	 */
	private final String JR_APPLICATION = "Program";
	/**
	 * Nazwa natywnej zmiennej liczby wyświetlanych kolumn dla szablonu.
	 */
	private final String JR_COLUMN_COUNT = "LiczbaKolumn";
	/**
	 * Nazwa natywnej zmiennej scalenia komórek dla szablonu.
	 */
	private final String JR_GROUPING = "CzyRazem";
	/**
	 * Nazwa natywnej zmiennej nazwy kolumny dla szablonu.
	 */
	private final String JR_COLUMN_NAME = "NazwaKolumny";
	/**
	 * Nazwa natywnej zmiennej nazwy zawartości kolumny dla szablonu.
	 */
	private final String JR_COLUMN_VALUE = "WartoscKolumny";
	/**
	 * Nazwa natywnej zmiennej numeru strony dla szablonu.
	 */
	private final String JR_PAGE_NUMBER = "NumerStrony";
	/**
	 * Nazwa natywnej zmiennej liczby stron dla szablonu.
	 */
	private final String JR_PAGE_COUNT = "LiczbaStron";
	/**
	 * Nazwa natywnej zmiennej opisu linii górnej ramki dla szablonu.
	 */
	private final String JR_LINE_TOP_HEADER = "LiniaGornaNaglowek";
	/**
	 * Nazwa natywnej zmiennej opisu linii dolnej ramki dla szablonu.
	 */
	private final String JR_LINE_BOTTOM_HEADER = "LiniaDolnaNaglowek";
	/**
	 * Nazwa natywnej zmiennej opisu linii ramki dla szablonu.
	 */
	private final String JR_LINE_FOOTER = "LiniaStopka";
	/**
	 * Nazwa natywnej zmiennej źródła danych podraportu dla szablonu.
	 */
	private final String JR_DATA_SOURCE = "SubReportDataSource";
	/**
	 * Nazwa natywnej zmiennej mapy parametrów podraportu dla szablonu.
	 */
	private final String JR_PARAMETER_MAP = "SubReportParameterMap";
	/**
	 * Nazwa natywnej zmiennej obiektu raportu dla szablonu.
	 */
	private final String JR_JASPER_REPORT = "SubReportJasperReport";
	/**
	 * Nazwa natywnej zmiennej nazwy dla szablonu.
	 */
	private final String JR_NAME = "Nazwa";
	/**
	 * Nazwa natywnej zmiennej wartości dla szablonu.
	 */
	private final String JR_VALUE = "Wartosc";
	/**
	 * Kodowanie PDF.
	 */
	private final String JR_PDF_ENCODING = "Cp1250";
	/**
	 * Nazwa pola numeru porządkowego na raporcie.
	 */
	private final String RG_LP_NAME = "#@%LP#@%";
	/**
	 * Etykieta pola numeru porządkowego na raporcie.
	 */
	private final String RG_LP_LABEL = "Lp.";
	/**
	 * Nazwa czcionki raportu.
	 */
	private final String RG_FONT_NAME = "SansSerif";
	/**
	 * Nazwa czcionki PDF.
	 */
	private final String RG_PDF_FONT_NAME = "Helvetica";
	/**
	 * Kolor ciemno szary.
	 */
	private final Color RG_DARK_GRAY = new Color(0x666666);
	/**
	 * Kolor jasno szary.
	 */
	private final Color RG_LIGHT_GRAY = new Color(0xCCCCCC);
	/**
	 * Minimalny rozmiar czcionki raportu.
	 */
	private final int RG_MIN_FONT_SIZE = 5;
	/**
	 * Domyślny rozmiar czcionki raportu.
	 */
	private final int RG_FONT_SIZE = 10;
	/**
	 * Domyślny rozmiar czcionki tytułu raportu.
	 */
	private final int RG_TITLE_FONT_SIZE = 12;
	/**
	 * Odstęp między tekstami.
	 */
	private final int RG_PADDING_SIZE = 3;
	/**
	 * Minimalna szerokość skalowanej komórki.
	 */
	private final int RG_MIN_SCALABLE_COLUMN_WIDTH = 50;
	/**
	 * Minimalna szerokość nieskalowanej komórki.
	 */
	private final int RG_MIN_COLUMN_WIDTH = 20;
	/**
	 * Wysokość nagłówka raportu.
	 */
	private final int RG_TITLE_BAND_HEIGHT = 92;
	/**
	 * Szerokość tekstu nagłówka raportu.
	 */
	private final int RG_TITLE_TEXT_WIDTH = 379;
	/**
	 * Domyślna wysokość komórki.
	 */
	private final int RG_COLUMN_HEIGHT = 14;
	/**
	 * Wielkość paczki podczas pobierania danych.
	 */
	private final int RG_PACKET_SIZE = 500;
	/**
	 * Zbiór danych.
	 */
	private Dataset mDataset = null;
	/**
	 * Lista formatów pól.
	 */
	private HashMap<String, ExtFormat> mFormatList = null;
	/**
	 * Lista agregatów liczbowych występujących na raporcie.
	 */
	private HashMap<String, Object> mAggregateList = null;
	/**
	 * Informacje o wyświetlanych kolumnach.
	 */
	private HashMap<String, ColumnInfo> mColumnInfoList = null;
	/**
	 * Szerokość strony.
	 */
	private int mPageWidth = 0;
	/**
	 * Liczba kolumn wyświetlanych na raporcie
	 */
	private int mColumnsCount = 0;
	/**
	 * Nazwa raportu.
	 */
	private String mReportName = null;
	/**
	 * Rozmiar czcionki.
	 */
	private int mFontSize = 0;
	/**
	 * Czcionka.
	 */
	private Font mReportFont = null;
	/**
	 * Maksymalna liczba pozycji na raporcie
	 */
	private int mRecordsLimit = 5000;
	/**
	 * Co ile ustawiac procenty
	 */
	private int mStep = 100;
	
	/**
	 * Generuje raport na podstawie danych z datasetu.
	 * 
	 * @param pmAppName nazwa aplikacji
	 * @param pmDatasetName nazwa datasetu
	 * @param pmReportName nazwa raportu
	 * @param pmSearchCondition warunek wyszukiwania
	 * @param pmSortCondition warunek sortowania
	 * @param pmFilterSettings ustawienia filtru
	 * @param pmFilterParameters parametry filtru
	 * @param pmDynamicParams parametry dynamiczne
	 * @param pmChangeLogOperations operacje historii zmian	 
	 * @param pmRecordSet zbiór rekordów
	 * @return nazwa pliku raportu
	 */
	public String generate(
		String pmAppName,
		String pmDatasetName,
		String pmReportName,
		String pmSearchCondition,
		String pmSortCondition,
		FilterSettings pmFilterSettings,
		HashList<String, String> pmFilterParameters,
		String pmDynamicParams,
		ArrayList<Operation> pmChangeLogOperations,
		RecordSet pmRecordSet) {
		
		try {
			
			mColumnsCount = getColumnsCount(pmFilterSettings);
			// When no column is visible, nothing is queried and null is returned, as when the user
			// stops the run.
			if (mColumnsCount <= 0) {
				getProcessLog().addInfo(
						"Generacja raportu przerwana - " +
						"nie wskazano kolumn.");
				return null;
			}
			
			Vector<Object[]> lvData = new Vector<Object[]>();
			HashMap<String, Object> lvMap = new HashMap<String, Object>();
			
			// Spaces are replaced in the name given to the report designs, while the title
			// parameter keeps the original text.
			mReportName = pmReportName.replace(" ", "_");
			
			lvMap.put(
					JR_REPORT_NAME,
					pmReportName);
			// A missing first or last name becomes an empty string, so only one part leaves a
			// stray space.
			lvMap.put(
					JR_USER,
					String.format(
							"%s %s",
							(getSession().getFirstName() != null ? getSession()
									.getFirstName() : ""),
							(getSession().getLastName() != null ? getSession()
									.getLastName() : "")));
			lvMap.put(
					JR_APPLICATION,
					getSession().getSystemName());
			
			mRecordsLimit = JtcConfig
					.getInstance()
					.getReportRecordsLimit();
			
			mFontSize = RG_FONT_SIZE;
			mReportFont = new Font(
					RG_FONT_NAME,
					Font.PLAIN,
					mFontSize);
			mFormatList = new HashMap<String, ExtFormat>();
			mAggregateList = new HashMap<String, Object>();
			mColumnInfoList = new HashMap<String, ColumnInfo>();
			
			mDataset = getDataset(
					pmAppName,
					pmDatasetName);
			
			// Search, sort and filter parameters only shape the dataset query. A record set that
			// is passed in is used as it is.
			if (pmRecordSet == null) {
				mDataset.setSQLVariant(pmFilterSettings.getVariantName());
				
				mDataset.setDynamicParams(pmDynamicParams);
				addSearchCondition(
						pmSearchCondition,
						pmFilterSettings);
				addSortCondition(
						pmSortCondition,
						pmFilterSettings);
				addFilterParameters(pmFilterParameters);
			}
			
			getProcessLog().addInfo("Przetwarzanie danych...");
			
			int lvRecordCount = 0;
			if (!isTempList()) {
				lvRecordCount = pmRecordSet == null ? mDataset
						.countRecords(null) : pmRecordSet.size();
			} else {
				lvRecordCount = mDataset.countTempListRecords(
						getTempListId(),
						pmFilterSettings.getVariantName());
			}
			
			// lvRecordCount only drives the warning and the progress bar. The actual cut-off
			// happens in the fill loops.
			if (lvRecordCount > mRecordsLimit) {
				getProcessLog()
						.addWarning(
								String.format(
										"Liczba rekordów jest większa od limitu. Liczba pozycji na raporcie zostanie ograniczona do %d.",
										mRecordsLimit));
			}
			
			lvRecordCount = Math.min(
					lvRecordCount,
					mRecordsLimit);
			
			// dodajemy trochę "marginesu" do 100%, żeby było widać, że coś się dzieje
			int lvMaxProgress = lvRecordCount
					+ Math.max(
							(lvRecordCount * 2) / 10,
							1);
			getProcessLog().setMaxProgress(
					lvMaxProgress);
			// mStep is at least 1, so the modulo in the fill loops never divides by zero. For 300
			// records it is 36, and from 1000 records it is always 100.
			mStep = lvRecordCount >= 1000 ? 100 : Math.max(
					lvMaxProgress / 10,
					1);
			
			boolean lvStopped = fillData(
					pmRecordSet,
					pmChangeLogOperations,
					pmFilterSettings,
					lvData);
			if (lvStopped) {
				getProcessLog().addInfo(
						"Generacja raportu przerwana przez użytkownika.");
				return null;
			}
			
			getProcessLog().setProgress(
					lvRecordCount);
			
			getProcessLog().addInfo("Generacja raportu...");
			String lvFileName = generateReport(
					pmFilterSettings,
					lvMap,
					lvData);
			
			getProcessLog().setProgress(
					lvMaxProgress);
			
			getProcessLog().addInfo(
					"Generacja raportu zakończona poprawnie.");
			return lvFileName;
		}
		catch (Exception e) {
			getProcessLog().addError(
					"Generacja raportu zakończona błędem.");
			getProcessLog().addError(
					e.getLocalizedMessage());
			getLog().error(
					e.getLocalizedMessage(),
					e);
			getProcessLog().addDebug(
					e);
			throw new ServerRuntimeException(
					e);
		}
	}
	
	@Override
	public String getData(
		HashMap<String, Serializable> pmMap,
		HashMap<String, Object> pmAdditionalParams) {
		return null;
	}
	
	/**
	 * Pobiera dane z Datasetu i wypełnia tablicę, która służy
	 * do tworzenia raportu
	 * @param pmRecordSet zbiór rekordów
	 * @param pmChangeLogOperations operacje historii zmian
	 * @param pmFilterSettings filtr 
	 * @param pmData dane raportu, wiersz po wierszu
	 * @return true jeśli przetwarzanie przerwał użytkownik
	 */
	private boolean fillData(RecordSet pmRecordSet,
			ArrayList<Operation> pmChangeLogOperations,
			FilterSettings pmFilterSettings, Vector<Object[]> pmData) {
		// Any other template leaves pmData empty and returns false, and generateReport then
		// returns null.
		switch (pmFilterSettings.getTemplate()) {
			case ROW_TEMPLATE :
			case ROW_TEMPLATE_LEFT :
			case ROW_TEMPLATE_RIGHT :
				return fillRowsReportTemplateData(pmRecordSet,
						pmChangeLogOperations, pmFilterSettings, pmData);
			case COLUMN_TEMPLATE :
			case COLUMN_TEMPLATE_FRAME :
				return fillColumnsReportTemplateData(pmRecordSet,
						pmChangeLogOperations, pmFilterSettings, pmData);
		}
		
		return false;
	}
	
	/**
	 * Pobiera dane z datasetu i wypełnia nimi tablicę dla szablonu kolumnowego.
	 * Pierwszy wiersz zawiera nazwy kolumn.
	 * 
	 * @param pmRecordSet zbiór rekordów
	 * @param pmChangeLogOperations operacje historii zmian	 
	 * @param pmFilterSettings filtr
	 * @param pmData dane
	 * @return true jeśli przetwarzanie przerwał użytkownik
	 */
	private boolean fillColumnsReportTemplateData(RecordSet pmRecordSet, ArrayList<Operation> pmChangeLogOperations,
			FilterSettings pmFilterSettings, Vector<Object[]> pmData) {
		// The header row must be added first. getColumnsName creates the ColumnInfo entries, and
		// saveColumnWidth silently ignores columns that have none.
		pmData.add(getColumnsName(pmFilterSettings));
		
		RecordSet lvChangeLogRecords = new RecordSet();
		ReportDatasetIterator lvDatasetIterator = null;	
		
		if (pmRecordSet == null) {
			lvDatasetIterator = new ReportDatasetIterator(mDataset, null,	null, mDataset.getSQLVariant(), getTempListId(), true, RG_PACKET_SIZE);
		} else {
			lvDatasetIterator = new ReportDatasetIterator(mDataset.getDialect(), pmRecordSet, pmFilterSettings);
		}
		
		Record lvRecord = null;
		ColumnSet lvColumns = pmFilterSettings.getColumns();
		// The columns are sorted in place, the same way getColumnsName sorts them, so value cells
		// line up with the header names.
		Collections.sort(lvColumns, new ColumnVisibleComparator());
		
		// The change-log records that were inserted and match the search condition are collected
		// first. The per-record lookup below runs only when a delete or modify operation exists.
		boolean lvChangeLogContainsOperation = doesChangeLogOperationsContainModifiedOrDeletedOperation(pmChangeLogOperations, lvChangeLogRecords);
		
		int lvIndex = 1;
		while (lvDatasetIterator.hasNext()) {
			if (isActionStopped()) {
				return true;
			}

			// lvIndex counts only rows actually written, because rows replaced by the change log
			// skip the increment. The limit therefore applies to written rows.
			if (lvIndex > mRecordsLimit) {
				break;
			}
			lvRecord = lvDatasetIterator.next();
			// Deleted records are dropped. Modified ones are skipped here, and their new versions
			// that still match the search are appended at the end.
			if (lvChangeLogContainsOperation && doesChangeLogOperationsContainRecord(pmChangeLogOperations, lvRecord, lvChangeLogRecords)) {
				continue;
			}
			pmData.add(getColumnsValue(lvIndex, lvColumns, pmFilterSettings.isNumbering(), lvRecord));
			if (lvIndex%mStep==0) {
				getProcessLog().setProgress(
						lvIndex);
			}
			lvIndex++;
		}
		
		String[] lvRow = null;
		// Change-log rows come after the limit check, so they are never capped. They continue the
		// numbering and get a "* " prefix on their first cell, which is either the number or the
		// first visible value.
		for (Record lvChangeLogRecord : lvChangeLogRecords) {
			lvRow = getColumnsValue(
					lvIndex,
					lvColumns,
					pmFilterSettings.isNumbering(),
					lvChangeLogRecord);
			lvRow[0] = String.format(
					"* %s",
					lvRow[0]);
			pmData.add(lvRow);
			lvIndex++;
		}
		
		// Sum values are measured after all rows, so the summary cell is never cut narrower than
		// the total.
		if (!mAggregateList.isEmpty()) {
			String lvAggregateFormatValue = null;
			for (Column lvColumn : pmFilterSettings.getColumns()) {
				if (lvColumn.isVisible()
						&& lvColumn.getAggregate() == Aggregate.Function.SUM) {
					lvAggregateFormatValue = formatData(
							lvColumn,
							mAggregateList
									.get(lvColumn.getName()));
					saveColumnWidth(
							lvColumn,
							lvAggregateFormatValue);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Pobiera dane z Datasetu i wypełnia nimi tablicę dwuelementowych wierszy
	 * (etykieta, wartość) dla szablonu wierszowego.
	 * 
	 * @param pmRecordSet zbiór rekordów
	 * @param pmChangeLogOperations operacje historii zmian
	 * @param pmFilterSettings filtr
	 * @param pmData dane
	 * @return true jeśli przetwarzanie przerwał użytkownik
	 */
	private boolean fillRowsReportTemplateData(RecordSet pmRecordSet,
												ArrayList<Operation> pmChangeLogOperations,
												FilterSettings pmFilterSettings,
												Vector<Object[]> pmData) {
		RecordSet lvChangeLogRecords = new RecordSet();
		
		ReportDatasetIterator lvDatasetIterator = null;
		if (pmRecordSet == null) {
			lvDatasetIterator = new ReportDatasetIterator(mDataset, null, null, mDataset.getSQLVariant(), getTempListId(), true, RG_PACKET_SIZE);
		} else {
			lvDatasetIterator = new ReportDatasetIterator(mDataset.getDialect(), pmRecordSet, pmFilterSettings);
		}
		
		pmData.add(new String[] { JR_NAME, JR_VALUE });
		Record lvRecord = null;
		Object lvValue = null;
		ColumnSet lvColumns = pmFilterSettings.getColumns();
		Collections.sort(lvColumns, new ColumnVisibleComparator());
		
		boolean lvChangeLogContainsOperation = doesChangeLogOperationsContainModifiedOrDeletedOperation(pmChangeLogOperations, lvChangeLogRecords);
		
		int lvIndex = 1;
		while (lvDatasetIterator.hasNext()) {
			if (isActionStopped()) {
				return true;
			}
			if (lvIndex > mRecordsLimit) {
				break;
			}
			lvRecord = lvDatasetIterator.next();
			// The same change-log rules apply here as in the column template. Removed records
			// still leave their labels out of the output.
			if (lvChangeLogContainsOperation && doesChangeLogOperationsContainRecord(pmChangeLogOperations, lvRecord, lvChangeLogRecords)) {
				continue;
			}
			
			if (pmFilterSettings.isNumbering()) {
				pmData.add(new Object[] {RG_LP_LABEL, String.format("%d.", lvIndex)});
			}
			
			for (Column lvColumn : lvColumns) {
				if (lvColumn.isVisible()) {
					lvValue = lvRecord.getValue(lvColumn.getName());
					if (lvColumn.getColumnType() == ColumnType.NUMERIC) {
						lvValue = convertNumeric(lvColumn, (Double) lvValue);
					}
					pmData.add(new Object[] { lvColumn.getLabel(), formatData(lvColumn, lvValue) });
					if (lvColumn.getAggregate() == Aggregate.Function.SUM) {
						aggregateData(lvColumn, lvValue);
					}
				}
			}
			
			if (lvIndex%mStep==0) {
				getProcessLog().setProgress(lvIndex);
			}
			lvIndex++;
		}
		
		// In change-log entries the "* " mark goes on the number when numbering is on, and
		// otherwise on the first visible value only.
		for (Record lvChangeLogRecord : lvChangeLogRecords) {
			boolean lvFirstColumn = true;
			if (pmFilterSettings.isNumbering()) {
				pmData.add(new Object[] {RG_LP_LABEL, String.format("* %d.", lvIndex)});
				lvFirstColumn = false;
			}
			
			for (Column lvColumn : lvColumns) {
				if (lvColumn.isVisible()) {
					lvValue = lvChangeLogRecord.getValue(lvColumn.getName());
					if (lvColumn.getColumnType() == ColumnType.NUMERIC) {
						lvValue = convertNumeric(lvColumn, (Double) lvValue);
					}
					
					if (lvFirstColumn) {
						pmData.add(new Object[] { lvColumn.getLabel(), String.format("* %s", formatData(lvColumn, lvValue)) });
					}
					else {
						pmData.add(new Object[] { lvColumn.getLabel(), formatData(lvColumn, lvValue) });
					}
					if (lvColumn.getAggregate() == Aggregate.Function.SUM) {
						aggregateData(lvColumn, lvValue);
					}
					
					lvFirstColumn = false;
				}
			}
			
			lvIndex++;
		}
		
		// Sums are appended as extra label and value pairs labelled "Suma <label>".
		// getMaxColumnLabel measures those labels as well.
		if (!mAggregateList.isEmpty()) {
			for (Column lvColumn : lvColumns) {
				if (lvColumn.isVisible()
						&& lvColumn.getAggregate() == Aggregate.Function.SUM) {
					lvValue = mAggregateList.get(lvColumn.getName());
					pmData.add(new Object[] {
							String.format(
									"Suma %s",
									lvColumn.getLabel()),
							formatData(
									lvColumn,
									lvValue) });
				}
			}
		}
		return false;
	}
	
	/**
	 * Sprawdza, czy wśród operacji historii zmian są operacje usunięcia lub
	 * modyfikacji. Rekordy tego zbioru z operacji wstawienia, spełniające warunek
	 * wyszukiwania, dopisuje do podanego zbioru.
	 *
	 * @param pmChangeLogOperations operacje historii zmian	 
	 * @param pmChangeLogRecords zbiór rekordów
	 * @return true jeśli jest operacja usunięcia lub modyfikacji
	 */
	private boolean doesChangeLogOperationsContainModifiedOrDeletedOperation(ArrayList<Operation> pmChangeLogOperations, RecordSet pmChangeLogRecords) {
		if (pmChangeLogOperations == null) {
			return false;
		}
		
		boolean lvResult = false;
		for (Operation lvOperation : pmChangeLogOperations) {
			switch (lvOperation.getOperationType()) {
				case DELETED:
				case MODIFIED:
					lvResult = true;
					break;
				case INSERTED:
					// Inserted records are kept only if they belong to this dataset and pass its
					// current search condition.
					if (lvOperation.getDatasetAppName().equalsIgnoreCase(mDataset.getAppName())
							&& lvOperation.getDatasetName().equalsIgnoreCase(mDataset.getName())
							&& mDataset.getSearchCondition(null).evaluate(mDataset.getColumns().getResolvedNames(), lvOperation.getRecordAfterChange())) {
						pmChangeLogRecords.add(lvOperation.getRecordAfterChange());
					}
					break;
			}
		}
		
		return lvResult;
	}
	
	/**
	 * Sprawdza, czy podany rekord został usunięty lub zmodyfikowany w historii zmian.
	 * Zmodyfikowany rekord spełniający warunek wyszukiwania dopisuje do podanego zbioru.
	 *
	 * @param pmChangeLogOperations operacje historii zmian	 
	 * @param pmRecord bieżący rekord
	 * @param pmChangeLogRecords zbiór rekordów
	 * @return true jeśli rekord został usunięty lub zmodyfikowany
	 */
	private boolean doesChangeLogOperationsContainRecord(ArrayList<Operation> pmChangeLogOperations, Record pmRecord, RecordSet pmChangeLogRecords) {
		if (pmChangeLogOperations == null) {
			return false;
		}
		
		// The first operation matching the record by primary key decides the result. Inserted
		// operations never match here and are handled in the pre-pass.
		for (Operation lvOperation : pmChangeLogOperations) {
			if (lvOperation.getDatasetAppName().equalsIgnoreCase(
					mDataset.getAppName())
					&& lvOperation.getDatasetName().equalsIgnoreCase(
							mDataset.getName())
					&& lvOperation
							.getRecordAfterChange()
							.isEqualByPrimaryKey(pmRecord)) {
				switch (lvOperation.getOperationType()) {
					case DELETED :
						return true;
					case MODIFIED :
						// A modified record that no longer matches the search condition is removed
						// from the report without a replacement.
						if (mDataset.getSearchCondition(null).evaluate(
								mDataset.getColumns().getResolvedNames(),
								lvOperation.getRecordAfterChange())) {
							pmChangeLogRecords.add(lvOperation
									.getRecordAfterChange());
						}
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Zwraca nazwy wyświetlanych kolumn i zapisuje o nich informacje.
	 * 
	 * @param pmFilterSettings filtry
	 * @return String[]
	 */
	private String[] getColumnsName(FilterSettings pmFilterSettings) {
		
		ArrayList<String> lvNames = new ArrayList<String>();
		Column lvCounterColumn = null;
		
		if (pmFilterSettings.isNumbering()) {
			lvNames.add(RG_LP_NAME);
			lvCounterColumn = new Column();
			lvCounterColumn.setName(RG_LP_NAME);
			saveColumnInfo(
					lvCounterColumn,
					RG_LP_LABEL);
		}
		
		ColumnSet lvColumns = pmFilterSettings.getColumns();
		Collections.sort(
				lvColumns,
				new ColumnVisibleComparator());
		
		for (Column lvColumn : lvColumns) {
			if (lvColumn.isVisible()) {
				lvNames.add(lvColumn.getName());
				saveColumnInfo(
						lvColumn,
						lvColumn.getLabel());
			}
		}
		
		return lvNames.toArray(new String[lvNames.size()]);
	}
	
	/**
	 * Zwraca sformatowane wartości wyświetlanych kolumn rekordu.
	 * 
	 * @param pmCounter licznik zapisanych rekordów
	 * @param pmColumns kolumny
	 * @param pmIsNumbering numerowanie pozycji
	 * @param pmRecord rekord
	 * @return String[]
	 */
	private String[] getColumnsValue(int pmCounter, ColumnSet pmColumns, boolean pmIsNumbering, Record pmRecord) {
		String lvFormatValue = null;
		Object lvValue = null;
		ArrayList<String> lvValues = new ArrayList<String>();
		
		Column lvCounterColumn = null;
		if (pmIsNumbering) {
			lvFormatValue = String.format(
					"%d.",
					pmCounter);
			lvValues.add(lvFormatValue);
			lvCounterColumn = new Column();
			lvCounterColumn.setName(RG_LP_NAME);
			saveColumnWidth(
					lvCounterColumn,
					lvFormatValue);
		}
		
		for (Column lvColumn : pmColumns) {
			// Values are rounded before summing and formatting, so the sum matches the printed
			// figures.
			if (lvColumn.isVisible()) {
				lvValue = pmRecord.getValue(lvColumn.getName());
				if (lvColumn.getColumnType() == ColumnType.NUMERIC) {
					lvValue = convertNumeric(lvColumn, (Double) lvValue);
				}
				
				if (lvColumn.getAggregate() == Aggregate.Function.SUM) {
					aggregateData(lvColumn, lvValue);
				}
				
				lvFormatValue = formatData(lvColumn, lvValue);
				lvValues.add(lvFormatValue);
				
				saveColumnWidth(lvColumn, lvFormatValue);
			}
		}
		return lvValues.toArray(new String[lvValues.size()]);
	}
	
	/**
	 * Zapisuje informacje o wyswietlanej kolumnie z pierwszego rzedu
	 * 
	 * @param pmColumn kolumna
	 * @param pmText wartosc
	 */
	private void saveColumnInfo(Column pmColumn, String pmText) {
		int lvWidth = getTextWidth(
				mReportFont,
				pmText);
		
		ColumnInfo lvColumnInfo = mColumnInfoList.get(pmColumn.getName());
		if (lvColumnInfo == null) {
			lvColumnInfo = new ColumnInfo();
		}
		
		// Widths restart from the header label. mWidth later grows to the widest of label and
		// values, while mValueWidth tracks values only.
		lvColumnInfo.mWidth = lvWidth;
		lvColumnInfo.mValueWidth = 0;
		lvColumnInfo.mText = pmText;
		lvColumnInfo.mValueText = "";
		// Counter status is decided by name, so RG_LP_NAME must not equal any real column name.
		// Columns without a type, like the counter, are never scalable.
		lvColumnInfo.isCounter = pmColumn.getName().equals(
				RG_LP_NAME);
		lvColumnInfo.isScalable = pmColumn.getColumnType() != null
				&& (pmColumn.getColumnType() == ColumnType.VARCHAR
						|| pmColumn.getColumnType() == ColumnType.TSEARCH
						|| pmColumn.getColumnType() == ColumnType.TEXT);
		mColumnInfoList.put(
				pmColumn.getName(),
				lvColumnInfo);
	}
	
	/**
	 * Zapisuje potrzebna szerokosc kolumny dla wyswietlanej wartosci
	 * 
	 * @param pmColumn kolumna
	 * @param pmText wartosc
	 */
	private void saveColumnWidth(Column pmColumn, String pmText) {
		int lvWidth = getTextWidth(
				mReportFont,
				pmText);
		
		ColumnInfo lvColumnInfo = mColumnInfoList.get(pmColumn.getName());
		if (lvColumnInfo != null) {
			if (lvWidth > lvColumnInfo.mWidth) {
				lvColumnInfo.mWidth = lvWidth;
				lvColumnInfo.mText = pmText;
			}
			
			if (lvWidth > lvColumnInfo.mValueWidth) {
				lvColumnInfo.mValueWidth = lvWidth;
				lvColumnInfo.mValueText = pmText;
			}
		}
	}
	
	/**
	 * Do stworzonej listy agregatów zapisuje dodatkowe informacje takie jak suma
	 * na danej kolumnie. Jesli nie bylo takiego elementu w liscie to uzupelnia go
	 * w przeciwnym wypadku sumuje z aktualna wartoscia.
	 * 
	 * @param pmColumn kolumna
	 * @param pmValue wartosc
	 */
	private void aggregateData(Column pmColumn, Object pmValue) {
		
		// Null values do not take part in sums. The first non-null value is stored as it is, so
		// INTEGER columns must hold Integer values and NUMERIC columns Double values.
		if (pmValue == null) {
			return;
		}
		
		Object lvValue = mAggregateList.get(pmColumn.getName());
		if (lvValue != null) {
			// Other column types keep their first value unchanged.
			switch (pmColumn.getColumnType()) {
				case INTEGER :
					lvValue = ((Integer) lvValue)
							+ ((Integer) pmValue);
					break;
				case NUMERIC :
					lvValue = ((Double) lvValue)
							+ ((Double) pmValue);
					break;
			}
			
			mAggregateList.put(
					pmColumn.getName(),
					lvValue);
		}
		else {
			mAggregateList.put(
					pmColumn.getName(),
					pmValue);
		}
	}
	
	/**
	 * Formatuje przekazana wartość na podstawie formatu kolumny
	 * 
	 * @param pmColumn kolumna
	 * @param pmValue wartosc
	 * @return String
	 */
	private String formatData(Column pmColumn, Object pmValue) {
		
		if (pmValue == null) {
			return "";
		}
		try {
			
			ExtFormat lvExtFormat = getExtFormat(pmColumn);
			
			switch (pmColumn.getColumnType()) {
				case INTEGER :
					return Converter.formatInteger(
							(Integer) pmValue,
							lvExtFormat.getMaskFormat());
				case NUMERIC :
					return Converter.formatDouble(
							(Double) pmValue,
							lvExtFormat.getMaskFormat());
				case VARCHAR :
				case TSEARCH :
				case TEXT :
					return formatVarchar(
							(String) pmValue,
							lvExtFormat);
				case DATE :
				case TIME :
				case TIMESTAMP :
					return Converter.formatDate(
							(Date) pmValue,
							lvExtFormat.getMaskFormat());
				case BOOLEAN :
					return formatBoolean(
							(Boolean) pmValue,
							lvExtFormat);
			}
			
			// Column types not listed here print as empty cells.
			return "";
		}
		catch (Exception e) {
			return "Błąd formatowania";
		}
	}
	
	/**
	 * Zaokrąglenie liczby na podstawie trybu zaokrąglania z formatu kolumny.
	 * 
	 * @param pmColumn kolumna
	 * @param pmValue wartosc
	 * @return rzutowana wartosc na liczbe podwójna
	 */
	private Double convertNumeric(Column pmColumn, Double pmValue) {
		
		if (pmValue == null) {
			return null;
		}
		
		ExtFormat lvExtFormat = getExtFormat(pmColumn);
		ExtFormat.NumericRoundingMode lvRoundingMode = lvExtFormat.getRoundingMode();
		// Rounding always goes to whole numbers. Example: 2.5 with half-up gives 3.0, and with
		// round-down gives 2.0.
		if (lvRoundingMode != ExtFormat.NumericRoundingMode.NONE) {
			return round(
					pmValue,
					lvRoundingMode.getBDRoundingMode());
		}
		
		return pmValue;
	}
	
	/**
	 * Zaokrąglenie liczby do całości
	 * @param pmValue wartość
	 * @param pmRoundingMode tryb zaokrąglania
	 * @return Double
	 */
	private Double round(Double pmValue, int pmRoundingMode) {
		// The BigDecimal is built from the exact binary value of the double.
		BigDecimal lvValue = new BigDecimal(
				pmValue);
		lvValue = lvValue.setScale(
				0,
				pmRoundingMode);
		return lvValue.doubleValue();
	}
	
	/**
	 * Przeparsowywuje pole tekstowe na podstawie przekazanego formatowania
	 * przy zalozeniu ze jest to lista wyboru.
	 * @param pmValue wartosc pola
	 * @param pmExtFormat formatowanie
	 * @return String
	 */
	private String formatVarchar(String pmValue, ExtFormat pmExtFormat) {
		// A value list maps stored values to display text. A boolean list is mapped only when it
		// defines filter values, otherwise the raw text is kept.
		if (pmExtFormat.hasList()) {
			if (pmExtFormat.hasBooleanList()) {
				if (pmExtFormat.isDefineFilterBooleanList()) {
					return pmExtFormat.getFilterListValue(pmValue);
				}
				
				return pmValue;
			}
			
			return pmExtFormat.getFilterListValue(pmValue);
		}
		
		return substringValue(
				pmValue,
				pmExtFormat);
	}
	
	/**
	 * Tnie ciag na podanej dlugosci
	 * 
	 * @param pmValue ciag znaków
	 * @param pmExtFormat formatowanie
	 * @return String
	 */
	private String substringValue(String pmValue, ExtFormat pmExtFormat) {
		// Length 0 means no limit. With length 5, "abcdefg" becomes "abcde".
		if (pmExtFormat.getLength() != 0
				&& pmExtFormat.getLength() <= pmValue
						.length()) {
			return pmValue.substring(
					0,
					pmExtFormat.getLength());
		}
		
		return pmValue;
	}
	
	/**
	 * Parsowanie wartosci boolowskiej
	 * @param pmValue wartosc
	 * @param pmExtFormat formatowanie
	 * @return String
	 */
	private String formatBoolean(Boolean pmValue, ExtFormat pmExtFormat) {
		if (pmExtFormat.hasBooleanList() && pmExtFormat.isDefineFilterBooleanList()) {
			return pmExtFormat.getFilterListValue(pmValue);
		}
		
		// Without a defined boolean list the value prints as "T" or "N".
		return pmValue ? "T" : "N";
	}
	
	/**
	 * Pobranie formatowania z cache'a lub dodanie go do niego jesli nie istnieje.
	 * @param pmColumn kolumna
	 * @return ExtFormat
	 */
	private ExtFormat getExtFormat(Column pmColumn) {
		// Formats are cached by column name. When mFormatList is null, a new format is built on
		// every call.
		if (mFormatList != null
				&& mFormatList.containsKey(pmColumn
						.getName())) {
			return mFormatList.get(pmColumn.getName());
		}
		
		ExtFormat lvExtFormat = new ExtFormat();
		lvExtFormat.recreate(pmColumn.getColumnType(), new String[] {
				pmColumn.getFormat(), });
		
		if (mFormatList != null) {
			mFormatList.put(
					pmColumn.getName(),
					lvExtFormat);
		}
		
		return lvExtFormat;
	}
	
	/**
	 * Pobiera szerokość w pikselach najdłuższej etykiety pola
	 * @param pmFilterSettings filtry
	 * @return int
	 */
	private int getMaxColumnLabel(FilterSettings pmFilterSettings) {
		int lvWidth = 0;
		
		BufferedImage lvBufferedImage = new BufferedImage(
				2,
				2,
				BufferedImage.TYPE_4BYTE_ABGR_PRE);
		Graphics2D lvGraphics = lvBufferedImage
				.createGraphics();
		FontMetrics lvFontMetrics = lvGraphics
				.getFontMetrics(mReportFont);
		
		String lvLabel = null;
		
		for (Column lvColumn : pmFilterSettings.getColumns()) {
			// The "Suma " prefix is included because the row template prints sum rows with that
			// label.
			lvLabel = (lvColumn.getLabel() == null ? "" : lvColumn.getLabel());
			lvLabel = (lvColumn.getAggregate() == Aggregate.Function.SUM ? String.format(
					"Suma %s",
					lvLabel)
					: lvLabel);
			if (lvColumn.isVisible()) {
				lvWidth = Math.max(
						lvWidth,
						lvFontMetrics.stringWidth(lvLabel)
								+ RG_PADDING_SIZE);
			}
		}
		
		return lvWidth;
	}
	
	/**
	 * Pobiera liczbę widocznych kolumn
	 * @param pmFilterSettings filtry
	 * @return int
	 */
	private int getColumnsCount(FilterSettings pmFilterSettings) {
		int lvCount = 0;
		
		for (Column lvColumn : pmFilterSettings.getColumns()) {
			if (lvColumn.isVisible()) {
				lvCount++;
			}
		}
		
		return lvCount;
	}
	
	/**
	 * Generuje wskazany raport na podstawie szablonu i danych, które zostały załadowane
	 * do odpowiedniej struktury.
	 * 
	 * @param pmFilterSettings ustawienia filtra
	 * @param pmMap parametry raportu
	 * @param pmData dane
	 * @throws Exception błąd generacji raportu
	 * @return String
	 */
	private String generateReport(FilterSettings pmFilterSettings, HashMap<String, Object> pmMap, Vector<Object[]> pmData) throws Exception {
		
		switch (pmFilterSettings.getTemplate()) {
			case ROW_TEMPLATE :
			case ROW_TEMPLATE_LEFT :
			case ROW_TEMPLATE_RIGHT:
				return generateRowsReportTemplateData(pmFilterSettings, pmMap, pmData);
			case COLUMN_TEMPLATE :
			case COLUMN_TEMPLATE_FRAME:
				return generateColumnsReportTemplateData(pmFilterSettings, pmMap, pmData);
		}
		
		return null;
	}
	
	/**
	 * Metoda generuje raport oparty na szablonie wierszowym, który
	 * przewiduje 2 kolumny: 1. Etykieta kolumny o szerokości najdłuższej etykiety
	 * 2. Wartość, która ma pozostałą szerokość.
	 *
	 * @param pmFilterSettings filtry
	 * @param pmMap parametry raportu
	 * @param pmData dane
	 * @return String - nazwa pliku
	 * @throws Exception błąd generacji raportu
	 */
	private String generateRowsReportTemplateData(FilterSettings pmFilterSettings, HashMap<String, Object> pmMap, Vector<Object[]> pmData) throws Exception {
		JasperDesign lvJasperDesign = loadJasperDesign(pmFilterSettings.getTemplate()
				.getFile());
		lvJasperDesign.setName(mReportName);
		setReportOrientation(
				lvJasperDesign,
				pmFilterSettings.getPageOrientation(),
				false);
		// The orientation must be set before the width is read, and setReportParameter needs
		// mPageWidth for the field widths.
		mPageWidth = lvJasperDesign.getPageWidth()
				- lvJasperDesign.getLeftMargin()
				- lvJasperDesign.getRightMargin();
		setReportParameter(lvJasperDesign, pmFilterSettings, pmMap);
		lvJasperDesign.setLanguage("java");
		
		JasperReport lvJasperReport = JasperCompileManager.compileReport(lvJasperDesign);
		
		JRTableModelDataSource lvDataSource = makeDataSource(pmData);
		
		JasperPrint lvJasperPrint = JasperFillManager.fillReport(
				lvJasperReport,
				pmMap,
				lvDataSource);
		
		return createZipFile(
				lvJasperPrint);
	}
	
	/**
	 * Ustawia parametry raportu w mapie oraz szerokości i wyrównanie pól
	 * szablonu wierszowego.
	 * 
	 * @param pmJasperDesign struktura raportu
	 * @param pmFilterSettings ustawienia filtra
	 * @param pmMap parametry raportu
	 */
	private void setReportParameter(JasperDesign pmJasperDesign, FilterSettings pmFilterSettings, HashMap<String, Object> pmMap) {
		
		JRDesignTextField lvTextField = null;
		int lvWidth = 0;
		
		// The count includes the counter column when numbering is on.
		pmMap.put(
				JR_COLUMN_COUNT,
				(pmFilterSettings.isNumbering() ? mColumnsCount + 1 : mColumnsCount));
		
		switch (pmFilterSettings.getTemplate()) {
			case ROW_TEMPLATE :
				pmMap.put(
						JR_GROUPING,
						true);
				// In ROW_TEMPLATE the label field takes the whole width and the value field gets
				// zero width. The template keys JR_COLUMN_NAME and JR_COLUMN_VALUE must exist in
				// its detail band.
				lvTextField = (JRDesignTextField) pmJasperDesign.getDetail()
						.getElementByKey(JR_COLUMN_NAME);
				// wyrównanie do lewej
				lvTextField.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_LEFT);
				lvTextField.setWidth(mPageWidth);
				lvTextField.getLineBox().setLeftPadding(
						RG_PADDING_SIZE);
				
				lvTextField = (JRDesignTextField) pmJasperDesign.getDetail()
						.getElementByKey(JR_COLUMN_VALUE);
				lvTextField.setWidth(0);
				break;
			case ROW_TEMPLATE_LEFT :
				pmMap.put(
						JR_GROUPING,
						false);
				lvTextField = (JRDesignTextField) pmJasperDesign.getDetail()
						.getElementByKey(JR_COLUMN_NAME);
				// wyrównanie do lewej
				lvTextField
						.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_LEFT);
				// The label column is as wide as the widest visible label, and the value field
				// takes the rest of the page.
				lvWidth = getMaxColumnLabel(pmFilterSettings);
				lvTextField.getLineBox().setLeftPadding(
						RG_PADDING_SIZE);
				lvTextField.setWidth(lvWidth);
				
				lvTextField = (JRDesignTextField) pmJasperDesign.getDetail()
						.getElementByKey(JR_COLUMN_VALUE);
				lvTextField.setWidth(mPageWidth
						- lvWidth);
				lvTextField.getLineBox().setLeftPadding(
						RG_PADDING_SIZE);
				lvTextField.setX(lvWidth + 1);
				break;
			case ROW_TEMPLATE_RIGHT :
				pmMap.put(
						JR_GROUPING,
						false);
				lvTextField = (JRDesignTextField) pmJasperDesign.getDetail()
						.getElementByKey(JR_COLUMN_NAME);
				// wyrównanie do prawej
				lvTextField
						.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);
				lvWidth = getMaxColumnLabel(pmFilterSettings);
				lvTextField.setWidth(lvWidth);
				lvTextField.getLineBox().setLeftPadding(
						RG_PADDING_SIZE);
				
				lvTextField = (JRDesignTextField) pmJasperDesign.getDetail()
						.getElementByKey(JR_COLUMN_VALUE);
				lvTextField.setWidth(mPageWidth
						- lvWidth);
				lvTextField.getLineBox().setLeftPadding(
						RG_PADDING_SIZE);
				lvTextField.setX(lvWidth + 1);
				break;
		}
	}
	
	/**
	 * Generuje raport główny złożony z podraportów, z których każdy zawiera
	 * część kolumn; podraporty są rozdzielone podziałem strony.
	 * 
	 * @param pmFilterSettings ustawienia filtra
	 * @param pmMap parametry raportu
	 * @param pmData dane
	 * @throws Exception błąd generacji raportu
	 * @return String
	 */
	private String generateColumnsReportTemplateData(FilterSettings pmFilterSettings, HashMap<String, Object> pmMap, Vector<Object[]> pmData) throws Exception {
		JasperDesign lvMasterJasperDesign = loadJasperDesign(pmFilterSettings.getTemplate().getFile());
		lvMasterJasperDesign.setName(mReportName);
		lvMasterJasperDesign.setLanguage("java");
		setReportOrientation( lvMasterJasperDesign, pmFilterSettings.getPageOrientation(), false);
		mPageWidth = lvMasterJasperDesign.getPageWidth() - lvMasterJasperDesign.getLeftMargin() - lvMasterJasperDesign.getRightMargin();
		
		// A name that wraps to two lines adds one title font height: 92 or 104.
		int lvTitleBandHeight = RG_TITLE_BAND_HEIGHT + (getReportNameLineCount(mReportName) - 1) * RG_TITLE_FONT_SIZE;
		
		Vector<Object[]> lvMasterData = new Vector<Object[]>();
		lvMasterData.add(new String[] {JR_DATA_SOURCE, JR_PARAMETER_MAP, JR_JASPER_REPORT});
		
		JasperDesign lvSubJasperDesign = null;
		JasperReport lvJasperReport = null;

		ArrayList<Vector<Object[]>> lvReportList = prepareReportData(pmFilterSettings, pmData);
		
		int lvIndex = 1;
		for (Vector<Object[]> lvSubReportData : lvReportList) {
			// Every sub-report except the first opens with a blank title band of the header
			// height, so its columns start lower by that amount.
			lvSubJasperDesign = createSingleReport(pmFilterSettings, lvSubReportData, (lvIndex == 1), lvTitleBandHeight);
			lvJasperReport = JasperCompileManager.compileReport(lvSubJasperDesign);
			lvMasterData.add(new Object[] {makeDataSource(lvSubReportData), pmMap, lvJasperReport});
			
			// A page-break report goes between sub-reports but not after the last one.
			if (lvReportList.size() > 1 && lvIndex < lvReportList.size()) {
				lvJasperReport = JasperCompileManager.compileReport(newPage());
				lvMasterData.add(new Object[] {new JREmptyDataSource(), new HashMap(), lvJasperReport});
			}

			lvIndex++;
		}
		
		JasperReport lvMasterJasperReport = JasperCompileManager.compileReport(lvMasterJasperDesign);
		JasperPrint lvJasperPrint = JasperFillManager.fillReport(lvMasterJasperReport, pmMap, makeDataSource(lvMasterData));
		
		return createZipFile(lvJasperPrint);
	}
	
	/**
	 * Liczy, ile linii (1 lub 2) zajmie nazwa raportu w nagłówku.
	 * @param pmText nazwa raportu
	 * @return int
	 */
	private int getReportNameLineCount(String pmText) {
		
		BufferedImage lvBufferedImage = new BufferedImage(2, 2, BufferedImage.TYPE_4BYTE_ABGR_PRE);
		Graphics2D lvGraphics = lvBufferedImage.createGraphics();
		FontMetrics lvFontMetrics = lvGraphics.getFontMetrics(new Font(RG_FONT_NAME, Font.PLAIN, RG_TITLE_FONT_SIZE));
		
		int lvWidth = lvFontMetrics.stringWidth(pmText);
		// Only 1 or 2 is returned, even for a name long enough to need three lines.
		if (lvWidth <= RG_TITLE_TEXT_WIDTH) {
			return 1;
		}
		
		return 2;
	}
	
	/**
	 * Dzieli dane na podzbiory kolumn mieszczące się na szerokości strony.
	 * Przy dopasowaniu szerokości zwraca dane bez podziału.
	 *
	 * @param pmFilterSettings filtry
	 * @param pmData dane
	 * @return ArrayList<Vector<Object[]>>
	 */
	private ArrayList<Vector<Object[]>> prepareReportData(FilterSettings pmFilterSettings, Vector<Object[]> pmData) {
		ArrayList<Vector<Object[]>> lvData = new ArrayList<Vector<Object[]>>();
		Vector<Object[]> lvReportData = null;
		ColumnInfo lvColumnInfo = null;
		int lvWidth = 0;
		int lvPageWidth = 0;
		int lvStartIndex = 0;
		int lvEndIndex = 0;
		int lvCounterWidth = 0;
		
		if (!pmFilterSettings.isAdjusting()) {
			ColumnSet lvColumns = pmFilterSettings.getColumns();
			Collections.sort(
					lvColumns,
					new ColumnVisibleComparator());
			
			if (pmFilterSettings.isNumbering()) {
				lvColumnInfo = mColumnInfoList.get(RG_LP_NAME);
				// Numbering must already have registered RG_LP_NAME in mColumnInfoList through
				// getColumnsName, otherwise this lookup has nothing to return.
				lvCounterWidth = lvColumnInfo.mWidth;
				lvPageWidth = lvCounterWidth;
			}
			
			for (Column lvColumn : lvColumns) {
				if (lvColumn.isVisible()) {
					lvColumnInfo = mColumnInfoList.get(lvColumn.getName());
					lvWidth = lvColumnInfo.mWidth;
					// A column that would overflow the page closes the current chunk and starts a
					// new one, which repeats the counter column. Example without numbering: page
					// 500 and widths 200, 200, 200 give chunks [0..1] and [2].
					if (lvPageWidth + lvWidth > mPageWidth) {
						lvReportData = getColumnsData(
								pmData,
								lvStartIndex,
								lvEndIndex - 1,
								pmFilterSettings.isNumbering());
						lvData.add(lvReportData);
						lvPageWidth = (pmFilterSettings
								.isNumbering() ? lvCounterWidth
								+ lvWidth : lvWidth);
						lvStartIndex = lvEndIndex;
					}
					else {
						lvPageWidth += lvWidth;
					}
					lvEndIndex++;
				}
			}
			
			// The last chunk always ends at the last visible column. This relies on mColumnsCount
			// matching the visible columns of pmFilterSettings.
			lvReportData = getColumnsData(
					pmData,
					lvStartIndex,
					mColumnsCount - 1,
					pmFilterSettings.isNumbering());
			lvData.add(lvReportData);
		} else {
			// When adjusting to the page width, all columns stay in one report and
			// createSingleReport shrinks them instead.
			lvData.add(pmData);
		}
		
		return lvData;
	}
	
	/**
	 * Metoda zwraca podzbiór kolumn danych.
	 *
	 * @param pmData wszystkie dane raportu
	 * @param pmStartIndex index pierwszej kolumny z podzbioru
	 * @param pmEndIndex index ostatniej kolumny z podzbioru
	 * @param pmNumbering czy dane zawierają kolumnę numeracji
	 * @return Vector<Object[]> podzbiór danych
	 */
	private Vector<Object[]> getColumnsData(Vector<Object[]> pmData, int pmStartIndex, int pmEndIndex, boolean pmNumbering) {
		Vector<Object[]> lvData = new Vector<Object[]>();
		
		String[] lvElement = null;
		
		// Column indexes count visible columns only. With numbering, cell 0 of every row is the
		// counter, so data columns are shifted by one. The target arrays are String[], so every
		// cell of pmData must be a String.
		for (Object[] lvRow : pmData) {
			if (pmNumbering) {
				lvElement = new String[pmEndIndex - pmStartIndex + 2];
				System.arraycopy(
						lvRow,
						0,
						lvElement,
						0,
						1);
				System.arraycopy(
						lvRow,
						pmStartIndex + 1,
						lvElement,
						1,
						pmEndIndex - pmStartIndex + 1);
			}
			else {
				lvElement = new String[pmEndIndex - pmStartIndex + 1];
				System.arraycopy(
						lvRow,
						pmStartIndex,
						lvElement,
						0,
						pmEndIndex - pmStartIndex + 1);
			}
			
			lvData.add(lvElement);
		}
		return lvData;
	}
	
	/**
	 * Zwraca szerokość w pikselach najdłuższej linii tekstu powiększoną o margines.
	 * @param pmFont czcionka
	 * @param pmText tekst
	 * @return int
	 */
	private int getTextWidth(Font pmFont, String pmText) {
		// Null is measured as an empty string, so it still returns the 12 units of margin.
		if (pmText == null) {
			pmText = "";
		}
		
		BufferedImage lvBufferedImage = new BufferedImage(2, 2, BufferedImage.TYPE_4BYTE_ABGR_PRE);
		Graphics2D lvGraphics = lvBufferedImage.createGraphics();
		FontMetrics lvFontMetrics = lvGraphics.getFontMetrics(pmFont);
		
		StringList lvList = new StringList(pmText, "\n");
		int lvWidth = 0;
		for (String lvLine : lvList) {
			lvWidth = Math.max(lvWidth, lvFontMetrics.stringWidth(lvLine) + 12);
		}
		
		return lvWidth;
	}
	
	/**
	 * Metoda generuje podraport na podstawie danych.
	 * Dla każdej kolumny tworzy pola nagłówka, wartości i sumy
	 * i umieszcza je w strukturze raportu.
	 *
	 * @param pmFilterSettings filtry
	 * @param pmData dane
	 * @param pmFirstSubReport czy pierwszy podraport
	 * @param pmTitleBandHeight wysokość nagłówka
	 * @throws Exception blad generowania
	 * @return JasperDesign struktura raportu
	 */
	private JasperDesign createSingleReport(
		FilterSettings pmFilterSettings,
		Vector<Object[]> pmData,
		boolean pmFirstSubReport,
		int pmTitleBandHeight)
		throws Exception {
		
		JRDesignBand lvDetailBand = null;
		JRDesignBand lvColumnHeaderBand = null;
		JRDesignBand lvSummaryBand = null;
		JRDesignBand lvTitleBand = null;
		JRDesignExpression lvExpression = null;
		JRDesignField lvField = null;
		JRDesignTextField lvTextField = null;
		JasperDesign lvJasperDesign = createBasicReportDesign();
		
		setReportOrientation(lvJasperDesign, pmFilterSettings.getPageOrientation(), true);
		
		if (!pmFirstSubReport) {
			lvTitleBand = new JRDesignBand();
			lvTitleBand.setHeight(pmTitleBandHeight);
			lvJasperDesign.setTitle(lvTitleBand);
		}
		
		// This must run before any text field is created, because createBasicElement reads
		// mFontSize and the widths are read from mColumnInfoList below.
		if (pmFilterSettings.isAdjusting()) {
			calculateWidth(pmFilterSettings);
		}
		
		// The row height shrinks with the font. Font 10 gives 14, and font 7 gives 11.
		int lvColumnHeight = RG_COLUMN_HEIGHT - (RG_FONT_SIZE - mFontSize);
		
		lvColumnHeaderBand = new JRDesignBand();
		lvColumnHeaderBand.setHeight(lvColumnHeight);
		lvJasperDesign.setColumnHeader(lvColumnHeaderBand);
		
		lvDetailBand = new JRDesignBand();
		lvDetailBand.setHeight(lvColumnHeight);
		lvDetailBand.setSplitAllowed(true);
		lvJasperDesign.setDetail(lvDetailBand);
		
		lvSummaryBand = new JRDesignBand();
		lvSummaryBand.setHeight(lvColumnHeight);
		lvSummaryBand.setSplitAllowed(true);
		lvJasperDesign.setSummary(lvSummaryBand);
		
		int lvWidth = 0;
		int lvPosition = 0;
		int lvIndex = 1;
		Column lvColumn = null;
		ExtFormat lvExtFormat = null;
		byte lvAlignment = JRAlignment.HORIZONTAL_ALIGN_LEFT;
		String lvLabel = null;
		Object lvValue = null;
		boolean lvBorder = pmFilterSettings.getTemplate() == ReportTemplate.COLUMN_TEMPLATE_FRAME;
		boolean lvRightBorder = false;
		boolean lvLeftBorder = false;
		boolean lvWhiteBorder = false;
		
		String[] lvColumnNames = (String[]) pmData.get(0);
		for (String lvName : lvColumnNames) {
			// In the frame template, detail cells get a right border except in the last column.
			// Header and summary cells get a left border except in the first column. The plain
			// template separates columns with thin white lines instead.
			lvRightBorder = (pmFilterSettings.getTemplate() == ReportTemplate.COLUMN_TEMPLATE_FRAME && lvIndex < lvColumnNames.length);
			lvLeftBorder = (pmFilterSettings.getTemplate() == ReportTemplate.COLUMN_TEMPLATE_FRAME && lvIndex > 1);
			lvWhiteBorder = (pmFilterSettings.getTemplate() == ReportTemplate.COLUMN_TEMPLATE && lvIndex > 1);
			
			// The counter column has no Column in the settings, so its label and right alignment
			// are set directly.
			if (!lvName.equals(RG_LP_NAME)) {
				lvColumn = pmFilterSettings.getColumns()
						.get(lvName);
				lvExtFormat = getExtFormat(lvColumn);
				lvAlignment = lvExtFormat.getAlign()
						.getReportAlignment();
				lvLabel = lvColumn.getLabel();
			}
			else {
				// numer porządkowy wyrównany do prawej
				lvAlignment = JRAlignment.HORIZONTAL_ALIGN_RIGHT;
				lvLabel = RG_LP_LABEL;
			}
			
			// Every name in the header row must have an entry in mColumnInfoList, otherwise this
			// lookup fails.
			lvWidth = mColumnInfoList.get(lvName).mWidth;
			
			lvExpression = new JRDesignExpression();
			lvExpression.setValueClass(String.class);
			lvTextField = createBasicElement();
			lvTextField.setExpression(lvExpression);
			lvTextField
					.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_LEFT);
			lvTextField.setStretchType(JRElement.STRETCH_TYPE_RELATIVE_TO_BAND_HEIGHT);
			lvTextField.setKey("key-kolumna" + lvName);
			lvTextField.setHeight(lvColumnHeight);
			lvTextField.setWidth(lvWidth);
			lvTextField.setX(lvPosition);
			
			if (lvBorder) {
				lvTextField.getLineBox().getBottomPen().setLineWidth(1f);
				lvTextField.getLineBox().getBottomPen().setLineStyle(JRPen.LINE_STYLE_SOLID);
				lvTextField.getLineBox().getBottomPen().setLineColor(RG_DARK_GRAY);
			}
			
			if (lvLeftBorder) {
				lvTextField.getLineBox().getLeftPen().setLineWidth(1f);
				lvTextField.getLineBox().getLeftPen().setLineStyle(JRPen.LINE_STYLE_SOLID);
				lvTextField.getLineBox().getLeftPen().setLineColor(RG_DARK_GRAY);
			}
			
			if (lvWhiteBorder) {
				lvTextField.getLineBox().getLeftPen().setLineWidth(0.3f);
				lvTextField.getLineBox().getLeftPen().setLineStyle(JRPen.LINE_STYLE_SOLID);
				lvTextField.getLineBox().getLeftPen().setLineColor(Color.WHITE);
			}
			
			// The label is written into a Java expression, so backslashes and quotes are escaped
			// to keep it a valid string literal.
			lvExpression.setText("\"" + String.valueOf(lvLabel).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			
			lvTextField.setBackcolor(RG_LIGHT_GRAY);
			lvTextField.setMode(JRElement.MODE_OPAQUE);
			lvColumnHeaderBand.addElement(lvTextField);
			
			lvField = new JRDesignField();
			lvField.setName(lvName);
			lvField.setValueClass(String.class);
			lvJasperDesign.addField(lvField);
			
			lvExpression = new JRDesignExpression();
			lvExpression.setValueClass(String.class);
			lvExpression.setText("$F{" + lvName + "}");
			
			lvTextField = createBasicElement();
			lvTextField.setExpression(lvExpression);
			lvTextField.setHorizontalAlignment(lvAlignment);
			lvTextField.setKey("key-kolumna" + lvName);
			lvTextField.setHeight(lvColumnHeight);
			lvTextField.setWidth(lvWidth);
			lvTextField.setX(lvPosition);
			
			if (lvRightBorder) {
				lvTextField.getLineBox().getRightPen().setLineWidth(1f);
				lvTextField.getLineBox().getRightPen().setLineStyle(JRPen.LINE_STYLE_SOLID);
				lvTextField.getLineBox().getRightPen().setLineColor(RG_DARK_GRAY);
			}
			
			lvDetailBand.addElement(lvTextField);
			
			// The summary band gets a cell for every column, left empty where there is no sum, so
			// the grey strip stays continuous. The counter column never has a sum, so the lvColumn
			// left over from a previous iteration is not used for it.
			if (!mAggregateList.isEmpty()) {
				
				lvExpression = new JRDesignExpression();
				lvExpression.setValueClass(String.class);
				
				lvValue = mAggregateList.get(lvName);
				if (lvValue != null) {
					lvExpression.setText("\""
							+ formatData(lvColumn, lvValue)
							+ "\"");
				}
				else {
					lvExpression.setText("\"\"");
				}
				
				lvTextField = createBasicElement();
				lvTextField.setExpression(lvExpression);
				lvTextField.setHorizontalAlignment(lvAlignment);
				lvTextField.setKey("key-suma" + lvName);
				lvTextField.setHeight(lvColumnHeight);
				lvTextField.setWidth(lvWidth);
				lvTextField.setX(lvPosition);
				
				if (lvBorder) {
					lvTextField.getLineBox().getTopPen().setLineWidth(1f);
					lvTextField.getLineBox().getTopPen().setLineStyle(JRPen.LINE_STYLE_SOLID);
					lvTextField.getLineBox().getTopPen().setLineColor(RG_DARK_GRAY);
				}
				
				if (lvLeftBorder) {
					lvTextField.getLineBox().getLeftPen().setLineWidth(1f);
					lvTextField.getLineBox().getLeftPen().setLineStyle(JRPen.LINE_STYLE_SOLID);
					lvTextField.getLineBox().getLeftPen().setLineColor(RG_DARK_GRAY);
				}
				
				if (lvWhiteBorder) {
					lvTextField.getLineBox().getLeftPen().setLineWidth(0.3f);
					lvTextField.getLineBox().getLeftPen().setLineStyle(JRPen.LINE_STYLE_SOLID);
					lvTextField.getLineBox().getLeftPen().setLineColor(Color.WHITE);
				}
				
				lvTextField.setBackcolor(RG_LIGHT_GRAY);
				lvTextField.setMode(JRElement.MODE_OPAQUE);
				lvSummaryBand.addElement(lvTextField);
			}
			
			lvPosition += lvWidth;
			lvIndex++;
		}
		
		return lvJasperDesign;
	}
	
	/**
	 * Dopasowuje szerokości kolumn i w razie potrzeby zmniejsza czcionkę,
	 * gdy kolumny nie mieszczą się na stronie.
	 * 
	 * @param pmFilterSettings filtry
	 */
	private void calculateWidth(FilterSettings pmFilterSettings) {
		// Widths are adjusted only when the columns are wider than the page. Narrower columns are
		// never widened.
		int lvWidth = getColumnsWidth();
		//kolumny są szersze niż strona
		if (lvWidth > mPageWidth) {
			int lvFontSize = calculateWidth(
					pmFilterSettings,
					mFontSize);
			//jak fontSize jest inny to zamieniamy
			if (lvFontSize != mFontSize) {
				mFontSize = lvFontSize;
				mReportFont = new Font(
						RG_FONT_NAME,
						Font.PLAIN,
						mFontSize);
			}
		}
	}
	
	/**
	 * Wylicza szerokości kolumn dla podanej czcionki, a gdy się nie mieszczą,
	 * próbuje z mniejszą czcionką.
	 * 
	 * @param pmFilterSettings filtry
	 * @param pmFontSize rozmiar czcionki
	 * @return rozmiar czcionki, przy którym kolumny zostały dopasowane
	 */
	private int calculateWidth(FilterSettings pmFilterSettings, int pmFontSize) {
		
		// This call overwrites mWidth even when the result still does not fit, so the next step
		// must not rely on the previous widths. calculateColumnsWidthAdjustingToValueWidth
		// rebuilds them from mValueWidth, and a smaller font rebuilds them from mText.
		int lvWidth = calculateColumnsWidthByFactorScale(pmFontSize);
		if (lvWidth > mPageWidth) {
			//nie da się zeskalować w oparciu o szerokości kolumn
			lvWidth = calculateColumnsWidthAdjustingToValueWidth(pmFontSize);
			if (lvWidth > mPageWidth) {
				if (pmFontSize - 1 > RG_MIN_FONT_SIZE) {
					
					//przeliczenie szerokości dla mniejszej czcionki
					lvWidth = calculateColumnsWidth(new Font(
							RG_FONT_NAME,
							Font.PLAIN,
							pmFontSize - 1));
					if (lvWidth > mPageWidth) {
						// Each call lowers the font by one point and starts over from the text
						// widths. A new size is tried only while it stays above RG_MIN_FONT_SIZE,
						// so the smallest font reached is 6. Starting from 10 the sizes tried are
						// 9, 8, 7 and 6, and at 6 the method falls through to unconditional
						// scaling.
						return calculateWidth(
								pmFilterSettings,
								pmFontSize - 1);
					}
					
					return pmFontSize - 1;
				}
				
				//osiągnięto minimalną czcionkę - skalowanie do szerokości strony
				calculateColumnsWidth(new Font(
						RG_FONT_NAME,
						Font.PLAIN,
						pmFontSize));
				calculateColumnsWidthByFactorScale();
			}
		}
		
		return pmFontSize;
	}
	
	/**
	 * Zwraca iloraz podanych wartości.
	 * @param pmDividend dzielna
	 * @param pmDivisor dzielnik
	 * @return double
	 */
	private double getFactorScale(int pmDividend, int pmDivisor) {
		return (double) pmDividend
				/ pmDivisor;
	}
	
	/**
	 * Przelicza szerokości kolumn dla podanej czcionki.
	 * @param pmFont czcionka
	 * @return łączna szerokość kolumn
	 */
	private int calculateColumnsWidth(Font pmFont) {
		int lvTotalWidth = 0;

		for (ColumnInfo lvColumnInfo : mColumnInfoList.values()) {
			lvColumnInfo.mWidth = getTextWidth(
					pmFont,
					lvColumnInfo.mText);
			lvColumnInfo.mValueWidth = getTextWidth(
					pmFont,
					lvColumnInfo.mValueText);
			lvTotalWidth += lvColumnInfo.mWidth;
		}
		
		return lvTotalWidth;
	}
	
	/**
	 * Skaluje szerokości kolumn do szerokości strony z zachowaniem
	 * minimalnych szerokości przeliczonych dla podanej czcionki.
	 * @param pmFontSize rozmiar czcionki
	 * @return łączna szerokość kolumn
	 */
	private int calculateColumnsWidthByFactorScale(int pmFontSize) {
		
		int lvTotalWidth = 0;
		//minimalne szerokości przeliczone względem domyślnego rozmiaru czcionki
		int lvMinColumnWidth = (int) Math.round(RG_MIN_COLUMN_WIDTH * getFactorScale(pmFontSize, RG_FONT_SIZE));
		int lvMinScalableColumnWidth = (int) Math.round(RG_MIN_SCALABLE_COLUMN_WIDTH * getFactorScale(pmFontSize, RG_FONT_SIZE));
		int lvLPWidth = (mColumnInfoList.containsKey(RG_LP_NAME) ? mColumnInfoList.get(RG_LP_NAME).mWidth : 0);
		
		int lvColumnsWidth = getColumnsWidth(); 
		
		//kolumna numeracji nie jest skalowana
		double lvFactorScale = getFactorScale(mPageWidth - lvLPWidth, lvColumnsWidth - lvLPWidth);
		for (ColumnInfo lvColumnInfo : mColumnInfoList.values()) {
			if (!lvColumnInfo.isCounter) {
				if (lvColumnInfo.isScalable) {
					if (lvColumnInfo.mValueWidth < lvMinScalableColumnWidth) {
						lvColumnInfo.mWidth = Math.max(lvMinColumnWidth, (int) Math.round(lvColumnInfo.mWidth * lvFactorScale));
					} else {
						lvColumnInfo.mWidth = Math.max(lvMinScalableColumnWidth, (int) Math.round(lvColumnInfo.mWidth * lvFactorScale));
					}
				} else {
					//kolumna nieskalowalna nie może być węższa niż jej najszersza wartość
					if (lvColumnInfo.mValueWidth < lvMinColumnWidth) {
							lvColumnInfo.mWidth = Math.max(lvMinColumnWidth, (int) Math.round(lvColumnInfo.mWidth * lvFactorScale ));
					} else {
					    // A non-scalable value (number, date, flag) is never cut below its widest
					    // value once that value is wider than the minimum.
					    lvColumnInfo.mWidth = Math.max(lvColumnInfo.mValueWidth, (int) Math.round(lvColumnInfo.mWidth * lvFactorScale));
					}					
				}
			}
			lvTotalWidth += lvColumnInfo.mWidth;
		}
		
		return lvTotalWidth;
	}
	
	/**
	 * Skaluje szerokości kolumn do szerokości strony bez ograniczeń
	 */
	private void calculateColumnsWidthByFactorScale() {
		int lvLPWidth = (mColumnInfoList.containsKey(RG_LP_NAME) ? mColumnInfoList.get(RG_LP_NAME).mWidth : 0);
		int lvColumnsWidth = getColumnsWidth();
		double lvFactorScale = getFactorScale(mPageWidth - lvLPWidth, lvColumnsWidth - lvLPWidth);
		
		for (ColumnInfo lvColumnInfo : mColumnInfoList.values()) {
			if (!lvColumnInfo.isCounter) {
				lvColumnInfo.mWidth = (int) Math.round(lvColumnInfo.mWidth * lvFactorScale);
			}
		}
	}
	
	/**
	 * Dopasowuje szerokości kolumn do szerokości ich wartości, a kolumny
	 * skalowalne skaluje do pozostałego miejsca na stronie.
	 * 
	 * @param pmFontSize rozmiar czcionki
	 * @return łączna szerokość kolumn
	 */
	private int calculateColumnsWidthAdjustingToValueWidth( int pmFontSize) {
		int lvTotalWidth = 0;
		int lvScalableWidth = 0;
		
		int lvMinColumnWidth = (int) Math.round(RG_MIN_COLUMN_WIDTH * getFactorScale(pmFontSize, RG_FONT_SIZE));
		int lvMinScalableColumnWidth = (int) Math.round(RG_MIN_SCALABLE_COLUMN_WIDTH * getFactorScale(pmFontSize, RG_FONT_SIZE));
		
		for (ColumnInfo lvColumnInfo : mColumnInfoList.values()) {
			if (!lvColumnInfo.isCounter) {
				if (!lvColumnInfo.isScalable) {
					lvColumnInfo.mWidth = Math.max(lvMinColumnWidth, lvColumnInfo.mValueWidth);
				} else if (lvColumnInfo.mValueWidth < lvMinScalableColumnWidth) {
					lvColumnInfo.mWidth = Math.max(lvMinColumnWidth, lvColumnInfo.mValueWidth);
				} else {
					lvColumnInfo.mWidth = Math.max(lvMinScalableColumnWidth, lvColumnInfo.mValueWidth);
				}
			}
			
			if (lvColumnInfo.isScalable) {
				lvScalableWidth += lvColumnInfo.mWidth;
			}
			
			lvTotalWidth += lvColumnInfo.mWidth;
		}
		
		if (lvScalableWidth > 0) {
			// Fixed columns, including the counter, keep their width. Scalable columns share what
			// is left: (page - fixed) / scalable. If the fixed columns alone are wider than the
			// page, the factor is negative and every scalable column drops to its minimum.
			double lvFactorScale = getFactorScale(mPageWidth - (lvTotalWidth - lvScalableWidth),lvScalableWidth);
			lvTotalWidth = 0;
			for (ColumnInfo lvColumnInfo : mColumnInfoList.values()) {
				if (lvColumnInfo.isScalable) {
					if (lvColumnInfo.mValueWidth < lvMinScalableColumnWidth) {
						lvColumnInfo.mWidth = Math.max(lvMinColumnWidth, (int) Math.round(lvColumnInfo.mWidth * lvFactorScale));
					} else {
						lvColumnInfo.mWidth = Math.max(lvMinScalableColumnWidth, (int) Math.round(lvColumnInfo.mWidth * lvFactorScale));
					}
				}
				lvTotalWidth += lvColumnInfo.mWidth;
			}
		}
		
		return lvTotalWidth;
	}
	
	/**
	 * Zwraca łączną szerokość kolumn
	 * @return int
	 */
	private int getColumnsWidth() {
		int lvWidth = 0;
		
		for (ColumnInfo lvColumnInfo : mColumnInfoList.values()) {
			lvWidth += lvColumnInfo.mWidth;
		}
		
		return lvWidth;
	}
	
	/**
	 * Tworzy element tekstowy
	 * @return JRDesignTextField
	 */
	private JRDesignTextField createBasicElement() {
		JRDesignTextField lvTextField = new JRDesignTextField();
		lvTextField.setHeight(16);
		lvTextField.setWidth(50);
		lvTextField.setY(0);
		
		lvTextField.setFontSize(mFontSize);
		lvTextField.setFontName(RG_FONT_NAME);
		lvTextField.setPdfFontName(RG_PDF_FONT_NAME);
		lvTextField
				.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);
		lvTextField.setVerticalAlignment(JRAlignment.VERTICAL_ALIGN_MIDDLE);
		lvTextField.setMode(JRElement.MODE_TRANSPARENT);
		lvTextField.setBackcolor(Color.WHITE);
		lvTextField.setForecolor(Color.BLACK);
		lvTextField.setStretchType(JRElement.STRETCH_TYPE_RELATIVE_TO_TALLEST_OBJECT);
		lvTextField.setPdfEncoding(JR_PDF_ENCODING);
		lvTextField.setEvaluationTime(JRExpression.EVALUATION_TIME_NOW);
		lvTextField.setStretchWithOverflow(true);
		lvTextField.setPrintRepeatedValues(true);
		lvTextField.setPositionType(JRElement.POSITION_TYPE_FLOAT);
		lvTextField.getLineBox().setLeftPadding(RG_PADDING_SIZE);
		lvTextField.getLineBox().setRightPadding(RG_PADDING_SIZE);
		
		return lvTextField;
	}
	
	/**
	 * Tworzy podstawową strukturę podraportu.
	 * @return JasperDesign
	 */
	private JasperDesign createBasicReportDesign() {
		JasperDesign lvReportDesign = new JasperDesign();
		
		lvReportDesign.setName("Subreport");
		// A sub-report with no rows still prints its header and summary bands.
		lvReportDesign.setWhenNoDataType(JRReport.WHEN_NO_DATA_TYPE_ALL_SECTIONS_NO_DETAIL);
		lvReportDesign
				.setWhenResourceMissingType(JRReport.WHEN_RESOURCE_MISSING_TYPE_EMPTY);
		lvReportDesign.setColumnCount(1);
		
		return lvReportDesign;
	}
	
	/**
	 * Tworzy pusty raport wymuszający przejście do nowej strony.
	 *
	 * @return JasperDesign
	 */
	private JasperDesign newPage() {
		JasperDesign lvJasperDesign = new JasperDesign();
		lvJasperDesign.setName("pagebreak");
		// A report with only a zero-height title that requests a new page produces nothing but the
		// page break.
		lvJasperDesign.setTitleNewPage(true);
		lvJasperDesign.setBottomMargin(0);
		lvJasperDesign.setTopMargin(0);
		JRDesignBand lvTitle = new JRDesignBand();
		lvTitle.setHeight(0);
		lvJasperDesign.setTitle(lvTitle);
		return lvJasperDesign;
	}
	
	/**
	 * Ustawia orientację oraz odpowiednie wymiary strony.
	 * 
	 * @param pmJasperDesign struktura raportu
	 * @param pmPageOrientation orientacja strony
	 * @param pmSubReport czy orientacja dla podraportu
	 */
	private void setReportOrientation(JasperDesign pmJasperDesign, PageOrientation pmPageOrientation, boolean pmSubReport) {
		pmJasperDesign.setOrientation(pmPageOrientation.getOrientation());
		
		// Sub-reports take the Sub... margins and size, and the master takes the regular ones.
		if (pmSubReport) {
			pmJasperDesign.setTopMargin(pmPageOrientation.getSubTopMarigin());
			pmJasperDesign.setBottomMargin(pmPageOrientation.getSubBottomMargin());
			pmJasperDesign.setRightMargin(pmPageOrientation.getSubRightMargin());
			pmJasperDesign.setLeftMargin(pmPageOrientation.getSubLeftMargin());
			pmJasperDesign.setPageHeight(pmPageOrientation.getSubPageHeight());
			pmJasperDesign.setPageWidth(pmPageOrientation.getSubPageWidth());
			pmJasperDesign.setColumnWidth(pmPageOrientation.getSubPageWidth()
					- pmPageOrientation.getSubLeftMargin()
					- pmPageOrientation.getSubRightMargin());
		}
		else {
			pmJasperDesign.setTopMargin(pmPageOrientation.getTopMarigin());
			pmJasperDesign.setBottomMargin(pmPageOrientation.getBottomMargin());
			pmJasperDesign.setRightMargin(pmPageOrientation.getRightMargin());
			pmJasperDesign.setLeftMargin(pmPageOrientation.getLeftMargin());
			pmJasperDesign.setPageHeight(pmPageOrientation.getPageHeight());
			pmJasperDesign.setPageWidth(pmPageOrientation.getPageWidth());
			pmJasperDesign.setColumnWidth(pmPageOrientation.getPageWidth()
					- pmPageOrientation.getLeftMargin()
					- pmPageOrientation.getRightMargin());
			
			// Landscape moves the page number and count to the right edge and stretches the header
			// and footer lines to the column width. Example: column width 782 with 40 wide fields
			// gives x = 701 and x = 742. These keyed elements must exist in the template.
			if (pmPageOrientation == PageOrientation.LANDSCAPE) {
				JRDesignElement lvElement = (JRDesignElement) pmJasperDesign
						.getPageFooter()
						.getElementByKey(JR_PAGE_NUMBER);
				lvElement.setX(pmJasperDesign.getColumnWidth()
						- 2
						* lvElement.getWidth()
						- 1);
				
				lvElement = (JRDesignElement) pmJasperDesign
						.getPageFooter()
						.getElementByKey(JR_PAGE_COUNT);
				lvElement.setX(pmJasperDesign.getColumnWidth()
						- lvElement.getWidth());
				
				lvElement = (JRDesignElement) pmJasperDesign
						.getTitle()
						.getElementByKey(JR_LINE_TOP_HEADER);
				lvElement.setWidth(pmJasperDesign.getColumnWidth());
				
				lvElement = (JRDesignElement) pmJasperDesign
						.getTitle()
						.getElementByKey(JR_LINE_BOTTOM_HEADER);
				lvElement.setWidth(pmJasperDesign.getColumnWidth());
				
				lvElement = (JRDesignElement) pmJasperDesign
						.getPageFooter()
						.getElementByKey(JR_LINE_FOOTER);
				lvElement.setWidth(pmJasperDesign.getColumnWidth());
			}
		}
	}
	
	/**
	 * Metoda dodaje warunki wyszukiwania do obiektu Dataset.
	 * 
	 * @param pmSearchCondition warunek wyszukiwania
	 * @param pmFilterSettings filtry
	 */
	private void addSearchCondition(String pmSearchCondition, FilterSettings pmFilterSettings) {
		// Existing filters are cleared first, so only the conditions given here apply. Filter
		// columns missing from the dataset are skipped.
		mDataset.clearFilter();
		mDataset.clearColumnsFilter();
		mDataset.andFilter(pmSearchCondition);
		
		Column lvColumn = null;
		
		for (Column lvFilterColumn : pmFilterSettings.getColumns()) {
			lvColumn = mDataset
					.getColumn(lvFilterColumn.getName());
			if (lvColumn != null) {
				lvColumn.clearCondition();
				lvColumn.setOperator(lvFilterColumn
						.getOperator());
				lvColumn.getCondition().and(lvFilterColumn.getCondition());
			}
		}
	}
	
	/**
	 * Metoda dodaje warunki sortowania do obiektu Dataset.
	 * 
	 * @param pmSortCondition warunek sortowania
	 * @param pmFilterSettings filtry
	 */
	private void addSortCondition(String pmSortCondition, FilterSettings pmFilterSettings) {
		// The same reset rule applies to sorting.
		mDataset.clearSortCondition();
		mDataset.addSortCondition(pmSortCondition);
		
		Column lvColumn = null;
		
		for (Column lvFilterColumn : pmFilterSettings.getColumns()) {
			lvColumn = mDataset
					.getColumn(lvFilterColumn.getName());
			if (lvColumn != null) {
				lvColumn.clearSort();
				lvColumn.setSort(
						lvFilterColumn.getSortDirection(),
						lvFilterColumn.getSortOrder());
			}
		}
	}
	
	/**
	 * Dodaje parametry filtrowania do obiektu Dataset
	 * 
	 * @param pmFilterParameters parametry filtrowania
	 */
	private void addFilterParameters(HashList<String, String> pmFilterParameters) {
		mDataset.clearFilterParameters();
		if (pmFilterParameters != null) {
			String lvValue = null;
			for (String lvName : pmFilterParameters.keys()) {
				lvValue = pmFilterParameters.get(lvName);
				mDataset.setFilterParameter(
						lvName,
						lvValue);
			}
		}
	}
	
	@Override
	public StringBuilder getReport(String pmTemplateName) {
		
		String lvLine = null;
		StringBuilder lvBuffer = new StringBuilder();
		
		try {
			InputStream lvInputStream = getClass()
					.getResourceAsStream(
							pmTemplateName);
			// A missing resource or a read error gives null.
			if (lvInputStream == null) {
				return null;
			}
			
			// The template is read as ISO-8859-2, and lines are joined without line breaks.
			BufferedReader lvBufferedReader = new BufferedReader(
					new InputStreamReader(
							lvInputStream,
							"ISO-8859-2"));
			try {
				while ((lvLine = lvBufferedReader
						.readLine()) != null) {
					lvBuffer.append(lvLine);
				}
			} finally {
				lvBufferedReader.close();
			}
			
			return lvBuffer;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getDefaultReport(String pmTableId, Integer pmUserId) {
		Log.debug("Wyszukanie domyślnego raportu");
		
		Connection lvConnection = null;
		PreparedStatement lvPreparedStatement = null;
		ResultSet lvResultSet = null;
		
		try {
			lvConnection = Database.connect(getDataSourceName());
			if (lvConnection == null) {
				Log.error("Connection is null.");
				return null;
			}
			
			Log.debug("Wyszukanie domyślnego raportu dla użytkownika");
			// A setting for the given user takes priority. The second query looks for the shared
			// setting stored under user -1. Mapping errors from getObjectName also end in the
			// catch block and return null.
			String lvSQLStatement = getFindDefaultReportStatement(pmTableId, pmUserId);
			Log.debug("%s", lvSQLStatement);
			lvPreparedStatement = lvConnection.prepareStatement(lvSQLStatement);
			lvResultSet = lvPreparedStatement.executeQuery();
			if (lvResultSet.next()) {
				return lvResultSet.getString(1);
			}
			
			// The first statement is closed before it is replaced. The connection stays open until
			// the finally block.
			Database.close(null, lvPreparedStatement, lvResultSet);
			Log.debug("Wyszukanie domyślnego raportu dla wszystkich");
			lvSQLStatement = getFindDefaultReportStatement(pmTableId, -1);
			Log.debug("%s", lvSQLStatement);
			lvPreparedStatement = lvConnection.prepareStatement(lvSQLStatement);
			lvResultSet = lvPreparedStatement.executeQuery();
			if (lvResultSet.next()) {
				return lvResultSet.getString(1);
			}
			
			return null;
		}
		catch (Exception e) {
			Log.error(e);
			return null;
		} finally {
			Database.close(lvConnection, lvPreparedStatement, lvResultSet, true);
		}
	}
	
	public String getFindDefaultReportStatement(String pmTableId, Integer pmUserId) {
		
		StringBuilder lvStatement = new StringBuilder();
		
		lvStatement.append("SELECT ");
		lvStatement.append(getSQLTableField("ARA", getObjectName("CN_ARA_ustawienia")));
		lvStatement.append(" FROM ");
		lvStatement.append(getSQLTableAlias("ARU", getObjectName("TN_ad_raport_uzytkownika")));
		lvStatement.append(", ");
		lvStatement.append(getSQLTableAlias("ARA", getObjectName("TN_ad_raport")));
		lvStatement.append(" WHERE ");
		lvStatement.append(getSQLTableField("ARU", getObjectName("CN_ARU_id_tabeli")));
		lvStatement.append(" = ");
		lvStatement.append(SQL.formatString(getDialect(), pmTableId, true));
		lvStatement.append(" AND ");
		lvStatement.append(getSQLTableField("ARU", getObjectName("CN_ARU_id_uzytkownika")));
		lvStatement.append(" = ");
		lvStatement.append(SQL.formatInteger(getDialect(), pmUserId, true));
		lvStatement.append(" AND ");
		lvStatement.append(getSQLTableField("ARA", getObjectName("CN_ARA_id_ad_raport")));
		lvStatement.append(" = ");
		lvStatement.append(getSQLTableField("ARU", getObjectName("CN_ARU_id_ad_raport")));
		
		return lvStatement.toString();
	}
	
	private String getSQLTableAlias(String pmTableAlias, String pmTableName) {
		Table lvTable = new Table();
		lvTable.setName(pmTableName);
		lvTable.setAlias(pmTableAlias);
		return SQL.getSQLTableAlias(getDialect(),lvTable);
	}
	
	private String getSQLTableField(String pmTableAlias, String pmFieldName) {
		Column lvColumn = new Column();
		lvColumn.setFieldName(pmFieldName);
		lvColumn.setTableAlias(pmTableAlias);
		return SQL.getSQLTableField(getDialect(),lvColumn);
	}
	
	/**
	 * Klasa przechowująca informacje o kolumnach wyświetlanych na raporcie.
	 *
	 */
	private class ColumnInfo {
		
		public int mWidth = 0;
		public String mText = null;
		public String mValueText = null;
		public int mValueWidth = 0;
		public boolean isScalable = false;
		public boolean isCounter = false;
		
	}
	
	private String getObjectName(String pmKey) {
		String lvConfigName = "Jtc"
				+ getSystemName()
				+ "NamesMapping";
		
		// The name mapping comes from the config "Jtc<system>NamesMapping". A missing config or an
		// empty entry throws instead of building invalid SQL.
		if (Cache.getConfig(lvConfigName) == null) {
			throw new MappingRuntimeException(
					"Brak zdefiniowanej konfiguracji mapowania nazw dla obiektów systemowych raportu z listy."
					,
					lvConfigName);
		}
		
		String lvValue = Cache.getConfig(lvConfigName)
				.get(pmKey);
		if (Strings.isEmpty(lvValue)) {
			throw new MappingRuntimeException(
					"Brak zdefiniowanej nazwy dla obiektu systemowego raportu z listy."
					,
					pmKey,
					lvConfigName);
		}
		
		return lvValue;
	}

}
