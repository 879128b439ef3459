package pl.eldalio.jtc.server.exports;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.DatasetIterator;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.exceptions.server.ServerRuntimeException;
import pl.eldalio.jtc.common.exports.CSVWriter;
import pl.eldalio.jtc.common.exports.ExportColumn;
import pl.eldalio.jtc.server.ejb.ActionBean;

/**
 * Generator eksportu danych do formatu CSV
 */
public class ExportGenerator extends ActionBean {

	private static final long serialVersionUID = 212977132251602179L;

	/**
	 * Liczba rekordów jakie jednorazowo pobieramy z bazy
	 */
	private final int RG_PACKET_SIZE = 500;

	/**
	 * Zbiór danych, z którego pobieramy dane
	 */
	private Dataset mDataset = null;

	/**
	 * Co ile rekordów wysyłamy progress
	 */
	private int mStep = 100;

	/**
	 * Pobiera dane ze zbioru danych i eksportuje je do spakowanego pliku CSV
	 * 
	 * @param pmAppName
	 *            nazwa aplikacji
	 * @param pmDatasetName
	 *            nazwa zbioru danych
	 * @param pmVariantName
	 *            nazwa wariantu SQL
	 * @param pmSearchCondition
	 *            warunek wyszukiwania
	 * @param pmSortCondition
	 *            warunek sortowania
	 * @param pmColumns - definicja kolumn w eksporcie
	 * @param pmFilterParameters
	 *            parametry wyszukiwania
	 * @param pmDynamicParams
	 *            dodatkowe parametry dla wariantu SQL
	 * @param pmCharset
	 *            nazwa zestawu znaków
	 * @return nazwa spakowanego pliku lub <code>null</code>, jeśli eksport
	 *         przerwano
	 * @throws ServerRuntimeException
	 *             wyjątek wygenerowany podczas eksportu
	 */
	public String generate(String pmAppName, String pmDatasetName, String pmVariantName, String pmSearchCondition, String pmSortCondition, ArrayList<ExportColumn> pmColumns, HashList<String, String> pmFilterParameters, String pmDynamicParams, String pmCharset) {
		// Stays null when the user stops the export, which is the only way this method returns
		// null.
		String lvZipFileName = null;

		try {
			// Pobieramy zbiór danych, z którego eksportujemy dane
			mDataset = getDataset(pmAppName, pmDatasetName);

			mDataset.setSQLVariant(pmVariantName);
			mDataset.setDynamicParams(pmDynamicParams);

			addSearchCondition(pmSearchCondition);
			addSortCondition(pmSortCondition);
			addFilterParameters(pmFilterParameters);

			getProcessLog().addInfo("Eksport danych do formatu CSV...");
			// The count is taken only after the variant, filters, sort and parameters are set, so
			// the maximum progress reflects the same conditions as the export.
			int lvRecordCount = mDataset.countRecords(null);
			getProcessLog().setMaxProgress(lvRecordCount);
			// Progress is reported every 100 records from 1000 records up, otherwise about every
			// tenth record, but never less than 1 so the modulo in writeData cannot divide by
			// zero. For example, 250 records give a step of 25, and 5 or 0 records give 1.
			mStep = lvRecordCount >= 1000 ? 100 : Math.max(lvRecordCount / 10, 1);

			// The CSV goes to the default temporary directory, and createZipFile deletes it after
			// packing.
			File lvFile = File.createTempFile("csv", ".csv");
			boolean lvStopped = writeData(lvFile, pmCharset, pmColumns);
			if (lvStopped) {
				getProcessLog().addInfo("Eksport przerwany przez użytkownika.");
			} else {
				lvZipFileName = createZipFile(lvFile);
				// The loop only reports multiples of mStep, so the bar is completed here.
				getProcessLog().setProgress(lvRecordCount);
				getProcessLog().addInfo("Eksport zakończony poprawnie.");
			}
		} catch (Exception ex) {
			getProcessLog().addError("Eksport raportu zakończony błędem.");
			getProcessLog().addError(ex.getLocalizedMessage());
			getLog().error(ex.getLocalizedMessage(), ex);
			getProcessLog().addDebug(ex);
			// Every failure is logged both to the process log and to the server log before being
			// rethrown wrapped.
			throw new ServerRuntimeException(ex);
		}

		return lvZipFileName;
	}

	/**
	 * Ustawia warunek wyszukiwania, czyszcząc dotychczasowe filtry
	 * 
	 * @param pmSearchCondition
	 *            warunek wyszukiwania
	 */
	private void addSearchCondition(String pmSearchCondition) {
		// Both kinds of filter are cleared first, so conditions from an earlier use of the dataset
		// do not carry over.
		mDataset.clearFilter();
		mDataset.clearColumnsFilter();
		mDataset.andFilter(pmSearchCondition);
	}

