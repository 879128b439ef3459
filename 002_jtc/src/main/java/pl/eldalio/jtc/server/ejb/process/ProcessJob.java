/*
 * Quartz job that starts a scheduled process run. It reads the system, application, user, client
 * data, process name and input parameters from the job data map. It derives a process log id from
 * a generated name on each execution and hands everything to ProcessManager.start.
 */
package pl.eldalio.jtc.server.ejb.process;

import javax.jms.JMSException;
import javax.naming.NamingException;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.exceptions.server.ProcessException;

public class ProcessJob implements Job 
{
	/**
	 * One ProcessManager per job instance, used for every execution of that instance.
	 */
	private ProcessManager mProcessManager = new ProcessManager();
	
	@Override
	public void execute(JobExecutionContext pmJobExecutionContext)
			throws JobExecutionException
	{
		try
		{
			executeJob(pmJobExecutionContext.getJobDetail());
		}
		catch(Exception e)
		{
			// Any failure, including naming and JMS errors, is wrapped so Quartz records the
			// execution as failed.
			throw new JobExecutionException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void executeJob(JobDetail pmJobDetail) throws NamingException, JMSException, ProcessException
	{
		String lvSystemName = pmJobDetail.getJobDataMap().getString("SYSTEM_NAME");
		String lvAppName = pmJobDetail.getJobDataMap().getString("APP_NAME");
		String lvLogin = pmJobDetail.getJobDataMap().getString("LOGIN");
		Integer lvUserId = (Integer)pmJobDetail.getJobDataMap().get("USER_ID");
		String lvClientDataParams = pmJobDetail.getJobDataMap().getString("CLIENT_DATA_PARAMS");
		String lvNazwaProcesu = pmJobDetail.getJobDataMap().getString("PROCESS_NAME");
		HashList<String, Object> lvProcessInParameters = AbstractProcessStateBean.castToHashList(pmJobDetail.getJobDataMap().get("IN_PARAMETERS"));
		String lvProcessLogId = Utils.getProcessLogId(Strings.generateName());
		
		// The last argument is passed as null.
		mProcessManager.start(lvProcessLogId, lvSystemName, lvAppName, lvLogin, lvUserId, lvClientDataParams, lvNazwaProcesu, lvProcessInParameters, null);
	}
}
