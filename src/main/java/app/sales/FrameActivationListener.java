/*
 * Connects an internal frame's actions to the shared toolbar buttons while the frame is active.
 * Activation sets the window button's tooltip and icon and adds each of the frame's seven actions
 * to its button. Deactivation removes the same seven, so a button never keeps actions from a frame
 * that is no longer active. The add and remove lists must stay in step; an action added without a
 * matching removal would remain on the toolbar.
 */
package app.sales;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class FrameActivationListener extends InternalFrameAdapter {

	final JobFrame owner;

	FrameActivationListener(JobFrame owner) {
		this.owner = owner;
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent e) {
		FrameToolbar tb = owner.getToolbar();
		// The tooltip and icon are not reset on deactivation; the next frame to activate
		// overwrites them.
		tb.windowButton.setToolTipText(UiUtils.toTooltip(owner.title));
		tb.windowButton.setIcon(owner.icon);
		tb.windowButton.addAction(owner.windowAction);
		tb.newButton.addAction(owner.newAction);
		tb.saveButton.addAction(owner.saveAction);
		tb.deleteButton.addAction(owner.deleteAction);
		tb.searchButton.addAction(owner.searchAction);
		tb.printButton.addAction(owner.printAction);
		tb.closeButton.addAction(owner.closeAction);
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent e) {
		FrameToolbar tb = owner.getToolbar();
		tb.windowButton.removeAction(owner.windowAction);
		tb.newButton.removeAction(owner.newAction);
		tb.saveButton.removeAction(owner.saveAction);
		tb.deleteButton.removeAction(owner.deleteAction);
		tb.searchButton.removeAction(owner.searchAction);
		tb.printButton.removeAction(owner.printAction);
		tb.closeButton.removeAction(owner.closeAction);
	}
}
