package com.talnoro.tools.scm;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Workspace operations shared by the commands.
 */
public final class ResourcesFacade {

    private ResourcesFacade() {
    }

    /**
     * Returns the open workspace project of that name. When absent it is first created with its
     * location at the given folder.
     * 
     * @param name
     *            The project name
     * @param path
     *            The project's folder in the file system
     * @return The open project
     * @throws CoreException
     *             If the project cannot be created or opened
     */
    public static IProject createAndOpenProject(String name, String path) throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject project = workspace.getRoot().getProject(name);
        if (!project.exists()) {
            IProjectDescription description = workspace.newProjectDescription(name);
            description.setLocation(Path.fromOSString(path));
            project.create(description, null);
        }
        project.open(null);
        return project;
    }
}
