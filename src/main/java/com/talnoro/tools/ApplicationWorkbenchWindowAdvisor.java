package com.talnoro.tools;

import com.talnoro.tools.datamodel.EcoreDiagramEditorTracker;
import com.talnoro.tools.nls.GHMessages;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This configures the workbench window: its title, its menus and tool bar, and the project change
 * listener.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	/**
	 * Constructor
	 * 
	 * @param configurer
	 *            The window configurer
	 */
	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.WorkbenchWindowAdvisor#createActionBarAdvisor
	 * (org.eclipse.ui.application.IActionBarConfigurer)
	 */
	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.application.WorkbenchWindowAdvisor#preWindowOpen()
	 */
	@Override
	public void preWindowOpen() {
		getWindowConfigurer().setTitle(GHMessages.ApplicationWorkbenchWindowAdvisor_ibmRationalIntegrationTesterTools);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.application.WorkbenchWindowAdvisor#postWindowOpen()
	 */
	@Override
	public void postWindowOpen() {
		// Attached from the start; ControlledProject.setup detaches and re-attaches it around its
		// own changes.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(Activator.getDefault().getProjectChangeListener());
		// Every Ecore diagram editor that opens in this window gets its save listener.
		getWindowConfigurer().getWindow().getPartService().addPartListener(new EcoreDiagramEditorTracker());
	}
}
