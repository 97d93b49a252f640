/*
 * Helps fetch a project: it titles the given shell, brings a window forward, and opens the
 * workbench's New Project wizard. Before the wizard opens, it registers a listener on the
 * workspace that waits for the first project to be added. It then reports that project's name and
 * absolute folder path through the plugin's external command handler. The listener removes itself
 * only after it has sent that message.
 */
package com.talnoro.tools.scm;

import com.talnoro.tools.Activator;
import com.talnoro.tools.MessageFactory;
import com.talnoro.tools.Window;
import com.talnoro.tools.nls.GHMessages;

import java.io.File;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.NewProjectAction;

public class Fetcher {

    public void showWindowAndImport(Shell shell, String fetchArgument) throws Exception {
    	shell.setText(GHMessages.Fetcher_ibmRITToolsFetchProject);
    	
    	Window window = new Window(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
    	
        window.bringToFront();
        // The listener is added before the wizard runs, so the project the wizard creates produces
        // a change event that it can see.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(new NewProjectAddedListener());
        openNewProjectWizard();
    }

    private final static class NewProjectAddedListener implements IResourceChangeListener {

        public void resourceChanged(IResourceChangeEvent event) {
            // Only post-change events raised by the workspace are handled; other event types carry
            // no delta, or arrive before the change is applied.
            if ((event.getType() == IResourceChangeEvent.POST_CHANGE) && (event.getSource() instanceof IWorkspace)) {
                IResourceDelta delta = event.getDelta();
                // Children of the workspace root delta are projects, so this picks out the
                // projects added by this change.
                IResourceDelta[] resourcesAddedToWorkspace = delta.getAffectedChildren(IResourceDelta.ADDED);
                
                if (resourcesAddedToWorkspace.length > 0) {
                	// Only the first added project is reported, even if several arrive in one
                	// event.
                	IResourceDelta resourceDelta = resourcesAddedToWorkspace[0];
                	
                	if (resourceDelta != null) {
                		IPath location = resourceDelta.getResource().getLocation();
                		
                		// A resource whose location cannot be determined is skipped, and the
                		// listener stays registered for a later event.
                		if (location != null) {
                			File projectFolder = location.toFile();
                			String projectFolderPath = projectFolder.getAbsolutePath();
                			String projectName = resourceDelta.getResource().getName();

                			Activator.getDefault().getExternalCommandHandler().send(MessageFactory.createFetchedProjectMessage(projectName, projectFolderPath));
                			// Removing the listener here makes it fire only once, for the first
                			// added project that has a location.
                			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
                		}
                	}	
                }
            }
        }
    }

    private void openNewProjectWizard() {
        NewProjectAction newProjectAction = new NewProjectAction();
        newProjectAction.run();
    }

}
