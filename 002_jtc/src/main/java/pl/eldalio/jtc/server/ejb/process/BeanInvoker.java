/*
 * Receives messages and runs a process implementation bean for each one: it reads the HashMap
 * carried by an ObjectMessage, builds a JNDI name from the map's system, application and
 * process-name entries, creates the local bean and calls go with this instance's worker id, the
 * JMS message id and the map. A static instance count and per-instance worker id exist for debug
 * logging and the go call. Any exception while handling a message is printed, and onMessage
 * returns normally.
 */
package pl.eldalio.jtc.server.ejb.process;

import java.util.Date;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.process.interfaces.ProcessImplementationLocal;
import pl.eldalio.jtc.server.ejb.process.interfaces.ProcessImplementationLocalHome;

public class BeanInvoker implements MessageDrivenBean, MessageListener {

	private static final long serialVersionUID = 6015914079027879729L;
	public static final String SYSTEM_NAME = "SYSTEM_NAME";
	public static final String APP_NAME = "APP_NAME";
	public static final String LOGIN = "LOGIN";
	public static final String USER_ID = "USER_ID";
	public static final String CLIENT_DATA_PARAMS = "CLIENT_DATA_PARAMS";
	public static final String PROCESS_ID = "PROCESS_ID";
	public static final String PROCESS_LOG_ID = "PROCESS_LOG_ID";
	public static final String PROCESS_NAME = "PROCESS_NAME";
	public static final String PROCESS_IN_PARAMS = "PROCESS_IN_PARAMS";
	public static final String PROCESS_TEMP_LIST_NAME = "PROCESS_TEMP_LIST_NAME";
	public static final String PROCESS_TEMP_LIST_TABLE_ID = "PROCESS_TEMP_LIST_TABLE_ID";
	public static final String PROCESS_TEMP_LIST_ID = "PROCESS_TEMP_LIST_ID";

	/**
	 * Incremented in ejbCreate and decremented in ejbRemove; static, so shared by every instance
	 * loaded by the same class loader, and used only in log text.
	 */
	protected static int mInstanceCount = 0;
	/**
	 * ejbCreate appends the creation time in milliseconds to this prefix, and the result is passed
	 * to go as the worker identifier.
	 */
	protected String mWorkerId = "MDB_";
	private MessageDrivenContext mMessageContext = null;

	@Override
	public void setMessageDrivenContext(MessageDrivenContext ctx) throws EJBException {
		mMessageContext = ctx;
	}

	public void ejbCreate() {
		mInstanceCount++;
		mWorkerId += String.valueOf((new Date()).getTime());
		Log.debug("Tworze BeanInvoker: " + mWorkerId);
	}

	@Override
	public void ejbRemove() {
		mMessageContext = null;
		mInstanceCount--;
		Log.debug("Kasuje BeanInvoker: " + mWorkerId);
	}

	@Override
	public void onMessage(Message pmMessage) {
		TopicConnection lvTopicConnection = null;
		TopicSession lvTopicSession = null;
		try {
			Log.debug("<<<< Trwa przetwarzanie w " + mWorkerId + " , ktorych jest lacznie " + mInstanceCount + ". wiadomosci: " + pmMessage.getJMSMessageID());
			invokeMethod((ObjectMessage) pmMessage);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (lvTopicConnection != null) {
				try {
					lvTopicConnection.stop();
				} catch (JMSException jmse) {
					jmse.printStackTrace();
				}
			}
			if (lvTopicSession != null) {
				try {
					lvTopicSession.close();
				} catch (JMSException jmse) {
					jmse.printStackTrace();
				}
			}
			if (lvTopicConnection != null) {
				try {
					lvTopicConnection.close();
				} catch (JMSException jmse) {
					jmse.printStackTrace();
				}
			}
		}
	}

	/**
	 * With SYSTEM_NAME "S", APP_NAME "A" and PROCESS_NAME "P" the name is "ejbLocal/jtc/S/A/P"; a
	 * missing entry appears as the text "null" through string concatenation, so the lookup fails.
	 */
	private HashMap<String, Object> invokeMethod(ObjectMessage pmSourceMessage) throws NamingException, CreateException,
			EJBException, JMSException {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> lvData = (HashMap<String, Object>) pmSourceMessage.getObject();

		String lvJNDIName = "ejbLocal/jtc/" + lvData.get(SYSTEM_NAME) + "/" + lvData.get(APP_NAME) + "/" + lvData.get(PROCESS_NAME);

		ProcessImplementationLocalHome lvProcessImplementationLocalHome = (ProcessImplementationLocalHome) (new InitialContext()).lookup(lvJNDIName);

		ProcessImplementationLocal lvProcessImplementationLocal = lvProcessImplementationLocalHome.create();

		@SuppressWarnings("unchecked")
		HashMap<String, Object> lvResponse = lvProcessImplementationLocal.go(mWorkerId, pmSourceMessage.getJMSMessageID(),
				(HashMap<String, Object>) pmSourceMessage.getObject());

		return lvResponse;
	}
}
