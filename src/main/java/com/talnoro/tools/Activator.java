package com.talnoro.tools;

import com.talnoro.tools.commands.ExternalCommandHandler;
import com.talnoro.tools.scm.ControlledProject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin activator. It also holds the shared services, each created lazily on first request and
 * kept for the life of this instance.
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * Plugin ID
	 */
	public static final String PLUGIN_ID = "com.talnoro.tools"; //$NON-NLS-1$

	/**
	 * Default instance of the plugin
	 */
	private static Activator plugin;

	private ProjectChangeListener projectChangeListener;
	private ExternalCommandHandler externalCommandHandler;
	private CmdLineArgsParser cmdLineArgsParser;

	private ControlledProject controlledProject;

	/**
	 * Constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault() returns null until the bundle has
		// fully started.
		plugin = this;
	}

	/*
	 * (non-Javadoc) This plugins resource cleanup, as opposed to stopping the
	 * plugin itself...
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext
	 * context)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so any caller reaching getDefault() during or after shutdown
		// gets null.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Gets the default instance of this plugin
	 * 
	 * @return the default plugin instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path.
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * <p>
	 * Returns an instance of the controlled project. This is usually the
	 * current project. A shared instance of the controlled project is used, and
	 * so any configuration should be done prior to work being done on the
	 * controlled project.
	 * </p>
	 * 
	 * @return An {@link ControlledProject} instance. This will not be
	 *         <code>null</code>.
	 */
	public synchronized ControlledProject getControlledProject() {
		// The instance lock makes concurrent first calls share one instance. The getters below
		// follow the same pattern.
		if (controlledProject == null) {
			controlledProject = new ControlledProject();
		}

		return controlledProject;
	}

	/**
	 * <p>
	 * Gets the handler for project changes
	 * </p>
	 * 
	 * @return A {@link ProjectChangeListener} instance. This will not be
	 *         <code>null</code>.
	 */
	public synchronized ProjectChangeListener getProjectChangeListener() {
		if (projectChangeListener == null) {
			projectChangeListener = new ProjectChangeListener();
		}

		return projectChangeListener;
	}

	/**
	 * <p>
	 * Gets the handler for the external commands that can be communicated over
	 * a connection.
	 * </p>
	 * 
	 * @return An {@link ExternalCommandHandler} instance. This will not be
	 *         <code>null</code>.
	 */
	public synchronized ExternalCommandHandler getExternalCommandHandler() {
		if (externalCommandHandler == null) {
			externalCommandHandler = new ExternalCommandHandler();
		}

		return externalCommandHandler;
	}

	public synchronized CmdLineArgsParser getCmdLineArgsParser() {
		if (cmdLineArgsParser == null) {
			// The arguments are read once, on the first call. The parser then keeps that snapshot
			// for every later caller.
			cmdLineArgsParser = new CmdLineArgsParser(Platform
					.getApplicationArgs());
		}

		return cmdLineArgsParser;
	}
}
