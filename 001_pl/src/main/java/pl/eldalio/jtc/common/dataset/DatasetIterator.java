package pl.eldalio.jtc.common.dataset;

import java.util.NoSuchElementException;

import pl.eldalio.jtc.common.model.Model;
import pl.eldalio.jtc.common.templist.TempListId;

/**
 * Przechodzi po wszystkich rekordach zestawu (bieżący filtr, sortowanie i parametry filtra)
 * albo po rekordach listy tymczasowej, pobierając je paczkami po pmPacketSize.
 * Model i nazwa grupy nie są używane (zestaw jest przeglądany samodzielnie).
 */
public class DatasetIterator {
	private Dataset mDataset = null;
	private String mSQLVariant = null;
	private TempListId mTempListId = null;
	private boolean mSorting = false;
	private int mPacketSize = 0;

	private RecordSet mPacket = null;
	private int mIndex = 0;
	private int mOffset = 0;

	public DatasetIterator(Dataset pmDataset, Model pmModel, String pmGroupName, String pmSQLVariant, TempListId pmTempListId,
			boolean pmSorting, int pmPacketSize) {
		mDataset = pmDataset;
		mSQLVariant = pmSQLVariant;
		mTempListId = pmTempListId != null && pmTempListId.isSet() ? pmTempListId : null;
		mSorting = pmSorting;
		mPacketSize = pmPacketSize > 0 ? pmPacketSize : 500;
	}

	public boolean hasNext() {
		if (mPacket == null || (mIndex >= mPacket.size() && mPacket.size() == mPacketSize)) {
			mPacket = mTempListId != null ? mDataset.loadTempListRecords(mTempListId, mSQLVariant, mOffset, mPacketSize)
					: mDataset.loadRecords(mSQLVariant, mSorting, mOffset, mPacketSize);
			mOffset += mPacketSize;
			mIndex = 0;
		}
		return mIndex < mPacket.size();
	}

	public Record next() {
		if (!hasNext()) {
			throw new NoSuchElementException("Nie ma więcej rekordów.");
		}
		return mPacket.get(mIndex++);
	}
}
