/*
 * Runs the configured program in its working directory, with its error stream merged into standard
 * output, and echoes each output line to System.out on this thread. The loop stops when the thread
 * is interrupted, when the manager's process reference is cleared, or when the program is reported
 * finished and no buffered output is left. An ExecController helper thread runs alongside the loop
 * and is interrupted if it is still alive afterwards; the process reference is then reset and both
 * streams are closed.
 */
package pl.eldalio.jtc.system.exec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class BlockingExecThread extends AbstractExecThread
{
  protected BlockingExecThread(ExecManager pmExeManager, String[] pmExeProg, File pmCurrentDir)
  {
    super(pmExeManager, pmExeProg, pmCurrentDir);
  }

  @Override
  public void run()
  {
    BufferedInputStream lvBufferedInputStream   = null;
    InputStreamReader   lvInputStreamReader     = null;

    try
    {
      Process lvProcess = new ProcessBuilder(mExeProg).directory(mCurrentDir)
                                                      .redirectErrorStream(true).start();
      // Publishing the process lets ExecManager.terminate destroy it, and clearing it there also
      // ends the read loop at its next check.
      mExeManager.setProcessExe(lvProcess);

      lvBufferedInputStream    = new BufferedInputStream(lvProcess.getInputStream());
      lvInputStreamReader      = new InputStreamReader(lvBufferedInputStream);
      Thread    lvWaitThred   = new Thread(new ExecController(this, lvProcess));
      lvWaitThred.start();

      String lvLine;

      BufferedReader input = new BufferedReader(lvInputStreamReader);
      // The input.ready() term keeps the loop draining lines already buffered after the finish
      // flag is set, so trailing output is still printed.
      while(!Thread.currentThread().isInterrupted() &&
            mExeManager.getProcessExe() != null &&
            (!isExeIsFinished() || input.ready()))
      {
          lvLine = input.readLine();
          if(lvLine != null)
            System.out.println(lvLine);
      }
      if(lvWaitThred.isAlive())
        lvWaitThred.interrupt();
      mLogger.info("Id: " + Thread.currentThread().getId() + " Wyslanie informacji, ze oczekiwanie na standardowym wyjsciu powinno zostac zakonczone.");
      // Clearing the reference tells ExecManager.terminate that there is no live process left to
      // destroy.
      mExeManager.setProcessExe(null);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if(lvInputStreamReader != null)
          lvInputStreamReader.close();
        if(lvBufferedInputStream != null)
          lvBufferedInputStream.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    mLogger.info("Id: " + Thread.currentThread().getId() + " Dzialanie watku dobieglo konca.");
  }
}