	/**
	 * Ustawia warunek sortowania
	 * 
	 * @param pmSortCondition
	 *            warunek sortowania
	 */
	private void addSortCondition(String pmSortCondition) {
		mDataset.clearSortCondition();
		mDataset.addSortCondition(pmSortCondition);
	}

	/**
	 * Ustawia parametry filtra
	 * 
	 * @param pmFilterParameters
	 *            parametry wyszukiwania
	 */
	private void addFilterParameters(HashList<String, String> pmFilterParameters) {
		// Cleared even when no parameters are passed, so null means no filter parameters at all.
		mDataset.clearFilterParameters();
		if (pmFilterParameters != null) {
			String lvValue = null;
			for (String lvName : pmFilterParameters.keys()) {
				lvValue = pmFilterParameters.get(lvName);
				mDataset.setFilterParameter(lvName, lvValue);
			}
		}
	}

	/**
	 * Dodaje do pliku kolumny nagłówkowe oraz dane ze zbioru danych
	 * 
	 * @param pmFile
	 *            plik docelowy
	 * @result jeżeli operacja nie została przerwana wartość <code>false</code>,
	 *         w przeciwnym wypadku <code>true</code>
	 * @throws Exception
	 *             wyjątek generowany podczas eksportu
	 */
	private boolean writeData(File pmFile, String pmCharset, ArrayList<ExportColumn> pmColumns) throws Exception {
		FileOutputStream lvFileOutputStream = null;
		OutputStreamWriter lvWriter = null;
		try {
			// Twórz nowy plik lub nadpisuj już istniejący
			lvFileOutputStream = new FileOutputStream(pmFile);
			lvWriter = new OutputStreamWriter(lvFileOutputStream, pmCharset);

			CSVWriter lvCSVWriter = new CSVWriter();
			lvCSVWriter.writeColumnHeader(pmColumns, lvWriter);

			// Records are fetched in packets of RG_PACKET_SIZE rather than all at once.
			DatasetIterator lvDatasetIterator = new DatasetIterator(mDataset, null, null, mDataset.getSQLVariant(), getTempListId(), true, RG_PACKET_SIZE);

			// Generuj rekordy
			Record lvRecord = null;
			// Counting from 1 makes the first report come after the mStep-th record is written,
			// not before the first.
			int lvIndex = 1;

			while (lvDatasetIterator.hasNext()) {

				// Stop is checked before each record; returning here still runs the finally block,
				// so the partial file is closed.
				if (isActionStopped()) {
					return true;
				}

				lvRecord = lvDatasetIterator.next();
				lvCSVWriter.writeRecord(pmColumns, lvRecord, lvWriter);

				if (lvIndex % mStep == 0) {
					getProcessLog().setProgress(lvIndex);
				}

				++lvIndex;
			}
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			try {
				if (lvWriter != null) {
					// The writer is closed before the stream so its buffered characters are
					// flushed into the file.
					lvWriter.close();
				}
			} catch (Exception ex) {
				throw new Exception(ex);
			}
			try {
				if (lvFileOutputStream != null) {
					lvFileOutputStream.close();
				}
			} catch (Exception ex) {
				throw new Exception(ex);
			}
		}
		return false;
	}

	/**
	 * Tworzy eksport w postaci spakowanego pliku ZIP
	 * 
	 * @param pmFile
	 *            plik z danymi
	 * @return nazwa spakowanego pliku
	 */
	public String createZipFile(File pmFile) {
		try {
			byte[] lvBuffer = new byte[1024];
			// Only the bare name is returned, so callers must resolve it against
			// getTemporaryDir().
			File lvZipFile = File.createTempFile("csv", ".zip", getTemporaryDir());

			ZipOutputStream lvZipOutStream = new ZipOutputStream(new FileOutputStream(lvZipFile));
			FileInputStream lvFileInStream = new FileInputStream(pmFile.getAbsolutePath());

			lvZipOutStream.putNextEntry(new ZipEntry(pmFile.getName()));

			int lvLength;
			while ((lvLength = lvFileInStream.read(lvBuffer)) > 0) {
				lvZipOutStream.write(lvBuffer, 0, lvLength);
			}

			lvZipOutStream.closeEntry();
			lvFileInStream.close();
			lvZipOutStream.close();
			// The CSV is deleted only after the archive is fully written and closed.
			pmFile.delete();
			return lvZipFile.getName();
		} catch (FileNotFoundException e) {
			throw new ServerRuntimeException(e);
		} catch (IOException e) {
			throw new ServerRuntimeException(e);
		}
	}
}
