package pl.eldalio.jtc.common.dataset;

import java.util.ArrayList;

/**
 * Lista nazw kolumn, które mają się znaleźć w rekordach wyniku (pusta - wszystkie kolumny).
 */
public class ColumnList extends ArrayList<String> {
	private static final long serialVersionUID = -1480693925360264452L;
}
