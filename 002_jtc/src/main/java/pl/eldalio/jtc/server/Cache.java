/*
 * Static front end over a tree cache (TreeCacheProxy) that holds application artefacts and runtime
 * state under paths built by the Entry enum. Per-application items such as models, datasets,
 * reports, sequences and AppData sit under "/JTC/<system>/<app>/<ENTRY>", while sessions, objects,
 * config, trace-bean parameters, log containers and temp lists sit directly under "/JTC/<ENTRY>".
 * loadFiles unpacks an application archive into a temporary directory, then parses and stores
 * sequences, datasets, models and reports in that order. removeIdleSession links sessions, action
 * beans, temp lists and log containers when it drops an idle session. setConfigParam updates a
 * cached configuration and writes the change back to its XML file.
 */
package pl.eldalio.jtc.server;

import com.sun.xml.internal.stream.writers.UTF8OutputStreamWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.SessionSet;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.common.files.FileList;
import pl.eldalio.jtc.common.files.Files;
import pl.eldalio.jtc.common.model.Model;
import pl.eldalio.jtc.common.parsers.DatasetFactoryParser;
import pl.eldalio.jtc.common.parsers.ModelInfoParser;
import pl.eldalio.jtc.common.parsers.ModelParser;
import pl.eldalio.jtc.common.process.LogInfo;
import pl.eldalio.jtc.common.process.LogItem;
import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.common.settings.ConfigParams;
import pl.eldalio.jtc.common.settings.JtcConfig;
import pl.eldalio.jtc.common.templist.TempListObjectItems;
import pl.eldalio.jtc.common.templist.TempListService;
import pl.eldalio.jtc.server.db.Sequence;
import pl.eldalio.jtc.server.ejb.stateful.ActionBeanController;
import pl.eldalio.jtc.server.parsers.ReportInfoParser;
import pl.eldalio.jtc.server.parsers.SequenceParser;

public class Cache {

	/**
	 * Grace period in milliseconds (30,000), subtracted from a session's idle time in
	 * removeIdleSession before that time is compared with the timeout.
	 */
	public static final int SESSION_KILLER_THREAD_INTERVAL = 30 * 1000;

	/**
	 * Each constant names one cache node: a root name plus an entry name form the path.
	 * File-backed kinds also carry a file-name regex and schema names. Kinds that exist only at
	 * runtime have empty masks and schema names.
	 */
	private enum Entry {
		MODELS("JTC", "MODELS", ".+\\.mdx", "model", "Model.xsd"),
		DATASETS("JTC", "DATASETS", ".+\\.dsx", "dataset", "Dataset.xsd"),
		REPORTS("JTC", "REPORTS", ".+\\.rpx", "report", "Report.xsd"),
		SEQUENCES("JTC", "SEQUENCES", ".+\\.sqx", "sequences", "Sequences.xsd"),
		APPLICATION("JTC", "APPLICATION", "", "", ""),
		SESSIONS("JTC", "SESSIONS", "", "", ""),
		OBJECTS("JTC", "OBJECTS", "", "", ""),
		TRACEBEANS("JTC", "TRACEBEANS", "", "", ""),
		CONFIG("JTC", "CONFIG", "", "", ""),
		LOGS("JTC", "LOGS", "", "", ""),
		TEMPLISTS("JTC", "TEMPLISTS", "", "", "");

		private String mRootEntry = null;
		private String mEntry = null;
		private String mFileMask = null;
		private String mSchemaName = null;
		private String mSchemaFileName = null;

		Entry(String pmRootEntry, String pmEntry, String pmFileMask, String pmSchemaName, String pmSchemaFileName) {
			this.mRootEntry = pmRootEntry;
			this.mEntry = pmEntry;
			this.mFileMask = pmFileMask;
			this.mSchemaName = pmSchemaName;
			this.mSchemaFileName = pmSchemaFileName;
		}

		/**
		 * Global path with no resource part. For example, SESSIONS gives "/JTC/SESSIONS".
		 */
		public String getEntryPath() {
			return String.format("/%s/%s", this.mRootEntry, this.mEntry);
		}

		/**
		 * Puts the resource address between root and entry. For example, MODELS with "S/A" gives
		 * "/JTC/S/A/MODELS", so each system/app pair has its own node.
		 */
		public String getEntryPath(String pmResourceAddr) {
			return String.format("/%s/%s/%s", this.mRootEntry, pmResourceAddr, this.mEntry);
		}

