package pl.eldalio.jtc.common.changelog;

import pl.eldalio.jtc.common.Requester;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.Record;

/**
 * Historia zmian zestawów danych z jednego DatasetCache. W transakcji operacje są zbierane
 * i wysyłane razem (Requester.commitTransaction); poza transakcją każda operacja jest zatwierdzana od razu.
 * Po zatwierdzeniu rekordy po zmianie dostają wartości zapisane w bazie (np. nadane klucze).
 */
public class ChangeLog {
	private Requester mRequester = null;
	private Transaction mTransaction = null;

	public ChangeLog(Requester pmRequester) {
		mRequester = pmRequester;
	}

	public void beginTransaction(String pmName) {
		mTransaction = new Transaction(pmName);
	}

	public boolean inTransaction() {
		return mTransaction != null;
	}

	public void add(Operation pmOperation) throws Exception {
		if (inTransaction()) {
			mTransaction.add(pmOperation);
		} else {
			Transaction lvTransaction = new Transaction(null);
			lvTransaction.add(pmOperation);
			commit(lvTransaction);
		}
	}

	// zatwierdza operacje i kończy transakcję; przy błędzie transakcja pozostaje otwarta
	public void commitTransaction() throws Exception {
		commit(mTransaction);
		mTransaction = null;
	}

	// zatwierdza operacje i otwiera kolejną transakcję o tej samej nazwie
	public void commitRetainTransaction() throws Exception {
		commit(mTransaction);
		mTransaction = new Transaction(mTransaction != null ? mTransaction.getName() : null);
	}

	// odrzuca operacje i kończy transakcję
	public void rollbackTransaction() {
		mTransaction = null;
	}

	// odrzuca operacje, transakcja pozostaje otwarta
	public void rollbackRetainTransaction() {
		if (mTransaction != null) {
			mTransaction = new Transaction(mTransaction.getName());
		}
	}

	// zatwierdza oczekujące operacje (jeśli są) i kończy transakcję
	public void acceptTransaction() throws Exception {
		commitTransaction();
	}

	// kończy transakcję bez zatwierdzania
	public void endTransaction() {
		mTransaction = null;
	}

	private void commit(Transaction pmTransaction) throws Exception {
		if (pmTransaction == null || pmTransaction.isEmpty()) {
			return;
		}
		Transaction lvStored = (Transaction) Dataset.getResponseData(mRequester.commitTransaction(pmTransaction));
		for (Operation lvOperation : pmTransaction) {
			Record lvRecord = lvOperation.getRecordAfterChange();
			Record lvStoredRecord = lvRecord != null && lvStored != null ? lvStored.findAfterChangeRecordById(lvRecord.getRecid()) : null;
			if (lvStoredRecord != null) {
				for (String lvName : lvStoredRecord.getNames()) {
					lvRecord.setValue(lvName, lvStoredRecord.getValue(lvName));
				}
			}
		}
	}
}
