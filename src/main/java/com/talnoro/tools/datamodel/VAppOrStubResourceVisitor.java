/*
 * Walks a workspace resource tree and passes each file with the vap or stb extension to one of two
 * hooks that subclasses supply. Other files are skipped, and any non-file resource is descended
 * into.
 */
package com.talnoro.tools.datamodel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

public abstract class VAppOrStubResourceVisitor implements IResourceVisitor {

    private static final String VAPP_FILE_EXTENSION = "vap";
    private static final String STUB_FILE_EXTENSION = "stb";

    @Override
    public boolean visit(IResource resource) throws CoreException {
        if (resource instanceof IFile) {
            IFile file = (IFile) resource;
            String fileExtension = file.getFileExtension();
            // Extensions are compared case-sensitively, and a file without an extension matches
            // neither branch.
            if (VAPP_FILE_EXTENSION.equals(fileExtension)) {
                performOperationOnVAppFile(file);
            } else if (STUB_FILE_EXTENSION.equals(fileExtension)) {
                performOperationOnStubFile(file);
            }
            // A file has no members, so returning false only ends this branch. Containers return
            // true so their children are visited.
            return false;
        }
        return true;
    }

    public abstract void performOperationOnVAppFile(IFile file);

    public abstract void performOperationOnStubFile(IFile file);

}
