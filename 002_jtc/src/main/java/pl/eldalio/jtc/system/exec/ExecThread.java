/*
 * Runs the command with Runtime.exec in the given directory, registers the Process with the
 * ExecManager and starts an ExecController for it. It then polls stdout and stderr, echoing ready
 * lines to System.out, until the thread is interrupted, the manager's process is cleared, or the
 * controller reports completion. Afterwards it interrupts a still-running controller and clears
 * the process in the manager.
 */
package pl.eldalio.jtc.system.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class ExecThread extends AbstractExecThread
{
  protected ExecThread(ExecManager pmExeManager, String[] pmExeProg, File pmCurrentDir)
  {
    super(pmExeManager, pmExeProg, pmCurrentDir);
  }

  @Override
  public void run()
  {
    BufferedReader  lvBuffOutputReader        = null;
    BufferedReader  lvBuffErrorReader         = null;
    // Reset so a value left from an earlier run is not read as this run's exit code.
    setExitValue(null);
    try
    {
      Runtime lvRuntime = Runtime.getRuntime();
      Process lvProcess = lvRuntime.exec(mExeProg, null, mCurrentDir);
      // Published to the manager; if other code sets it to null, the loop below stops.
      mExeManager.setProcessExe(lvProcess);

      lvBuffOutputReader    = new BufferedReader(new InputStreamReader(lvProcess.getInputStream()));
      lvBuffErrorReader     = new BufferedReader(new InputStreamReader(lvProcess.getErrorStream()));
      Thread    lvWaitThred = new Thread(new ExecController(this, lvProcess));
      lvWaitThred.start();

      while(!Thread.currentThread().isInterrupted() &&
            mExeManager.getProcessExe() != null &&
            !isExeIsFinished())
      {
        while(lvBuffOutputReader.ready()) System.out.println(lvBuffOutputReader.readLine());
        while(lvBuffErrorReader.ready()) System.out.println(lvBuffErrorReader.readLine());
        // The loop yields instead of sleeping, so it keeps spinning between checks.
        Thread.yield();
      }
      // If the loop ended through interruption or a cleared process, the controller is still
      // blocked in waitFor; interrupting it makes it set the finished flag and end.
      if(lvWaitThred.isAlive())
        lvWaitThred.interrupt();
      mLogger.info("Id: " + Thread.currentThread().getId() + " Wyslanie informacji, ze oczekiwanie na standardowym wyjsciu powinno zostac zakonczone.");
      mExeManager.setProcessExe(null);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Closes the standard output reader even when exec or reading threw an IOException.
      try
      {
        if(lvBuffOutputReader != null)
          lvBuffOutputReader.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    mLogger.info("Id: " + Thread.currentThread().getId() + " Dzialanie watku dobieglo konca.");
  }
}
