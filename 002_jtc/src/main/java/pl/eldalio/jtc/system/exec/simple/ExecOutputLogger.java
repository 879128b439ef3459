package pl.eldalio.jtc.system.exec.simple;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import pl.eldalio.jtc.common.log.Log;

/**
 * Narzędzie czytające w osobnym wątku stdout lub stderr procesu z ExecRunner
 * 
 */
public class ExecOutputLogger implements Runnable {
	/** Rodzaj odczytywanego strumienia */
	public enum ExecOutputType {
		OUT("out"), ERR("err");
		
		String mTypeName = null;
		
		ExecOutputType(String pmTypeName) {
			mTypeName = pmTypeName;
		}
		
		public String getTypeName() {
			return mTypeName;
		}
	};

	/** Buffer na którym czytamy dane wyjściowe/błędne programu	 */
	BufferedReader mBuffOutputReader = null;
	/** Logger na którym zapisujemy */
	Log mLog = null;
	/** Informacja czy odczytujemy stdout, czy stderr */
	ExecOutputType mExecOutputType = null;
		
	/**
	 * Inicjuje obiekt, który zacznie wysyłać do loggera zawartość strumienia
	 * 
	 * @param pmIS strumień dla którego zapiszemy wynik
	 * @param pmLog logger na którym zapiszemy
	 * @param pmExecOutputType rodzaj strumienia (ERR zapisujemy komunikatem błędnym)
	 */
	public ExecOutputLogger(InputStream pmIS, Log pmLog, ExecOutputType pmExecOutputType) {
		mBuffOutputReader = new BufferedReader(new InputStreamReader(pmIS));
		mLog = pmLog;
		mExecOutputType = pmExecOutputType;
	}

	@Override
	public void run() {
		try {
			String lvOutputTypeName = mExecOutputType.getTypeName();
			
			for(;;) {
				String lvLine = mBuffOutputReader.readLine();
				if(lvLine == null) {
					mLog.debug("ExecOutputType." + lvOutputTypeName + " finished");
					break;
				}
				
				if(ExecOutputType.OUT.equals(mExecOutputType)) {
					mLog.debug(lvLine);
				} else {
					mLog.error(lvLine);
				}
			}
			
			mBuffOutputReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
