/*
 * A plain ArrayList of Record, used wherever the dataset code passes record lists.
 */
package pl.eldalio.jtc.common.dataset;

import java.util.ArrayList;

/**
 * Zbiór rekordów.
 */
public class RecordSet extends ArrayList<Record> {
	private static final long serialVersionUID = 3215874596325474127L;
}
