/*
 * A named ArrayList of ProcessInfo entries with no added behaviour.
 */
package pl.eldalio.jtc.common.process;

import java.util.ArrayList;

/**
 * Lista procesów użytkownika.
 */
public class ProcessInfoList extends ArrayList<ProcessInfo> {

	private static final long serialVersionUID = 1L;
}
