/*
 * A plain stand-in for the unserved DFDL schema wizard, doing only what the project's code calls:
 * one page edits the model's folder and file name; Finish creates that file (a minimal schema) in
 * that folder of the model's project, creating missing folders, and records it in the model.
 */
package com.ibm.dfdl.ui.wizards;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.ContainerGenerator;

public class NewDFDLWizard extends Wizard implements INewWizard {
	/** An empty schema, the content of the files the stand-in wizards create. */
	public static final String SCHEMA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"/>\n"; //$NON-NLS-1$

	private final NewDFDLWizardModel model = new NewDFDLWizardModel();
	private WizardPage page;

	public NewDFDLWizard() {
		setWindowTitle("New DFDL Schema");
	}

	public NewDFDLWizardModel getModel() {
		return model;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		page = new WizardPage("file") { //$NON-NLS-1$
			@Override
			public void createControl(Composite parent) {
				Composite c = new Composite(parent, SWT.NONE);
				GridLayoutFactory.swtDefaults().numColumns(2).applyTo(c);
				field(c, "Folder:", model.folder, s -> model.folder = s);
				field(c, "File name:", model.fileName, s -> model.fileName = s);
				setControl(c);
			}
		};
		page.setTitle(getWindowTitle());
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		try {
			if (model.fileName.isBlank()) {
				throw new IllegalArgumentException("Enter a file name.");
			}
			IFile file = new ContainerGenerator(model.project.getFullPath().append(model.folder)).generateContainer(null)
					.getFile(new Path(model.fileName));
			if (!file.exists()) {
				file.create(new ByteArrayInputStream(SCHEMA.getBytes(StandardCharsets.UTF_8)), true, null);
			}
			model.dfdlFile = file;
			return true;
		} catch (Exception e) {
			page.setErrorMessage(String.valueOf(e.getMessage()));
			return false;
		}
	}

	/** A labelled text field that writes every edit through to the model. */
	public static void field(Composite c, String label, String value, Consumer<String> model) {
		new Label(c, SWT.NONE).setText(label);
		Text text = new Text(c, SWT.BORDER);
		text.setText(value);
		text.addModifyListener(e -> model.accept(text.getText()));
		GridDataFactory.fillDefaults().grab(true, false).hint(250, SWT.DEFAULT).applyTo(text);
	}
}
