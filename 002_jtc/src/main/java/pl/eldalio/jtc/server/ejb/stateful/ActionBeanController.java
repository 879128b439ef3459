/*
 * Keeps action bean references in a JBoss TreeCache reached through an MBean proxy, in nodes of
 * the form /STATEFUL/ACTIONS/system/session, keyed by action bean id. The add, get and remove
 * methods each touch one key. The removeAll methods clear whole session nodes, either by system
 * and session or by scanning every system for one session id. All methods share the static cache
 * proxy and print cache errors instead of rethrowing them. As a result, callers see null or no
 * change when the cache fails.
 */
package pl.eldalio.jtc.server.ejb.stateful;

import java.util.Iterator;
import java.util.Set;

import javax.management.MalformedObjectNameException;

import org.jboss.cache.CacheException;
import org.jboss.cache.TreeCacheMBean;
import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.mx.util.MBeanServerLocator;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.ejb.ActionBeanUUID;
import pl.eldalio.jtc.server.ejb.ActionLocal;

public class ActionBeanController {
    /**
     * Builds cache node paths under a fixed root and entry, and each overload adds one more level.
     * For example, ACTIONS.getEntryPath("sys", "s1") yields /STATEFUL/ACTIONS/sys/s1.
     */
    private enum Entry{
        ACTIONS("STATEFUL", "ACTIONS")
        ;
        
        private String mRootEntry = null;
        private String mEntry = null;
        
        private Entry(String pmRootEntry, String pmEntry) {
            mRootEntry = pmRootEntry;
            mEntry = pmEntry;
        }
        
        public String getEntryPath(){
            return String.format("/%s/%s", mRootEntry, mEntry);
        }
        
        public String getEntryPath(String pmSystemName){
            return String.format("/%s/%s/%s", mRootEntry, mEntry, pmSystemName);
        }

        public String getEntryPath(String pmSystemName, String pmSessionId){
            return String.format("/%s/%s/%s/%s", mRootEntry, mEntry, pmSystemName, pmSessionId);
        }
        
        public String getEntryPath(String pmSystemName, String pmSessionId, String pmActionBeanId){
            return String.format("/%s/%s/%s/%s/%s", mRootEntry, mEntry, pmSystemName, pmSessionId, pmActionBeanId);
        }
    }
    
    /**
     * Created once when the class loads and shared by every static method. It holds null when init
     * cannot build the MBean object name.
     */
    private static TreeCacheMBean mTreeCache = init();
    
