package pl.eldalio.jtc.common.templist;

import java.util.ArrayList;

/**
 * Identyfikatory (klucze główne jako tekst) rekordów dodawanych do listy tymczasowej lub z niej usuwanych.
 */
public class TempListItems extends ArrayList<String> {

	private static final long serialVersionUID = 1L;
}
