/*
 * A plain stand-in for the unserved Ecore diagram editor, doing only what the project's code calls.
 * It opens a .ecorediag file (a notation Diagram whose element is a model's root package), loads
 * that model by its platform:/resource URI into a (stand-in) transactional editing domain and
 * shows the package's classes, with their attributes and references, as edit parts in a tree.
 * Its context menu creates, renames, deletes and moves them, and changes a reference's type or
 * multiplicity; every change runs as a command on the domain's stack, and Save writes the model.
 */
package org.eclipse.emf.ecoretools.diagram.part;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.CommandStackListener;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecoretools.diagram.edit.parts.EAttributeEditPart;
import org.eclipse.emf.ecoretools.diagram.edit.parts.EClassEditPart;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.GraphicalEditPart;
import org.eclipse.gmf.runtime.emf.core.GMFEditingDomainFactory;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.part.EditorPart;

/**
 * This stub extends a plain EditorPart and shows the package in a TreeViewer of classes and their
 * features. The real Ecore diagram editor is a graphical GMF diagram editor that draws the classes
 * as shapes on a canvas.
 */
public class EcoreDiagramEditor extends EditorPart {

	public static final String ID = "org.eclipse.emf.ecoretools.diagram.part.EcoreDiagramEditorID"; //$NON-NLS-1$

	private TransactionalEditingDomain domain;
	private DiagramEditPart diagramEditPart;
	private TreeViewer viewer;
	/** Commands run by the save listeners while a save is reported do not make the editor dirty. */
	private boolean saving;

