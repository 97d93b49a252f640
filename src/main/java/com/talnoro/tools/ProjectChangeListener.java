package com.talnoro.tools;

import com.talnoro.tools.commands.ExternalCommandHandler;
import com.talnoro.tools.scm.ControlledProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * This listens for any changes in projects.
 */
public class ProjectChangeListener implements IResourceChangeListener {

	private static final Logger LOGGER = Logger.getLogger(ProjectChangeListener.class.getName());

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org
	 * .eclipse.core.resources.IResourceChangeEvent)
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Only POST_CHANGE events are handled. Every other event type is ignored.
		if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
			return;
		}

		// A set, so a project touched by many deltas in one event is refreshed once.
		Collection<IProject> projects = new HashSet<IProject>();

		try {
			IResourceDeltaVisitor visitor = new ResourceChangeVisitor(projects);
			event.getDelta().accept(visitor);

			// Announce the change and refresh every project that was touched
			if (!projects.isEmpty()) {
				// One refresh message per event, however many projects changed. It is sent before
				// the refresh starts.
				sendMessage();

				ControlledProject.refresh(new ArrayList<IProject>(projects));
			}
		} catch (CoreException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	private void sendMessage() {
		LOGGER.finest("Sending message for REFRESH at "+new Date());

		ExternalCommandHandler handler = Activator.getDefault().getExternalCommandHandler();

		// Now send a refresh message
		handler.send(MessageFactory.createRefreshMessage());
	}

	/**
	 * This is the visitor class that is run whenever a resource changes
	 */
	private class ResourceChangeVisitor implements IResourceDeltaVisitor {

		/**
		 * Accepts any collection that can hold an IProject.
		 */
		private final Collection<? super IProject> projects;

		public ResourceChangeVisitor(Collection<? super IProject> projects) {
			this.projects = projects;
		}

		@Override
		public boolean visit(IResourceDelta delta) throws CoreException {
			LOGGER.finest(delta.getResource() + ": Kind = " + delta.getKind() + "; Flags = " + delta.getFlags());

			// Do not add files that are part of the team (e.g. .git), as modifying these
			// won't show up as a change...
			if (delta.getResource().isTeamPrivateMember()) {
				// Returning false also skips every child of this resource.
				return false;
			}

			switch (delta.getKind()) {
			case IResourceDelta.ADDED:
			case IResourceDelta.REMOVED:
				// The workspace root delta is visited first and has no project, hence the null
				// check.
				if (delta.getResource().getProject() != null) {
					projects.add(delta.getResource().getProject());
				}
				break;

			case IResourceDelta.CHANGED:
				// Only interested in files If the actual content has changed
				if (isFlagSet(delta.getFlags(), IResourceDelta.CONTENT)
						&& delta.getResource().getProject() != null) {
					projects.add(delta.getResource().getProject());
				}
				break;
			// Other kinds are only logged, and their children are still visited.
			default:
				LOGGER.log(Level.WARNING, "Received unknown kind: "
						+ delta.getKind());
				break;
			}

			return true;
		}
	}

	private static boolean isFlagSet(int flags, int flag) {
		// True only when every bit of flag is set. For example, flags 0x4100 with flag 0x100 gives
		// true.
		if ((flags & flag) == flag) {
			return true;
		}

		return false;
	}
}
