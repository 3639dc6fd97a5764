package app.sales;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Escucha el evento de cierre de las ventanas hijas para quitarlas del JobRunner.
 */

class FrameCloseListener extends InternalFrameAdapter
{	final JobRunner owner;
	final JobFrame frameData;

	FrameCloseListener(JobRunner x, JobFrame n)
	{	owner=x;
		frameData=n;
	}

	/**
	 * Runs after the frame has closed, not on the closing request, so a close that is vetoed keeps
	 * the frame registered.
	 */
	@Override public void internalFrameClosed(InternalFrameEvent evt)
	{	JobRunner.removeFrame(owner, frameData);
	}
}
