/*
 * Modal dialog that shows one list of EAttributes in two drop-downs, one for the attribute to keep
 * and one for the attribute that takes precedence. createDialogArea builds both combos with the
 * same input and preselects the first attribute in each. okPressed copies the two choices into
 * fields before the dialog closes, and the getters return them afterwards. If the dialog is
 * cancelled, both getters return null.
 */
package com.talnoro.tools.datamodel;

import com.talnoro.tools.nls.GHMessages;

import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to facilitate merging EAttributes into one
 *
 * Lets the user choose the attribute to be retained and the attribute
 * that takes precedence when both attributes have a value set.
 *
 */
public class MergeAttributesDialog extends Dialog {

	/**
	 * Shared input of both combos; it must hold at least one attribute, because createDialogArea
	 * preselects attributes.get(0).
	 */
	private final List<EAttribute> attributes;

	private ComboViewer attributeToRetainComboViewer;
	private ComboViewer precedentAttributeComboViewer;

	private final LabelProvider eAttributeLabelProvider = new EAttributeLabelProvider();

	/**
	 * Set only in okPressed, so it stays null after Cancel or if the combo has no EAttribute
	 * selected.
	 */
	private EAttribute retainedAttribute;
	private EAttribute precedentAttribute;

	public MergeAttributesDialog(Shell parentShell, List<EAttribute> attributes) {
		super(parentShell);
		this.attributes = attributes;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(GHMessages.MergeAttributesDialog_mergeAttributes);
	}

	@Override
	protected void okPressed() {
		// The selections are read here, before super.okPressed closes the dialog and its combos
		// can no longer be queried.
		retainedAttribute = getSelectedEAttributeFrom(attributeToRetainComboViewer);
		precedentAttribute = getSelectedEAttributeFrom(precedentAttributeComboViewer);

		super.okPressed();
	}

	public EAttribute getRetainedAttribute() {
		return retainedAttribute;
	}

	public EAttribute getPrecedentAttribute() {
		return precedentAttribute;
	}

	/**
	 * Returns null for an empty selection or a first element that is not an EAttribute.
	 */
	private static EAttribute getSelectedEAttributeFrom(ComboViewer comboViewer) {
		EAttribute eAttribute = null;
		ISelection iSelection = comboViewer.getSelection();
		if(!iSelection.isEmpty() && iSelection instanceof StructuredSelection){

			StructuredSelection structuredSelection =  (StructuredSelection)iSelection;
			Object o = structuredSelection.getFirstElement();
			if(o instanceof EAttribute){
				eAttribute = (EAttribute)o;
			}
		}
		return eAttribute;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent = (Composite) super.createDialogArea(parent);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(parent);

		Composite dialogAreaComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(dialogAreaComposite);
		// Two columns put each label on the left and its combo on the right; only the combos grab
		// extra width.
		GridLayoutFactory.fillDefaults().numColumns(2).margins(5, 5).equalWidth(false).applyTo(dialogAreaComposite);



		Label attributeToRetainLabel = new Label(dialogAreaComposite, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(attributeToRetainLabel);
		attributeToRetainLabel.setText(GHMessages.MergeAttributesDialog_attributeToRetain);
		attributeToRetainLabel.setToolTipText(GHMessages.MergeAttributesDialog_attributesLeft);

		attributeToRetainComboViewer = new ComboViewer(dialogAreaComposite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(attributeToRetainComboViewer.getCombo());

		attributeToRetainComboViewer.setLabelProvider(eAttributeLabelProvider);
		attributeToRetainComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		attributeToRetainComboViewer.setInput(attributes);
		// With attributes [a, b], both combos start on a, so pressing OK at once keeps a, gives a
		// precedence and leaves b to be deleted.
		attributeToRetainComboViewer.setSelection(new StructuredSelection(attributes.get(0)));


		Label precedentAttributeLabel = new Label(dialogAreaComposite, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(precedentAttributeLabel);
		precedentAttributeLabel.setText(GHMessages.MergeAttributesDialog_precedentAttribute);
		precedentAttributeLabel.setToolTipText(GHMessages.MergeAttributesDialog_bothAttributesHaveAValueSet);

		precedentAttributeComboViewer = new ComboViewer(dialogAreaComposite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(precedentAttributeComboViewer.getCombo());

		precedentAttributeComboViewer.setLabelProvider(eAttributeLabelProvider);
		precedentAttributeComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		precedentAttributeComboViewer.setInput(attributes);
		precedentAttributeComboViewer.setSelection(new StructuredSelection(attributes.get(0)));

		return dialogAreaComposite;
	}


	/**
	 * Shows an attribute by its name and falls back to the default LabelProvider text for any
	 * other element.
	 */
	private class EAttributeLabelProvider extends LabelProvider{

		@Override
		public String getText(Object element) {
			if(element instanceof EAttribute){
				EAttribute eAttribute = (EAttribute)element;
				return eAttribute.getName();
			}
			return super.getText(element);
		}

	}

}
