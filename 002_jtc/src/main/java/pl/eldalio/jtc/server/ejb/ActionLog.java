/*
 * Logger wrapper for action code: the constructor picks a logger by the object's type, so each
 * process bean, process state bean, report action bean or action bean logs under its base class
 * name.
 */
package pl.eldalio.jtc.server.ejb;

import pl.eldalio.jtc.common.log.AbstractLog;
import pl.eldalio.jtc.common.log.LoggerFactory;
import pl.eldalio.jtc.server.ejb.process.AbstractProcessStateBean;
import pl.eldalio.jtc.server.ejb.process.ProcessBean;

public class ActionLog extends AbstractLog {

	public ActionLog (Object pmObject) {
		// ReportActionBean extends ActionBean, so it is tested first; otherwise report beans would
		// get the ActionBean logger, and any other object gets its own.
		if (pmObject instanceof ProcessBean) {
			mLogger = LoggerFactory.getInstance(ProcessBean.class.getName());

		} else if (pmObject instanceof AbstractProcessStateBean) {
			mLogger = LoggerFactory.getInstance(AbstractProcessStateBean.class.getName());

		} else if (pmObject instanceof ReportActionBean) {
			mLogger = LoggerFactory.getInstance(ReportActionBean.class.getName());

		} else if (pmObject instanceof ActionBean) {
			mLogger = LoggerFactory.getInstance(ActionBean.class.getName());

		} else {
			mLogger = LoggerFactory.getInstance(pmObject);
		}
	}

}
