/*
 * Holds application-wide server settings: names for the application, data source, SQL dialect,
 * beans, forms and theme, plus the window layout, each with a getter and setter. Three
 * file-location values are stored as given and resolved on every read against the JBoss server
 * home directory, and the File accessors build on those resolved strings. The SQL dialect is
 * looked up from its stored name whenever it is asked for. The object is Serializable, and
 * debugString dumps its raw fields for logging.
 */
package pl.eldalio.jtc.server;

import java.io.File;
import java.io.Serializable;

import org.jboss.system.server.ServerConfigLocator;

import pl.eldalio.jtc.common.DebugSupport;
import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.Utils;

/**
 * Mostly store-and-return. The app, system and path setters first pass their value through
 * Strings.notNull, the packet-size setter clamps its value, and the rest store what they get
 * unchanged. There is no synchronization, so an instance shared between threads needs outside
 * coordination.
 */
public class AppData implements Serializable, DebugSupport {
    /**
     * Keeping this value fixed keeps instances serialized earlier readable. Changing it makes
     * those older streams fail to deserialize.
     */
    private static final long serialVersionUID = -3802629749448196474L;
    private String            mAppName         =   null;
  private String            mSystemName      =   null;
  /**
   * Stored as a name relative to the server home directory. getAppFileName adds the home prefix at
   * read time, so this field never holds the resolved path.
   */
  private String            mAppFileName     =   null;
    private String            mSchemaFileName  =   null;
    private String            mTemporaryDirName=  null;
    private String            mDefaultDataSourceName=   null;
    private String            mDefaultDialectName   =   null;
    /**
     * Zero by default, and kept non-negative when written through setDefaultPacketSize.
     */
    private int               mDefaultPacketSize    =   0;
    private String            mDefaultUserLogin=   null;
    private String            mDefaultUserRoleName=   null;
    private String            mSecurityBeanName=   null;
    private String            mTraceBeanName   =   null;
    private String            mProcessStateBeanName=   null;
    private String            mFileTransferBeanName=   null;
    private String            mDictionaryBeanName=   null;
    private String            mMainFormName =   null;
    private String            mThemeName     =   null;
    /**
     * The field starts at 0, but the constructor replaces it with 800, as it replaces
     * mWindowHeight with 600.
     */
    private int               mWindowWidth   =   0;
    private int               mWindowHeight  =   0;
    private String            mWindowMode    =   null;
    private String            mTempListLoadFormName  =   null;
    private String            mTempListSaveFormName  =   null;
    private String            mFilterLoadFormName    =   null;
    private String            mFilterSaveFormName    =   null;
    private String            mReportLoadFormName    =   null;
    private String            mReportSaveFormName    =   null;
    
    
    /**
     * Leaves every name null and the packet size 0, but sets a default 800 by 600 window. Those
     * two sizes are the only non-empty values a fresh instance carries.
     */
    public AppData() {
        mAppName  =   null;
        mSystemName   =   null;
        mAppFileName  =   null;
        mSchemaFileName   =   null;
        mTemporaryDirName =   null;
        mDefaultDataSourceName = null;
        mDefaultDialectName    = null;
        mDefaultPacketSize     = 0;
        mDefaultUserLogin =   null;
        mDefaultUserRoleName=   null;
        mSecurityBeanName =   null;
        mTraceBeanName    =   null;
        mProcessStateBeanName =   null;
        mFileTransferBeanName =   null;
        mDictionaryBeanName   =   null;
        mMainFormName     =    null;
        mThemeName        =    null;
        mWindowWidth      =   800;
        mWindowHeight     =   600;
        mWindowMode       =   null;
        mTempListLoadFormName   =   null;
        mTempListSaveFormName   =   null;
        mFilterLoadFormName     =   null;
        mFilterSaveFormName     =   null;
        mReportLoadFormName     =   null;
        mReportSaveFormName     =   null;

    }
    
    public String getAppName() {
        // Reads go through the same Strings.notNull call that the setter uses, so a field never
        // set, still null from the constructor, is treated the same way as one set with null.
        return Strings.notNull(mAppName);
    }

    public void setAppName(String pmAppName) {
        mAppName = Strings.notNull(pmAppName);
    }

    public String getSystemName() {
        return Strings.notNull(mSystemName);
    }

    public void setSystemName(String pmSystemName) {
        mSystemName = Strings.notNull(pmSystemName);
    }

