/*
 * Creates, replaces, re-parameterises, deletes and manually fires Quartz jobs that run ProcessJob,
 * one job per trigger, with both placed in a group named after the system name. addTrigger and
 * updateTrigger get a fresh trigger name from the ProcessState bean and turn the requested
 * TriggerMode into a CronTrigger or SimpleTrigger. They store the mode, description and start date
 * in the trigger's data map and pair it with a JobDetail named JOB_NAME_PREFIX plus the trigger
 * name, which carries the caller's identity and input parameters. fireTrigger records a
 * MANUAL_FIRE_DATE that a later updateTrigger reads back, and setSession should come before add or
 * update because that session goes to the bean issuing names.
 */
package pl.eldalio.jtc.server.ejb.process;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.ejb.CreateException;
import javax.naming.InitialContext;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.exceptions.server.ProcessException;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ServerLog;
import pl.eldalio.jtc.server.ejb.process.interfaces.ProcessStateLocal;

public class TriggerManager
{
	
	/**
	 * Keys for trigger and job data maps; the PREV_TRIGGER_* entries link a trigger built by
	 * updateTrigger to the one it replaced, and MANUAL_FIRE_DATE is written by fireTrigger.
	 */
	public static final String MANUAL_FIRE_DATE = "MANUAL_FIRE_DATE";
	public static final String PREV_TRIGGER_NEXT_FIRE_TIME = "PREV_TRIGGER_NEXT_FIRE_TIME" ; 
	public static final String PREV_TRIGGER_PREV_FIRE_TIME = "PREV_TRIGGER_PREV_FIRE_TIME" ;
	public static final String PREV_TRIGGER_MODE = "PREV_TRIGGER_MODE";
	public static final String PREV_TRIGGER_NAME = "PREV_TRIGGER_NAME";
	public static final String START_DATE = "START_DATE";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String MODE_LABEL = "MODE_LABEL";
	public static final String MODE_VALUE = "MODE_VALUE";
	public static final String MODE_IS_SYSTEM = "MODE_IS_SYSTEM";
	public static final String MODE = "MODE";
	public static final String IN_PARAMETERS = "IN_PARAMETERS";
	public static final String PROCESS_NAME = "PROCESS_NAME";
	public static final String CLIENT_DATA_PARAMS = "CLIENT_DATA_PARAMS";
	public static final String LOGIN = "LOGIN";
	public static final String USER_ID = "USER_ID";
	public static final String APP_NAME = "APP_NAME";
	public static final String SYSTEM_NAME = "SYSTEM_NAME";
	
	/**
	 * Job names are this prefix plus the trigger name, which is how updateJobDataMap finds a job
	 * from the trigger name alone.
	 */
	private final String JOB_NAME_PREFIX = "JOB_FOR_";
	/**
	 * Created on the first bean lookup and reused for every later one.
	 */
	private InitialContext mContext;
	private Session mSession = null;
	private ServerLog mLogger = new ServerLog();


