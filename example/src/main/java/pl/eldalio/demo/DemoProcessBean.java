/*
 * Process that walks the produkty dataset, limited by the request's temp list, and sums the cena
 * column. It reports progress after each record and returns the sum as out parameter SUMA.
 */
package pl.eldalio.demo;

import javax.jms.JMSException;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.dataset.DatasetIterator;
import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.server.ejb.process.ProcessBean;

/**
 * Proces aplikacji demo: przegląda zbiór danych "produkty" i liczy wartość
 * cennika, zapisując kolejne kroki w logu procesu. Parametr wejściowy ODSTEP_MS
 * (Integer, opcjonalny) wydłuża przetwarzanie każdego produktu.
 */
public class DemoProcessBean extends ProcessBean {

	private static final long serialVersionUID = 8097711915425722519L;

	@Override
	protected ProcessStatus goProcess() throws JMSException {
		saveLogFile();
		getProcessLog().addInfo("Przeliczanie cennika.");
		DatasetIterator lvIterator = new DatasetIterator(getDataset("produkty"), null, null, null, getTempListId(), true, 100);
		int lvCount = 0;
		double lvSum = 0;
		// ODSTEP_MS must be an Integer when present; any other type fails this cast.
		Integer lvOdstep = (Integer) getProcessInParameters().get("ODSTEP_MS");
		while (lvIterator.hasNext()) {
			// Checked before each record, so a stop takes effect between records and leaves SUMA
			// unset.
			if (isProcessStopped()) {
				getProcessLog().addWarning("Proces zatrzymany przez użytkownika.");
				return ProcessStatus.ZATRZYMANY_PRZEZ_UZYTKOWNIKA;
			}
			// Assumes cena is numeric and never null; a null value would throw
			// NullPointerException.
			lvSum += ((Number) lvIterator.next().getValue("cena")).doubleValue();
			// Progress is the running count, for example 1, 2 and 3 for three products.
			sendProgressInfo(++lvCount);
			if (lvOdstep != null) {
				Utils.sleep(lvOdstep);
			}
		}
		getProcessOutParameters().add("SUMA", lvSum);
		getProcessLog().addInfo(String.format("Produktów: %d, suma cen: %.2f.", lvCount, lvSum));
		return ProcessStatus.ZAKONCZONY_POPRAWNIE;
	}
}
