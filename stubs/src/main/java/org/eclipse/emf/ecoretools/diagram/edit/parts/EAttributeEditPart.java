/*
 * A plain stand-in for the unserved Ecore diagram's EAttributeEditPart, doing only what the
 * project's code calls: the edit part of an attribute, whose parent is its class's compartment.
 */
package org.eclipse.emf.ecoretools.diagram.edit.parts;

import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.GraphicalEditPart;
import org.eclipse.gmf.runtime.notation.View;

public class EAttributeEditPart extends GraphicalEditPart {

	public EAttributeEditPart(EditPart parent, View view) {
		super(parent, view);
	}
}