    public String getAppFileName() {
        // Resolved on each call, with nothing cached, so the result follows the server home at
        // call time. For example, home /srv/jboss with stored name conf/app.xml builds
        // "/srv/jboss/conf/app.xml" before Utils.normalizeFilePath runs. The stored name is always
        // placed after the home directory and a "/".
        return Utils.normalizeFilePath(ServerConfigLocator.locate().getServerHomeDir() + "/" + Strings.notNull(mAppFileName));
    }

    public void setAppFileName(String pmAppFileName) {
        mAppFileName = Strings.notNull(pmAppFileName);
    }

    public String getSchemaFileName() {
        // Same resolution as getAppFileName, using the stored schema file name.
        return Utils.normalizeFilePath(ServerConfigLocator.locate().getServerHomeDir() + "/" + Strings.notNull(mSchemaFileName));
    }

    public void setSchemaFileName(String pmSchemaFileName) {
        mSchemaFileName = Strings.notNull(pmSchemaFileName);
    }

    public String getTemporaryDirName() {
        // Same resolution as getAppFileName, using the stored temporary directory name.
        return Utils.normalizeFilePath(ServerConfigLocator.locate().getServerHomeDir() + "/" + Strings.notNull(mTemporaryDirName));
    }

    public void setTemporaryDirName(String pmTemporaryDirName) {
        mTemporaryDirName = Strings.notNull(pmTemporaryDirName);
    }

    public String getDefaultDataSourceName() {
        return mDefaultDataSourceName;
    }

    public void setDefaultDataSourceName(String pmDefaultDataSourceName) {
        mDefaultDataSourceName = pmDefaultDataSourceName;
    }

    public String getDefaultDialectName() {
        return mDefaultDialectName;
    }

    public void setDefaultDialectName(String pmDefaultDialectName) {
        mDefaultDialectName = pmDefaultDialectName;
    }

    public int getDefaultPacketSize() {
        return mDefaultPacketSize;
    }

    public void setDefaultPacketSize(int pmDefaultPacketSize) {
        // Negative input is clamped to zero rather than rejected. -5 stores 0, and 4096 stores
        // 4096.
        mDefaultPacketSize = pmDefaultPacketSize >= 0 ? pmDefaultPacketSize : 0;
    }

    public String getDefaultUserLogin() {
        return mDefaultUserLogin;
    }

    public void setDefaultUserLogin(String pmDefaultUserLogin) {
        mDefaultUserLogin = pmDefaultUserLogin;
    }

    public String getDefaultUserRoleName() {
        return mDefaultUserRoleName;
    }

    public void setDefaultUserRoleName(String pmDefaultUserRoleName) {
        mDefaultUserRoleName = pmDefaultUserRoleName;
    }

    public String getSecurityBeanName() {
        return mSecurityBeanName;
    }

    public void setSecurityBeanName(String pmSecurityBeanName) {
        mSecurityBeanName = pmSecurityBeanName;
    }

    public String getTraceBeanName() {
        return mTraceBeanName;
    }

    public void setTraceBeanName(String pmTraceBeanName) {
        mTraceBeanName = pmTraceBeanName;
    }

    public String getFileTransferBeanName() { return mFileTransferBeanName; }
    public void   setFileTransferBeanName(String pmFileTransferBeanName) {
        mFileTransferBeanName = pmFileTransferBeanName;
    }

    public String getDictionaryBeanName() { return mDictionaryBeanName; }
    public void   setDictionaryBeanName(String pmDictionaryBeanName) {
        mDictionaryBeanName = pmDictionaryBeanName;
    }

  public String getMainFormName() {
    return mMainFormName;
  }

  public void setMainFormName(String pmMainFormName) {
    mMainFormName = pmMainFormName;
  }

  public String getThemeName() {
    return mThemeName;
  }

  public void setThemeName(String pmThemeName) {
    mThemeName = pmThemeName;
  }

  public int getWindowWidth() {
    return mWindowWidth;
  }

  public void setWindowWidth(int pmWindowWidth) {
    // Stored as given with no range check, unlike the packet size. Any int, including zero or a
    // negative, is kept.
    mWindowWidth = pmWindowWidth;
  }

  public int getWindowHeight() {
    return mWindowHeight;
  }

  public void setWindowHeight(int pmWindowHeight) {
    mWindowHeight = pmWindowHeight;
  }

    public String getWindowMode() {
        return mWindowMode;
    }

    public void setWindowMode(String pmWindowMode) {
        mWindowMode = pmWindowMode;
    }

