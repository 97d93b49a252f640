/*
 * Wraps a project synchronisation as a Runnable, so the work can be handed to code that runs
 * Runnables, such as the UI thread. Any exception is turned into an error status rather than
 * escaping from run.
 */
package com.talnoro.tools.scm;

import com.talnoro.tools.Activator;
import com.talnoro.tools.nls.GHMessages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

public class SynchroniseProjectRunnable implements Runnable {
    
    /**
     * Name and path are captured when the runnable is built and passed unchanged to the
     * synchroniser.
     */
    private final String projectName;
    private final String projectPath;
    
    public SynchroniseProjectRunnable(String projectName, String projectPath) {
        this.projectName = projectName;
        this.projectPath = projectPath;
    }
    
    @Override
    public void run() {
        try {
            Synchroniser synchroniser = new Synchroniser();
            // Uses the active workbench window's shell, so run assumes it executes where that
            // window is available.
            synchroniser.showWindowAndSynchronise(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                    this.projectName, 
                    this.projectPath);
        } catch (Exception exception) {
            // The exception is attached to the status with the plugin id, and it is not rethrown.
            StatusManager.getManager().handle(
                new Status(IStatus.ERROR, Activator.PLUGIN_ID, GHMessages.SynchroniseProjectRunnable_couldNotSynchroniseProject, exception));
        }
    }
    
}
