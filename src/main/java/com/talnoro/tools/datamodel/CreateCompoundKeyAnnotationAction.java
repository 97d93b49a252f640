/*
 * Turns a diagram selection of attribute edit parts into a compound-key annotation on the class
 * that owns them. The workbench hands over the shell and selection through setActivePart and
 * selectionChanged. run then collects the selected attributes and checks that they share exactly
 * one parent class. It builds an annotation that references each attribute's model element. A
 * recorded command then puts that annotation on the class in place of any earlier one with the
 * same source, which keeps the change on the undoable command stack.
 */
package com.talnoro.tools.datamodel;

import com.talnoro.tools.nls.GHMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecoretools.diagram.edit.parts.EAttributeEditPart;
import org.eclipse.emf.ecoretools.diagram.edit.parts.EClassEditPart;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class CreateCompoundKeyAnnotationAction implements IObjectActionDelegate {

	private static final String COMPOSITE_KEY_SOURCE = "http://greenhat.com/model/compositeID";//$NON-NLS-1$
	private Shell shell;
	private ISelection selection;
	
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell();
	}

	@Override
	public void run(IAction action) {		        					
	    if (selection == null || selection.isEmpty() || !(selection instanceof IStructuredSelection)) return;
	    IStructuredSelection stSelection = (IStructuredSelection) selection;
	    Object[] selectedObjects = stSelection.toArray();
		List<EAttributeEditPart> selectedAttributes = new ArrayList<EAttributeEditPart>();				
		Set<EClassEditPart> parents = new HashSet<EClassEditPart>();
		for (Object object : selectedObjects){
			if(object instanceof EAttributeEditPart){
				EAttributeEditPart attr = (EAttributeEditPart)object;
				selectedAttributes.add(attr);
				// Two levels up from an attribute edit part is taken to be its class edit part; a
				// set is used so the size check below can tell whether every attribute shares one
				// class.
				EClassEditPart parent = (EClassEditPart) attr.getParent().getParent();
				parents.add(parent);
			}
		}
		// Must be attributes selected under the same parent
		if (parents.size() != 1) {
            // This also fires when no attribute edit part was selected at all, since the set is
            // then empty.
            MessageDialog.openInformation(shell, GHMessages.CreateCompoundKeyAnnotationAction_ibmRITTools,
                            GHMessages.CreateCompoundKeyAnnotationAction_compoundKey);
			return;
		}
		// Create the annotation
		final EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
		annotation.setSource(COMPOSITE_KEY_SOURCE);
		for (EAttributeEditPart attr: selectedAttributes){
			// Selected edit parts that do not resolve to an EAttribute are skipped, so the
			// annotation can reference fewer attributes than were selected.
			EObject eObject = adaptObject(attr);
			if (eObject instanceof EAttribute){
				EAttribute eAttr = (EAttribute)eObject;
				annotation.getReferences().add(eAttr);
			}
		}
		// set it into the parent EClass
		EClassEditPart parentForAnnotation = (EClassEditPart) parents.toArray()[0];
		// The class edit part's model is a notation View; its element is the semantic EClass that
		// receives the annotation.
		final EClass parentClass = (EClass) ((View) parentForAnnotation.getModel()).getElement();
		
		TransactionalEditingDomain editingDomain = parentForAnnotation.getEditingDomain();
		editingDomain.getCommandStack().execute(new RecordingCommand(editingDomain) {            
            protected void doExecute() {
            	// Removing any annotation with the same source first leaves the class with a
            	// single compound key, so running the action again replaces the key rather than
            	// adding a second one.
            	EAnnotation oldAnnotation = parentClass.getEAnnotation(COMPOSITE_KEY_SOURCE);
            	if (oldAnnotation != null){
            		parentClass.getEAnnotations().remove(oldAnnotation);
            	}
            	parentClass.getEAnnotations().add(annotation);
            }});	      	         	     
	}
	
    /**
     * Tries a direct EObject, then the object's own getAdapter, and otherwise the platform adapter
     * manager; returns null when nothing yields an adapter.
     */
    private static EObject adaptObject(Object directSelection )
    {
        if ( directSelection == null )
        {
            return null;
        }
        if ( directSelection instanceof EObject )
        {
            return (EObject) directSelection;
        }
        if ( directSelection instanceof IAdaptable )
        {
            final IAdaptable adaptable = (IAdaptable) directSelection;
            final Object adapter = adaptable.getAdapter( EObject.class );
            if ( adapter != null )
            {
                return (EObject) adapter;
            }
        }
        else
        {
            final org.eclipse.core.runtime.IAdapterManager adapterManager = Platform.getAdapterManager();
            final Object adapter = adapterManager.getAdapter( directSelection, EObject.class );
            if ( adapter != null )
            {
                return (EObject) adapter;
            }
        }
        
        return null;
    }	

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Only stored here; run reads it when the action is invoked.
		this.selection = selection;		
	}

}