		/**
		 * The mask is used with String.matches against a whole absolute path, so ".+\\.mdx"
		 * accepts only paths ending in ".mdx". The empty masks match only an empty string.
		 */
		public String getFileMask() {
			return this.mFileMask;
		}

		public String getSchemaLocation(File pmSchemaFile) {
			return String.format("http://www.vendor.example/jtc/%s/ jar:file:%s!/schema/%s", mSchemaName,
					pmSchemaFile.getAbsoluteFile(), mSchemaFileName);
		}
	}

	/**
	 * helpery do modeli
	 */
	public static void setModel(String pmSystemName, String pmAppName, String pmModelName, StringBuilder pmModel) {
		// Fully parses the model XML for this app. If parsing fails, lvModel is null, and that
		// null is what gets passed to put under the model name.
		ModelParser lvModelParser = new ModelParser(pmAppName);
		Model lvModel = lvModelParser.parse(pmModel) == false ? null : lvModelParser.getModel();
		put(pmSystemName, pmAppName, Entry.MODELS, pmModelName, lvModel);
	}

	public static Model getModel(String pmSystemName, String pmAppName, String pmModelName) {
		return (Model) get(pmSystemName, pmAppName, Entry.MODELS, pmModelName);
	}

	/**
	 * helpery do raportów
	 */
	public static void setReport(String pmSystemName, String pmAppName, String pmReportName, StringBuilder pmReport) {
		// Reports are stored as their raw XML text buffer, not as a parsed object.
		put(pmSystemName, pmAppName, Entry.REPORTS, pmReportName, pmReport);
	}

	public static StringBuilder getReport(String pmSystemName, String pmAppName, String pmReportName) {
		return (StringBuilder) get(pmSystemName, pmAppName, Entry.REPORTS, pmReportName);
	}

	/**
	 * helpery do datasetów
	 */
	public static void setDatasetFactory(String pmSystemName, String pmAppName, DatasetFactory pmDatasetFactory) {
		// Keyed by the factory's own dataset name, so pmDatasetFactory must be non-null.
		put(pmSystemName, pmAppName, Entry.DATASETS, pmDatasetFactory.getDatasetName(), pmDatasetFactory);
	}

	public static DatasetFactory getDatasetFactory(String pmSystemName, String pmAppName, String pmDatasetName) {
		return (DatasetFactory) get(pmSystemName, pmAppName, Entry.DATASETS, pmDatasetName);
	}

	/**
	 * helpery do sekwencji
	 */
	public static void setSequence(String pmSystemName, String pmAppName, Sequence pmSequence) {
		// Keyed by the sequence's own name, so one sequences file can fill several keys.
		put(pmSystemName, pmAppName, Entry.SEQUENCES, pmSequence.getName(), pmSequence);
	}

	public static Sequence getSequence(String pmSystemName, String pmAppName, String pmSequenceName) {
		return (Sequence) get(pmSystemName, pmAppName, Entry.SEQUENCES, pmSequenceName);
	}

	/**
	 * helpery do aplikacji
	 */
	public static void setAppData(String pmSystemName, String pmAppName, AppData pmApplicationData) {
		// Each system/app pair has exactly one AppData, stored under the fixed key "DATA".
		put(pmSystemName, pmAppName, Entry.APPLICATION, "DATA", pmApplicationData);
	}

	public static AppData getAppData(String pmSystemName, String pmAppName) {
		return (AppData) get(pmSystemName, pmAppName, Entry.APPLICATION, "DATA");
	}

	public static void setObject(String pmObjectName, Object pmObject) {
		put(Entry.OBJECTS, pmObjectName, pmObject);
	}

	public static Object getObject(String pmObjectName) {
		return get(Entry.OBJECTS, pmObjectName);
	}

	public static void setConfig(String pmConfigName, ConfigParams<?, ?> pmConfigParams) {
		put(Entry.CONFIG, pmConfigName, pmConfigParams);
	}

	public static ConfigParams<String, String> getConfig(String pmConfigName) {
		return (ConfigParams<String, String>) get(Entry.CONFIG, pmConfigName);
	}

	/**
	 * helpery do obiektów przechowywujących parametry bean-a tracebean
	 */
	public static void setTraceBeanParameter(String pmParameterName, Object pmObject) {
		put(Entry.TRACEBEANS, pmParameterName, pmObject);
	}

