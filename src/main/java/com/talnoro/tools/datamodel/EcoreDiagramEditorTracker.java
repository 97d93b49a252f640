/*
 * Part listener that keeps one EcoreDiagramEditorListener per open Ecore diagram editor in a map
 * keyed by the part, creating it on open and removing and notifying it on close; other part events
 * do nothing.
 */
package com.talnoro.tools.datamodel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecoretools.diagram.part.EcoreDiagramEditor;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Attaches an EcoreDiagramEditorListener to every Ecore diagram editor that opens, and tells it
 * when that editor closes.
 */
public class EcoreDiagramEditorTracker implements IPartListener {

	private final Map<IWorkbenchPart, EcoreDiagramEditorListener> listeners = new HashMap<IWorkbenchPart, EcoreDiagramEditorListener>();

	@Override
	public void partOpened(IWorkbenchPart part) {
		if (part instanceof EcoreDiagramEditor) {
			listeners.put(part, new EcoreDiagramEditorListener((EcoreDiagramEditor) part));
		}
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		// Parts that were never tracked, such as other editors, give null and are skipped.
		EcoreDiagramEditorListener listener = listeners.remove(part);
		if (listener != null) {
			listener.editorClosed();
		}
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
	}
}
