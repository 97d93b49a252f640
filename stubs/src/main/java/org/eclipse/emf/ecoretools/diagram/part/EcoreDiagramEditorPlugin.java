/*
 * A plain stand-in for the unserved Ecore diagram's EcoreDiagramEditorPlugin, doing only what the
 * project's code calls: an error log and dialog settings, both those of the stand-ins' bundle.
 */
package org.eclipse.emf.ecoretools.diagram.part;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class EcoreDiagramEditorPlugin {

	private static final EcoreDiagramEditorPlugin INSTANCE = new EcoreDiagramEditorPlugin();

	private final Bundle bundle = FrameworkUtil.getBundle(EcoreDiagramEditorPlugin.class);

	public static EcoreDiagramEditorPlugin getInstance() {
		return INSTANCE;
	}

	public void logError(String message, Throwable throwable) {
		Platform.getLog(bundle).log(new Status(IStatus.ERROR, bundle.getSymbolicName(), message, throwable));
	}

	public IDialogSettings getDialogSettings() {
		return PlatformUI.getDialogSettingsProvider(bundle).getDialogSettings();
	}
}
