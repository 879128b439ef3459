/*
 * Keeps each process's state as one row of demo_proces, keyed by an id from DemoDb.nextId.
 * Starting inserts a waiting row, and beginning moves it to running unless a stop was asked for.
 * Progress and finishing update the same row, and a stop request marks only a waiting or running
 * row. Every read goes through select, which maps login, status and progress into ProcessInfo.
 * Statuses are stored as enum names, written with name() and read back with valueOf.
 */
package pl.eldalio.demo;

import java.util.HashMap;

import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessInfoList;
import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.server.ejb.process.AbstractProcessStateBean;

/**
 * Stan procesów aplikacji demo w tabeli demo_proces.
 */
public class DemoProcessStateBean extends AbstractProcessStateBean {

	private static final long serialVersionUID = -4973563338385407457L;

	/**
	 * The trailing space lets select append its condition directly, giving for example "... FROM
	 * demo_proces WHERE id = ?".
	 */
	private static final String SELECT = "SELECT login, status, postep FROM demo_proces ";

	@Override
	protected Integer startUserProcess(HashMap<String, Object> pmMap) throws Exception {
		Integer lvId = DemoDb.nextId(this);
		DemoDb.update(this, "INSERT INTO demo_proces (id, nazwa, login, id_uzytkownika, status) VALUES (?, ?, ?, ?, ?)", lvId,
				pmMap.get(PROCESS_NAME), pmMap.get(LOGIN), pmMap.get(USER_ID), ProcessStatus.OCZEKUJE_W_KOLEJCE.name());
		return lvId;
	}

	@Override
	protected void stopUserProcess(Integer pmProcessId) throws Exception {
		// A finished or already stopped row matches neither status, so a late stop request changes
		// no row.
		DemoDb.update(this, "UPDATE demo_proces SET status = ? WHERE id = ? AND status IN (?, ?)", ProcessStatus.DO_ZATRZYMANIA.name(),
				pmProcessId, ProcessStatus.OCZEKUJE_W_KOLEJCE.name(), ProcessStatus.AKTUALNIE_PRZETWARZANY.name());
	}

	@Override
	protected ProcessInfo getInfoUserProcess(Integer pmProcessId) throws Exception {
		ProcessInfoList lvList = select("WHERE id = ?", pmProcessId);
		return lvList.isEmpty() ? null : lvList.get(0);
	}

	@Override
	protected ProcessStatus beginUserProcess(HashMap<String, Object> pmMap) throws Exception {
		// A stop requested while the process was still waiting ends it here as stopped by the
		// user, before it is ever marked running.
		if (isUserProcessStopped((Integer) pmMap.get(PROCESS_ID))) {
			setStatus(pmMap.get(PROCESS_ID), ProcessStatus.ZATRZYMANY_PRZEZ_UZYTKOWNIKA);
			return ProcessStatus.ZATRZYMANY_PRZEZ_UZYTKOWNIKA;
		}
		// zatrzymanie zgłoszone w międzyczasie zostaje; proces zobaczy je przy pierwszym sprawdzeniu
		DemoDb.update(this, "UPDATE demo_proces SET status = ? WHERE id = ? AND status <> ?", ProcessStatus.AKTUALNIE_PRZETWARZANY.name(),
				pmMap.get(PROCESS_ID), ProcessStatus.DO_ZATRZYMANIA.name());
		return ProcessStatus.AKTUALNIE_PRZETWARZANY;
	}

	@Override
	protected Boolean isUserProcessStopped(Integer pmProcessId) throws Exception {
		ProcessInfo lvInfo = getInfoUserProcess(pmProcessId);
		// An id with no row counts as not stopped.
		return lvInfo != null && lvInfo.getStatus() == ProcessStatus.DO_ZATRZYMANIA;
	}

	@Override
	protected void inProgressUserProcess(HashMap<String, Object> pmMap) throws Exception {
		DemoDb.update(this, "UPDATE demo_proces SET postep = ?, plik_logu = ? WHERE id = ?", pmMap.get(PROCESS_PROGRESS),
				pmMap.get(PROCESS_LOG_FILE_NAME), pmMap.get(PROCESS_ID));
	}

	@Override
	protected void finishUserProcess(HashMap<String, Object> pmMap) throws Exception {
		// The status must arrive as a ProcessStatus, since its name is what select later parses
		// back with valueOf.
		DemoDb.update(this, "UPDATE demo_proces SET status = ?, plik_logu = ? WHERE id = ?", ((ProcessStatus) pmMap.get(PROCESS_STATUS)).name(),
				pmMap.get(PROCESS_LOG_FILE_NAME), pmMap.get(PROCESS_ID));
	}

	@Override
	protected ProcessInfoList getUserProcess(Integer pmUserId) throws Exception {
		// A null user id lists every process, otherwise only that user's, both in id order.
		return pmUserId == null ? select("ORDER BY id") : select("WHERE id_uzytkownika = ? ORDER BY id", pmUserId);
	}

	@Override
	protected int countUserProcess() throws Exception {
		// Counts only waiting and running rows, so finished, stopped and to-be-stopped rows are
		// left out.
		return ((Number) DemoDb.value(this, "SELECT count(*) FROM demo_proces WHERE status IN (?, ?)",
				ProcessStatus.OCZEKUJE_W_KOLEJCE.name(), ProcessStatus.AKTUALNIE_PRZETWARZANY.name())).intValue();
	}

	@Override
	protected String getUserNewTriggerName() throws Exception {
		// Each call draws a new sequence value, e.g. 42 gives "demo_wyzwalacz_42", so two calls
		// get different names.
		return "demo_wyzwalacz_" + DemoDb.nextId(this);
	}

	private void setStatus(Object pmProcessId, ProcessStatus pmStatus) throws Exception {
		DemoDb.update(this, "UPDATE demo_proces SET status = ? WHERE id = ?", pmStatus.name(), pmProcessId);
	}

	private ProcessInfoList select(String pmCondition, Object... pmArgs) throws Exception {
		ProcessInfoList lvList = new ProcessInfoList();
		for (Object[] lvRow : DemoDb.query(this, SELECT + pmCondition, pmArgs)) {
			ProcessInfo lvInfo = new ProcessInfo();
			// The column order of SELECT fixes the indexes: 0 is login, 1 the status name, 2 the
			// progress.
			lvInfo.setLogin((String) lvRow[0]);
			lvInfo.setStatus(ProcessStatus.valueOf((String) lvRow[1]));
			lvInfo.setProgress((Integer) lvRow[2]);
			lvList.add(lvInfo);
		}
		return lvList;
	}
}
