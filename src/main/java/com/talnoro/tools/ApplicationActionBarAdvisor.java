package com.talnoro.tools;

import com.talnoro.tools.nls.GHMessages;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.actions.NewProjectAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * This class handles all aspects of the application menu and tool bar
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
	/**
	 * All of these are assigned in makeActions, which the workbench calls before the fill methods
	 * use them.
	 */
	private ActionFactory.IWorkbenchAction exitAction;
	private IAction saveAllAction;
	private IAction aboutAction;
	private IAction helpAction;
	private ActionFactory.IWorkbenchAction resetPerspectiveAction;
	private ActionFactory.IWorkbenchAction preferencesAction;
	private ActionFactory.IWorkbenchAction saveAction;
	private ActionFactory.IWorkbenchAction printAction;
	private IContributionItem showViewContributionItem;

	private ShareProjectAction shareProjectAction;
	private NewProjectAction newProjectAction;

	/**
	 * Constructor
	 * 
	 * @param configurer
	 *            The configurer instance
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.ActionBarAdvisor#makeActions(org.eclipse.ui
	 * .IWorkbenchWindow)
	 */
	@Override
	protected void makeActions(IWorkbenchWindow window) {
		// These two are created directly and never passed to register, unlike the factory actions
		// below.
		shareProjectAction = new ShareProjectAction();

		newProjectAction = new NewProjectAction(window);
		newProjectAction
				.setText(GHMessages.ApplicationActionBarAdvisor_newProject);

		// Creating actions
		exitAction = ActionFactory.QUIT.create(window);
		register(exitAction);

		// Its constructor subscribes it to the external command handler, so the plugin must
		// already be started here.
		saveAllAction = new SaveAllAction();

		// Only used by createShowViewMenu.
		showViewContributionItem = ContributionItemFactory.VIEWS_SHORTLIST
				.create(window);
		resetPerspectiveAction = ActionFactory.RESET_PERSPECTIVE.create(window);
		register(resetPerspectiveAction);

		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);

		helpAction = ActionFactory.HELP_CONTENTS.create(window);
		register(helpAction);

		aboutAction = ActionFactory.ABOUT.create(window);
		register(aboutAction);

		printAction = ActionFactory.PRINT.create(window);
		register(printAction);

		saveAction = ActionFactory.SAVE.create(window);
		register(saveAction);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.ActionBarAdvisor#fillCoolBar(org.eclipse.jface
	 * .action.ICoolBarManager)
	 */
	@Override
	protected void fillCoolBar(ICoolBarManager coolBar) {
		// The tool bar takes the cool bar's style so the two look alike.
		ToolBarManager toolBarManager = new ToolBarManager(coolBar.getStyle());
		coolBar.add(toolBarManager);

		toolBarManager.add(saveAction);
		toolBarManager.add(saveAllAction);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.ActionBarAdvisor#fillMenuBar(org.eclipse.jface
	 * .action.IMenuManager)
	 */
	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		// The order added here is the left-to-right order of the menu bar.
		menuBar.add(createFileMenu());
		menuBar.add(createEditMenu());
		menuBar.add(createWindowMenu());
		menuBar.add(createHelpMenu());
	}

	/**
	 * Contributes the menu items to the File menu item
	 * 
	 * @return The Menu Manager that has been set up accordingly
	 */
	private MenuManager createFileMenu() {
		MenuManager fileMenu = new MenuManager(
				GHMessages.ApplicationActionBarAdvisor_file, "file"); //$NON-NLS-1$
		fileMenu.add(newProjectAction);
		fileMenu.add(shareProjectAction);

		fileMenu.add(new Separator());

		fileMenu.add(saveAction);
		fileMenu.add(printAction);

		fileMenu.add(new Separator());

		fileMenu.add(exitAction);

		return fileMenu;
	}

	/**
	 * Contributes the menu items to the Edit menu item
	 * 
	 * @return The Menu Manager that has been set up accordingly
	 */
	private MenuManager createEditMenu() {
		MenuManager editMenu = new MenuManager(
				GHMessages.ApplicationActionBarAdvisor_edit, "edit"); //$NON-NLS-1$
		// Text editors add their find actions to this group.
		editMenu.add(new GroupMarker(IWorkbenchActionConstants.FIND_EXT));

		return editMenu;
	}

	/**
	 * Contributes the menu items to the Window menu item
	 * 
	 * @return The Menu Manager that has been set up accordingly
	 */
	private MenuManager createWindowMenu() {
		MenuManager windowMenu = new MenuManager(
				GHMessages.ApplicationActionBarAdvisor_window,
				"com.talnoro.windowMenu"); //$NON-NLS-1$

		// Add 'Show View' submenu
		windowMenu.add(createShowViewMenu());
		windowMenu.add(new Separator());

		windowMenu.add(resetPerspectiveAction);
		windowMenu.add(new Separator());

		windowMenu.add(preferencesAction);
		return windowMenu;
	}

	/**
	 * Contributes the 'Show View' submenu
	 * 
	 * @return The fully populated MenuMenager for the 'Show View' submenu
	 */
	private MenuManager createShowViewMenu() {
		// This submenu has no id, so contributions cannot target it by id.
		MenuManager viewMenu = new MenuManager(
				GHMessages.ApplicationActionBarAdvisor_showView);
		viewMenu.add(showViewContributionItem);

		return viewMenu;
	}

	/**
	 * Contributes the menu items to the Help menu item
	 * 
	 * @return The Menu Manager that has been set up accordingly
	 */
	private MenuManager createHelpMenu() {
		MenuManager helpMenu = new MenuManager(
				GHMessages.ApplicationActionBarAdvisor_help, "com.talnoro.helpMenu"); //$NON-NLS-1$
		helpMenu.add(helpAction);
		helpMenu.add(new Separator());

		helpMenu.add(aboutAction);

		return helpMenu;
	}
}
