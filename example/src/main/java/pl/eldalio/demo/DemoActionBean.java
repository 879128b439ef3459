package pl.eldalio.demo;

import java.io.Serializable;
import java.sql.Connection;
import java.util.HashMap;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.DatasetIterator;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.server.ejb.ReportActionBean;

/**
 * Bezstanowy komponent akcji aplikacji demo.
 */
public class DemoActionBean extends ReportActionBean {

	private static final long serialVersionUID = 2954815236614367305L;

	/**
	 * Dodaje produkt do zbioru danych "produkty" w transakcji (identyfikator
	 * nadaje sekwencja demo_id) i zwraca liczbę rekordów zbioru.
	 */
	public Integer dodajProdukt(String pmNazwa, Double pmCena) throws Exception {
		Dataset lvDataset = getDataset("produkty");
		Record lvRecord = new Record();
		lvRecord.setValue("nazwa", pmNazwa);
		lvRecord.setValue("cena", pmCena);
		beginTransaction();
		lvDataset.insertRecord(lvRecord);
		commitTransaction();
		getProcessLog().addInfo(String.format("Dodano produkt '%s'.", pmNazwa));
		return lvDataset.countRecords(null);
	}

	/**
	 * Zwraca liczbę produktów z listy tymczasowej przekazanej z akcją
	 * (parametry LIST_NAME i LIST_TABLE_ID żądania).
	 */
	public Integer liczProduktyListy() throws Exception {
		return getDataset("produkty").countTempListRecords(getTempListId(), null);
	}

	/**
	 * Długotrwała akcja: co pmOdstepMs ms zapisuje w logu akcji kolejny produkt zbioru
	 * "produkty", aż przejrzy wszystkie albo klient ją zatrzyma (STOP_ACTION); zwraca
	 * liczbę przejrzanych produktów.
	 */
	public Integer przegladajProdukty(Integer pmOdstepMs) {
		DatasetIterator lvIterator = new DatasetIterator(getDataset("produkty"), null, null, null, getTempListId(), true, 100);
		int lvCount = 0;
		while (lvIterator.hasNext() && !isActionStopped()) {
			getProcessLog().addInfo(String.format("Produkt: %s", lvIterator.next().getValue("nazwa")));
			lvCount++;
			Utils.sleep(pmOdstepMs);
		}
		return lvCount;
	}

	/**
	 * Drukuje raport "cennik" (jtc/cennik.rpx) i zwraca nazwę spakowanego
	 * pliku w katalogu tymczasowym aplikacji.
	 */
	public String drukujCennik() throws Exception {
		JasperReport lvReport = JasperCompileManager.compileReport(loadJasperDesign("cennik"));
		Connection lvConnection = dbConnect();
		try {
			return createZipFile(JasperFillManager.fillReport(lvReport, new HashMap<String, Object>(), lvConnection));
		} finally {
			dbClose(lvConnection, null, null);
		}
	}

	@Override
	public String getData(HashMap<String, Serializable> pmParams, HashMap<String, Object> pmStatistics) {
		return null;
	}
}
