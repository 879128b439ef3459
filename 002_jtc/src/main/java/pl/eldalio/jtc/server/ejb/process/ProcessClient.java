/*
 * Starts a named process by sending a JMS ObjectMessage to a queue. Callers set the system,
 * application and process names and the other fields, then call startReport. startReport builds
 * the queue name and sendMessage does the send, with a HashMap body filled by fillData. afterSend
 * records the sent message for getLastMessageSend, and subclasses may override fillData and
 * afterSend.
 */
package pl.eldalio.jtc.server.ejb.process;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ProcessClient
{
	private final String PREFIX_QUEUE_NAME = "queue/jtc/queue";
	
	private ObjectMessage mLastMessageSend;
	
	private int mIdRaportu;
	private String mNazwaProcesu;
	private Integer mIdUzytkownika;
	private String mWeParametry;		
	private String mNazwaAplikacji;
	private String mNazwaSystemu;
	private String mLogin;
	
	/**
	 * Subclasses can override this to add entries; the value under ID_PROCESU comes from
	 * getIdRaportu.
	 */
	protected void fillData(HashMap<String, Object> pmMap)
	{
		pmMap.put("SYSTEM_NAME", getNazwaSystemu());
		pmMap.put("APP_NAME", getNazwaAplikacji());
		pmMap.put("LOGIN", getLogin());
		pmMap.put("ID_UZYTKOWNIKA", getIdUzytkownika());
		pmMap.put("NAZWA_PROCESU", getNazwaProcesu());
		pmMap.put("ID_PROCESU",getIdRaportu());
		pmMap.put("WE_PARAMETRY", getWeParametry());
	}

	/**
	 * Runs only after a successful send.
	 */
	protected void afterSend(ObjectMessage pmMessage) throws JMSException
	{
		mLastMessageSend = pmMessage;
	}

	protected void startReport() throws NamingException, JMSException
	{
		// For example, system "S", application "A" and process "P" give "queue/jtc/queue/S/A/P".
		String lvQueueName = PREFIX_QUEUE_NAME+"/"+getNazwaSystemu()+"/"+getNazwaAplikacji()	+"/"+getNazwaProcesu();
		sendMessage(lvQueueName);
	}

	/**
	 * The InitialContext is built from the JVM system properties. The session is non-transacted
	 * with AUTO_ACKNOWLEDGE, so the send is not part of any transaction. Naming and send failures
	 * propagate to the caller.
	 */
	protected void sendMessage(String pmJNDIQueueName) throws NamingException,JMSException 
	{
		QueueConnectionFactory lvQueueConnectionFactory = null;
		QueueConnection lvQueueConnection = null;
		QueueSession lvQueueSession = null;
		Queue lvQueue = null;
		QueueSender lvQueueSender = null;
		ObjectMessage lvMessage = null;
			try
			{
				Context lvContext = new InitialContext(System.getProperties());
	
				lvQueueConnectionFactory = (QueueConnectionFactory) lvContext.lookup("ConnectionFactory");
				lvQueueConnection = lvQueueConnectionFactory.createQueueConnection();
				lvQueueSession = lvQueueConnection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
	
				lvQueue = (Queue) lvContext.lookup(pmJNDIQueueName);
	
				lvQueueSender = lvQueueSession.createSender(lvQueue);
	
				lvMessage = lvQueueSession.createObjectMessage();
	
				HashMap<String, Object> lvMap = new HashMap<String, Object>();
				fillData(lvMap);
				lvMessage.setObject(lvMap);
	
				lvQueueSender.send(lvMessage);
				afterSend(lvMessage);
			}
			finally
			{ 
	            if (lvQueueConnection != null)  
	            	lvQueueConnection.stop();
	            
	            if (lvQueueSession != null)
					try
					{
						lvQueueSession.close();
					}
					catch (JMSException e)
					{
						e.printStackTrace();
					}
	            
	            if (lvQueueConnection != null)
					try
					{
						lvQueueConnection.close();
					}
					catch (JMSException e)
					{
						e.printStackTrace();
					}
	        }
	}

	protected ObjectMessage getLastMessageSend()
	{
		return mLastMessageSend;
	}

	protected int getIdRaportu()
	{
		return mIdRaportu;
	}

	protected void setIdRaportu(int pmIdRaportu)
	{
		mIdRaportu = pmIdRaportu;
	}

	protected String getNazwaProcesu()
	{
		return mNazwaProcesu;
	}

	protected void setNazwaProcesu(String pmNazwaProcesu)
	{
		mNazwaProcesu = pmNazwaProcesu;
	}

	protected Integer getIdUzytkownika()
	{
		return mIdUzytkownika;
	}

	protected void setIdUzytkownika(Integer pmIdUzytkownika)
	{
		mIdUzytkownika = pmIdUzytkownika;
	}

	protected String getWeParametry()
	{
		return mWeParametry;
	}

	protected void setWeParametry(String pmWeParametry)
	{
		mWeParametry = pmWeParametry;
	}

	public String getNazwaAplikacji() {
		return mNazwaAplikacji;
	}

	public void setNazwaAplikacji(String pmNazwaAplikacji) {
		mNazwaAplikacji = pmNazwaAplikacji;
	}

	public String getNazwaSystemu() {
		return mNazwaSystemu;
	}

	public void setNazwaSystemu(String pmNazwaSystemu) {
		mNazwaSystemu = pmNazwaSystemu;
	}

	public String getLogin() 
	{
		return mLogin;
	}

	public void setLogin(String pmLogin) 
	{
		mLogin = pmLogin;
	}
}