	private final CommandStackListener stackListener = event -> {
		if (!saving) {
			firePropertyChange(PROP_DIRTY);
		}
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	};

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		IFile file = input.getAdapter(IFile.class);
		if (file == null) {
			throw new PartInitException("Not a workspace file: " + input.getName()); //$NON-NLS-1$
		}
		domain = GMFEditingDomainFactory.INSTANCE.createEditingDomain();
		NotationFactory.eINSTANCE.eClass(); // registers the notation model before the diagram loads
		try {
			Resource resource = domain.getResourceSet().getResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true), true);
			Diagram diagram = (Diagram) resource.getContents().get(0);
			if (!(diagram.getElement() instanceof EPackage) || diagram.getElement().eIsProxy()) {
				throw new IllegalStateException("The diagram's model package cannot be loaded"); //$NON-NLS-1$
			}
			diagramEditPart = new DiagramEditPart(diagram);
		} catch (RuntimeException e) {
			throw new PartInitException("Unable to open " + file.getFullPath() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		domain.getCommandStack().addCommandStackListener(stackListener);
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		// Edit parts are made anew on each refresh; those of one model object are the same item.
		viewer.setComparer(new IElementComparer() {
			@Override
			public boolean equals(Object a, Object b) {
				return a.getClass() == b.getClass() && element(a) == element(b);
			}

			@Override
			public int hashCode(Object part) {
				return element(part).hashCode();
			}
		});
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			@Override
			public Object[] getChildren(Object part) {
				List<EditPart> children = new ArrayList<EditPart>();
				EObject element = element(part);
				if (element instanceof EPackage) {
					for (EClassifier classifier : ((EPackage) element).getEClassifiers()) {
						if (classifier instanceof EClass) {
							children.add(new EClassEditPart((EditPart) part, view(classifier)));
						}
					}
				} else if (element instanceof EClass) {
					// Features sit in a compartment, so a feature's parent's parent is its class.
					EditPart compartment = new GraphicalEditPart((EditPart) part, view(element));
					for (EStructuralFeature feature : ((EClass) element).getEStructuralFeatures()) {
						children.add(feature instanceof EAttribute ? new EAttributeEditPart(compartment, view(feature))
								: new GraphicalEditPart(compartment, view(feature)));
					}
				}
				return children.toArray();
			}

			@Override
			public Object getParent(Object part) {
				return null;
			}

			@Override
			public boolean hasChildren(Object part) {
				return element(part) instanceof EClass && !((EClass) element(part)).getEStructuralFeatures().isEmpty();
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object part) {
				EObject element = element(part);
				String name = ((ENamedElement) element).getName();
				if (element instanceof ETypedElement) {
					ETypedElement typed = (ETypedElement) element;
					return name + " : " + (typed.getEType() == null ? "?" : typed.getEType().getName()) + (typed.isMany() ? " [*]" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				return name;
			}
		});
		viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		viewer.setInput(diagramEditPart);

		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(this::fillContextMenu);
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getEditorSite().registerContextMenu(menu, viewer, false); // no file actions on model elements
		getSite().setSelectionProvider(viewer);
	}

	private void fillContextMenu(IMenuManager menu) {
		List<?> parts = viewer.getStructuredSelection().toList();
		EObject selected = parts.isEmpty() ? null : element(parts.get(0));
		EPackage ePackage = (EPackage) element(diagramEditPart);
		EClass eClass = selected instanceof EStructuralFeature ? ((EStructuralFeature) selected).getEContainingClass() : (EClass) selected;

		add(menu, "New Class...", () -> { //$NON-NLS-1$
			String name = askName("New Class", ""); //$NON-NLS-1$ //$NON-NLS-2$
			if (name != null) {
				execute(() -> {
					// Added first and then named, so the recorded changes name the new object.
					EClass newClass = EcoreFactory.eINSTANCE.createEClass();
					ePackage.getEClassifiers().add(newClass);
					newClass.setName(name);
				});
			}
		});
		if (eClass != null) {
			add(menu, "New Attribute...", () -> { //$NON-NLS-1$
				String name = askName("New Attribute", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (name != null) {
					execute(() -> {
						EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
						eClass.getEStructuralFeatures().add(attribute);
						attribute.setName(name);
						attribute.setEType(EcorePackage.Literals.ESTRING);
					});
				}
			});
			add(menu, "New Reference...", () -> { //$NON-NLS-1$
				String name = askName("New Reference", ""); //$NON-NLS-1$ //$NON-NLS-2$
				EClass type = name == null ? null : askClass("Reference Type"); //$NON-NLS-1$
				if (type != null) {
					execute(() -> {
						EReference reference = EcoreFactory.eINSTANCE.createEReference();
						eClass.getEStructuralFeatures().add(reference);
						reference.setName(name);
						reference.setEType(type);
					});
				}
			});
		}
		if (selected != null) {
			add(menu, "Rename...", () -> { //$NON-NLS-1$
				String name = askName("Rename", ((ENamedElement) selected).getName()); //$NON-NLS-1$
				if (name != null) {
					execute(() -> ((ENamedElement) selected).setName(name));
				}
			});
			add(menu, "Delete", () -> execute(() -> { //$NON-NLS-1$
				for (Object part : parts) {
					Command delete = ((EditPart) part).getCommand(new GroupRequest(RequestConstants.REQ_DELETE));
					if (delete != null) {
						delete.execute();
					}
				}
			}));
		}
		if (selected instanceof EStructuralFeature) {
			add(menu, "Move to Class...", () -> { //$NON-NLS-1$
				EClass target = askClass("Move to Class"); //$NON-NLS-1$
				if (target != null && target != eClass) {
					execute(() -> target.getEStructuralFeatures().add((EStructuralFeature) selected));
				}
			});
		}
		if (selected instanceof EReference) {
			EReference reference = (EReference) selected;
			add(menu, "Change Type...", () -> { //$NON-NLS-1$
				EClass type = askClass("Reference Type"); //$NON-NLS-1$
				if (type != null && type != reference.getEType()) {
					execute(() -> reference.setEType(type));
				}
			});
			add(menu, reference.isMany() ? "Make Single" : "Make Many", //$NON-NLS-1$ //$NON-NLS-2$
					() -> execute(() -> reference.setUpperBound(reference.isMany() ? 1 : -1)));
		}
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	private static void add(IMenuManager menu, String text, Runnable job) {
		menu.add(new Action(text) {
			@Override
			public void run() {
				job.run();
			}
		});
	}

	private String askName(String title, String initial) {
		InputDialog dialog = new InputDialog(getSite().getShell(), title, "Name:", initial, //$NON-NLS-1$
				text -> text.trim().isEmpty() ? "Enter a name" : null); //$NON-NLS-1$
		return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
	}

	private EClass askClass(String title) {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getSite().getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((EClass) element).getName();
			}
		});
		dialog.setTitle(title);
		dialog.setMessage("Class:"); //$NON-NLS-1$
		dialog.setElements(((EPackage) element(diagramEditPart)).getEClassifiers().stream().filter(EClass.class::isInstance).toArray());
		return dialog.open() == Window.OK ? (EClass) dialog.getFirstResult() : null;
	}

	/** Runs a change to the model as a command on the domain's stack. */
	private void execute(Runnable change) {
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			@Override
			protected void doExecute() {
				change.run();
			}
		});
	}

	private static View view(EObject element) {
		View view = NotationFactory.eINSTANCE.createNode();
		view.setElement(element);
		return view;
	}

	private static EObject element(Object part) {
		return ((View) ((EditPart) part).getModel()).getElement();
	}

	public DiagramEditPart getDiagramEditPart() {
		return diagramEditPart;
	}

	/** Writes the model and the diagram, then reports the editor clean (PROP_DIRTY). */
	@Override
	public void doSave(IProgressMonitor monitor) {
		Map<String, Object> options = Map.of(XMLResource.OPTION_PROCESS_DANGLING_HREF, XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD,
				Resource.OPTION_SAVE_ONLY_IF_CHANGED, Resource.OPTION_SAVE_ONLY_IF_CHANGED_MEMORY_BUFFER);
		for (Resource resource : domain.getResourceSet().getResources()) {
			try {
				if (resource.getURI().isPlatformResource()) {
					resource.save(options);
				}
			} catch (IOException e) {
				EcoreDiagramEditorPlugin.getInstance().logError("Unable to save " + resource.getURI(), e); //$NON-NLS-1$
				return;
			}
		}
		BasicCommandStack stack = (BasicCommandStack) domain.getCommandStack();
		saving = true;
		try {
			stack.saveIsDone();
			firePropertyChange(PROP_DIRTY);
		} finally {
			stack.saveIsDone();
			saving = false;
		}
	}

	/**
	 * Save As does nothing in this stub, and isSaveAsAllowed gives false. The GMF-generated
	 * diagram editor, by contrast, allows saving the diagram under a new file.
	 */
	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isDirty() {
		return ((BasicCommandStack) domain.getCommandStack()).isSaveNeeded();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		domain.getCommandStack().removeCommandStackListener(stackListener);
		super.dispose();
	}
}