	public static Object getTraceBeanParameter(String pmParameterName) {
		return get(Entry.TRACEBEANS, pmParameterName);
	}

	public static void removeTraceBeanParameter(String pmParameterName) {
		// A null name is ignored rather than passed to the cache.
		if (pmParameterName != null) {
			remove(Entry.TRACEBEANS, pmParameterName);
		}
	}

	public static boolean containsTraceBeanParameter(String pmParameterName) {
		// The key set is null when the TRACEBEANS node doesn't exist, and that case counts as "not
		// contained".
		Set<?> lvKeys = getKeys(Entry.TRACEBEANS);
		if (lvKeys == null) {
			return false;
		}
		return lvKeys.contains(pmParameterName);
	}

	/**
	 * helpery do sessionów
	 */
	public static Session createSession() {
		// The new session is registered in the global SESSIONS node under its own id, so it can be
		// found later by getSession.
		Session lvSession = new Session();
		put(Entry.SESSIONS, lvSession.getId(), lvSession);
		return lvSession;
	}

	public static Session getSession(String pmId) {
		if (pmId == null) {
			return null;
		}
		return (Session) get(Entry.SESSIONS, pmId);
	}

	/**
	 * Builds a new SessionSet by looking up each key of the SESSIONS node. The result is empty
	 * when that node doesn't exist.
	 */
	public static SessionSet getAllSessions() {
		SessionSet lvSessionSet = new SessionSet();
		Set<?> lvSet = getKeys(Entry.SESSIONS);
		if (lvSet != null) {
			Iterator<?> lvIterator = lvSet.iterator();
			while (lvIterator.hasNext()) {
				Session lvSession = (Session) get(Entry.SESSIONS, (String) lvIterator.next());
				lvSessionSet.add(lvSession);
			}
		}
		return lvSessionSet;
	}

	public static void removeSession(String pmId) {
		if (pmId == null) {
			return;
		}
		remove(Entry.SESSIONS, pmId);
	}

	/**
	 * helpery do kontenerów logów
	 */
	public static void setLogItem(String pmProcessLogId, LogItem pmLogItem, ProcessStatus pmStatus) {
		// Gets the container or creates it. A new container gets the first item and status before
		// it is put, so both reach the cache in the same step. Null item or null status are
		// skipped in both branches. An InterruptedException from the container's put is only
		// logged, so that item is lost.
		try {
			LogContainer lvLogContainer = (LogContainer) get(Entry.LOGS, pmProcessLogId);
			if (lvLogContainer == null) {
				lvLogContainer = new LogContainer();
				if (pmLogItem != null) {
					lvLogContainer.put(pmLogItem);
				}
				if (pmStatus != null) {
					lvLogContainer.setStatus(pmStatus);
				}
				put(Entry.LOGS, pmProcessLogId, lvLogContainer);
			} else {
				if (pmLogItem != null) {
					lvLogContainer.put(pmLogItem);
				}
				if (pmStatus != null) {
					lvLogContainer.setStatus(pmStatus);
				}
			}
		} catch (InterruptedException e) {
			Log.error(e);
		}
	}

	public static void setProcessStatus(String pmProcessLogId, ProcessStatus pmStatus) {
		// A null status is ignored.
		if (pmStatus != null) {
			LogContainer lvLogContainer = (LogContainer) get(Entry.LOGS, pmProcessLogId);
			// Changes the status only while the process is running or queued, so a final status
			// already set is never overwritten. An unknown id does nothing.
			if (lvLogContainer != null
					&& (lvLogContainer.getStatus() == ProcessStatus.AKTUALNIE_PRZETWARZANY || lvLogContainer
							.getStatus() == ProcessStatus.OCZEKUJE_W_KOLEJCE)) {
				lvLogContainer.setStatus(pmStatus);
			}
		}
	}

	public static void setProgress(String pmProcessLogId, int pmProgress) {
		// An unknown process id is silently ignored, and setMaxProgress below behaves the same
		// way.
		LogContainer lvLogContainer = (LogContainer) get(Entry.LOGS, pmProcessLogId);
		if (lvLogContainer != null) {
			lvLogContainer.setProgress(pmProgress);
		}
	}