    public static TreeCacheMBean init(){
        try {
            return (TreeCacheMBean) MBeanProxyExt.create(TreeCacheMBean.class, "jboss.cache:service=JtcStatefulBeanCache", MBeanServerLocator.locateJBoss());
        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Stores the bean in the session node under its UUID's id string, so adding the same id again
     * replaces the earlier bean.
     */
    public static void add(String pmSystemName, String pmSessionId, ActionBeanUUID pmActionBeanUUID, ActionLocal pmActionLocal){
        String lvPath = Entry.ACTIONS.getEntryPath(pmSystemName, pmSessionId);
        try {
            mTreeCache.put(lvPath, pmActionBeanUUID.getId().toString(), pmActionLocal);
        } catch (CacheException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the same node and key that add uses, and returns null when the key is absent or the
     * cache throws.
     */
    public static ActionLocal get(String pmSystemName, String pmSessionId, ActionBeanUUID pmActionBeanUUID){
        String lvPath = Entry.ACTIONS.getEntryPath(pmSystemName, pmSessionId);
        ActionLocal lvActionLocal = null;
        try {
            lvActionLocal = (ActionLocal) mTreeCache.get(lvPath, pmActionBeanUUID.getId().toString());
        } catch (CacheException e) {
            e.printStackTrace();
        }
        return lvActionLocal;
    }

    /**
     * Removes only this bean's key and leaves the session node in place, even when it becomes
     * empty.
     */
    public static void remove(String pmSystemName, String pmSessionId, ActionBeanUUID pmActionBeanUUID){
        String lvPath = Entry.ACTIONS.getEntryPath(pmSystemName, pmSessionId);
        try {
            mTreeCache.remove(lvPath, pmActionBeanUUID.getId().toString());
        } catch (CacheException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears one session node of one system, including the node itself.
     */
    public static void removeAll(String pmSystemName, String pmSessionId){
        String lvPath = Entry.ACTIONS.getEntryPath(pmSystemName, pmSessionId);
        removeAll(lvPath);
    }
    
    /**
     * The caller knows only the session, not the systems it used, so every system node is scanned
     * and only the child whose name equals the session id is cleared. For example, with
     * /STATEFUL/ACTIONS/a/s1 and /STATEFUL/ACTIONS/b/s1, session s1 loses both nodes.
     */
    public static void removeAll(Session pmSession){
        Set<?> lvSystemsSet = null;
        Set<?> lvSystemSessionsSet = null;
        String lvPath = Entry.ACTIONS.getEntryPath();
        try {
            lvSystemsSet = mTreeCache.getChildrenNames(lvPath);
            if (lvSystemsSet != null){
                Iterator<?> lvIterator = lvSystemsSet.iterator();
                while (lvIterator.hasNext()){
                    String lvSystemPath = String.format("%s/%s", lvPath, (String)lvIterator.next());
                    lvSystemSessionsSet = mTreeCache.getChildrenNames(lvSystemPath);
                    if (lvSystemSessionsSet != null){
                        Iterator<?> lvSessionIterator = lvSystemSessionsSet.iterator();
                        while (lvSessionIterator.hasNext()){
                            String lvSessionId = (String)lvSessionIterator.next();
                            if (pmSession.getId().equals(lvSessionId)){
                                removeAll(String.format("%s/%s", lvSystemPath, lvSessionId));
                            }
                        }
                    }
                }
            }
        } catch (CacheException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears depth first: it removes every key of the node, recurses into each child path, and
     * then removes the node itself.
     */
    private static void removeAll(String pmPath){
        Set<?> lvSet = null;
        try {
            lvSet = mTreeCache.getKeys(pmPath);
            if (lvSet != null){
                Iterator<?> lvIterator = lvSet.iterator();
                while (lvIterator.hasNext()){
                    mTreeCache.remove(pmPath, (String)lvIterator.next());
                }
            }
            lvSet = mTreeCache.getChildrenNames(pmPath);
            if (lvSet != null){
                Iterator<?> lvIterator = lvSet.iterator();
                while (lvIterator.hasNext()){
                    removeAll(String.format("%s/%s", pmPath, (String)lvIterator.next()));
                }
            }
            // Runs only after keys and children are gone, so each node is removed from the bottom
            // up.
            mTreeCache.remove(pmPath);
        } catch (CacheException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns a text dump of the subtree at the given path, with one line per node and one
     * "node:key" line per key.
     */
    public static String debugString(String pmRoot){
        StringBuilder lvBuffer = new StringBuilder();
        visitNode(pmRoot, lvBuffer);
        return lvBuffer.toString();
    }

    /**
     * Writes the node path, then its keys, then recurses into each child by appending "/name",
     * which gives a pre-order listing.
     */
    private static void visitNode(String pmNodeName, StringBuilder pmBuffer){
        Set<?> lvSet = null;
        String lvKey = null;
        try {
            pmBuffer.append(pmNodeName).append("\n");
            lvSet = mTreeCache.getKeys(pmNodeName);
            if (lvSet != null){
                Iterator<?> lvIterator = lvSet.iterator();
                while (lvIterator.hasNext()){
                    lvKey = (String)lvIterator.next();
                    pmBuffer
                        .append(pmNodeName)
                        .append(":")
                        .append(lvKey)
                        .append("\n");
                }
            }
            
            lvSet = mTreeCache.getChildrenNames(pmNodeName);
            if (lvSet != null){
                Iterator<?> lvIterator = lvSet.iterator();
                while (lvIterator.hasNext()){
                        lvKey = (String)lvIterator.next();
                    visitNode(pmNodeName + "/" + lvKey, pmBuffer);
                }
            }
        } catch (CacheException e) {
            e.printStackTrace();
        }
    }
}
