/*
 * Serializable holder for a database table's name and alias; both stay null until set, and no
 * validation or default alias is applied.
 */
package pl.eldalio.jtc.common.dao;

import java.io.Serializable;

/**
 * Tabela bazy danych (nazwa i alias) zestawu danych.
 */
public class Table implements Serializable {
	private static final long serialVersionUID = 6079127745360420167L;

	private String mName = null;
	private String mAlias = null;

	public Table() {
	}

	public String getName() {
		return mName;
	}

	public void setName(String pmName) {
		mName = pmName;
	}

	public String getAlias() {
		return mAlias;
	}

	public void setAlias(String pmAlias) {
		mAlias = pmAlias;
	}
}