	public static void setMaxProgress(String pmProcessLogId, int pmMaxProgress) {
		LogContainer lvLogContainer = (LogContainer) get(Entry.LOGS, pmProcessLogId);
		if (lvLogContainer != null) {
			lvLogContainer.setMaxProgress(pmMaxProgress);
		}
	}

	public static LogInfo getLogInfo(String pmProcessLogId) {
		// Drains the queued items into the result, so each log item is returned by only one call.
		// An unknown id gives a LogInfo with its default fields.
		LogInfo lvLogInfo = new LogInfo();
		LogContainer lvLogContainer = (LogContainer) get(Entry.LOGS, pmProcessLogId);
		if (lvLogContainer != null) {
			lvLogContainer.drainTo(lvLogInfo.getLogItems());
			lvLogInfo.setStatus(lvLogContainer.getStatus());
			lvLogInfo.setMaxProgress(lvLogContainer.getMaxProgress());
			lvLogInfo.setProgress(lvLogContainer.getProgress());
		}
		return lvLogInfo;
	}

	public static ProcessStatus getProcessStatus(String pmProcessLogId) {
		// Returns null when no container exists for the id.
		LogContainer lvLogContainer = (LogContainer) get(Entry.LOGS, pmProcessLogId);
		if (lvLogContainer != null) {
			return lvLogContainer.getStatus();
		}
		return null;
	}

	/** Usuwa wszystkie nieaktywne kontenery logów ze wszystkich sessionów. */
	public static void removeAllLogContainers() {
		LogContainer lvLogContainer = null;
		String lvKey = null;
		// Walks every log key regardless of session and removes only the containers that report
		// themselves inactive.
		Set<?> lvSet = getKeys(Entry.LOGS);
		if (lvSet != null) {
			Iterator<?> lvIterator = lvSet.iterator();
			while (lvIterator.hasNext()) {
				lvKey = (String) lvIterator.next();
				lvLogContainer = (LogContainer) get(Entry.LOGS, lvKey);
				// Assumes every key still maps to a container. Active containers stay in the
				// cache.
				if (lvLogContainer.isInactive()) {
					remove(Entry.LOGS, lvKey);
				}
			}
		}
	}

	/** Usuwa kontener logów o wskazanym id (o ile istnieje). */
	public static void removeLogContainer(String pmProcessLogId) {
		// Global remove by exact id. No activity check is made here, unlike the methods around it.
		remove(Entry.LOGS, pmProcessLogId);
	}

	/**
	 * Usuwa inaktywne kontenery logów o identyfikatorach poprzedzonych wskazanym sessionId. Aktywnych
	 * kontenerów logów nie usuwa.
	 */
	public static void removeLogContainers(String pmSessionId) {
		LogContainer lvLogContainer = null;
		String lvKey = null;
		Set<?> lvSet = getKeys(Entry.LOGS);
		if (lvSet != null) {
			Iterator<?> lvIterator = lvSet.iterator();
			while (lvIterator.hasNext()) {
				lvKey = (String) lvIterator.next();
				// Session membership is a plain prefix test on the log id. For example, key "S1-7"
				// matches session "S1".
				if (lvKey.startsWith(pmSessionId)) {
					lvLogContainer = (LogContainer) get(Entry.LOGS, lvKey);
					if (lvLogContainer.isInactive()) {
						remove(Entry.LOGS, lvKey);
					}
				}
			}
		}
	}

