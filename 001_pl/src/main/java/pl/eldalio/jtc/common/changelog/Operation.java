/*
 * Holds one change to a dataset, with no setters. It records the operation type, the dataset's
 * application and name, and the records before and after the change; either record may be null.
 * Transaction collects these and serialises them to XML. After a commit, ChangeLog copies the
 * stored values into the after-change record.
 */
package pl.eldalio.jtc.common.changelog;

import java.io.Serializable;

import pl.eldalio.jtc.common.dataset.Record;

/**
 * Operacja na rekordzie zestawu danych: INSERTED niesie rekord po zmianie, DELETED - przed zmianą,
 * MODIFIED - oba, READ - rekord odczytany (jako rekord po zmianie).
 */
public class Operation implements Serializable {
	private static final long serialVersionUID = -1315096446392372651L;

	private OperationType mOperationType = null;
	private String mDatasetAppName = null;
	private String mDatasetName = null;
	private Record mRecordBeforeChange = null;
	private Record mRecordAfterChange = null;

	public Operation(OperationType pmOperationType, String pmDatasetAppName, String pmDatasetName, Record pmRecordBeforeChange,
			Record pmRecordAfterChange) {
		mOperationType = pmOperationType;
		mDatasetAppName = pmDatasetAppName;
		mDatasetName = pmDatasetName;
		// Records are kept by reference, so ChangeLog's later setValue calls on the after record
		// reach the caller's own Record.
		mRecordBeforeChange = pmRecordBeforeChange;
		mRecordAfterChange = pmRecordAfterChange;
	}

	public OperationType getOperationType() {
		return mOperationType;
	}

	public String getDatasetAppName() {
		return mDatasetAppName;
	}

	public String getDatasetName() {
		return mDatasetName;
	}

	public Record getRecordBeforeChange() {
		return mRecordBeforeChange;
	}

	public Record getRecordAfterChange() {
		return mRecordAfterChange;
	}
}
