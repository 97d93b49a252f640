/*
 * Keeps a CSV-backed entity store and data-model path references in sibling files in step with
 * edits made in an Ecore diagram editor. An EMF ChangeRecorder watches the diagram's model
 * resource. Each time the editor turns non-dirty, the recording is closed and swapped for a fresh
 * recorder. If the changes matter, they are replayed through EntityModelChangeProcessor inside a
 * progress dialog. The processor reports each change to ModelChangeCallback, which applies it to
 * the store between begin and commit (or rollback) and rewrites DATAMODEL paths in files under the
 * project's Logical folder.
 */
package com.talnoro.tools.datamodel;

import static com.talnoro.ghTester.datamodel.refactor.EntityStore.Multiplicity.ZERO_OR_MORE;
import static com.talnoro.ghTester.datamodel.refactor.EntityStore.Multiplicity.ZERO_OR_ONE;

import com.talnoro.ghTester.datamodel.refactor.EntityStore;
import com.talnoro.ghTester.datamodel.refactor.EntityStore.Multiplicity;
import com.talnoro.ghTester.datamodel.refactor.EntityStoreException;
import com.talnoro.ghTester.datamodel.refactor.csv.CSVEntityStore;
import com.talnoro.tools.Activator;
import com.talnoro.tools.MessageFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EGenericType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecoretools.diagram.part.EcoreDiagramEditor;
import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;

public class EcoreDiagramEditorListener implements IPropertyListener {

	/**
	 * Model resource behind the diagram's root view; each new recorder is attached to it.
	 */
	private Resource resource;
	/**
	 * Replaced with a new recorder after every handled save, so each recording covers only the
	 * edits since the last save.
	 */
	private ChangeRecorder changeRecorder;

	private final EcoreDiagramEditor ecoreDiagramEditor;
	private final EntityStore entityStore;
	private final IContainer workingDirectory;
	private final IFolder searchRoot;
	/**
	 * Guards modelSaved so that ending, replacing and replaying a recording is never interleaved
	 * with another save notification.
	 */
	private final Object savingLock = new Object();
	private final Shell shell;

	private final boolean DEBUGGING = true;

	public EcoreDiagramEditorListener(EcoreDiagramEditor ecoreDiagramEditor) {
		this.ecoreDiagramEditor = ecoreDiagramEditor;
		this.shell = ecoreDiagramEditor.getSite().getShell();

		// Enable the change recorder to allow us to record the list of changes
		// made... so that we can analyse what type of changes were made.
		DiagramEditPart diagramEditPart = ecoreDiagramEditor.getDiagramEditPart();
		// The resource and recorder are set only when the diagram's model is a notation View,
		// whose semantic element gives the Ecore resource.
		Object model = diagramEditPart.getModel();
		if (model instanceof View) {
			View view = (View) model;
			EObject element = view.getElement();
			resource = element.eResource();
			changeRecorder = new ChangeRecorder(resource);
		}

		URI uri = resource.getURI();

		// The boolean asks for the decoded platform path, e.g. /Proj/models/data.ecore.
		IPath modelPath = new Path(uri.toPlatformString(true));
		// Keeps just the first segment, the project, then appends Logical: for
		// /Proj/models/data.ecore (3 segments) 2 are removed, giving /Proj/Logical as the folder
		// the file rewrites search.
		IPath logicalFolderPath = modelPath.removeLastSegments(modelPath.segmentCount() - 1).append("Logical");
		searchRoot = ResourcesPlugin.getWorkspace().getRoot().getFolder(logicalFolderPath);

		IFile modelFile = ResourcesPlugin.getWorkspace().getRoot().getFile(modelPath);
		// The folder holding the .ecore file; its file-system location becomes the CSV store's
		// base directory and it is refreshed after each save.
		workingDirectory = modelFile.getParent();

		String baseDirectory = workingDirectory.getLocation().toString();

		entityStore = new CSVEntityStore(baseDirectory);

		// Registration is the last step, so propertyChanged can only reach modelSaved once every
		// field above is assigned.
		ecoreDiagramEditor.addPropertyListener(this);
	}