	/**
	 * helpery do list tymczasowych
	 */
	public static void setTempListObject(String pmTempListId, String pmObjectId) {
		// Gets the temp list's item set or creates it. A new set holds the first object id before
		// it is put into the cache. Any exception is logged and swallowed.
		try {
			TempListObjectItems lvObjectItems = (TempListObjectItems) get(Entry.TEMPLISTS, pmTempListId);
			if (lvObjectItems == null) {
				lvObjectItems = new TempListObjectItems();
				lvObjectItems.add(pmObjectId);
				put(Entry.TEMPLISTS, pmTempListId, lvObjectItems);
			} else {
				lvObjectItems.add(pmObjectId);
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}

	/**
	 * Returns true only when removing the object left the list empty and the list was dropped from
	 * the cache. It returns false when the list is missing, still has items, or an error occurs.
	 */
	public static boolean removeTempListObject(String pmTempListId, String pmObjectId) {
		try {
			TempListObjectItems lvObjectItems = (TempListObjectItems) get(Entry.TEMPLISTS, pmTempListId);
			if (lvObjectItems == null) {
				return false;
			}
			lvObjectItems.remove(pmObjectId);
			if (!lvObjectItems.isEmpty()) {
				return false;
			}
			remove(Entry.TEMPLISTS, pmTempListId);
			return true;
		} catch (Exception e) {
			Log.error(e);
			return false;
		}
	}

	public static boolean containsTempListObject(String pmTempListId) {
		try {
			TempListObjectItems lvObjectItems = (TempListObjectItems) get(Entry.TEMPLISTS, pmTempListId);
			// True only for a list that exists and still holds at least one object id.
			return (lvObjectItems != null && lvObjectItems.isEmpty() == false);
		} catch (Exception e) {
			Log.error(e);
			return false;
		}
	}

	/**
	 * Extracts a two-level archive. Each directory entry of the outer file is created under the
	 * temp dir. Each file entry is read as a nested jar, and that jar's files are written under
	 * the same temp dir. Returns the written files. Any exception clears the list, so callers then
	 * load nothing from the archive.
	 */
	private static FileList unpackFiles(File pmAppFile, File pmTemporaryDir) {
		FileList lvFiles = new FileList();
		JarFile lvEarFile = null;
		try {
			// Clears any earlier extraction so the directory and the returned list reflect only
			// this archive.
			Files.deleteDirectory(pmTemporaryDir);
			lvEarFile = new JarFile(pmAppFile);
			Enumeration<JarEntry> lvEarEntries = lvEarFile.entries();
			while (lvEarEntries.hasMoreElements()) {
				JarEntry lvEarEntry = lvEarEntries.nextElement();
				if (lvEarEntry.isDirectory()) {
					Files.createDirs(pmTemporaryDir, lvEarEntry.getName());
				} else {
					JarInputStream lvJarInputStream = new JarInputStream(lvEarFile.getInputStream(lvEarEntry));
					JarEntry lvFileEntry = lvJarInputStream.getNextJarEntry();
					while (lvFileEntry != null) {
						if (lvFileEntry.isDirectory()) {
							Files.createDirs(pmTemporaryDir, lvFileEntry.getName());
						} else {
							// Entry names of all nested archives resolve against one temp dir, so
							// equal names from different inner archives target the same file.
							File lvFile = new File(pmTemporaryDir, lvFileEntry.getName());
							Files.writeStream(lvJarInputStream, lvFile);
							lvFiles.add(lvFile);
						}
						lvFileEntry = lvJarInputStream.getNextJarEntry();
					}
					lvJarInputStream.close();
				}
			}
		} catch (Exception e) {
			lvFiles.clear();
			Log.error(e);
		} finally {
			try {
				if (lvEarFile != null) {
					lvEarFile.close();
				}
			} catch (IOException e) {
				Log.error(e);
			}
		}
		return lvFiles;
	}

	/**
	 * Checks that the source and temp names are set, that the source file exists, and that the
	 * temp dir exists or can be created. It then loads sequences, datasets, models and reports in
	 * that order. Each failed check logs a message and returns without loading anything.
	 */
	public static void loadFiles(AppData pmAppData) {

		if (Strings.isEmpty(pmAppData.getAppFileName())) {
			Log.error("Application source file name not specified.");
			return;
		}
		if (Strings.isEmpty(pmAppData.getTemporaryDirName())) {
			Log.error("Application temporary dir name not specified.");
			return;
		}

		File lvAppFile = pmAppData.getAppFile();
		if (lvAppFile.exists() == false) {
			Log.error("Application source file does not exist.");
			return;
		}

		// Gives each system/app pair its own extraction directory: <tempDir>/<system>/<app>.
		File lvTemporaryDir = new File(pmAppData.getTemporaryDir(), pmAppData.getSystemName() + "/"
				+ pmAppData.getAppName());
		if (lvTemporaryDir.exists() == false) {
			if (lvTemporaryDir.mkdirs() == false) {
				Log.console("Application temporary dir does not exist, creation failed.");
				return;
			}
		}

		// An unpack failure yields an empty list. The four loaders then find no files, and
		// loadFiles returns normally.
		FileList lvFiles = unpackFiles(lvAppFile, lvTemporaryDir);
		File lvSchemaFile = pmAppData.getSchemaFile();

		/**
		 * wczytywanie wszystkich sekwencji
		 */
		loadSequences(pmAppData.getSystemName(), pmAppData.getAppName(), lvFiles, lvSchemaFile);

		/**
		 * wczytywanie wszystkich datasetów
		 */
		loadDatasets(pmAppData.getSystemName(), pmAppData, lvFiles, lvSchemaFile);

		/**
		 * wczytywanie wszystkich modeli
		 */
		loadModels(pmAppData.getSystemName(), pmAppData.getAppName(), lvFiles, lvSchemaFile);

		/**
		 * wczytywanie wszystkich raportów
		 */
		loadReports(pmAppData.getSystemName(), pmAppData.getAppName(), lvFiles, lvSchemaFile);
	}

	/**
	 * Reads each extracted file whose absolute path ends in ".sqx" and hands its text to
	 * loadSequence. Unreadable files (null buffer) are skipped.
	 */
	private static void loadSequences(String pmSystemName, String pmAppName, FileList pmFiles, File pmSchemaFile) {
		StringBuilder lvBuffer = null;
		for (File lvFile : pmFiles) {
			if (lvFile.getAbsolutePath().matches(Entry.SEQUENCES.getFileMask())) {
				Log.console(lvFile.getAbsolutePath());
				lvBuffer = Files.readXmlFile(lvFile);
				if (lvBuffer != null) {
					loadSequence(pmSystemName, pmAppName, lvBuffer);
				}
			}
		}
	}

	/**
	 * One parsed file may define several sequences, and each is stored under its own name. A
	 * failed parse stores nothing.
	 */
	private static void loadSequence(String pmSystemName, String pmAppName, StringBuilder pmBuffer) {
		SequenceParser lvSequenceParser = new SequenceParser();
		if (lvSequenceParser.parse(pmBuffer) == true) {
			for (Sequence lvSequence : lvSequenceParser.getSequences()) {
				setSequence(pmSystemName, pmAppName, lvSequence);
			}
		}
	}

	/**
	 * Same scan for ".dsx" files. The whole AppData is passed so the dataset parser receives it.
	 */
	private static void loadDatasets(String pmSystemName, AppData pmAppData, FileList pmFiles, File pmSchemaFile) {
		StringBuilder lvBuffer = null;
		for (File lvFile : pmFiles) {
			if (lvFile.getAbsolutePath().matches(Entry.DATASETS.getFileMask())) {
				Log.console(lvFile.getAbsolutePath());
				lvBuffer = Files.readXmlFile(lvFile);
				if (lvBuffer != null) {
					loadDataset(pmSystemName, pmAppData, lvBuffer);
				}
			}
		}
	}

	private static void loadDataset(String pmSystemName, AppData pmAppData, StringBuilder pmBuffer) {
		// The parser is constructed with the application's data. A successful parse stores the
		// factory under the app name taken from pmAppData.
		DatasetFactoryParser lvDatasetFactoryParser = new DatasetFactoryParser(pmAppData);
		if (lvDatasetFactoryParser.parse(pmBuffer) == true) {
			setDatasetFactory(pmSystemName, pmAppData.getAppName(), lvDatasetFactoryParser.getDatasetFactory());
		}
	}

	/**
	 * Same scan for ".mdx" files.
	 */
	private static void loadModels(String pmSystemName, String pmAppName, FileList pmFiles, File pmSchemaFile) {
		StringBuilder lvBuffer = null;
		for (File lvFile : pmFiles) {
			if (lvFile.getAbsolutePath().matches(Entry.MODELS.getFileMask())) {
				Log.console(lvFile.getAbsolutePath());
				lvBuffer = Files.readXmlFile(lvFile);
				if (lvBuffer != null) {
					loadModel(pmSystemName, pmAppName, lvBuffer);
				}
			}
		}
	}

	/**
	 * ModelInfoParser supplies only the model name. The same buffer is then parsed in full by
	 * ModelParser inside setModel.
	 */
	private static void loadModel(String pmSystemName, String pmAppName, StringBuilder pmBuffer) {
		ModelInfoParser lvModelInfoParser = new ModelInfoParser();
		if (lvModelInfoParser.parse(pmBuffer) == true) {
			setModel(pmSystemName, pmAppName, lvModelInfoParser.getModelName(), pmBuffer);
		}
	}

	/**
	 * Same scan for ".rpx" files.
	 */
	private static void loadReports(String pmSystemName, String pmAppName, FileList pmFiles, File pmSchemaFile) {
		StringBuilder lvBuffer = null;
		for (File lvFile : pmFiles) {
			if (lvFile.getAbsolutePath().matches(Entry.REPORTS.getFileMask())) {
				Log.console(lvFile.getAbsolutePath());
				lvBuffer = Files.readXmlFile(lvFile);
				if (lvBuffer != null) {
					loadReport(pmSystemName, pmAppName, lvBuffer);
				}
			}
		}
	}

	private static void loadReport(String pmSystemName, String pmAppName, StringBuilder pmBuffer) {
		ReportInfoParser lvReportInfoParser = new ReportInfoParser();
		// The report name comes from the info parser, and the unparsed buffer is what gets stored.
		if (lvReportInfoParser.parse(pmBuffer) == true) {
			setReport(pmSystemName, pmAppName, lvReportInfoParser.getReportName(), pmBuffer);
		}
	}

	/**
	 * Global lookup. A miss is logged at debug level and returns null.
	 */
	private static Object get(Entry pmEntry, String pmKey) {
		Object lvObject = TreeCacheProxy.get(pmEntry.getEntryPath(), pmKey);
		if (lvObject == null) {
			Log.debug(String.format("Object '%s' not found in cache.", pmKey));
		}
		return lvObject;
	}

	/**
	 * Per-application lookup under "/JTC/<system>/<app>/<ENTRY>".
	 */
	private static Object get(String pmSystemName, String pmAppName, Entry pmEntry, String pmKey) {
		Object lvObject = TreeCacheProxy.get(pmEntry.getEntryPath(pmSystemName + "/" + pmAppName), pmKey);
		if (lvObject == null) {
			Log.debug(String.format("Object '%s/%s/%s' not found in cache.", pmSystemName, pmAppName, pmKey));
		}
		return lvObject;
	}

	/**
	 * Keys of a global node. Null, rather than an empty set, signals a missing node, and callers
	 * check for it.
	 */
	private static Set<?> getKeys(Entry pmEntry) {
		Set<?> lvObjectSet = TreeCacheProxy.getKeys(pmEntry.getEntryPath());
		if (lvObjectSet == null) {
			Log.debug(String.format("Keys not found for entry '%s'.", pmEntry.getEntryPath()));
		}
		return lvObjectSet;
	}

	private static void put(Entry pmEntry, String pmKey, Object pmObject) {
		TreeCacheProxy.put(pmEntry.getEntryPath(), pmKey, pmObject);
	}

	/**
	 * The per-application counterpart of the global put. The only remove below works on global
	 * nodes.
	 */
	private static void put(String pmSystemName, String pmAppName, Entry pmEntry, String pmKey, Object pmObject) {
		TreeCacheProxy.put(pmEntry.getEntryPath(pmSystemName + "/" + pmAppName), pmKey, pmObject);
	}

	private static void remove(Entry pmEntry, String pmKey) {
		TreeCacheProxy.remove(pmEntry.getEntryPath(), pmKey);
	}

	/**
	 * Timeout is (ping interval + 1) minutes in milliseconds. For example, a ping interval of 2
	 * gives 180,000 ms, so a session is dropped once it has been idle for more than 210,000 ms,
	 * the 30,000 ms grace included. For each idle session, it removes its action beans, temp
	 * lists, inactive log containers and the session itself. It returns the removed ids.
	 */
	public static ArrayList<String> removeIdleSession() {

		ArrayList<String> lvInactiveSessions = new ArrayList<String>();
		Calendar lvDate = Calendar.getInstance();
		long sessionTimeOut = (JtcConfig.getInstance().getPingInterval() + 1) * 60 * 1000;

		SessionSet lvSessionSet = getAllSessions();

		Iterator<Session> lvSessionItr = lvSessionSet.iterator();
		while (lvSessionItr.hasNext()) {
			Session s = lvSessionItr.next();

			// Idle time in milliseconds, kept only for the debug message.
			long lvTime = (lvDate.getTime().getTime() - s.getLastAccessTime().getTime());
			if (((lvDate.getTime().getTime() - s.getLastAccessTime().getTime()) - SESSION_KILLER_THREAD_INTERVAL) > sessionTimeOut) {
				Log.debug("Session ID:" + s.getId() + " last access time: " + Long.toString(lvTime) + " ms");

				String lvSessionId = s.getId();
				// Looks the session up again by id from the cache before cleanup.
				Session lvSession = getSession(lvSessionId);
				ActionBeanController.removeAll(lvSession);
				// A temp-list cleanup failure is logged and doesn't stop the log and session
				// removal that follows.
				try {
					TempListService lvTempListService = new TempListService(getAppData(lvSession.getSystemName(),
							lvSession.getApplicationName()));
					lvTempListService.deleteAll(lvSessionId);
				} catch (Exception e) {
					Log.error(e);
				}
				// Only inactive log containers of this session are removed, so a session's running
				// process logs remain after the session is gone.
				Cache.removeLogContainers(lvSessionId);
				Cache.removeSession(lvSessionId);
				Log.debug("Session ID " + lvSessionId + " removed");
				lvInactiveSessions.add(lvSessionId);
			}
		}
		return lvInactiveSessions;
	}

	/**
	 * Throws IOException when the named config isn't cached. Otherwise it adds the parameter to
	 * the cached params first. It then rewrites the XML file named by the "ConfigFileName" param,
	 * so the cache is updated even if the file step fails.
	 */
	public static void setConfigParam(String pmConfigName, String pmParamName, String pmValue) throws IOException {
		ConfigParams<String, String> lvConfigParams = (ConfigParams<String, String>) get(Entry.CONFIG, pmConfigName);
		if (lvConfigParams == null) {
			throw new IOException("Brak konfiguracji:" + pmConfigName);
		}

		// do cache dokladamy zawsze
		lvConfigParams.add(pmParamName, pmValue);
		put(Entry.CONFIG, pmConfigName, lvConfigParams);

		String lvFileName = lvConfigParams.get("ConfigFileName");
		// zapis na dysku
		try {
			DocumentBuilderFactory lvFactory = DocumentBuilderFactory.newInstance();
			// Turns off external general and parameter entity resolution while the config file is
			// parsed.
			lvFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			lvFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder lvDocBuilder = lvFactory.newDocumentBuilder();
			Document lvDoc = lvDocBuilder.parse(lvFileName);

			NodeList lvNodeList = lvDoc.getElementsByTagName("attribute");
			Node lvNode = null;
			boolean lvAddParametr = true;
			for (int i = 0; i < lvNodeList.getLength(); i++) {
				lvNode = lvNodeList.item(i);
				// Only <attribute name="Param"> elements hold parameters. Their text has the form
				// "name=value".
				if (lvNode.getAttributes().getNamedItem("name").getNodeValue().equals("Param")) {
					// The parameter name is the text before the first '='. For example,
					// "timeout=30" gives "timeout".
					String lvReadParamName = lvNode.getTextContent().substring(0,
							lvNode.getTextContent().indexOf("="));
					if (pmParamName.equals(lvReadParamName)) {
						// Only the first matching element is rewritten, because of the break that
						// follows.
						lvNode.setTextContent(pmParamName + "=" + pmValue);
						lvAddParametr = false;
						break;
					}
				}
			}

			if (lvAddParametr) {
				// When no Param element matched, a new one is appended to the first <mbean>
				// element of the document.
				Node lvRoot = lvDoc.getElementsByTagName("mbean").item(0);
				Element lvAttribute = lvDoc.createElement("attribute");
				lvAttribute.setAttribute("name", "Param");
				lvAttribute.setTextContent(pmParamName + "=" + pmValue);
				lvRoot.appendChild(lvAttribute);
			}

			// Zapisywanie pliku
			TransformerFactory lvTransformerFactory = TransformerFactory.newInstance();
			Transformer lvTransformer = lvTransformerFactory.newTransformer();
			StringWriter lvStringWriter = new StringWriter();
			StreamResult lvStreamResult = new StreamResult(lvStringWriter);
			DOMSource lvSource = new DOMSource(lvDoc);
			// The document is serialised to a string first, and only then written to the same file
			// name, overwriting the file.
			lvTransformer.transform(lvSource, lvStreamResult);
			String lvXmlString = lvStringWriter.toString();
			UTF8OutputStreamWriter lvOutputWriter = new UTF8OutputStreamWriter(new FileOutputStream(lvFileName));
			lvOutputWriter.write(lvXmlString);
			lvOutputWriter.close();
		} catch (ParserConfigurationException e) {
			// Parser and transformer errors are printed and not rethrown. IOExceptions from
			// parsing or writing propagate to the caller through the declared throws.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

}
