/*
 * Workbench action delegate that opens the instance data view and hands it the part and selection
 * the action was invoked on. The workbench first calls setActivePart and selectionChanged, which
 * store the page, part and selection. run then shows the view and forwards the stored values to
 * it.
 */
package com.talnoro.tools.datamodel;

import com.talnoro.tools.datamodel.views.InstanceDataView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

public class OpenInstanceDataAction implements IObjectActionDelegate {

	private ISelection selection;
	private IWorkbenchPage activePage;
	private IWorkbenchPart targetPart;

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// The page is taken from the part's window, so run does nothing until a part has been set.
		this.activePage = targetPart.getSite().getWorkbenchWindow().getActivePage();
		this.targetPart = targetPart;
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	@Override
	public void run(IAction action) {
		if (activePage != null) {
			try {
				// showView opens or activates the view with this id.
				IViewPart view = activePage.showView(InstanceDataView.ID);

				if (view instanceof InstanceDataView) {
					InstanceDataView instanceDataView = (InstanceDataView) view;
					// The stored selection may be null if selectionChanged was never called.
					instanceDataView.selectionChanged(targetPart, selection);
				}

			} catch (PartInitException e) {
				// A view that fails to open is only reported on the console; the action then ends
				// without forwarding anything.
				e.printStackTrace();
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		selection = sel;
	}

}