  /**
   * Returns null instead of throwing if resolving the path or building the File fails in any way,
   * so callers must check for null. The same holds for getSchemaFile and getTemporaryDir.
   */
  public File getAppFile() {
        try {
            // Builds only a path object. Nothing here checks whether the file exists.
            return new File(getAppFileName());
        } catch(Exception ex) {
            return null;
        }
    }

    public File getSchemaFile() {
    try {
      return new File(getSchemaFileName());
    } catch(Exception ex) {
      return null;
    }
    }

    public File getTemporaryDir() {
    try {
      return new File(getTemporaryDirName());
    } catch(Exception ex) {
      return null;
    }
    }

    public SQL.Dialect getDefaultDialect() {
        // Looked up again on every call from the stored name, and never cached. What a null or
        // unknown name yields is up to SQL.Dialect.findByName.
        return SQL.Dialect.findByName(mDefaultDialectName);
    }

    public String getProcessStateBeanName() {
        return mProcessStateBeanName;
    }

    public void setProcessStateBeanName(String pmProcessStateBean) {
        mProcessStateBeanName = pmProcessStateBean;
    }

    public String getTempListLoadFormName() {
        return mTempListLoadFormName;
    }

    public void setTempListLoadFormName(String pmLoadTempListFormName) {
        mTempListLoadFormName = pmLoadTempListFormName;
    }

    public String getTempListSaveFormName() {
        return mTempListSaveFormName;
    }

    public void setTempListSaveFormName(String pmSaveTempListFormName) {
        mTempListSaveFormName = pmSaveTempListFormName;
    }

    public String getFilterLoadFormName() {
        return mFilterLoadFormName;
    }

    public void setFilterLoadFormName(String pmFilterLoadFormName) {
        mFilterLoadFormName = pmFilterLoadFormName;
    }

    public String getFilterSaveFormName() {
        return mFilterSaveFormName;
    }

    public void setFilterSaveFormName(String pmFilterSaveFormName) {
        mFilterSaveFormName = pmFilterSaveFormName;
    }

    public String getReportLoadFormName() {
        return mReportLoadFormName;
    }

    public void setReportLoadFormName(String pmReportLoadFormName) {
        mReportLoadFormName = pmReportLoadFormName;
    }

    public String getReportSaveFormName() {
        return mReportSaveFormName;
    }

    public void setReportSaveFormName(String pmReportSaveFormName) {
        mReportSaveFormName = pmReportSaveFormName;
    }

    @Override
    public String debugString() {
        // Starts with a newline so the dump begins on its own line when appended to a log message.
        // It prints the raw fields, not the resolved paths, and StringBuilder writes an unset
        // field as the text "null".
        StringBuilder lvBuffer = new StringBuilder("\n");
        lvBuffer.append("AppName=").append(mAppName).append("\n");
        lvBuffer.append("AppFileName=").append(mAppFileName).append("\n");
        lvBuffer.append("SchemaFileName=").append(mSchemaFileName).append("\n");
        lvBuffer.append("DefaultDataSourceName=").append(mDefaultDataSourceName).append("\n");
        lvBuffer.append("DefaultDialectName=").append(mDefaultDialectName).append("\n");
        // The packet size is an int, so it always prints as a number, 0 when unset.
        lvBuffer.append("DefaultPacketSize=").append(mDefaultPacketSize).append("\n");
        lvBuffer.append("DefaultUserLogin=").append(mDefaultUserLogin).append("\n");
        lvBuffer.append("DefaultUserRoleName=").append(mDefaultUserRoleName).append("\n");
        lvBuffer.append("SecurityBeanName=").append(mSecurityBeanName).append("\n");
        lvBuffer.append("TraceBeanName=").append(mTraceBeanName).append("\n");
        lvBuffer.append("ProcessStateBeanName=").append(mProcessStateBeanName).append("\n");
        lvBuffer.append("MainFormName=").append(mMainFormName).append("\n");
        lvBuffer.append("ThemeName=").append(mThemeName).append("\n");
        lvBuffer.append("TempListLoadFormName=").append(mTempListLoadFormName).append("\n");
        lvBuffer.append("TempListSaveFormName=").append(mTempListSaveFormName).append("\n");
        lvBuffer.append("FilterLoadFormName=").append(mFilterLoadFormName).append("\n");
        lvBuffer.append("FilterSaveFormName=").append(mFilterSaveFormName).append("\n");
        lvBuffer.append("ReportLoadFormName=").append(mReportLoadFormName).append("\n");
        lvBuffer.append("ReportSaveFormName=").append(mReportSaveFormName).append("\n");
        return lvBuffer.toString();
    }
    
}
