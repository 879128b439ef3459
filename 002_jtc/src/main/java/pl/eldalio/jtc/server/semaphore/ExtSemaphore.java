/*
 * A Semaphore that starts with a single permit and also records who holds the lock it stands for:
 * session, user, process identity, action, table, record and lock time. The owner fields are plain
 * fields that callers fill in through the setters; they do not change on acquire or release. The
 * two hasSameOwner methods let callers test ownership either by session id or, for locks without a
 * session, by process id, system name, application name and user id together.
 */
package pl.eldalio.jtc.server.semaphore;

import java.util.Date;
import java.util.concurrent.Semaphore;

public class ExtSemaphore extends Semaphore
{

    /**
     * Required because Semaphore is Serializable.
     */
    private static final long serialVersionUID = 7748092905182292558L;

        /**
         * Static, so every instance gets this permit count when it is constructed; with 1, at most
         * one holder can have the permit at a time.
         */
        private static int mMaxPermits = 1;
	
        private String mSessionId = null;	
        /**
         * -1 marks that no user has been set.
         */
        private int mUserId = -1;
        private String mProcessId = null; 
        private String mProcessSysName = null;
        private String mProcessAppName = null;
        private String mActionName = null;
        private String mTableName = null;
        private String mRecordId = null;	
        private Date mLockTime = null;	
 
	public ExtSemaphore(){
	
	    // Semaphore(int) makes a non-fair semaphore with mMaxPermits permits, so waiting threads
	    // are not served in arrival order.
	    super(mMaxPermits);	
	    // These resets repeat the field initializers; mUserId is not reset here and keeps its
	    // initial -1.
	    mSessionId = null;
	    mProcessId = null; 
	    mProcessSysName = null;
	    mProcessAppName = null;	
	    mActionName = null;
	    mTableName = null;
	    mRecordId = null;	
	    mLockTime = null;
	}	
			
	/************************************** session Id ***********************************************/
	
	public String getSessionId()
	{
	    return mSessionId;
	}

        public void setSessionId(String pmSessionId)
        {
         	mSessionId = pmSessionId;
        }


	/************************************** actionName ***********************************************/
	
	public String getActionName()
	{
	    return mActionName;
	}

        public void setActionName(String pmActionName)
        {
         mActionName = pmActionName;
        }
	
	/************************************** tableName ***********************************************/

	public String getTableName()
	{
	    return mTableName;
	}

	public void setTableName(String pmTableName)
	{
	    mTableName = pmTableName;
	}

		
	/************************************** recordId ***********************************************/
        
	public String getRecordId()
	{
	    return mRecordId;
	}
        	
	public void setRecordId(String pmRecordId)
        {
         	mRecordId = pmRecordId;
        }
	

	/************************************** lockTime ***********************************************/
	
	public Date getlockTime()
	{
	    return mLockTime;
	}

	public void setLockTime(Date pmLockTime)
	{
	    mLockTime = pmLockTime;
	}

	

        public String getProcessId()
        {
            return mProcessId;
        }

        public void setProcessId(String pmProcessId)
        {
            mProcessId = pmProcessId;
        }

        
        public int getUserId()
        {
            return mUserId;
        }
        
        public void setUserId(int pmUserId)
        {
            mUserId = pmUserId;
        }

        public String getProcessAppName()
        {
            return mProcessAppName;
        }

        public void setProcessAppName(String pmProcessAppName)
        {
            mProcessAppName = pmProcessAppName;
        }


        
 public void setProcessSysName(String pmProcessSysName)
        {
            mProcessSysName = pmProcessSysName;
        }


 public String getProcessSysName()
        {
            return mProcessSysName;
        }	



	
    /* Metod porównujący tylko session id. */	
   public boolean hasSameOwner(String pmSessionId)
    {
	// Returns false if either id is null, so two locks with no session id never count as having
	// the same owner.
	if(mSessionId != null && pmSessionId != null)
	{    
            return (mSessionId.equals(pmSessionId));
	}
	else
	    return false;
    }
	
   
   //Metoda sprawdzająca czy lock pochodzi z tego samego procesu.
   public boolean hasSameOwner(String pmProcessId, String pmProcessSysName, String pmProcessAppName, int pmUserId)
   {
       // Applies only to locks stored without a session id when the caller passes a process id,
       // e.g. a lock with session null, process P, user 5 matches a call with P, the same system
       // and application names, and 5.
       if(mSessionId == null && pmProcessId != null)
       {
           // mProcessSysName and mProcessAppName must be set before this is called, because equals
           // is invoked on them directly.
           return (pmProcessId.equals(mProcessId) && mProcessSysName.equals(pmProcessSysName) && mProcessAppName.equals(pmProcessAppName)
                   && mUserId == pmUserId );
       }
       else
           return false;
   }
   
    
}
