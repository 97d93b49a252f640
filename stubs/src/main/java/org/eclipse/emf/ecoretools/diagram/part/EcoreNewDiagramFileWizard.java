/*
 * A plain stand-in for the unserved Ecore diagram's EcoreNewDiagramFileWizard, doing only what the
 * project's code calls: performFinish writes the diagram file beside the model (same name,
 * .ecorediag; a notation Diagram whose element is the model's root) and opens it in the diagram
 * editor stand-in. It has no pages.
 */
package org.eclipse.emf.ecoretools.diagram.part;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class EcoreNewDiagramFileWizard extends Wizard {

	private final URI modelURI;
	private final EObject root;
	private final TransactionalEditingDomain domain;

	public EcoreNewDiagramFileWizard(URI modelURI, EObject root, TransactionalEditingDomain domain) {
		this.modelURI = modelURI;
		this.root = root;
		this.domain = domain;
	}

	@Override
	public boolean performFinish() {
		URI diagramURI = modelURI.trimFileExtension().appendFileExtension("ecorediag"); //$NON-NLS-1$
		Diagram diagram = NotationFactory.eINSTANCE.createDiagram();
		diagram.setElement(root);
		Resource resource = domain.getResourceSet().createResource(diagramURI);
		resource.getContents().add(diagram);
		try {
			resource.save(null);
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(diagramURI.toPlatformString(true)));
			IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file, EcoreDiagramEditor.ID);
			return true;
		} catch (IOException | PartInitException e) {
			EcoreDiagramEditorPlugin.getInstance().logError("Unable to make the diagram " + diagramURI, e); //$NON-NLS-1$
			return false;
		}
	}
}
