package pl.eldalio.jtc.common;

/**
 * Obiekt, który potrafi zapisać się jako XML.
 */
public interface XMLSupport {

	StringBuilder getAsXML();
}
