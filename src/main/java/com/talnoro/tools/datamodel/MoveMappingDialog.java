/*
 * Builds a dialog that lets the user pair attributes of a source EClass with attributes of a
 * destination EClass, as part of moving a feature from one class to the other. Selections in the
 * two attribute lists go into observable values, and the toolbar buttons turn them into Binding
 * objects held in an observable list. A listener copies that list into a third list widget.
 * ComputedValues bound through one DataBindingContext enable or disable the buttons as the
 * selections and bindings change. On OK the bindings are flattened into a name-to-name map, and
 * cancelling or closing the window empties that map.
 */
package com.talnoro.tools.datamodel;

import com.talnoro.tools.nls.GHMessages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IListChangeListener;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.ListChangeEvent;
import org.eclipse.core.databinding.observable.list.ListDiffVisitor;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.value.ComputedValue;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class MoveMappingDialog extends TitleAreaDialog {

	/**
	 * Holds every widget-to-observable binding made in this dialog, including the enabled state of
	 * the OK button and the three toolbar items.
	 */
	private final DataBindingContext dbc;

	private final EClass source;
	private final EClass destination;

	private final EStructuralFeature movingFeature;

	/**
	 * Hold the attribute currently picked in the source list and in the destination list, and the
	 * Binding picked in the binding list; each is null until something is chosen.
	 */
	private final IObservableValue sourceSelectionValue;
	private final IObservableValue destinationSelectionValue;
	private final IObservableValue bindingSelectionValue;

	/**
	 * Holds Binding objects. The add and update enablement rules keep each source attribute and
	 * each destination attribute in at most one binding.
	 */
	private final IObservableList bindingsList;

	/**
	 * Keyed by source attribute name, with the destination attribute name as value. It is filled
	 * only when OK is pressed and emptied on cancel.
	 */
	private final Map<String, String> mappings = new HashMap<>();

	/**
	 * Mirrors the checkbox created in createDialogArea. It is read by callers after the dialog
	 * closes.
	 */
	private boolean reuseMappings = false;

	public MoveMappingDialog(Shell parentShell, EClass source, EClass destination, EStructuralFeature movingFeature) {
		super(parentShell);

		this.source = source;
		this.destination = destination;
		this.movingFeature = movingFeature;

		this.dbc = new DataBindingContext();

		sourceSelectionValue = new WritableValue();
		destinationSelectionValue = new WritableValue();
		bindingSelectionValue = new WritableValue();
		bindingsList = new WritableList();
	}

	/**
	 * Flattens the bindings by name. For example, bindings customer.name = person.name and
	 * customer.email = person.emailAddress give {name=name, email=emailAddress}.
	 */
	private void createMappings() {
		for (Object element : this.bindingsList) {
			Binding binding = (Binding) element;

			mappings.put(binding.sourceAttribute.getName(), binding.destAttribute.getName());
		}
	}

	public Map<String, String> getMappings() {
		return mappings;
	}

	public boolean isReuseMappings() {
		return reuseMappings;
	}

	@Override
	protected void okPressed() {
		// The map has to be built before super.okPressed() closes the dialog, because callers read
		// it only after open() returns.
		createMappings();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		// Clearing here means that a cancelled dialog reports no mappings.
		mappings.clear();
		super.cancelPressed();
	}

	@Override
	protected void handleShellCloseEvent() {
		// Routing the window-close button through cancelPressed makes closing the window behave
		// exactly like cancel, so the map is cleared.
		cancelPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		if (id == IDialogConstants.OK_ID) {
			Button okButton = super.createButton(parent, id, label, defaultButton);
			IObservableValue target = WidgetProperties.enabled().observe(okButton);
			// Reading bindingsList inside calculate() makes the ComputedValue track it, so OK is
			// enabled only while at least one binding exists.
			IObservableValue model = new ComputedValue() {
				@Override
				protected Object calculate() {
					return !bindingsList.isEmpty();
				}
			};
			dbc.bindValue(target, model);

			return okButton;
		} else if (id == IDialogConstants.CANCEL_ID) {
			Button cancelButton = super.createButton(parent, id, label, defaultButton);
			// The cancel button is relabelled with the dialog's own text. Pressing it still goes
			// through cancelPressed and clears the map.
			cancelButton.setText(GHMessages.MoveMappingDialog_noMapping);

			return cancelButton;
		}

		return null;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The title format depends on whether an attribute or a reference is being moved. Any
		// other feature kind leaves the title unset.
		if (this.movingFeature instanceof EAttribute) {
			setTitle(MessageFormat.format(GHMessages.MoveMappingDialog_moveAttribute, this.movingFeature.getName(), this.source.getName(), this.destination.getName()));
		} else if (this.movingFeature instanceof EReference) {
			setTitle(MessageFormat.format(GHMessages.MoveMappingDialog_moveReference, this.movingFeature.getName(), this.source.getName(), this.destination.getName()));
		}

		setMessage(MessageFormat.format(GHMessages.MoveMappingDialog_mappedToInstances, this.source.getName(), this.destination.getName()));

		// The dialog area from the superclass is kept as the parent, and a new two-column
		// composite inside it holds all controls. That is why the method returns its parent.
		Composite composite = (Composite) super.createDialogArea(parent);
		composite = new Composite(composite, SWT.NONE);

		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);

		// The source and destination lists sit side by side in the first grid row. The toolbar,
		// the binding list and the checkbox each span both columns below them.
		IObservableValue observableValue = createTableControl(composite, source);
		// Each list's selection is pushed into the dialog-level value, which the button enablement
		// rules read.
		dbc.bindValue(observableValue, sourceSelectionValue);

		observableValue = createTableControl(composite, destination);
		dbc.bindValue(observableValue, destinationSelectionValue);

		createButtons(composite);

		createBindingTable(composite);

		Composite reuseMappingsComposite = new Composite(composite, SWT.NONE);
		GridDataFactory.swtDefaults().span(2, 1).applyTo(reuseMappingsComposite);
		GridLayoutFactory.swtDefaults().applyTo(reuseMappingsComposite);

		Button reuseButton = new Button(reuseMappingsComposite, SWT.CHECK);
		reuseButton.setText(MessageFormat.format(GHMessages.MoveMappingDialog_mappingsForAllFeature, source.getName(), destination.getName()));

		reuseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				reuseMappings = reuseButton.getSelection();
			}
		});

		return composite.getParent();
	}

	/**
	 * Creates a labelled list of the entity's attributes and returns a WritableValue that follows
	 * the first selected element, or null when nothing is selected.
	 */
	protected IObservableValue createTableControl(Composite parent, EClass entity) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText(entity.getName());
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		List list = new List(composite, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);

		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.minimumWidth = 300;
		layoutData.widthHint = 400;
		layoutData.minimumHeight = 150;
		list.setLayoutData(layoutData);

		ListViewer viewer = new ListViewer(list);
		viewer.setContentProvider(createContentProvider());
		viewer.setLabelProvider(createLabelProvider());
		viewer.setInput(entity);

		IObservableValue viewerSelection = new WritableValue();
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				viewerSelection.setValue(selection.getFirstElement());
			}
		});

		return viewerSelection;
	}

	private IContentProvider createContentProvider() {
		return new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// Lists the attributes of the input EClass in their declared order.
				java.util.List<EAttribute> elements = new LinkedList<>();

				EClass entity = (EClass) inputElement;
				for (EAttribute attribute : entity.getEAttributes()) {
					// The feature being moved and any attribute named _ID are never offered for
					// mapping. When the source class owns the moving feature, it is therefore
					// absent from the source list.
					if (attribute != movingFeature && !attribute.getName().equals("_ID")) {//$NON-NLS-1$
						elements.add(attribute);
					}
				}

				return elements.toArray();
			}

			@Override
			public void dispose() {
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		};
	}

	/**
	 * Shared by the attribute lists and the binding list, so it renders both element types.
	 */
	private IBaseLabelProvider createLabelProvider() {
		return new LabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof EAttribute) {
					return ((EAttribute) element).getName();
				} else if (element instanceof Binding) {
					Binding binding = (Binding) element;

					// Gives text such as customer.email = person.emailAddress, naming each
					// attribute together with its containing class.
					return new StringBuilder(String.valueOf(binding.sourceAttribute.getEContainingClass().getName()))
					.append(".") //$NON-NLS-1$
					.append(binding.sourceAttribute.getName())
					.append(" = ") //$NON-NLS-1$
					.append(binding.destAttribute.getEContainingClass().getName())
					.append(".") //$NON-NLS-1$
					.append(binding.destAttribute.getName()).toString();
				}

				return null;
			}

		};
	}

	/**
	 * Shows bindingsList in a list widget that spans both columns and keeps its selection in sync
	 * with bindingSelectionValue.
	 */
	protected void createBindingTable(Composite parent) {
		List list = new List(parent, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		layoutData.minimumWidth = 300;
		layoutData.minimumHeight = 150;
		list.setLayoutData(layoutData);

		ListViewer viewer = new ListViewer(list);
		// No input is ever set on this viewer. Its rows come only from the add and remove calls
		// made by the list listener below.
		viewer.setContentProvider(createContentProvider());
		viewer.setLabelProvider(createLabelProvider());

		// Turns each change to bindingsList into viewer add or remove calls. A set() from the
		// update button shows up here as the old binding leaving and the new one arriving.
		class BindingListListener extends ListDiffVisitor implements IListChangeListener {

			@Override
			public void handleListChange(ListChangeEvent event) {
				event.diff.accept(this);
			}

			@Override
			public void handleAdd(int index, Object element) {
				viewer.add(element);
			}

			@Override
			public void handleRemove(int index, Object element) {
				viewer.remove(element);
			}

		}
		bindingsList.addListChangeListener(new BindingListListener());

		// Selection flows both ways between this viewer and bindingSelectionValue. WritableValue
		// fires only when its value actually changes, so the echo from setSelection ends the loop.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				bindingSelectionValue.setValue(selection.getFirstElement());
			}
		});

		bindingSelectionValue.addValueChangeListener(new IValueChangeListener() {
			@Override
			public void handleValueChange(ValueChangeEvent event) {
				if (event.diff.getNewValue() != null) {
					viewer.setSelection(new StructuredSelection(event.diff.getNewValue()));
				} else {
					viewer.setSelection(StructuredSelection.EMPTY);
				}
			}
		});
	}

	/**
	 * Builds the add, update and remove tool items, each with its own image and an enablement rule
	 * computed from the current selections and bindings.
	 */
	protected void createButtons(Composite parent) {
		ToolBar bar = new ToolBar(parent, SWT.HORIZONTAL);
		bar.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, false, 2, 1));

		ToolItem add = new ToolItem(bar, SWT.PUSH);
		add.setText(GHMessages.MoveMappingDialog_addMapping);
		ImageDescriptor desc = ImageDescriptor.createFromFile(MoveMappingDialog.class, "add.png"); //$NON-NLS-1$
		final Image addImage = desc.createImage();
		add.setImage(addImage);
		// Each image is created per item and is released when that item is disposed.
		add.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				addImage.dispose();
			}
		});
		// Add is enabled only when both sides are selected and neither is already bound, so the
		// casts here receive two attributes.
		add.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object sourceSelection = sourceSelectionValue.getValue();
				Object destinationSelection = destinationSelectionValue.getValue();

				bindingsList.add(new Binding((EAttribute) sourceSelection, (EAttribute) destinationSelection));
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		ToolItem update = new ToolItem(bar, SWT.PUSH);
		update.setText(GHMessages.MoveMappingDialog_updateMapping);
		desc = ImageDescriptor.createFromFile(MoveMappingDialog.class, "update.png"); //$NON-NLS-1$
		final Image updateImage = desc.createImage();
		update.setImage(updateImage);
		update.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				updateImage.dispose();
			}
		});
		// Replaces the destination of the binding whose source is the selected source attribute.
		update.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object sourceSelection = sourceSelectionValue.getValue();
				Object destinationSelection = destinationSelectionValue.getValue();

				int i = 0;
				for (Object element : bindingsList) {
					Binding binding = (Binding) element;

					// update the existing binding
					if (binding.sourceAttribute == sourceSelection) {
						binding = new Binding((EAttribute) sourceSelection, (EAttribute) destinationSelection);
						// The method returns right after set(), because the list has changed under
						// the running iteration. Selecting the new binding keeps the binding
						// list's highlight, and the remove button, on it.
						bindingsList.set(i, binding);
						bindingSelectionValue.setValue(binding);
						return;
					}
					i++;
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		ToolItem remove = new ToolItem(bar, SWT.PUSH);
		remove.setText(GHMessages.MoveMappingDialog_removeMapping);
		desc = ImageDescriptor.createFromFile(MoveMappingDialog.class, "remove.png"); //$NON-NLS-1$
		final Image removeImage = desc.createImage();
		remove.setImage(removeImage);
		remove.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				removeImage.dispose();
			}
		});
		remove.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object bindingSelection = bindingSelectionValue.getValue();
				// Removing the element also removes its row from the viewer through the list
				// listener.
				bindingsList.remove(bindingSelection);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		// update the enabled state of the add button
		IObservableValue target = BeanProperties.value("enabled").observe(add); //$NON-NLS-1$
		// Disabled as soon as any binding already uses the selected source or the selected
		// destination. For example, with name = name bound, picking email and name on the other
		// side still gives false because person.name is taken.
		IObservableValue model = new ComputedValue() {
			@Override
			protected Object calculate() {
				Object sourceSelection = sourceSelectionValue.getValue();
				Object destinationSelection = destinationSelectionValue.getValue();

				for (Object element : bindingsList) {
					Binding binding = (Binding) element;

					if (binding.sourceAttribute == sourceSelection) {
						return false;
					} else if (binding.destAttribute == destinationSelection) {
						return false;
					}
				}

				if (sourceSelection != null && destinationSelection != null) {
					return true;
				}

				return false;
			}
		};
		// With POLICY_NEVER from widget to model, the enabled state flows only from the computed
		// value to the tool item.
		dbc.bindValue(target, model, new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), null);

		// update the enabled state of the update button
		target = BeanProperties.value("enabled").observe(update); //$NON-NLS-1$
		// Enabled only when both sides are selected, the selected source already has a binding,
		// that binding targets a different attribute, and no other binding uses the selected
		// destination. For example, with name = name bound, picking name and emailAddress gives
		// true, while picking name and name gives false.
		model = new ComputedValue() {
			@Override
			protected Object calculate() {
				Object sourceSelection = sourceSelectionValue.getValue();
				Object destinationSelection = destinationSelectionValue.getValue();

				if (sourceSelection != null && destinationSelection != null) {
					boolean found = false;
					for (Object element : bindingsList) {
						Binding binding = (Binding) element;

						if (binding.sourceAttribute == sourceSelection) {
							found = true;
							if (binding.destAttribute == destinationSelection) {
								return false;
							}
						} else if (binding.destAttribute == destinationSelection) {
							return false;
						}
					}

					return found;
				}

				return false;
			}
		};
		dbc.bindValue(target, model, new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), null);

		// update the enabled state of the remove button
		target = BeanProperties.value("enabled").observe(remove); //$NON-NLS-1$
		// Remove depends only on a binding being selected in the binding list.
		model = new ComputedValue() {
			@Override
			protected Object calculate() {
				if (bindingSelectionValue.getValue() != null) {
					return true;
				}

				return false;
			}
		};
		dbc.bindValue(target, model, new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), null);
	}

	/**
	 * An immutable pair of one source attribute and one destination attribute. It has no equals
	 * override, so list lookups and removal go by identity.
	 */
	private class Binding {

		private final EAttribute sourceAttribute;
		private final EAttribute destAttribute;

		Binding(EAttribute sourceAttribute, EAttribute destAttribute) {
			this.sourceAttribute = sourceAttribute;
			this.destAttribute = destAttribute;
		}

	}

}
