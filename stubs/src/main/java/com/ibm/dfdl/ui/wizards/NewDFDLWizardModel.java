/*
 * A plain stand-in for the unserved DFDL schema wizard's model, doing only what the project's code
 * calls: the project, folder and file name NewDFDLWizard creates the file from, and that file.
 */
package com.ibm.dfdl.ui.wizards;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class NewDFDLWizardModel {
	IProject project;
	/** Project-relative; empty means the project itself. */
	String folder = "";
	String fileName = "";
	IFile dfdlFile;

	public void setProject(IProject project) {
		this.project = project;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setDFDLFileName(String fileName) {
		this.fileName = fileName;
	}

	/** The file Finish created, null before. */
	public IFile getDFDLFile() {
		return dfdlFile;
	}
}
