/*
 * Holds, for each of three Java plug-in updates, the three fixed strings needed to ask for that
 * exact runtime: the ActiveX class id, the download location with its version fragment, and the
 * applet MIME type. Callers pick a constant and read its strings through the getters.
 */
package pl.eldalio.jtc.server.tags;

public enum JavaVersion
  {
    /**
     * Arguments go in the order class id, code base, MIME type, and any added update must follow
     * that order.
     */
    JVM_1_5_0_04("clsid:CAFEEFAC-0015-0000-0004-ABCDEFFEDCBA",
        "http://java.sun.com/update/1.5.0/jinstall-1_5_0_04-windows-i586.cab#Version=5,0,40,5",
        "application/x-java-applet;jpi-version=1.5.0_04"),

    JVM_1_5_0_05("clsid:CAFEEFAC-0015-0000-0005-ABCDEFFEDCBA",
        "http://java.sun.com/update/1.5.0/jinstall-1_5_0_05-windows-i586.cab#Version=5,0,50,5",
        "application/x-java-applet;jpi-version=1.5.0_05"),

    JVM_1_5_0_06("clsid:CAFEEFAC-0015-0000-0006-ABCDEFFEDCBA",
        "http://java.sun.com/update/1.5.0/jinstall-1_5_0_06-windows-i586.cab#Version=5,0,60,5",
        "application/x-java-applet;jpi-version=1.5.0_06");

    /**
     * Set only by the constructor, so the null initialisers are always overwritten.
     */
    private String mClassId = null;
    private String mCodeBase = null;
    private String mMime = null;

    private JavaVersion(String pmClassId, String pmCodeBase, String pmMime)
      {
        mClassId = pmClassId;
        mCodeBase = pmCodeBase;
        mMime = pmMime;
      }

    public String getClassId()
      {
        return mClassId;
      }

    public String getCodeBase()
      {
        return mCodeBase;
      }

    public String getMime()
      {
        return mMime;
      }
  };
