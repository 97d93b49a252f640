package com.talnoro.tools.scm;

import com.talnoro.tools.Activator;
import com.talnoro.tools.nls.GHMessages;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.internal.ui.wizards.ConfigureProjectWizard;
import org.eclipse.team.ui.TeamUI;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;
import org.eclipse.team.ui.synchronize.ISynchronizeParticipant;
import org.eclipse.team.ui.synchronize.ISynchronizeParticipantReference;
import org.eclipse.team.ui.synchronize.ModelSynchronizeParticipant;
import org.eclipse.team.ui.synchronize.SubscriberParticipant;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.RefreshAction;

/**
 * This holds one project at a time. setup must run before synchronise, because synchronise reads
 * the project that setup assigns and it is null until then.
 */
public class ControlledProject {

    private IProject project;

    public void setup(String projectName, String projectPath) throws Exception {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // The project change listener is detached while the project is created and refreshed, so
        // it is not notified of those changes. The finally block re-attaches it even when creation
        // fails.
        workspace.removeResourceChangeListener(Activator.getDefault().getProjectChangeListener());
        try {
            createAndRefresh(projectName, projectPath);
        } finally {
            ResourcesPlugin.getWorkspace().addResourceChangeListener(Activator.getDefault().getProjectChangeListener());
        }
    }

    private void createAndRefresh(String projectName, String projectPath) throws CoreException {
        project = ResourcesFacade.createAndOpenProject(projectName, projectPath);
        refresh(Collections.singletonList(project));
    }

    /**
     * create a new action with a specified selectionProvider and run this
     * action
     * 
     * @param list the resources to refresh
     */

    public static void refresh(final List<?> list) {
        // getSelectedResources is overridden so the action refreshes exactly the given list
        // instead of the workbench selection. run executes on the calling thread.
        new RefreshAction(getShellProvider()) {
            @Override
            protected List getSelectedResources() {
                return list;
            }

        }.run();
    }

    private static IShellProvider getShellProvider() {
        // Resource changes arrive off the UI thread too, where there is no active window.
        return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
    }

    public void synchronise() throws Exception {
        if (!project.exists()) {
            MessageDialog.openInformation(getShell(), GHMessages.ControlledProject_projectNotExist, GHMessages.ControlledProject_projectNotExistAndRestart);
            return;
        }
        // syncLastSession is called only for a shared project, because of short-circuit
        // evaluation. The wizard opens when the project is unshared or when no participant holds it.
        if (!RepositoryProvider.isShared(project) || !syncLastSession()) {
            openConfigureWizard();
        }
    }

    private void openConfigureWizard() {
        ConfigureProjectWizard.shareProjects(getShell(), new IProject[] { project });
    }

    private Shell getShell() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

    // Runs the first synchronize participant that synchronises the project, if there is one
    private boolean syncLastSession() throws Exception {
        for (ISynchronizeParticipantReference participant : getParticipants()) {
            // Use the first Synchronization participant that holds the project
            if (synchronisesProject(participant.getParticipant())) {
                // The participant runs with no workbench part.
                participant.getParticipant().run(null);
                return true;
            }
        }
        return false;
    }

    // A subscriber participant holds the project when one of its resources lies in it, a model
    // participant when one of the mappings it was made with does. The mappings are known from the
    // start; the scope's traversals only once it is initialised, which a participant restored at
    // start is not yet.
    private boolean synchronisesProject(ISynchronizeParticipant participant) {
        if (participant instanceof SubscriberParticipant) {
            for (IResource resource : ((SubscriberParticipant) participant).getResources()) {
                if (project.equals(resource.getProject())) {
                    return true;
                }
            }
        }
        return participant instanceof ModelSynchronizeParticipant && Arrays.stream(((ModelSynchronizeParticipant) participant).getContext().getScope()
                .getInputMappings()).anyMatch(mapping -> Arrays.asList(mapping.getProjects()).contains(project));
    }

    private ISynchronizeParticipantReference[] getParticipants() {
        ISynchronizeManager manager = TeamUI.getSynchronizeManager();
        return manager.getSynchronizeParticipants();
    }

}
