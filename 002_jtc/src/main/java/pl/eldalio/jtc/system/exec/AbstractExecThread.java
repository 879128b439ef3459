/*
 * Base for runnables that run an external program on behalf of an ExecManager, holding the
 * command, working directory, exit value and a finished flag. The nested ExecController waits on
 * the Process in its own thread, records the exit code and sets the finished flag. Subclasses poll
 * that flag through the synchronized accessors, which is how the two threads share it.
 */
package pl.eldalio.jtc.system.exec;

import java.io.File;

import org.apache.log4j.Logger;

public abstract class AbstractExecThread implements Runnable
{
  protected final Logger          mLogger      = Logger.getLogger(ExecManager.class);
  protected       ExecManager     mExeManager;
  protected       File            mCurrentDir;
  protected       String[]        mExeProg;
  /**
   * Null until the process exits normally; it stays null if the controller's wait is interrupted.
   */
  private         Integer         mExitValue;
  protected       boolean         ExeIsFinished = false;

  protected AbstractExecThread(){}

  protected AbstractExecThread(ExecManager pmExeManager, String[] pmExeProg, File pmCurrentDir)
  {
    mExeManager     = pmExeManager;
    mExeProg        = pmExeProg;
    mCurrentDir     = pmCurrentDir;
  }

  protected synchronized boolean isExeIsFinished()
  {
    return ExeIsFinished;
  }

  protected synchronized void setExeIsFinished(boolean pmExeIsFinished)
  {
    ExeIsFinished = pmExeIsFinished;
  }

  public Integer getExitValue()
  {
    return mExitValue;
  }

  public void setExitValue(Integer pmExitValue)
  {
    mExitValue = pmExitValue;
  }

  /**
   * Interrupts the calling thread; when ExecController calls it, that is the controller thread
   * itself, not the exec thread.
   */
  protected void stop()
  {
    Thread.currentThread().interrupt();
  }

  /**
   * Runs on a separate thread so the exec thread can keep draining output while this one blocks on
   * waitFor.
   */
  protected class ExecController implements Runnable
  {
    private final Logger          mLogger    = Logger.getLogger(ExecManager.class);
    private final AbstractExecThread   mExeThread;
    private final Process         mProcess;

    public ExecController(AbstractExecThread pmExeThread, Process pmProcess)
    {
      mExeThread = pmExeThread;
      mProcess   = pmProcess;
    }

    @Override
    public void run()
    {
      try
      {
        int lvExitValue = mProcess.waitFor();
        mExeThread.setExitValue(lvExitValue);
        mLogger.info("Wątek kontrolujący zakończenie procesu otrzymał informacje od programu że ten zakończył się.");
      }
      catch(InterruptedException e)
      {
        mLogger.info("Wątek kontrolujący zakończenie procesu został postawiony w stan interrupted");
        mExeThread.stop();
      }
      // Set after both normal exit and interruption, so the subclass's polling loop always sees
      // completion.
      mExeThread.setExeIsFinished(true);
      mLogger.info("Wątek kontrolujący zakończenie procesu kończy działanie.");
    }
  }

}
