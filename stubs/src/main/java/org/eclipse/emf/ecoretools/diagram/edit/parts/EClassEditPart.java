/*
 * A plain stand-in for the unserved Ecore diagram's EClassEditPart, doing only what the project's
 * code calls: the edit part of a class; its attributes' parent's parent.
 */
package org.eclipse.emf.ecoretools.diagram.edit.parts;

import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.GraphicalEditPart;
import org.eclipse.gmf.runtime.notation.View;

public class EClassEditPart extends GraphicalEditPart {

	public EClassEditPart(EditPart parent, View view) {
		super(parent, view);
	}
}
