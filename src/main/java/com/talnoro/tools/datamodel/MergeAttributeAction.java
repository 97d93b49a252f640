/*
 * Turns a selection of attribute edit parts in an Ecore diagram into a recorded attribute merge.
 * The workbench calls setActivePart and selectionChanged to supply the shell and the selection,
 * and run reads both. run checks that at least two attributes from a single class are selected,
 * resolves each edit part to its EAttribute and asks MergeAttributesDialog which attribute to keep
 * and which takes precedence. If the dialog is confirmed, it adds nested EAnnotations to the
 * owning class that reference the retained, deleted and precedent attributes. It then deletes the
 * other attribute through its edit part, all inside one RecordingCommand.
 */
package com.talnoro.tools.datamodel;

import com.talnoro.tools.nls.GHMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class MergeAttributeAction implements IObjectActionDelegate {

	/**
	 * Annotation marker to indicate that these attributes have been merged into one
	 */
	public static final String ATTRIBUTES_TO_MERGE_PARENT_SOURCE = "http://greenhat.com/model/mergeattributesparent";
	/**
	 * Source of the annotation that describes one merge; each one is nested inside the class's
	 * parent merge annotation.
	 */
	public static final String ATTRIBUTES_TO_MERGE_SOURCE = "http://greenhat.com/model/mergeattributes";
	/**
	 * Annotation marker to indicate which attribute has been retained
	 */
	public static final String ATTRIBUTE_TO_RETAIN_SOURCE = "http://greenhat.com/model/attributetoretain";
	/**
	 * Annotation marker to indicate which attribute is to be deleted
	 */
	public static final String ATTRIBUTE_TO_DELETE_SOURCE = "http://greenhat.com/model/attributetodelete";
	/**
	 * Annotation marker to indicate which attribute takes precedence when both attributes have a value set
	 */
	public static final String PRECEDENT_ATTRIBUTE_SOURCE = "http://greenhat.com/model/precedentattribute";


	/**
	 * Taken from the active part and used as the parent of the information message and the merge
	 * dialog.
	 */
	private Shell shell;

	/**
	 * Holds the latest selection from selectionChanged and is read only by run.
	 */
	private ISelection selection;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell();
	}

	@Override
	public void run(IAction action) {

		if(selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection){

			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			Object[] selectedObjects = structuredSelection.toArray();

			List<EAttributeEditPart> attributeEditParts = new ArrayList<>();
			Set<EClassEditPart> parentClassEditParts = new HashSet<>();

			for(Object o : selectedObjects){

				if(o instanceof EAttributeEditPart){
					EAttributeEditPart attributeEditPart = (EAttributeEditPart)o;
					attributeEditParts.add(attributeEditPart);

					// The attribute's grandparent edit part is taken as its owning class, so the
					// cast requires that two-level nesting.
					EClassEditPart parentClassEditPart = (EClassEditPart) attributeEditPart.getParent().getParent();

					parentClassEditParts.add(parentClassEditPart);
				}
			}

			// This rejects selections with fewer than two attributes or attributes from several
			// classes.
			if(parentClassEditParts.size() != 1 || attributeEditParts.size() < 2){
				MessageDialog.openInformation(shell, GHMessages.MergeAttributeAction_ibmRITTools,
						GHMessages.MergeAttributeAction_mergeTwoAttributes);
				return;
			}
			else{
				List<EAttribute> attributes = new ArrayList<>();
				Map<EAttribute, EAttributeEditPart> attributeEditPartsPerAttribute = new HashMap<>();
				for(EAttributeEditPart attributeEditPart : attributeEditParts){
					// Edit parts that do not resolve to an EAttribute are skipped, so the dialog
					// can list fewer attributes than were selected.
					EObject eObject = adaptObject(attributeEditPart);
					if(eObject instanceof EAttribute){
						EAttribute attribute = (EAttribute)eObject;
						attributes.add(attribute);
						// Maps each attribute back to its edit part so the deleted attribute's
						// edit part can build the delete command later.
						attributeEditPartsPerAttribute.put(attribute, attributeEditPart);
					}
				}

				MergeAttributesDialog mergeAttributesDialog = new MergeAttributesDialog(shell, attributes);
				boolean proceed = mergeAttributesDialog.open() == Window.OK; //pops dialog main UI thread

				if(proceed){
					final EAttribute retainedAttribute = mergeAttributesDialog.getRetainedAttribute();
					Set<EAttribute> attributeSet = new HashSet<>();
					attributeSet.addAll(attributes);
					attributeSet.remove(retainedAttribute);
					// With three or more attributes, only the first one this HashSet's iterator
					// yields is annotated and deleted.
					final EAttribute deletedAttribute = attributeSet.iterator().next(); //assumes two EAttributes were selected
					final EAttribute precedentAttribute = mergeAttributesDialog.getPrecedentAttribute();

					// The set holds exactly one class edit part here, because of the size check
					// above.
					final EClassEditPart parentClassEditPart = parentClassEditParts.toArray(new EClassEditPart[0])[0];
					// The class edit part's model is a notation View, and its element is the
					// EClass that receives the annotations.
					final EClass parentClass = (EClass)((View)parentClassEditPart.getModel()).getElement();

					final TransactionalEditingDomain editingDomain = parentClassEditPart.getEditingDomain();
					// The annotations and the attribute deletion are all made inside one
					// RecordingCommand on the domain's command stack.
					editingDomain.getCommandStack().execute(new RecordingCommand(editingDomain) {
						@Override
						protected void doExecute() {

							// One parent annotation per class is reused, so each later merge adds
							// one more child: after two merges it holds two merge annotations.
							EAnnotation parentMergeAnnotation = parentClass.getEAnnotation(ATTRIBUTES_TO_MERGE_PARENT_SOURCE);
							if(parentMergeAnnotation == null){
								parentMergeAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
								parentMergeAnnotation.setSource(ATTRIBUTES_TO_MERGE_PARENT_SOURCE);
								parentClass.getEAnnotations().add(parentMergeAnnotation);
							}

							// Each merge annotation holds three child annotations, whose
							// references point to the retained, deleted and precedent attributes.
							EAnnotation mergeAnnotation =  EcoreFactory.eINSTANCE.createEAnnotation();
							mergeAnnotation.setSource(ATTRIBUTES_TO_MERGE_SOURCE);

							EAnnotation retainedAttributeAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
							retainedAttributeAnnotation.setSource(ATTRIBUTE_TO_RETAIN_SOURCE);
							retainedAttributeAnnotation.getReferences().add(retainedAttribute);
							mergeAnnotation.getEAnnotations().add(retainedAttributeAnnotation);

							EAnnotation deletedAttributeAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
							deletedAttributeAnnotation.setSource(ATTRIBUTE_TO_DELETE_SOURCE);
							deletedAttributeAnnotation.getReferences().add(deletedAttribute);
							mergeAnnotation.getEAnnotations().add(deletedAttributeAnnotation);

							EAnnotation precedentAttributeAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
							precedentAttributeAnnotation.setSource(PRECEDENT_ATTRIBUTE_SOURCE);
							precedentAttributeAnnotation.getReferences().add(precedentAttribute);
							mergeAnnotation.getEAnnotations().add(precedentAttributeAnnotation);

							parentMergeAnnotation.getEAnnotations().add(mergeAnnotation);


							EAttributeEditPart deletedAttributeEditPart = attributeEditPartsPerAttribute.get(deletedAttribute);

							// The deletion is requested from the deleted attribute's own edit part
							// with a "delete" GroupRequest and runs right away.
							Command deleteAttributeCommand = deletedAttributeEditPart.getCommand(new GroupRequest("delete"));

							deleteAttributeCommand.execute();

						}
					});
				}
			}
		}
	}

	/**
	 * Tries a direct EObject first, then the object's own getAdapter, and uses the platform
	 * adapter manager only for objects that are not IAdaptable. An IAdaptable whose getAdapter
	 * returns null gives null, and so do null input and objects that no adapter resolves.
	 */
	private static EObject adaptObject(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof EObject) {
            return (EObject) object;
        }
        if (object instanceof IAdaptable) {
            IAdaptable adapt = (IAdaptable) object;
            Object adapted = adapt.getAdapter(EObject.class);
            if (adapted != null) {
                return (EObject) adapted;
            }
        } else {
            Object adapted = Platform.getAdapterManager().getAdapter(object, EObject.class);
            if (adapted != null) {
                return (EObject) adapted;
            }
        }
        return null;
    }



	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Only stores the selection; run does all the checking when the action is invoked.
		this.selection = selection;
	}

}
