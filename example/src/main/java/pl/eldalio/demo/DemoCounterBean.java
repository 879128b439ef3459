package pl.eldalio.demo;

import pl.eldalio.jtc.common.annotation.sessionbean.StatefulBean;
import pl.eldalio.jtc.server.ejb.ActionBean;

/**
 * Stanowy komponent akcji aplikacji demo: licznik żyjący tak długo jak
 * komponent utworzony przez klienta (CREATE_BEAN ... DESTROY_BEAN).
 */
@StatefulBean
public class DemoCounterBean extends ActionBean {

	private static final long serialVersionUID = -6040436786624406395L;

	private int mCounter = 0;

	public Integer nastepny() {
		return ++mCounter;
	}
}
