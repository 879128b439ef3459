/*
 * Caches datasets under a key made of the application name, the dataset name and an optional UUID.
 * Each dataset is built on first request from the column package the requester fetches. Every
 * dataset it creates is wired to this cache's single change log, so their operations can join one
 * transaction. Later requests for the same key return the same instance until remove or clear.
 */
package pl.eldalio.jtc.common.dataset;

import java.util.HashMap;
import java.util.UUID;

import pl.eldalio.jtc.common.Requester;
import pl.eldalio.jtc.common.changelog.ChangeLog;

/**
 * Zestawy danych używane przez jednego klienta (np. komponent EJB), tworzone według definicji
 * pobranych przez Requester, ze wspólną historią zmian.
 */
public class DatasetCache {
	private Requester mRequester = null;
	private ChangeLog mChangeLog = null;
	private HashMap<String, Dataset> mDatasets = new HashMap<String, Dataset>();

	public DatasetCache(Requester pmRequester) {
		mRequester = pmRequester;
		mChangeLog = new ChangeLog(pmRequester);
	}

	public Dataset get(String pmAppName, String pmDatasetName) {
		return get(pmAppName, pmDatasetName, null);
	}

	// osobna ("lokalna") instancja zestawu o kluczu pmUUID
	public Dataset get(String pmAppName, String pmDatasetName, UUID pmUUID) {
		String lvKey = getKey(pmAppName, pmDatasetName, pmUUID);
		Dataset lvDataset = mDatasets.get(lvKey);
		if (lvDataset == null) {
			// The package is fetched only on a cache miss; a null package means the dataset is
			// unknown, and nothing is cached.
			DatasetPackage lvPackage = mRequester.uploadDatasetColumnns(pmAppName, pmDatasetName, null);
			if (lvPackage == null) {
				throw new IllegalArgumentException("Nie odnaleziono zestawu danych o nazwie '" + pmDatasetName + "'.");
			}
			lvDataset = new Dataset(pmAppName, pmDatasetName, lvPackage);
			lvDataset.setRequester(mRequester, mChangeLog);
			mDatasets.put(lvKey, lvDataset);
		}
		return lvDataset;
	}

	public void remove(String pmAppName, String pmDatasetName, UUID pmUUID) {
		mDatasets.remove(getKey(pmAppName, pmDatasetName, pmUUID));
	}

	public void clear() {
		mDatasets.clear();
	}

	public ChangeLog getChangeLog() {
		return mChangeLog;
	}

	private static String getKey(String pmAppName, String pmDatasetName, UUID pmUUID) {
		// For example, app "A" and dataset "D" give "A/D", and with a UUID they give "A/D/<uuid>",
		// so a local instance never replaces the shared one.
		return pmAppName + "/" + pmDatasetName + (pmUUID != null ? "/" + pmUUID : "");
	}
}
