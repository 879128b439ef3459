package pl.eldalio.jtc.server;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import pl.eldalio.jtc.common.DebugSupport;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.XMLSupport;

/**
 * Klasa wspierająca logowanie ze wsparciem na debug.
 *
 */
public class Log {
    
     //log4j
    private static Logger log = Logger.getLogger("pl.eldalio.jtc.log");


    /**
     * Lets callers skip building costly debug arguments when DEBUG is off.
     */
    public static boolean isDebugLevel() {
        return log.isEnabledFor(Level.DEBUG);
    }
    
    
    /**
     * Zapisuje trace jako informacje
     * 
     */
    public static void info() {
        // Each guard also skips getTrace(), which throws and fills an exception, when the level is
        // off.
        if (log.isEnabledFor(Level.INFO)) {
            log.info(getTrace()+" called");
        }
    }
    
    /**
     * Zapisuje komunikat informacyjny
     * 
     * @param msg Komunikat
     */
    public static void info(String msg) {
        // Unlike debug(String), adds no caller prefix. A lone String binds here, not to the
        // varargs overload, so '%' is printed literally.
        if (log.isEnabledFor(Level.INFO)) {
            log.info(msg==null?"null":msg);
        }
    }
    
    /**
     * Zapisuje komunikat informacyjny sformatowany
     * 
     * @param format Formatka
     * @param args Parametr
     */
    public static void info(String format, Object ... args) {
        if (log.isEnabledFor(Level.INFO)) {
            // A '%' in format without a matching argument throws from String.format.
            log.info(String.format(format, args));
        }
    }
    
