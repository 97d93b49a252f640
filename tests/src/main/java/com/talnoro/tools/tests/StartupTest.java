/*
 * Checks a start with a project name from the tester's side: it waits for the started message and
 * the share dialog, inspects the perspective, its views and the menu bar on the UI thread, then
 * checks the project made from the arguments. The share dialog is found first and cancelled only
 * at the end, so it stays open during the checks.
 */
package com.talnoro.tools.tests;

import static com.talnoro.tools.tests.Peer.expect;
import static com.talnoro.tools.tests.Peer.ui;
import static com.talnoro.tools.tests.Peer.waitForShell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talnoro.tools.SynchronisationPerspective;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.Test;

/** Jobs 1 and 2: the start with a project name. */
public class StartupTest {

	@Test
	public void windowOpensInTheSynchronisationPerspectiveAndTheProjectIsCreatedThenOffered() throws Exception {
		expect("APP_STARTED"); //$NON-NLS-1$
		Shell share = waitForShell("Share Project"); //$NON-NLS-1$
		ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			assertEquals(SynchronisationPerspective.ID, page.getPerspective().getId());
			// Each view id is the assertion message, so a failure names the missing view.
			for (String view : new String[] { "org.eclipse.team.sync.views.SynchronizeView", IPageLayout.ID_RES_NAV, //$NON-NLS-1$
					"org.eclipse.ui.views.ProgressView", "org.eclipse.ui.console.ConsoleView", "org.eclipse.team.ui.GenericHistoryView" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				assertNotNull(view, page.findView(view));
			}
			WorkbenchWindow window = (WorkbenchWindow) page.getWorkbenchWindow();
			IMenuManager menus = window.getMenuBarManager();
			// Compared as a string, so the menu bar must hold exactly these four identified menus
			// in this order; ids has already dropped items without an id.
			assertEquals("[file, edit, com.talnoro.windowMenu, com.talnoro.helpMenu]", ids(menus.getItems()).toString()); //$NON-NLS-1$
			// The submenus are checked with containsAll, so their order and any further items do
			// not matter.
			assertTrue(ids(menus.findMenuUsingPath("file").getItems()).containsAll(List.of("com.talnoro.action.shareProject", "save", "print", "quit"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertTrue(ids(menus.findMenuUsingPath("com.talnoro.windowMenu").getItems()).containsAll(List.of("resetPerspective", "preferences"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(ids(menus.findMenuUsingPath("com.talnoro.helpMenu").getItems()).containsAll(List.of("helpContents", "about"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("TestProject"); //$NON-NLS-1$
		assertTrue(project.isOpen());
		// The application arguments are the project name then its folder, so the project must be
		// located at the folder given at index one.
		assertEquals(Platform.getApplicationArgs()[1], project.getLocation().toOSString());
		Peer.press(share, IDialogConstants.CANCEL_ID);
	}

	/**
	 * Returns the ids of the items in their order, leaving out items whose id is null; an empty
	 * array gives an empty list.
	 */
	static List<String> ids(IContributionItem[] items) {
		List<String> ids = new ArrayList<String>();
		for (IContributionItem item : items) {
			if (item.getId() != null) {
				ids.add(item.getId());
			}
		}
		return ids;
	}
}