	/**
	 * Schedules a new job and returns the generated trigger name that later update, fire and
	 * delete calls need; any failure, including an unknown mode, is logged and rethrown as
	 * ProcessException.
	 */
	public String addTrigger(String pmSystemName, String pmAppName, String pmLogin, Integer pmUserId, String pmClientDataParams, String pmProcessName, String pmMode, Integer pmModeValue, String pmProcessDescription, Date pmStart, Boolean pmSystemFlag, HashList<String, Object> pmProcessParamIn ) throws ProcessException
	{
		try
		{
			String lvNewTriggerName = getNewTriggerName( pmSystemName , pmAppName);			
			Log.debug( "Zostaje utworzony nowy trigger: " + lvNewTriggerName );
			Trigger lvTrigger = null;
			
			Log.debug( "Zostaje pobrany scheduler." );
			Scheduler lvScheduler = StdSchedulerFactory.getDefaultScheduler();
			
			Calendar lvStartCalendar = GregorianCalendar.getInstance();
			lvStartCalendar.setTime(pmStart);
								
			// Yields the shared constant for the mode, or null for an unrecognised string;
			// setModeValue stores the value on that shared instance, which getLabel reads below.
			TriggerMode lvTriggerMode = TriggerMode.getTriggerMode(pmMode);
			if( lvTriggerMode != null )
				lvTriggerMode.setModeValue(pmModeValue);
			Log.debug( "Utworzony zostal TriggerMode: " + (lvTriggerMode != null ? lvTriggerMode.getLabel() : null) );
			
			// A null mode enters this branch only to reach the final else and throw, so after the
			// if/else lvTriggerMode is never null.
			if( lvTriggerMode == null || TriggerMode.UNRESTRICTED_DAYS == lvTriggerMode || TriggerMode.UNRESTRICTED_DAYS_ONE_SHOT == lvTriggerMode )
			{		
				
				if( TriggerMode.UNRESTRICTED_DAYS == lvTriggerMode )
				{
					SimpleTrigger lvSimpleTrigger = new SimpleTrigger(lvNewTriggerName, pmSystemName);
					lvSimpleTrigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT);
					// Interval in milliseconds: a value of 7 gives 7 × 86,400,000 = 604,800,000
					// ms; the first multiplications are done in int before the long literal widens
					// the result.
					lvSimpleTrigger.setRepeatInterval( pmModeValue.intValue()*24*60*60*1000L );
					lvSimpleTrigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
					lvTrigger = lvSimpleTrigger;
				}
				else if( TriggerMode.UNRESTRICTED_DAYS_ONE_SHOT == lvTriggerMode )
				{
					// No repeat count is set, so Quartz's default of zero repeats applies and the
					// trigger fires once at its start time.
					SimpleTrigger lvSimpleTrigger = new SimpleTrigger(lvNewTriggerName, pmSystemName);
					lvSimpleTrigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT);
					lvTrigger = lvSimpleTrigger;
				}
				else
				{
					throw new Exception( "Dla wskazanego trybu nie udalo się dobrać triggera" );
				}
				
			}
			else 
			{
				CronTrigger lvCronTrigger = new CronTrigger(lvNewTriggerName, pmSystemName);
				// Missed cron firings are skipped rather than run late.
				lvCronTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
				// The cron pattern comes from pmStart, so its day and time of day are kept even
				// when the start time below is moved forward to now.
				lvCronTrigger.setCronExpression(lvTriggerMode.getCronExpression(pmStart));
				lvTrigger = lvCronTrigger;
			}
			
			lvTrigger.getJobDataMap().put(MODE, lvTriggerMode.toString());
			lvTrigger.getJobDataMap().put(MODE_VALUE, String.valueOf(pmModeValue) );
			// The system flag is stored as "T" or "N", not as a boolean.
			lvTrigger.getJobDataMap().put(MODE_IS_SYSTEM, (pmSystemFlag.booleanValue() ? "T" : "N") );
			lvTrigger.getJobDataMap().put(MODE_LABEL, lvTriggerMode.getLabel());
			lvTrigger.getJobDataMap().put(DESCRIPTION, pmProcessDescription );
			lvTrigger.getJobDataMap().put( START_DATE , pmStart);
			
						
			Date lvNow = new Date();
			// A start date already in the past is clamped to the current time.
			if( pmStart.before( lvNow  ))
			{
				lvTrigger.setStartTime(lvNow);
			}
			else
			{
				lvTrigger.setStartTime(pmStart);
			}
			
			
			String lvJobName = JOB_NAME_PREFIX + lvNewTriggerName;
			JobDetail lvNewJobDetail = getNewJobDetail(lvScheduler, lvJobName, pmSystemName, pmAppName, pmLogin, pmUserId, pmClientDataParams, pmProcessName);
			// A null parameter list becomes an empty HashList, so IN_PARAMETERS is always present
			// in the job's data map.
			lvNewJobDetail.getJobDataMap().put(IN_PARAMETERS, (pmProcessParamIn != null ? pmProcessParamIn : new HashList<String, Object>()));
			
			lvScheduler.scheduleJob(lvNewJobDetail, lvTrigger);
			
