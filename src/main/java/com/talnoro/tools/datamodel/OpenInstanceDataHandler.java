/*
 * Opens the instance data view from a command and hands it the current selection. It takes the
 * active editor and the selection from the command event and shows the view through the editor's
 * workbench page. It then calls the view's selectionChanged directly, so the table fills at once
 * instead of waiting for the next selection change.
 */
package com.talnoro.tools.datamodel;

import com.talnoro.tools.datamodel.views.InstanceDataView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenInstanceDataHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart diagramEditor = HandlerUtil.getActiveEditor(event);
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		IWorkbenchPage activePage = diagramEditor.getSite().getWorkbenchWindow().getActivePage();

		try {
			// showView opens the view or brings it to the front; if the view cannot be created,
			// the stack trace is printed and the command still ends normally.
			IViewPart view = activePage.showView(InstanceDataView.ID);
			
			if( view instanceof ISelectionListener) {
				ISelectionListener instanceDataView = (ISelectionListener) view;
				instanceDataView.selectionChanged(diagramEditor, selection);
			}
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
