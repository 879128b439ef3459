/*
 * Yields report records one at a time from one of two sources: a lazy DatasetIterator built from
 * the dataset, model, group, SQL variant and temp-list arguments, or an in-memory RecordSet that
 * the second constructor filters and then sorts before any reading starts. Only one source is
 * non-null per instance, and next and hasNext both pick it by testing mRecordSet for null. In the
 * in-memory case the passed RecordSet itself is changed: rejected records are removed from it and
 * the survivors are reordered in place.
 */
package pl.eldalio.jtc.server.report;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.dataset.ColumnSet;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.DatasetIterator;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.dataset.RecordComparator;
import pl.eldalio.jtc.common.dataset.RecordSet;
import pl.eldalio.jtc.common.filters.FilterSettings;
import pl.eldalio.jtc.common.model.Model;
import pl.eldalio.jtc.common.sql.exp.ExpNames;
import pl.eldalio.jtc.common.templist.TempListId;

public class ReportDatasetIterator
{

	private DatasetIterator mDatasetIterator = null;

	private RecordSet mRecordSet = null;

	/**
	 * Read position in mRecordSet; it only moves forward, so an instance can be read through once.
	 */
	private int mCurrentIndex = 0;

	public ReportDatasetIterator(Dataset pmDataset, Model pmModel, String pmGroupName, String pmSQLVariant,
			TempListId pmTempListId, boolean pmSorting, int pmPacketSize)
	{
		mDatasetIterator = new DatasetIterator(pmDataset, pmModel, pmGroupName, pmSQLVariant, pmTempListId, pmSorting,
				pmPacketSize);
		mRecordSet = null;
	}

	public ReportDatasetIterator(SQL.Dialect pmDialect, RecordSet pmRecordSet, FilterSettings pmFilterSettings)
	{
		mRecordSet = pmRecordSet;
		// Filtering runs before sorting, so records that fail the search condition are removed
		// before the comparator ever sees them.
		setFiltering(pmFilterSettings);
		sort(pmDialect, pmFilterSettings);
		mDatasetIterator = null;
	}

	public Record next()
	{
		if (mRecordSet == null)
			return mDatasetIterator.next();
		else if (mCurrentIndex < mRecordSet.size())
		{
			// Post-increment returns the current record and then advances, e.g. index 0 returns
			// the first record and leaves the cursor at 1.
			return mRecordSet.get(mCurrentIndex++);
		}
		else
			throw new NoSuchElementException("Nie ma więcej elementów.");
	}

	public boolean hasNext()
	{
		if (mRecordSet == null)
			return mDatasetIterator.hasNext();
		else
			return mCurrentIndex < mRecordSet.size();
	}

	private void sort(SQL.Dialect pmDialect, FilterSettings pmFilterSettings)
	{
		// pmFilterSettings must not be null, because getColumns is called on it without a check.
		if ((mRecordSet != null) && (pmFilterSettings.getColumns() != null))
		{
			ColumnSet lvSortColumns = pmFilterSettings.getColumns().getSortColumns();
			if ((lvSortColumns != null) && !lvSortColumns.isEmpty())
			{
				RecordComparator lvRecordComparator = new RecordComparator(pmDialect, lvSortColumns);
				// Sorts the same RecordSet object in place, so the caller's set ends up in the new
				// order too.
				Collections.sort(mRecordSet, lvRecordComparator);
			}
		}
	}

	private void setFiltering(FilterSettings pmFilterSettings)
	{
		if ((mRecordSet != null) && (pmFilterSettings.getColumns() != null))
		{
			ExpNames lvExpNames = pmFilterSettings.getColumns().getResolvedNames();
			SearchCondition lvSearchCondition = pmFilterSettings.getColumns().getSearchCondition();

			// With no condition, or an empty one, every record is kept.
			if ((lvSearchCondition != null) && (lvSearchCondition.hasCondition()))
			{
				Record lvRecord = null;
				Iterator<Record> lvIteratorRecord = mRecordSet.iterator();

				while (lvIteratorRecord.hasNext())
				{
					lvRecord = lvIteratorRecord.next();
					if (!lvSearchCondition.evaluate(lvExpNames, lvRecord))
					{
						// Removal goes through the iterator rather than the set, which keeps the
						// ongoing traversal valid.
						lvIteratorRecord.remove();

					}
				}
			}
		}
	}

}
