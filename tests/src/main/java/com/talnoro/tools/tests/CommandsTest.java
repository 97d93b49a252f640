/*
 * Each test drives the running application from outside and then checks the result in the
 * workbench. It calls Peer.send with a command word and its arguments, then waits on the UI for
 * the shell, wizard or editor the command should produce, presses one of its buttons, or uses
 * Peer.expect to read back the message the application sends. Several tests use PATH as a folder
 * on disk and the project TestProject. Save All and the menu items are found through the window's
 * cool bar and menu bar managers by their contribution ids.
 */
package com.talnoro.tools.tests;

import static com.talnoro.tools.tests.Peer.expect;
import static com.talnoro.tools.tests.Peer.send;
import static com.talnoro.tools.tests.Peer.ui;
import static com.talnoro.tools.tests.Peer.waitForShell;
import static com.talnoro.tools.tests.Peer.waitForWizard;
import static com.talnoro.tools.tests.Peer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.dfdl.importer.framework.wizards.ImportFromSourceWizard;
import com.ibm.dfdl.ui.wizards.NewDFDLWizard;
import com.talnoro.tools.nls.GHMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

/** Jobs 5, 6, 8, 10, 11, 12 and 13: the tester's commands and the window's own items. */
public class CommandsTest {

	/**
	 * The second application argument. It is used both as a folder on disk, where notes.txt is
	 * written and beside which Second is made, and as the path argument of the commands.
	 */
	private static final String PATH = Platform.getApplicationArgs()[1];
	private static final IProject PROJECT = ResourcesPlugin.getWorkspace().getRoot().getProject("TestProject"); //$NON-NLS-1$

