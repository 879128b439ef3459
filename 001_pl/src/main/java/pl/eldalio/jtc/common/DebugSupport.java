package pl.eldalio.jtc.common;

/**
 * Obiekt, który potrafi opisać swój stan dla celów diagnostycznych.
 */
public interface DebugSupport {

	String debugString();
}
