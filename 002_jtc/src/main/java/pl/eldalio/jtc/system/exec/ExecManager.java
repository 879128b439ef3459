/*
 * Controls one worker thread that runs an external program, either a BlockingExecThread or an
 * ExecThread depending on the blocking flag. start builds a fresh worker and starts it, and stop
 * waits up to 2 seconds before calling terminate. terminate destroys the process if the worker
 * still publishes one, then joins the thread, interrupting it only if a 5-second join times out.
 * The Process reference is shared with the worker through synchronized accessors.
 */
package pl.eldalio.jtc.system.exec;

import java.io.File;

import org.apache.log4j.Logger;

public class ExecManager
{
  private final Logger mLogger = Logger.getLogger(ExecManager.class);
  private final static long WAIT_BEFORE_FORCE_TERMINATE_TIME = 2000L;
  private final static long JOIN_THREAD_TIME                 = 5000L;

  private Process           mProcessExe;
  private Thread            mExeThread;
  private AbstractExecThread mExecThread;
  private final File        mCurrentDir;
  private final String[]    mExeProg;
  private boolean           mBlocking = false;


  private void createExeThread()
  {
    // A worker left over from an earlier start is shut down before the fields are replaced.
    if(mExeThread != null)
      terminate();

    if(mBlocking)
      mExecThread  = new BlockingExecThread(this, mExeProg, mCurrentDir);
    else
      mExecThread  = new ExecThread(this, mExeProg, mCurrentDir);

    mExeThread    = new Thread(mExecThread);
    mLogger.info("Utworzono watek: " + mExeThread.getId());
  }

  private void terminate()
  {
    // A process the worker has not yet cleared is treated as not having closed in time and is
    // destroyed.
    if(getProcessExe() != null)
    {
      mLogger.error("Plik EXE nie zamknal sie w wskazany czasie. Zabijanie pliku EXE.");
      getProcessExe().destroy();
      setProcessExe(null);
    }

    if(mExeThread != null)
    {
      try
      {
        mExeThread.join(JOIN_THREAD_TIME);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      // The interrupt is only a second step after a timed-out join, so terminate can wait about 10
      // seconds in total.
      if(mExeThread.isAlive())
      {
        mLogger.warn("Poniewaz watek ciagle zyje, wywolanie metody 'interrupt' id: " + mExeThread.getId());
        mExeThread.interrupt();
        try
        {
          mExeThread.join(JOIN_THREAD_TIME);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
      if(mExeThread.isAlive())
        mLogger.error("Watku nie udalo sie zabic !!! id: " + mExeThread.getId());
    }
  }

  public void start()
  {
    createExeThread();
    mExeThread.start();
    mLogger.info("Wystartowano watek: " + mExeThread.getId());
  }

  public void stop()
  {
    if(mExeThread == null)
      return;
    mLogger.info("Oczekiwanie na zakonczenie watku: " + mExeThread.getId() + " ...");
    try
    {
      mExeThread.join(WAIT_BEFORE_FORCE_TERMINATE_TIME);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    // A null thread already returned above, so terminate runs on every stop that gets here, even
    // when the join finished in time; it then only joins a dead thread.
    if(mExeThread != null)
      terminate();

    mLogger.info("Watek: " + mExeThread.getId() + " traktowany jest jako zakonczony.");
    mExeThread = null;
  }

  public ExecManager(String[] pmExeProg,
                     File pmCurrentDir,
                     boolean pmBlocking)
  {
    mExeProg          = pmExeProg;
    mCurrentDir       = pmCurrentDir;
    mBlocking         = pmBlocking;
  }

  /**
   * Synchronized because the worker thread writes this field while the managing thread reads it.
   */
  protected synchronized void setProcessExe(Process pProcessExe)
  {
    mProcessExe = pProcessExe;
  }

  protected synchronized Process getProcessExe()
  {
    return mProcessExe;
  }

  /**
   * Delegates to the last created worker, so start must have been called first; before that
   * mExecThread is null.
   */
  public boolean isExeIsFinished()
  {
    return mExecThread.isExeIsFinished();
  }

  public Integer getExitValue()
  {
    return mExecThread.getExitValue();
  }

}
