/*
 * Menu action that asks the plugin's shared controlled project to synchronise when run; any
 * exception is logged rather than thrown, so choosing the menu item never fails.
 */
package com.talnoro.tools;

import com.talnoro.tools.nls.GHMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;

public class ShareProjectAction extends Action {

	private static final Logger LOGGER = Logger.getLogger(ShareProjectAction.class.getName());

	/**
	 * <p>
	 * Constructor
	 * </p>
	 */
	public ShareProjectAction() {
		setText(GHMessages.ShareProjectAction_shareProject);
		setId("com.talnoro.action.shareProject");

		// Enable this
		setEnabled(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		try {
			// The controlled project is created on first request and the same instance is reused
			// afterwards.
			Activator.getDefault().getControlledProject().synchronise();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
