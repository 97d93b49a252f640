/*
 * A plain stand-in for the unserved import-from-source wizard, doing only what the project's code
 * calls: one page edits the import options' project name and schema file name; Finish creates that
 * schema file (a minimal schema) in the named project, and getSchemaFile returns it.
 */
package com.ibm.dfdl.importer.framework.wizards;

import com.ibm.dfdl.ui.wizards.NewDFDLWizard;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.ContainerGenerator;

public class ImportFromSourceWizard extends Wizard implements INewWizard {
	public static class ImportOptions {
		String projectName = "";
		/** Relative to the project. */
		String schemaFileName = "schema.xsd"; //$NON-NLS-1$
		IFile schemaFile;

		public void setProjectName(String projectName) {
			this.projectName = projectName;
		}

		/** The file Finish created, null before. */
		public IFile getSchemaFile() {
			return schemaFile;
		}
	}

	public class Provider {
		public ImportOptions getImportOptions() {
			return options;
		}
	}

	private final ImportOptions options = new ImportOptions();
	private WizardPage page;

	public ImportFromSourceWizard() {
		setWindowTitle("Import from Source");
	}

	public Provider getProvider() {
		return new Provider();
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		page = new WizardPage("schema") { //$NON-NLS-1$
			@Override
			public void createControl(Composite parent) {
				Composite c = new Composite(parent, SWT.NONE);
				GridLayoutFactory.swtDefaults().numColumns(2).applyTo(c);
				NewDFDLWizard.field(c, "Project:", options.projectName, s -> options.projectName = s);
				NewDFDLWizard.field(c, "Schema file:", options.schemaFileName, s -> options.schemaFileName = s);
				setControl(c);
			}
		};
		page.setTitle(getWindowTitle());
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		try {
			if (options.projectName.isBlank() || options.schemaFileName.isBlank()) {
				throw new IllegalArgumentException("Enter a project and a schema file name.");
			}
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(options.projectName).append(options.schemaFileName));
			new ContainerGenerator(file.getParent().getFullPath()).generateContainer(null);
			if (!file.exists()) {
				file.create(new ByteArrayInputStream(NewDFDLWizard.SCHEMA.getBytes(StandardCharsets.UTF_8)), true, null);
			}
			options.schemaFile = file;
			return true;
		} catch (Exception e) {
			page.setErrorMessage(String.valueOf(e.getMessage()));
			return false;
		}
	}
}