    /**
     * Zapisuje trace jako dane diagnostyczne.
     * 
     */
    public static void debug() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug(getTrace()+" called");
        }
    }
    
    /**
     * Zapisuje komunikat diagnostyczny
     * 
     * @param msg Komunikat
     */
    public static void debug(String msg) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug(getTrace()+(msg==null?"null":msg));
        }
    }
    
    /**
     * Zapisuje wartość obiektu
     * 
     * @param o Obiekt
     */
    public static void debug(final Object o) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug(getTrace()+(o==null?"null":o.toString()));
        }
    }
    
    /**
     * Zapisuje komunikat diagnostyczny sformatowany
     * 
     * @param format  Formatka
     * @param args Parametr
     */
    public static void debug(String format, Object ... args) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug(getTrace()+String.format(format, args));
        }
    }
    
    /**
     * Zapisuje obiekt w formacie XML
     * 
     * @param o Obiekt
     */
    public static void debugXML(final XMLSupport o) {
        // o must not be null, because getAsXML() is called on it.
        if (isDebugLevel()) {
            log.debug(getTrace()+"\n\n"+o.getAsXML());
        }
    }
    
    /**
     * Zapisuje informację diagnostyczną obiektu łącznie ze stanem
     * 
     * @param o Obiekt
     */
    public static void debugSupport(final DebugSupport o) {
        if (isDebugLevel()) {
            log.debug(getTrace()+o.debugString());
        }
    }
    
    /**
     * Zapisuje częściową informację o przyczynie błędu
     * 
     * @param e Wyjątki
     */
    public static void warn(Throwable e) {
        // e must not be null, because its message is read before logging.
        if (log.isEnabledFor(Level.WARN)) {
            log.warn(getTrace()+e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Zapisuje komunikat ostrzegawczy
     * 
     * @param format Komunikat
     * @param args Parametry
     */
    public static void warn(String format, Object ... args) {
        if (log.isEnabledFor(Level.WARN)) {
            log.warn(getTrace()+String.format(format, args));
        }
    }
    
    /**
     * Zapisuje komunikat o błędzie
     * 
     * @param msg Komunikat
     */
    public static void error(final String msg) {
        if (log.isEnabledFor(Level.ERROR)) {
            log.error(getTrace()+(msg==null?"null":msg));
        }
    }
    
    /**
     * Zapisuje komunikat o błędzie z szablonem
     * 
     * @param format Komunikat
     * @param args Parametry
     */
    public static void error(final String format, Object ... args) {
        if (log.isEnabledFor(Level.ERROR)) {
            log.error(getTrace()+String.format(format, args));
        }
    }
    
    /**
     * Zapisuje częściową informację o przyczynie błędu
     * 
     * @param e Wyjątki
     */
    public static void error(Throwable e) {
        if (log.isEnabledFor(Level.ERROR)) {
            log.error(getTrace()+e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Zapisuje komunikat o błędzie krytycznym
     * 
     * @param msg Komunikat
     */
    public static void fatal(final String msg) {
        if (log.isEnabledFor(Level.FATAL)) {
            log.fatal(getTrace()+(msg==null?"null":msg));
        }
    }
    
    /**
     * Zapisuje częściową informację o przyczynie błędu krytycznego
     * 
     * @param e Wyjątki
     */
    public static void fatal(Throwable e) {
        if (log.isEnabledFor(Level.FATAL)) {
            log.fatal(getTrace()+e.getLocalizedMessage(), e);
        }
    }
    
    
    
    /**
     * Stosuje sie w kombinacji z consoleTopFrame, consoleBottomFrame i consoleMiddleFrame.
     * Zapisuje komunikat w ramce, przyciety i uzupelniony spacjami do 90 znakow.
     *  
     * @param format Formatka
     * @param args Parametry
     */
    public static void console(String format, Object ... args) {
        // Formatted and logged at jtcLevel without a level check, so the message is always built.
        String msg = String.format(format, args);
        msg = Strings.truncLeft(msg, 90);
        // Pads to exactly 90 characters, so each row is "| " + 90 + " |", 94 characters wide, to
        // line up with the frame lines.
        for (int i = msg.length(); i < 90; ++i) {
            msg += " ";
        }
        log.log(jtcLevel, "| "+msg+" |");
    }
    
    private static Level jtcLevel = JtcLevel.JTC_LEVEL;
    
    public static void consoleTopFrame() {
        log.log(jtcLevel, "----------------------------------------------------------------------------------------------");
    }
    
    public static void consoleMiddleFrame() {
        log.log(jtcLevel, "|--------------------------------------------------------------------------------------------|");
    }
    
    public static void consoleBottomFrame() {
        log.log(jtcLevel, "----------------------------------------------------------------------------------------------");
    }
        
    /**
     * Logs frames 1 to max-1. Frame 0 is this method, so max=5 prints at most four callers.
     */
    public static void debugTrace(int max) {
        try {
            throw new Exception("dummy exception");
        } catch (Exception e) {
            StringBuilder buffer = new StringBuilder("\n");
            StackTraceElement[] stackTrace = e.getStackTrace();
            StackTraceElement stackTraceElement = null;
            for (int i = 1; i < stackTrace.length && i < max; ++i) {
                stackTraceElement = stackTrace[i];
                buffer.append("    ").append(stackTraceElement.toString()).append("\n");
            }
            log.debug(buffer.toString());
        }
    }
        
    /**
     * Zwraca nazwe klasy i metody wywolujacej metode logujaca.
     */
    private static String getTrace() {
        // Depth 3 skips getTrace(int), this method and the public Log method, which leaves the
        // caller of Log. It holds only when a public method calls getTrace() directly. Adding a
        // wrapper in between shifts the name shown.
        return getTrace(3);
    }
    
    private static String getTrace(int lvl) {
        try {
            throw new Exception("dummy exception");
        } catch (Exception e) {
            StackTraceElement stackTrace = e.getStackTrace()[lvl];
            String className = stackTrace.getClassName();
            // Keeps the simple name: "pl.eldalio.jtc.server.Log" gives "[Log][info] ". A name
            // without a package is kept whole.
            int i = className.lastIndexOf(".");
            if (i < 0 || i >= className.length()) {
                i = 0;
            } else {
                ++i;
            }
            return "["+className.substring(i)+"]["+stackTrace.getMethodName()+"] ";
        }
    }
    
}
