/*
 * A named ArrayList of LockInfo entries with no added behaviour.
 */
package pl.eldalio.jtc.common.semaphore;

import java.util.ArrayList;

/**
 * Lista blokad tabeli.
 */
public class LocksInfo extends ArrayList<LockInfo> {

	private static final long serialVersionUID = 1L;
}
