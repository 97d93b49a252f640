package com.talnoro.tools.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnoro.tools.scm.ResourcesFacade;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.mapping.ISynchronizationContext;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.core.connection.CVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.util.KnownRepositories;
import org.eclipse.team.internal.ccvs.ui.CVSUIPlugin;
import org.eclipse.team.internal.ccvs.ui.mappings.WorkspaceModelParticipant;
import org.eclipse.team.internal.ccvs.ui.mappings.WorkspaceSubscriberContext;
import org.eclipse.team.internal.ccvs.ui.operations.ShareProjectOperation;
import org.eclipse.team.internal.ccvs.ui.subscriber.WorkspaceSynchronizeParticipant;
import org.eclipse.team.ui.TeamUI;
import org.eclipse.team.ui.synchronize.ISynchronizeParticipant;
import org.eclipse.team.ui.synchronize.ModelSynchronizeParticipant;
import org.eclipse.team.ui.synchronize.ResourceScope;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 5 and 2, shared branch: SYNC of a project shared with CVS runs the synchronize participant that holds it, a subscriber or a model one. */
public class SharedProjectTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A project of that name shared with CVS in a repository on this machine. */
	private IProject sharedProject(String name) throws Exception {
		// A repository on this machine, reached by the "ext" method through stubs/cvs-local-rsh, which runs `cvs server`.
		File root = folder.newFolder("cvsroot"); //$NON-NLS-1$
		assertEquals(0, new ProcessBuilder("cvs", "-d", root.getPath(), "init").start().waitFor()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CVSUIPlugin.getPlugin(); // started first, as it sets the core's CVS_RSH from its own on start
		CVSProviderPlugin.getPlugin().setCvsRshCommand(System.getProperty("talnoro.tests.cvsRsh")); //$NON-NLS-1$

		IProject project = ResourcesFacade.createAndOpenProject(name, folder.newFolder(name).getPath());
		new ShareProjectOperation(null, KnownRepositories.getInstance().addRepository(
				CVSRepositoryLocation.fromString(":ext:tester@localhost:" + root), true), project, name).run(new NullProgressMonitor()); //$NON-NLS-1$
		assertTrue(RepositoryProvider.isShared(project));
		return project;
	}

	@Test
	public void syncOfASharedProjectRunsItsParticipantInsteadOfTheShareWizard() throws Exception {
		IProject project = sharedProject("Shared"); //$NON-NLS-1$
		syncRunsTheParticipant(project, new WorkspaceSynchronizeParticipant(new ResourceScope(new IResource[] { project })),
				other -> new WorkspaceSynchronizeParticipant(new ResourceScope(new IResource[] { other })));
	}

	/** Jobs are held, so the model participant's scope stays as it is for one restored at start: not yet initialised. */
	@Test
	public void syncRunsTheModelParticipantThatHoldsTheProjectBeforeItsScopeIsInitialised() throws Exception {
		IProject project = sharedProject("Modelled"); //$NON-NLS-1$
		Job.getJobManager().suspend();
		try {
			ModelSynchronizeParticipant participant = modelParticipant(project);
			assertEquals(0, participant.getContext().getScope().getTraversals().length);
			syncRunsTheParticipant(project, participant, other -> modelParticipant(other));
		} finally {
			Job.getJobManager().resume();
		}
	}

	private static ModelSynchronizeParticipant modelParticipant(IProject project) {
		return new WorkspaceModelParticipant(WorkspaceSubscriberContext.createContext(WorkspaceSubscriberContext.createWorkspaceScopeManager(
				new ResourceMapping[] { project.getAdapter(ResourceMapping.class) }, true, false), ISynchronizationContext.THREE_WAY));
	}

	/**
	 * SYNC of the project runs its participant, not the share wizard, when participants of another project are
	 * listed before it.
	 */
	private void syncRunsTheParticipant(IProject project, ISynchronizeParticipant participant,
			Function<IProject, ISynchronizeParticipant> participantOf) throws Exception {
		participant.setPinned(true);
		List<ISynchronizeParticipant> participants = new ArrayList<ISynchronizeParticipant>(Arrays.asList(participant));
		TeamUI.getSynchronizeManager().addSynchronizeParticipants(new ISynchronizeParticipant[] { participant });
		// Participants of another project are added until one of them is listed first.
		IProject other = ResourcesFacade.createAndOpenProject("Other", folder.newFolder("Other").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		while (TeamUI.getSynchronizeManager().getSynchronizeParticipants()[0].getParticipant() == participant) {
			Thread.sleep(5); // the time names each participant
			ISynchronizeParticipant before = participantOf.apply(other);
			before.setPinned(true);
			participants.add(before);
			TeamUI.getSynchronizeManager().addSynchronizeParticipants(new ISynchronizeParticipant[] { before });
		}

		AtomicReference<IStatus> refreshed = new AtomicReference<IStatus>();
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getJob().belongsTo(participant)) {
					refreshed.set(event.getResult());
				}
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			Peer.send("SYNC", project.getName(), project.getLocation().toOSString()); //$NON-NLS-1$
			Peer.waitUntil("the participant's synchronisation to start", //$NON-NLS-1$
					() -> refreshed.get() != null || Job.getJobManager().find(participant).length > 0);
			Job.getJobManager().resume(); // jobs held by the caller, if any, run now
			Peer.waitUntil("the participant's synchronisation", () -> refreshed.get() != null); //$NON-NLS-1$
			assertTrue(refreshed.get().toString(), refreshed.get().isOK());
			assertFalse(Peer.ui(() -> Arrays.stream(Peer.display().getShells()).anyMatch(s -> s.isVisible() && "Share Project".equals(s.getText().trim())))); //$NON-NLS-1$
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
			TeamUI.getSynchronizeManager().removeSynchronizeParticipants(participants.toArray(new ISynchronizeParticipant[0]));
			project.delete(true, true, null);
			other.delete(true, true, null);
		}
	}
}