	private void modelSaved() {
		synchronized (savingLock) {

			// The recorder is created in the constructor and after each handled save, so the else
			// branch below is only reached when it has stopped recording.
			if (changeRecorder.isRecording()) {
				// Stop the change recorder and extract a list of the changes
				ChangeDescription changeDescription = changeRecorder.endRecording();
				changeRecorder.dispose();

				// Now, we have to restart the recorder so that we can record the list of changes
				// made the next time the file is saved
				changeRecorder = new ChangeRecorder(resource);

				// Maps each changed object to its feature changes; as in EMF change descriptions,
				// each FeatureChange value is the value the feature had before the change.
				EMap<EObject, EList<FeatureChange>> objectChanges = changeDescription.getObjectChanges();

				// If we couldn't find any, relevant changes... let's not spend any more time
				//
				if (hasRelevantChanges(objectChanges)) {

					try {
						IRunnableWithProgress op = new IRunnableWithProgress() {
							public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
								monitor.beginTask("Processing data model changes", IProgressMonitor.UNKNOWN);
								try {
									EntityModelChangeProcessor processor = new EntityModelChangeProcessor(
											ecoreDiagramEditor.getSite().getShell(), resource, changeDescription);
									try {
										// A failure to begin is only printed, and processing
										// carries on with requestChanges.
										entityStore.begin();
									} catch (EntityStoreException e) {
										// TODO Handle exception where we previously couldn't "begin"
										e.printStackTrace();
									}

									try {
										// The processor calls back into ModelChangeCallback once
										// per detected change; any Throwable from any callback
										// rolls back the whole batch.
										processor.requestChanges(new ModelChangeCallback(monitor));
									} catch (Throwable t) {
										System.err.println(
												"Attempting to roll back changes as caught exception: " + t.getClass());
										t.printStackTrace();

										try {
											entityStore.rollback();
										} catch (EntityStoreException e) {
											System.err.println("Caught exception: " + e.getClass()
													+ " when trying to roll back changes to data store");
											e.printStackTrace();
										}

										// Returning here skips the commit, while the finally block
										// still marks the monitor done.
										return;
									}

									try {
										entityStore.commit();
									} catch (EntityStoreException e) {
										System.err.println("Caught exception: " + e.getClass()
												+ " when trying to commit changes to data store");
										e.printStackTrace();
									}

								} finally {
									monitor.done();
								}
							}
						};

						ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
						// fork=false runs the operation in the UI thread and cancelable=false
						// gives no cancel button; exceptions thrown inside the operation arrive
						// wrapped in InvocationTargetException.
						progressDialog.run(false, false, op);
					} catch (InvocationTargetException e1) {
						e1.printStackTrace();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				// Sent after every handled save, whether or not any relevant change was found.
				Activator.getDefault().getExternalCommandHandler().send(MessageFactory.createRefreshMessage());

				try {
					// The CSV store writes through file-system paths, so the workspace folder is
					// refreshed to make those writes visible to Eclipse.
					workingDirectory.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				} catch (CoreException e) {
					e.printStackTrace();
				}

			} else {
				System.out.println("Change recorder not recording");
			}
		}
	}

	/***
	 * Iterate through all of the changes within the supplied object changes map... if we can't find any that we think we need to, then we can stop here
	 *
	 * @param objectChanges
	 *            the list of object changes
	 *
	 * @return true if one or more relevant changes were found
	 */
	private boolean hasRelevantChanges(EMap<EObject, EList<FeatureChange>> objectChanges) {
		// A null or empty map means nothing was edited since the last save, so no processing is
		// needed.
		if (objectChanges == null || objectChanges.isEmpty()) {
			return false;
		}

		for (Map.Entry<EObject, EList<FeatureChange>> nextEntry : objectChanges.entrySet()) {
			for (FeatureChange nextFeatureChange : nextEntry.getValue()) {
				// Any change to a feature other than eGenericType is relevant at once, so the
				// first such change returns true.
				if ("eGenericType".equals(nextFeatureChange.getFeatureName())) {
					// As the change was on an EGenericType object...
					// So we need to find the "target" EReference Object
					//
					EObject key = nextEntry.getKey();
					// A generic-type change counts only when it sits on an EReference and actually
					// changes what the reference points to.
					if (key instanceof EReference) {
						EReference eReference = (EReference) key;

						Object value = nextFeatureChange.getValue();
						if (value instanceof EGenericType) {
							EGenericType genericType = (EGenericType) value;
							EClassifier classifier = genericType.getEClassifier();
							EClass eReferenceType = eReference.getEReferenceType();

							// The old classifier is compared with the reference's current type;
							// e.g. a reference retargeted from Order to Customer has old
							// classifier Order and current type Customer, so it is relevant, while
							// a generic type reset to the same class is not.
							if (classifier != null && eReferenceType != null && !classifier.equals(eReferenceType)) {
								return true;
							}
						}
					}
				} else {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Applies one reported change at a time: logs it, shows it as the monitor's sub-task, updates
	 * the entity store and, for renames, moves and deletes, rewrites the matching DATAMODEL paths
	 * in files.
	 */
	private final class ModelChangeCallback implements ChangeReportCallback {
		private final IProgressMonitor monitor;

		private ModelChangeCallback(IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		@Override
		public void referenceRenamed(String entityName, String previousReferenceName, String referenceType,
				int upperBound, String newReferenceName, Map<String, String> pathMappings) throws Exception {
			StringBuilder builder = new StringBuilder();
			builder.append("Reference renamed: ");
			builder.append(entityName + ".");
			builder.append(previousReferenceName + " [");
			builder.append(referenceType + "] to");
			builder.append(entityName + ".");
			builder.append(newReferenceName + " [");
			builder.append(referenceType + "]");

			String updateMessage = builder.toString();

			monitor.subTask(updateMessage);
			System.out.print("9  : ");
			System.out.println(updateMessage);

			System.out.println("Update path mappings: " + pathMappings);

			// Store update comes first; a store exception leaves the files untouched and ends the
			// batch via rollback.
			entityStore.renameAssociation(entityName, previousReferenceName, newReferenceName);
			List<IPath> updatedFilePaths = searchAndReplaceOnVAppAndStubFiles(pathMappings);

			if (!updatedFilePaths.isEmpty()) {
				System.out.println("Updated files:");
			}

			for (IPath iPath : updatedFilePaths) {
				System.out.println("  > " + iPath.toString());
			}
		}

		@Override
		public void referenceMultiplicityChange(String entityName, String referenceName, String referenceType,
				int previousUpperBound, int newUpperBound) throws EntityStoreException {
			String updateMessage = "Reference multiplicity changed: " + entityName + "." + referenceName + " ["
					+ referenceType + "(" + previousUpperBound + ")] to " + entityName + "." + referenceName + " ["
					+ referenceType + "(" + newUpperBound + ")" + "]";

			System.out.print("10  : ");
			System.out.println(updateMessage);

			monitor.subTask(updateMessage);
			// Upper bound 1 maps to ZERO_OR_ONE and any other value to ZERO_OR_MORE, e.g. EMF's
			// unbounded -1 or a bound of 5 both become ZERO_OR_MORE.
			Multiplicity currentAssociationMultiplicity = previousUpperBound == 1 ? ZERO_OR_ONE : ZERO_OR_MORE;
			Multiplicity newAssociationMultiplicity = newUpperBound == 1 ? ZERO_OR_ONE : ZERO_OR_MORE;

			entityStore.changeAssociationMultiplicity(entityName, referenceName, referenceType,
					currentAssociationMultiplicity, newAssociationMultiplicity);
		}

		@Override
		public void referenceMoved(String previousEntityName, String referenceName, String referenceType, int upperBound,
				String newEntityName, Map<String, String> keyFieldMappings) throws Exception {
			String updateMessage = "Reference moved: " + previousEntityName + "." + referenceName + " [" + referenceType
					+ "] to " + newEntityName + "." + referenceName + " [" + referenceType + "]";

			System.out.print("6  : ");
			System.out.println(updateMessage);
			monitor.subTask(updateMessage);

			Multiplicity associationMultiplicity = upperBound == 1 ? ZERO_OR_ONE : ZERO_OR_MORE;

			entityStore.moveAssociation(previousEntityName, referenceName, newEntityName, associationMultiplicity,
					keyFieldMappings);
		}

		@Override
		public void referenceDeleted(String entityName, String referenceName, int upperBound, Set<String> affectedPaths)
				throws Exception {
			String updateMessage = "Reference deleted: " + entityName + "." + referenceName + "(" + upperBound + ")]";

			System.out.print("12 : ");
			System.out.println(updateMessage);
			System.out.println("Affected paths: " + affectedPaths);

			monitor.subTask(updateMessage);
			entityStore.deleteAssociation(entityName, referenceName);
			List<IPath> updatedFilePaths = searchAndMarkDeletedInVAppAndStubFiles(affectedPaths);

			if (!updatedFilePaths.isEmpty()) {
				System.out.println("Updated files:");
			}

			for (IPath iPath : updatedFilePaths) {
				System.out.println("  > " + iPath.toString());
			}
		}

		@Override
		public void referenceCreated(String entityName, String referenceName, String referenceType, int upperBound)
				throws Exception {
			String updateMessage = "Reference created: " + entityName + "." + referenceName + " [" + referenceType
					+ "(" + upperBound + ")]";

			System.out.print("4  : ");
			System.out.println(updateMessage);
			monitor.subTask(updateMessage);

			Multiplicity associationMultiplicity = upperBound == 1 ? ZERO_OR_ONE : ZERO_OR_MORE;
			entityStore.createAssociation(entityName, referenceName, referenceType, associationMultiplicity);
		}

		@Override
		public void entityRenamed(String previousEntityName, String newEntityName) throws Exception {
			String updateMessage = "Entity renamed: " + previousEntityName + " to " + newEntityName;

			System.out.print("2  : ");
			System.out.println(updateMessage);
			monitor.subTask(updateMessage);

			entityStore.renameEntity(previousEntityName, newEntityName);

			Map<String, String> pathMappings = new HashMap<String, String>();
			pathMappings.put(previousEntityName, newEntityName);

			List<IPath> updatedFilePaths = searchAndReplaceOnVAppAndStubFiles(pathMappings);

			if (!updatedFilePaths.isEmpty()) {
				System.out.println("Updated files:");
			}

			for (IPath iPath : updatedFilePaths) {
				System.out.println("  > " + iPath.toString());
			}
		}

		@Override
		public void entityDeleted(String entityName, Set<String> affectedPaths) throws Exception {
			String updateMessage = "Entity deleted: " + entityName;

			System.out.print("13 : ");
			System.out.println(updateMessage);
			System.out.println("Affected paths: " + affectedPaths);

			monitor.subTask(updateMessage);
			entityStore.deleteEntity(entityName);
			List<IPath> updatedFilePaths = searchAndMarkDeletedInVAppAndStubFiles(affectedPaths);

			if (!updatedFilePaths.isEmpty()) {
				System.out.println("Updated files:");
			}

			for (IPath iPath : updatedFilePaths) {
				System.out.println("  > " + iPath.toString());
			}
		}

		@Override
		public void entityCreated(String entityName) throws Exception {
			String updateMessage = "Entity created: " + entityName;

			System.out.print("1  : ");
			System.out.println(updateMessage);

			monitor.subTask(updateMessage);
			entityStore.createEntity(entityName);
		}

		@Override
		public void attributeRenamed(String entityName, String previousAttributeName, String newAttributeName,
				Map<String, String> pathMappings) throws Exception {
			String updateMessage = "Attribute renamed: " + entityName + "." + previousAttributeName + " to "
					+ entityName + "." + newAttributeName;

			System.out.print("8  : ");
			System.out.println(updateMessage);
			System.out.println("Path Mappings to update: " + pathMappings);

			monitor.subTask(updateMessage);
			entityStore.renameAttribute(entityName, previousAttributeName, newAttributeName);
			List<IPath> updatedFilePaths = searchAndReplaceOnVAppAndStubFiles(pathMappings);

			if (!updatedFilePaths.isEmpty()) {
				System.out.println("Updated files:");
			}

			for (IPath iPath : updatedFilePaths) {
				System.out.println("  > " + iPath.toString());
			}
		}

		@Override
		public void attributeMoved(String previousEntityName, String attributeName, String newEntityName,
				Map<String, String> keyFieldMappings, Map<String, String> pathMappings) throws Exception {
			String updateMessage = "Attribute moved: " + previousEntityName + "." + attributeName + " to "
					+ newEntityName + "." + attributeName;

			System.out.print("5  : ");
			System.out.println(updateMessage);
			System.out.println("Affected paths: " + pathMappings);

			monitor.subTask(updateMessage);
			entityStore.moveAttribute(previousEntityName, attributeName, newEntityName, keyFieldMappings);
			List<IPath> updatedFilePaths = searchAndReplaceOnVAppAndStubFiles(pathMappings);

			if (!updatedFilePaths.isEmpty()) {
				System.out.println("Updated files:");
			}

			for (IPath iPath : updatedFilePaths) {
				System.out.println("  > " + iPath.toString());
			}
		}

		@Override
		public void attributeDeleted(String entityName, String attributeName, Set<String> affectedPaths)
				throws Exception {
			String updateMessage = "Attribute deleted: " + entityName + "." + attributeName;

			System.out.print("11 : ");
			System.out.println(updateMessage);
			System.out.println("Affected paths: " + affectedPaths);

			monitor.subTask(updateMessage);
			entityStore.deleteAttribute(entityName, attributeName);
			List<IPath> updatedFilePaths = searchAndMarkDeletedInVAppAndStubFiles(affectedPaths);

			if (!updatedFilePaths.isEmpty()) {
				System.out.println("Updated files:");
			}

			for (IPath iPath : updatedFilePaths) {
				System.out.println("  > " + iPath.toString());
			}
		}

		@Override
		public void attributeCreated(String entityName, String attributeName) throws Exception {
			String updateMessage = "Attribute created: " + entityName + "." + attributeName;

			System.out.print("3  : ");
			System.out.println(updateMessage);

			monitor.subTask(updateMessage);
			entityStore.createAttribute(entityName, attributeName);
		}

		@Override
		public void referenceTypeChanged(String entityName, String referenceName, String previousReferenceType,
				int upperBound, String newReferenceType, Map<String, String> keyFieldMappings) throws Exception {
			String updateMessage = "Reference type changed: " + entityName + "." + referenceName + "["
					+ previousReferenceType + "] to [" + newReferenceType + "]";

			System.out.print("7  : ");
			System.out.println(updateMessage);
			monitor.subTask(updateMessage);

			Multiplicity associationMultiplicity = upperBound == 1 ? ZERO_OR_ONE : ZERO_OR_MORE;
			entityStore.moveAssociationType(entityName, referenceName, previousReferenceType, associationMultiplicity,
					newReferenceType, keyFieldMappings);
		}

		@Override
		public void attributesMerged(String entityName, String deletedAttributeName, String retainedAttributeName,
				String precedentAttributeName) throws Exception {
			entityStore.mergeAttributes(entityName, deletedAttributeName, retainedAttributeName,
					precedentAttributeName);
		}
	}

	/**
	 * Walks the Logical folder with a visitor for VApp and stub files and returns the full path of
	 * each file FindAndReplace reports as changed; a CoreException from the walk propagates to the
	 * calling callback.
	 */
	private List<IPath> searchAndMarkDeletedInVAppAndStubFiles(Set<String> deletedPaths) throws CoreException {
		final List<IPath> updatedFilePaths = new ArrayList<IPath>();

		searchRoot.accept(new VAppOrStubResourceVisitor() {

			// Matches only the plain prefix: in DATAMODEL/Order/items group 2 is DATAMODEL/ and
			// group 3 is Order/items, while DATAMODEL_IN/Order is not matched because the prefix
			// must be followed directly by a slash.
			Pattern lookingForPattern = Pattern.compile("((DATAMODEL/)([\\w/]+))");

			@Override
			public void performOperationOnVAppFile(IFile vAppFile) {
				if (FindAndReplace.pathsNowDeletedWithin(vAppFile, lookingForPattern, deletedPaths)) {
					updatedFilePaths.add(vAppFile.getFullPath());
				}
			}

			@Override
			public void performOperationOnStubFile(IFile stubFile) {
				if (FindAndReplace.pathsNowDeletedWithin(stubFile, lookingForPattern, deletedPaths)) {
					updatedFilePaths.add(stubFile.getFullPath());
				}
			}
		});

		return updatedFilePaths;
	}

	/**
	 * Same walk as the delete search, but applies the old-to-new replacement mappings instead of
	 * marking deletions.
	 */
	private List<IPath> searchAndReplaceOnVAppAndStubFiles(Map<String, String> replacementMappings)
			throws CoreException {
		final List<IPath> updatedFilePaths = new ArrayList<IPath>();

		searchRoot.accept(new VAppOrStubResourceVisitor() {

			// Also accepts an optional underscore and capital suffix, so DATAMODEL_IN/Order/id
			// matches with group 2 DATAMODEL_IN/ and group 3 Order/id.
			Pattern lookingForPattern = Pattern.compile("((DATAMODEL_?[A-Z]*/)([\\w/]+))");

			@Override
			public void performOperationOnVAppFile(IFile vAppFile) {
				if (FindAndReplace.mappingsWithin(vAppFile, lookingForPattern, replacementMappings)) {
					updatedFilePaths.add(vAppFile.getFullPath());
				}
			}

			@Override
			public void performOperationOnStubFile(IFile stubFile) {
				if (FindAndReplace.mappingsWithin(stubFile, lookingForPattern, replacementMappings)) {
					updatedFilePaths.add(stubFile.getFullPath());
				}
			}
		});

		return updatedFilePaths;
	}

	/**
	 * Must be called when the editor closes, so that the recorder stops watching the resource and
	 * this listener stops receiving save events.
	 */
	public void editorClosed() {
		if (ecoreDiagramEditor != null) {
			changeRecorder.dispose();
			ecoreDiagramEditor.removePropertyListener(this);
		}
	}

	@Override
	public void propertyChanged(Object source, int propId) {
		// PROP_DIRTY fires on each change of dirty state; only a change to not-dirty, as a save
		// produces, starts processing.
		if (propId == IEditorPart.PROP_DIRTY && !ecoreDiagramEditor.isDirty()) {
			modelSaved();
		}
	}
}