			return lvNewTriggerName;
		}
		catch (Exception e)
		{
			mLogger.error("Problemy podczas dodawania triggera", e);
			throw new ProcessException(e);
		}
	}



	/**
	 * Replaces the job behind pmPrevTriggerName with a new job and trigger under a freshly issued
	 * name, keeps the old job's IN_PARAMETERS, records the old trigger's name, mode and fire
	 * times, and returns the new name.
	 */
	public String updateTrigger(String pmSystemName, String pmAppName, String pmLogin, Integer pmUserId, String pmClientDataParams, String pmProcesName, String pmMode, Integer pmModeValue, String pmProcessDescription, Date pmStart, String pmPrevTriggerName, Boolean pmSystemFlag ) throws ProcessException
	{
		try {
			Scheduler lvScheduler = StdSchedulerFactory.getDefaultScheduler();
			String lvNewTriggerName = getNewTriggerName( pmSystemName , pmAppName);
			// Both lookups expect the old trigger in group pmSystemName; if it is absent, the null
			// result fails on the next line and ends as ProcessException.
			Trigger lvOldTrigger = lvScheduler.getTrigger( pmPrevTriggerName, pmSystemName );	
			JobDetail lvOldJob = lvScheduler.getJobDetail(lvOldTrigger.getJobName(), lvOldTrigger.getJobGroup() );
			
			Date lvPreviousFireTime = null;
			// The last run comes from the old trigger, or, if it never fired, from the value it
			// inherited when it replaced an earlier trigger, so this history survives a chain of
			// updates.
			if(lvOldTrigger.getPreviousFireTime() != null)
			{
				lvPreviousFireTime = lvOldTrigger.getPreviousFireTime();
			}
			else if(lvOldTrigger.getJobDataMap().get(PREV_TRIGGER_PREV_FIRE_TIME) != null)
			{
				lvPreviousFireTime = (Date) lvOldTrigger.getJobDataMap().get(PREV_TRIGGER_PREV_FIRE_TIME);
			}
			
			//datą bazową nowego triggera jest data [start] z formularza, chyba że jest ona wcześniejsza
			//niż POPRZEDNI FIRE_TIME starego triggera - wtedy bazą staje się ten FIRE_TIME
			Date lvBaseDate = pmStart;
			// Example: a form start on day 1 with a previous firing on day 10 makes day 10 the
			// base, so the new schedule begins no earlier than the last run.
			if(lvPreviousFireTime != null && pmStart.before(lvPreviousFireTime))
			{
				lvBaseDate = lvPreviousFireTime;
			}
			
			//jeżeli użytkownik uruchomił trigger ręcznie to powinien istnieć Parametr w JobDataMap( "MANUAL_FIRE_DATE", now ()), 
			//jeżeli go nie ma oznacza, że trigger nie był wywoływany ręcznie.
			Date lvPrevManualFireTime = (Date) lvOldTrigger.getJobDataMap().get(MANUAL_FIRE_DATE);
			// This merge happens after lvBaseDate is fixed, so a manual run changes only the
			// PREV_TRIGGER_PREV_FIRE_TIME recorded on the new trigger, not its start; the later of
			// the manual and scheduled times wins.
			if(lvPrevManualFireTime != null && lvPreviousFireTime != null)
			{
				if(lvPrevManualFireTime.after(lvPreviousFireTime))
				{
					lvPreviousFireTime = lvPrevManualFireTime;
				}
			}
			else if(lvPrevManualFireTime != null)
			{
				lvPreviousFireTime = lvPrevManualFireTime;
			}
			
			TriggerMode lvTriggerMode = TriggerMode.getTriggerMode(pmMode);
			if( lvTriggerMode != null )
				lvTriggerMode.setModeValue(pmModeValue);
			
			Trigger lvTrigger = null; 
			// Same trigger choice as in addTrigger, except that the cron pattern is built from the
			// base date and a null mode falls through to the final else.
			if(lvTriggerMode != null && TriggerMode.UNRESTRICTED_DAYS != lvTriggerMode && TriggerMode.UNRESTRICTED_DAYS_ONE_SHOT != lvTriggerMode)
			{
				CronTrigger lvCronTrigger = new CronTrigger(lvNewTriggerName, pmSystemName);
				lvCronTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
				lvCronTrigger.setCronExpression(lvTriggerMode.getCronExpression(lvBaseDate));
				lvTrigger = lvCronTrigger;
			}
			else if( TriggerMode.UNRESTRICTED_DAYS == lvTriggerMode )
			{
				SimpleTrigger lvSimpleTrigger = new SimpleTrigger(lvNewTriggerName, pmSystemName);
				lvSimpleTrigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT);
				lvSimpleTrigger.setRepeatInterval( pmModeValue.intValue()*24*60*60*1000L );
				lvSimpleTrigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
				lvTrigger = lvSimpleTrigger;
			}
			else if( TriggerMode.UNRESTRICTED_DAYS_ONE_SHOT == lvTriggerMode )
			{
				SimpleTrigger lvSimpleTrigger = new SimpleTrigger(lvNewTriggerName, pmSystemName);
				lvSimpleTrigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT);
				lvTrigger = lvSimpleTrigger;
			}
			else
			{
				throw new Exception( "Dla wskazanego trybu nie udalo się dobrać triggera" );
			}
			
			lvTrigger.getJobDataMap().put( MODE , lvTriggerMode.toString());
			lvTrigger.getJobDataMap().put( MODE_VALUE , String.valueOf(pmModeValue) );
			lvTrigger.getJobDataMap().put( MODE_IS_SYSTEM , (pmSystemFlag.booleanValue() ? "T" : "N") );
			lvTrigger.getJobDataMap().put( MODE_LABEL , lvTriggerMode.getLabel());
			lvTrigger.getJobDataMap().put( DESCRIPTION , pmProcessDescription );
			lvTrigger.getJobDataMap().put( PREV_TRIGGER_NAME , lvOldTrigger.getName() );
			lvTrigger.getJobDataMap().put( PREV_TRIGGER_MODE , lvOldTrigger.getJobDataMap().getString(MODE));
			// The next updateTrigger reads this value back as the inherited previous fire time.
			lvTrigger.getJobDataMap().put( PREV_TRIGGER_PREV_FIRE_TIME , lvPreviousFireTime);
			lvTrigger.getJobDataMap().put( PREV_TRIGGER_NEXT_FIRE_TIME , lvOldTrigger.getNextFireTime());
			lvTrigger.getJobDataMap().put( START_DATE , pmStart );
			
			Date lvNow = new Date();
			// The new trigger starts at the base date if that is still ahead, otherwise now.
			if( lvNow.before( lvBaseDate ))
			{
				lvTrigger.setStartTime(lvBaseDate);
			}
			else
			{
				lvTrigger.setStartTime(lvNow);
			}
			String lvJobName = JOB_NAME_PREFIX + lvNewTriggerName;
			JobDetail lvNewJobDetail = getNewJobDetail(lvScheduler, lvJobName, pmSystemName, pmAppName, pmLogin, pmUserId, pmClientDataParams, pmProcesName);
			// Input parameters are copied from the old job rather than supplied by the caller;
			// updateJobDataMap is the way to change them.
			lvNewJobDetail.getJobDataMap().put(IN_PARAMETERS, lvOldJob.getJobDataMap().get(IN_PARAMETERS));
			
			// Deleting the old job also removes its triggers in Quartz, so the old trigger stops
			// firing; all reads of the old trigger and job are finished before this point.
			lvScheduler.deleteJob(lvOldTrigger.getJobName(), lvOldTrigger.getJobGroup());
			
			lvScheduler.scheduleJob(lvNewJobDetail, lvTrigger);
			
			
			return lvNewTriggerName;
			
		}
		catch (Exception e)
		{
			mLogger.error("Problem podczas modyfikacji triggera", e);
			throw new ProcessException(e);
		}
	}
	
	
	/**
	 * Replaces IN_PARAMETERS on the job belonging to pmTriggerName, located by the name prefix in
	 * group pmSystemName.
	 */
	public void updateJobDataMap(String pmSystemName, String pmAppName, String pmLogin, Integer pmUserId, String pmClientDataParams, String pmTriggerName, HashList<String, Object> pmProcessParamIn) throws ProcessException
	{
		try
		{			
			Scheduler lvScheduler = StdSchedulerFactory.getDefaultScheduler();
			
			String lvJobName = JOB_NAME_PREFIX + pmTriggerName;
			
			JobDetail lvJobDetail = lvScheduler.getJobDetail(lvJobName, pmSystemName);
			lvJobDetail.getJobDataMap().put(IN_PARAMETERS, pmProcessParamIn);
			
			// Adding with replace set writes the modified JobDetail back, so the scheduler's store
			// keeps the new map.
			lvScheduler.addJob(lvJobDetail, true);
			
		}
		catch (Exception e)
		{
			mLogger.error("Problemy podczas modyfikacji parametrów triggera", e);
			throw new ProcessException(e);
		}
	}
	
	/**
	 * Returns Quartz's result of deleting the job and with it the trigger; any failure, including
	 * a missing trigger whose null lookup throws, yields false instead of an exception.
	 */
	public Boolean deleteTrigger(String pmSystemName, String pmTriggerName)
	{
		Boolean lvReturn = new Boolean(false);
		try
		{
			Scheduler lvScheduler = StdSchedulerFactory.getDefaultScheduler();
			Trigger lvTrigger = lvScheduler.getTrigger( pmTriggerName, pmSystemName);
			lvReturn = lvScheduler.deleteJob(lvTrigger.getJobName(), lvTrigger.getJobGroup());
		}
		catch (Exception e)
		{
			mLogger.error("Problem podczas usuwania triggera (prawdopodobnie już nie istnieje)", e);
			lvReturn = new Boolean(false);
		}
		return lvReturn;
	}
	
	/**
	 * Metoda umożliwia manualne uruchomienie triggera
	 * 
	 * */
	public void fireTrigger( String pmSystemName, String pmAppName, String pmClientDataParams, String pmTriggerName) throws ProcessException
	{
		try {
			
			Scheduler lvScheduler = StdSchedulerFactory.getDefaultScheduler();
			Trigger lvTrigger = lvScheduler.getTrigger( pmTriggerName, pmSystemName);
			
			String lvJobName = lvTrigger.getJobName();
			// Jobs made here always use the system name as their group, so it matches the
			// trigger's group.
			JobDetail lvJobDetail = lvScheduler.getJobDetail(lvJobName, pmSystemName);
			// This stamp is the MANUAL_FIRE_DATE that updateTrigger later reads; rescheduling the
			// trigger under its own name writes the changed data map back to the scheduler.
			lvTrigger.getJobDataMap().put( MANUAL_FIRE_DATE , new Date() );
			lvScheduler.rescheduleJob(lvTrigger.getName(), lvTrigger.getGroup(), lvTrigger);
			
			// The job runs directly in the calling thread through executeJob, not through the
			// scheduler, so exceptions it throws end here as ProcessException.
			ProcessJob lvProcessJob = new ProcessJob();
			lvProcessJob.executeJob(lvJobDetail);
			
		}
		catch (Exception e)
		{
			mLogger.error("Problem podczas uruchomienia triggera", e);
			throw new ProcessException(e);
		}
	}
	/**
	 * Metoda odpowiedzialna za stworzenie nowego szczegółu zadania
	 * 
	 * */
	private JobDetail getNewJobDetail(Scheduler pmScheduler, String pmJobName, String pmSystemName, String pmAppName, String pmLogin, Integer pmUserId, String pmClientDataParams, String pmProcessName)
	{
		Log.debug("Ponieważ Job nie istnieje to zostanie utworzony.");
		// The job group equals the system name, the same group as the triggers, and the job class
		// is always ProcessJob.
		JobDetail lvJobDetail = new JobDetail( pmJobName , pmSystemName , ProcessJob.class);
		lvJobDetail.getJobDataMap().put( SYSTEM_NAME , pmSystemName );
		lvJobDetail.getJobDataMap().put( APP_NAME , pmAppName );
		lvJobDetail.getJobDataMap().put( LOGIN , pmLogin );
		lvJobDetail.getJobDataMap().put( USER_ID , pmUserId );
		lvJobDetail.getJobDataMap().put( CLIENT_DATA_PARAMS , pmClientDataParams );
		lvJobDetail.getJobDataMap().put( PROCESS_NAME , pmProcessName );
		
		return lvJobDetail;
	}
	
	/**
	 * Name issued by the ProcessState bean for this system and application; if the bean lookup
	 * failed, the null returned makes this call throw, which the callers turn into
	 * ProcessException.
	 */
	private String getNewTriggerName( String pmSystemName, String pmAppName ) throws CreateException, SQLException, Exception
	{
		return getEntityProcessStateInterface( pmSystemName , pmAppName).getNewTriggerName();
	}
	
	private ProcessStateLocal getEntityProcessStateInterface( String pmSystemName , String pmAppName)
	{
		try
		{
			if (mContext == null)
			{
				mContext = new InitialContext();
			}
			
			ProcessStateLocal lvProcessStateLocal = AbstractProcessStateBean.getProcessStateEjbLocalInterface( mContext , pmSystemName , pmAppName );
			// The session given to setSession is passed to the bean on every lookup.
			lvProcessStateLocal.setSession( this.getSession() );
			
			return lvProcessStateLocal;
		}
		catch (Exception e)
		{
			// Lookup failures are only logged, and null is returned.
			mLogger.error("",e);
		}
		return null;
	}
	
	public Session getSession()
	{
		return mSession;
	}
	
	public void setSession(Session pmSession)
	{
		mSession = pmSession;
	}
}
