/*
 * Titles the shell with the project name and brings a window forward. It then sets up the plugin's
 * shared ControlledProject and synchronises it.
 */
package com.talnoro.tools.scm;

import com.talnoro.tools.Activator;
import com.talnoro.tools.Window;
import com.talnoro.tools.nls.GHMessages;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class Synchroniser {

    public void showWindowAndSynchronise(Shell shell, String projectName, String projectPath) throws Exception {
        shell.setText(MessageFormat.format(GHMessages.Synchroniser_ibmRITTools, projectName));
        
        Window window = new Window(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        window.bringToFront();
        
        ControlledProject controlledProject = Activator.getDefault().getControlledProject();
        // setup must come first, since synchronise works on the project that setup creates and
        // opens.
        controlledProject.setup(projectName, projectPath);
        controlledProject.synchronise();   
    }
}
