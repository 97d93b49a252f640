/*
 * Adds a workbench action labelled Software Updates that, while a busy cursor shows, adds four
 * update-site bookmarks to the update model, saves them, and then opens the update installer for
 * the window's shell.
 */
package com.talnoro.tools;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.update.internal.ui.UpdateUI;
import org.eclipse.update.internal.ui.model.SiteBookmark;
import org.eclipse.update.internal.ui.model.UpdateModel;
import org.eclipse.update.ui.UpdateManagerUI;

public class SoftwareUpdateAction extends Action {
	private static final Logger logger = Logger.getLogger(SoftwareUpdateAction.class.getName());
	private final IWorkbenchWindow window;

	public SoftwareUpdateAction(IWorkbenchWindow window) {
		this.window = window;
		setText("Software Updates");
		setId("com.talnoro.softwareUpdateAction");
		setToolTipText("Search for updates");
	}

	/**
	 * Both steps run synchronously inside BusyIndicator.showWhile on the window's display, so
	 * bookmarks are added and saved before the installer opens.
	 */
	public void run() {
		BusyIndicator.showWhile(window.getShell().getDisplay(), new Runnable() {
			public void run() {
				createDefaultUpdateSites();
				UpdateManagerUI.openInstaller(window.getShell());
			}

			private void createDefaultUpdateSites() {
				UpdateModel model = UpdateUI.getDefault().getUpdateModel();

				try {
					// Sites are added in order within one try block; if any URL fails, later sites
					// are skipped, the error is logged, and the bookmarks are still saved.
					addBookmarkTo(model, createBookmark("ClearCase", "http://(clearcase-server)/ccrc/update"));
					addBookmarkTo(model,
							createBookmark("Perforce", "http://www.perforce.com/downloads/http/p4-wsad/install"));
					addBookmarkTo(model,
							createBookmark("Subclipse 1.4.x for Subversion 1.5",
									"http://subclipse.tigris.org/update_1.4.x"));
					addBookmarkTo(model,
							createBookmark("Subclipse 1.6.x for Subversion 1.6",
									"http://subclipse.tigris.org/update_1.6.x"));
				} catch (Exception exception) {
					logger.log(Level.SEVERE, exception.getMessage(), exception);
				}

				model.saveBookmarks();
			}

			private void addBookmarkTo(UpdateModel model, SiteBookmark bookmark) {
				// ArrayUtils.contains compares with equals, so a bookmark equal to an existing one
				// is not added again on repeated runs.
				if (ArrayUtils.contains(model.getBookmarks(), bookmark)) {
					return;
				}
				model.addBookmark(bookmark);
			}

			private SiteBookmark createBookmark(String name, String url) throws MalformedURLException {
				return new SiteBookmark(name, new URL(url), false);
			}
		});
	}
}
