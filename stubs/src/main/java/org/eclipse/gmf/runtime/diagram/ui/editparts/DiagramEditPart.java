/*
 * A plain stand-in for the unserved GMF run-time's DiagramEditPart, doing only what the project's
 * code calls: the top edit part of the diagram stand-in, whose model is the Diagram view.
 */
package org.eclipse.gmf.runtime.diagram.ui.editparts;

import org.eclipse.gmf.runtime.notation.Diagram;

public class DiagramEditPart extends GraphicalEditPart {

	public DiagramEditPart(Diagram diagram) {
		super(null, diagram);
	}
}
