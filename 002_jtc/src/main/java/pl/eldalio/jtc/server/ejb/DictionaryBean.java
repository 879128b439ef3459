/*
 * Abstract session bean base for dictionary services; subclasses implement addPosition, which
 * returns a Record given a dictionary, group and position id column.
 */
package pl.eldalio.jtc.server.ejb;

import pl.eldalio.jtc.common.dataset.Record;

public abstract class DictionaryBean extends AbstractSessionBean {
	private static final long serialVersionUID = -409617818398188227L;

    public abstract Record addPosition (String pmDictionaryName, String pmDictionaryGroup, String pmPositionIdColumnName, Object pmDictionaryGroupName);
}
