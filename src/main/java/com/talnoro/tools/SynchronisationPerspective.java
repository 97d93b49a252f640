/*
 * Builds the layout of the perspective the workbench opens first: a left folder holding the
 * synchronise view and resource navigator, and a folder under the editor area with progress,
 * console and history views.
 */
package com.talnoro.tools;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class SynchronisationPerspective implements IPerspectiveFactory {

	/**
	 * <p>
	 * The id of this perspective
	 * </p>
	 */
	public static final String ID = "com.talnoro.perspective.synchronisation";

	private static final String HISTORY_VIEW_ID = "org.eclipse.team.ui.GenericHistoryView";
	private static final String CONSOLE_VIEW_ID = "org.eclipse.ui.console.ConsoleView";
	private static final String SYNC_VIEW_ID = "org.eclipse.team.sync.views.SynchronizeView";
	private static final String PROGRESS_VIEW_ID = "org.eclipse.ui.views.ProgressView";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui
	 * .IPageLayout)
	 */
	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();

		layout.setEditorAreaVisible(true);
		// Not fixed, so users may move, close and resize these views.
		layout.setFixed(false);

		// Put the Synchronize view on the left
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT,
				0.4f, editorArea);
		// Views added to one folder stack as tabs, the first added being shown on top.
		left.addView(SYNC_VIEW_ID);
		left.addView(IPageLayout.ID_RES_NAV);
		
		// Set up a bottom pane...
		IFolderLayout rightBottom = layout.createFolder("rightBottom",
				IPageLayout.BOTTOM, 0.7f, editorArea);
		// The editor area is split again after the left folder exists, so this folder lies only
		// beneath the editor.
		rightBottom.addView(PROGRESS_VIEW_ID);
		rightBottom.addView(CONSOLE_VIEW_ID);
		rightBottom.addView(HISTORY_VIEW_ID);
	}

}