	@Test
	public void syncCreatesTheNamedProjectAndOffersToShareIt() throws Exception {
		// Second is made in PATH's parent folder, so it sits beside PATH. mkdirs only returns
		// false and does not throw if the folder already exists.
		File folder = new File(new File(PATH).getParentFile(), "Second"); //$NON-NLS-1$
		folder.mkdirs();
		send("SYNC", "Second", folder.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		// The Share Project dialog has to be dismissed before the checks. Cancel declines sharing,
		// but the project is still expected to exist and be open.
		Peer.press(waitForShell("Share Project"), IDialogConstants.CANCEL_ID); //$NON-NLS-1$
		IProject second = ResourcesPlugin.getWorkspace().getRoot().getProject("Second"); //$NON-NLS-1$
		assertTrue(second.isOpen());
		// The location must be the given folder and not a default spot under the workspace.
		assertEquals(folder.getPath(), second.getLocation().toOSString());
	}

	@Test
	public void openFileOpensTheNamedEditorAndRecordsItAsTheDefault() throws Exception {
		Files.write(new File(PATH, "notes.txt").toPath(), "notes".getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
		String editorId = "org.eclipse.ui.DefaultTextEditor"; //$NON-NLS-1$
		send("OPEN_FILE", "TestProject", PATH, "notes.txt", editorId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A part that failed to open keeps the editor's id but is no text editor on the file.
		waitUntil("the text editor on the file", () -> { //$NON-NLS-1$
			// Adapters.adapt gives null when there is no active editor or it does not adapt. The
			// site id excludes other text editors on the file, and the document text shows that
			// the file's contents were actually loaded.
			ITextEditor editor = Adapters.adapt(page().getActiveEditor(), ITextEditor.class);
			return editor != null && editorId.equals(editor.getSite().getId()) && "notes.txt".equals(editor.getEditorInput().getName()) //$NON-NLS-1$
					&& "notes".equals(editor.getDocumentProvider().getDocument(editor.getEditorInput()).get()); //$NON-NLS-1$
		});
		// This is the persistent property under which the workbench stores the editor chosen for a
		// file. Checking it shows that the command recorded editorId as notes.txt's default.
		QualifiedName key = new QualifiedName("org.eclipse.ui.internal.registry.ResourceEditorRegistry", "EditorProperty"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(editorId, PROJECT.getFile("notes.txt").getPersistentProperty(key)); //$NON-NLS-1$

		// Too few arguments are rejected and the connection goes on; a missing file gives the dialog.
		send("OPEN_FILE", "TestProject", PATH, "missing.txt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		send("OPEN_FILE", "TestProject", PATH, "missing.txt", editorId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Peer.press(waitForShell(GHMessages.OpenFileCommand_ritTools), IDialogConstants.OK_ID);
	}

	@Test
	public void newWizardOpensPresetAndCallsBackOnFinishOrCancel() throws Exception {
		// The arguments are the project, PATH, the file path inside the project, the wizard class
		// name and a callback id. The completed message echoes the callback id and the file path.
		send("START_NEW_WIZARD", "TestProject", PATH, "models/orders.xsd", NewDFDLWizard.class.getName(), "cb1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Peer.press(waitForWizard(NewDFDLWizard.class).getShell(), IDialogConstants.FINISH_ID);
		assertArrayEquals(new String[] { "cb1", "models/orders.xsd" }, expect("NEW_WIZARD_COMPLETED")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(PROJECT.getFile("models/orders.xsd").exists()); //$NON-NLS-1$

		// The file path is empty here, and the cancelled message carries only the callback id.
		send("START_NEW_WIZARD", "TestProject", PATH, "", ImportFromSourceWizard.class.getName(), "cb2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Peer.press(waitForWizard(ImportFromSourceWizard.class).getShell(), IDialogConstants.CANCEL_ID);
		assertArrayEquals(new String[] { "cb2" }, expect("NEW_WIZARD_CANCELLED")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void dirtyAndCleanEditorsToggleSaveAllWhichTellsTheTester() throws Exception {
		// The lookup runs through Peer.ui over the cool bar's tool bars. If no tool bar holds the
		// Save All id it returns null, and the next line then fails with a NullPointerException.
		IAction saveAll = ui(() -> {
			for (IContributionItem item : window().getCoolBarManager2().getItems()) {
				if (item instanceof ToolBarContributionItem
						&& ((ToolBarContributionItem) item).getToolBarManager().find("com.talnoro.SaveAllAction") != null) { //$NON-NLS-1$
					return ((ActionContributionItem) ((ToolBarContributionItem) item).getToolBarManager().find("com.talnoro.SaveAllAction")).getAction(); //$NON-NLS-1$
				}
			}
			return null;
		});
		assertFalse(saveAll.isEnabled());
		send("DIRTY_EDITORS"); //$NON-NLS-1$
		waitUntil("Save All enabled", saveAll::isEnabled); //$NON-NLS-1$
		send("CLEAN_EDITORS"); //$NON-NLS-1$
		waitUntil("Save All disabled", () -> !saveAll.isEnabled()); //$NON-NLS-1$
		Peer.clear();
		// Save All is disabled at this point. Action.run does not check isEnabled, though, so the
		// action still runs and the tester is still expected to receive SAVE_ALL.
		Peer.click(saveAll::run);
		expect("SAVE_ALL"); //$NON-NLS-1$
	}

	@Test
	public void changeInsideAProjectSendsRefresh() throws Exception {
		Peer.clear();
		IFile file = PROJECT.getFile("changed.txt"); //$NON-NLS-1$
		// create throws if changed.txt already exists in the project.
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		expect("REFRESH"); //$NON-NLS-1$
	}

	@Test
	public void shareProjectMenuItemOffersToShareTheControlledProject() throws Exception {
		Peer.click(() -> ((ActionContributionItem) window().getMenuBarManager().findMenuUsingPath("file").find("com.talnoro.action.shareProject")).getAction().run()); //$NON-NLS-1$ //$NON-NLS-2$
		Peer.press(waitForShell("Share Project"), IDialogConstants.CANCEL_ID); //$NON-NLS-1$
	}

	@Test
	public void platformItemsOpenTheirDialogs() throws Exception {
		// Each row holds a menu id, an item id inside that menu, and the text passed to
		// waitForShell for the dialog the item opens.
		Object[][] items = { { "com.talnoro.windowMenu", "preferences", "Preferences" }, { "com.talnoro.helpMenu", "about", "About" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{ "com.talnoro.helpMenu", "helpContents", "Help -" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (Object[] item : items) {
			Peer.click(() -> ((ActionContributionItem) window().getMenuBarManager().findMenuUsingPath((String) item[0]).find((String) item[1])).getAction().run());
			Shell dialog = waitForShell((String) item[2]);
			Peer.click(dialog::close);
		}
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * The cast to the internal WorkbenchWindow gives getCoolBarManager2 and getMenuBarManager,
	 * which IWorkbenchWindow does not offer.
	 */
	static WorkbenchWindow window() {
		return (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}
}
