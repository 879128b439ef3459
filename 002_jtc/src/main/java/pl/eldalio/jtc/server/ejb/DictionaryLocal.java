/*
 * Local EJB view exposing addPosition with the same parameters as DictionaryBean's abstract
 * method, returning a Record.
 */
package pl.eldalio.jtc.server.ejb;

import javax.ejb.EJBLocalObject;

import pl.eldalio.jtc.common.dataset.Record;

public interface DictionaryLocal extends EJBLocalObject {

    public Record addPosition (String pmDictionaryName, String pmDictionaryGroup, String pmPositionIdColumnName, Object pmDictionaryGroupName);

}
