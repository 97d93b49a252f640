/*
 * A plain stand-in for the unserved GMF run-time's GraphicalEditPart, the base of the diagram
 * stand-in's edit parts, doing only what the project's code calls: its model is a notation View
 * whose element is the model object it shows; it adapts to that object, gives the editing domain,
 * and answers a "delete" request with the GEF command that removes the object from the model.
 */
package org.eclipse.gmf.runtime.diagram.ui.editparts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gmf.runtime.notation.View;

public class GraphicalEditPart extends AbstractEditPart {

	public GraphicalEditPart(EditPart parent, View view) {
		setParent(parent);
		setModel(view);
	}

	/** The domain of the diagram at the top of the parent chain. */
	public TransactionalEditingDomain getEditingDomain() {
		return getParent() instanceof GraphicalEditPart ? ((GraphicalEditPart) getParent()).getEditingDomain()
				: TransactionUtil.getEditingDomain((View) getModel());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class key) {
		EObject element = ((View) getModel()).getElement();
		return key.isInstance(element) ? element : super.getAdapter(key);
	}

	/**
	 * The command only changes the model; run it inside a command on the domain's stack. A class
	 * takes the references typed by it along, so no saved reference is left without a type.
	 */
	@Override
	public Command getCommand(Request request) {
		final EObject element = ((View) getModel()).getElement();
		if (!REQ_DELETE.equals(request.getType()) || element.eContainer() == null) {
			return null;
		}
		return new Command() {
			@Override
			public void execute() {
				List<EObject> removed = new ArrayList<EObject>();
				if (element instanceof EClass) {
					for (Iterator<EObject> i = element.eResource().getAllContents(); i.hasNext();) {
						EObject o = i.next();
						if (o instanceof EReference && ((EReference) o).getEType() == element && !EcoreUtil.isAncestor(element, o)) {
							removed.add(o);
						}
					}
				}
				removed.add(element);
				removed.forEach(EcoreUtil::remove);
			}
		};
	}

	@Override
	public DragTracker getDragTracker(Request request) {
		return null;
	}

	@Override
	protected void createEditPolicies() {
	}

	@Override
	protected void addChildVisual(EditPart child, int index) {
	}

	@Override
	protected void removeChildVisual(EditPart child) {
	}
}
