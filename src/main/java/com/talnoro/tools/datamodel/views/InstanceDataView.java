/*
 * Shows the rows of a CSV file that sits next to an Ecore model as a searchable table in a
 * workbench view. As a selection listener, the view takes a selected EClass, or the class that
 * holds a selected EAttribute. It builds the path of a CSV file named after that class and parses
 * the file in a background job. A UI job then rebuilds the table columns from the parsed headers
 * and sets the model as input. Typing in the search box updates both the row filter and the cell
 * highlighting. Column widths are remembered per entity and header across rebuilds.
 */
package com.talnoro.tools.datamodel.views;

import com.talnoro.org.fhsolution.eclipse.plugins.csvedit.style.SearchResultStyle;
import com.talnoro.tools.nls.GHMessages;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class InstanceDataView extends ViewPart implements ISelectionListener {
	public static final String ID = "com.talnoro.tools.datamodel.views.InstanceDataView"; //$NON-NLS-1$

	/**
	 * A shared cache of column widths by entity name.  This is needed because the columns
	 * are disposed and recreated whenever new data is displayed.
	 */
	private static Map<String,Map<String,Integer>> columnWidthCache = new HashMap<String,Map<String,Integer>>();
	
	private TableViewer tableViewer;
	private Text searchText;
	private InstanceDataViewerFilter viewerFilter;
	private InstanceDataLabelProvider labelProvider;
	
	/**
	 * The entity whose columns are on screen; updateViewerToDisplay files the current column
	 * widths under this name before it switches to the next entity.
	 */
	private String entityName = "";
	
	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// Lays out a search row above the table in a single-column grid; only the table grabs
		// extra space, so the search row keeps its natural height.
		Composite viewComposite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(viewComposite);
		
		Composite searchComposite = new Composite(viewComposite, SWT.NONE);
		GridLayoutFactory.swtDefaults().spacing(0,10).numColumns(2).applyTo(searchComposite);
		
		Label searchLabel = new Label(searchComposite, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(searchLabel);
		searchLabel.setText(GHMessages.InstanceDataView_search);

		searchText = new Text(searchComposite, SWT.BORDER | SWT.SINGLE | SWT.SEARCH | SWT.ICON_SEARCH);
		GridDataFactory.fillDefaults().hint(200, SWT.DEFAULT).applyTo(searchText);
		
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(searchComposite);
						
		// The table starts with no columns; they are created for each model in
		// updateViewerToDisplay.
		tableViewer = new TableViewer(viewComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		tableViewer.setContentProvider(new ViewContentProvider());
		
		labelProvider = new InstanceDataLabelProvider();

		tableViewer.setLabelProvider(labelProvider);
		
		viewerFilter = new InstanceDataViewerFilter();
		tableViewer.setFilters(new ViewerFilter[] { viewerFilter });
		
		tableViewer.setComparator(new ViewerComparator());
		tableViewer.setUseHashlookup(true);

		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(table);
		
		// Each key release pushes the same text to the filter and to the label provider, so the
		// rows that are kept and the spans that are highlighted follow one search string; refresh
		// then applies both.
		searchText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				String searchString = searchText.getText();
				
				viewerFilter.setSearchString(searchString);
				labelProvider.setSearchString(searchString);
				tableViewer.refresh();
			}
		});

		// Listens to selections in every part of the window; dispose removes this listener before
		// the part goes away, so the two calls must stay paired.
		ISelectionService selectionService = getSite().getWorkbenchWindow().getSelectionService();
		selectionService.addSelectionListener(this);
	}
	
	@Override
	public void dispose() {
		ISelectionService selectionService = getSite().getWorkbenchWindow().getSelectionService();
		selectionService.removeSelectionListener(this);
		
		super.dispose();
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		tableViewer.getControl().setFocus();
	}

	/**
	 * Turns a CSVModel input into its rows, with each row map as one table element; any other
	 * input gives an empty table.
	 */
	private class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			if( parent instanceof CSVModel) {
				CSVModel csvModel = (CSVModel) parent;
				
				List<Map<String,String>> rows = csvModel.getRows();
				return rows.toArray(new Object[rows.size()]);
			}
			else {
				return new Object[0];
			}
		}
	}

	/**
	 * Draws each cell's text and paints a yellow background under every match of the search
	 * string.
	 */
	private class InstanceDataLabelProvider extends StyledCellLabelProvider {
		private String searchString;
		/**
		 * Display.getCurrent only returns a display on the UI thread, so this provider must be
		 * created there, as createPartControl does; system colors belong to the display and are
		 * not disposed here.
		 */
		private final Color searchColor = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
		
		public InstanceDataLabelProvider() {
		}
		
		public void setSearchString(String searchString) {
			this.searchString = searchString;
		}
		
		/**
		 * Cells are found by header name: the column index picks the column, whose text is the
		 * header, which is the key into the row map. For example, index 1 with columns id and name
		 * gives row.get("name"). An index past the last column, a key missing from the row, or an
		 * element that is not a map gives null.
		 */
		public String getColumnText(Object obj, int index) {
			if( obj instanceof Map<?,?>) {
				@SuppressWarnings("unchecked")
				Map<String,String> row = (Map<String,String>) obj;
				
				TableColumn[] columns = tableViewer.getTable().getColumns();
				
				if( columns.length > index ) {
					String headerName = columns[index].getText();
				
					return row.get(headerName);
				}
				else {
					return null;
				}
			}
			else {
				return null;
			}
		}
		
		@Override
		public void update(ViewerCell cell) {		
			String columnText = getColumnText(cell.getElement(), cell.getColumnIndex());

			cell.setText(columnText);
			
			if( searchString != null && searchString.length() > 0) {
				// The occurrences array holds pairs of start and length, so the loop reads two
				// entries per range. For example, {2,3,7,3} gives two ranges, starting at 2 and at
				// 7, each 3 characters long.
				int[] occurrences = SearchResultStyle.getSearchTermOccurrences(searchString, columnText);
				
				List<StyleRange> styleRanges = new ArrayList<StyleRange>();
				
				for (int i = 0; i < occurrences.length; i++) {
					StyleRange styleRange = new StyleRange(0, 0, null, searchColor);
					styleRange.start = occurrences[i]; // start
					i++;
					styleRange.length = occurrences[i]; // length
					
					styleRanges.add(styleRange);
				}
				
				cell.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
			}
			else {
				// With no search text, old highlight ranges are cleared so they do not stay on
				// cells that are drawn again.
				cell.setStyleRanges(null);
			}
				
			super.update(cell);
		}
	}

	/**
	 * Keeps a row when any of its non-null values contains the search text; until a search string
	 * has been set, every element passes.
	 */
	private class InstanceDataViewerFilter extends ViewerFilter {
		private String searchString;

		public void setSearchString(String s) {
			// String.matches must match the whole value, so the text is wrapped in ".*". Example:
			// "ab" becomes ".*ab.*", which matches "xaby". The text is quoted, so it is matched as
			// a literal, as the highlighting finds it.
			this.searchString = ".*" + Pattern.quote(s) + ".*";
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if( searchString == null || searchString.length() == 0 ) {
				return true;
			}
			
			if (element instanceof Map<?,?>) {
				@SuppressWarnings("unchecked")
				Map<String,String> row = (Map<String,String>) element;
				
				// Null cell values are skipped rather than matched.
				for( String value : row.values()) {
					if( value != null) {
						if( value.matches(searchString)) {
							return true;
						}
					}
				}
				return false;
			}
			return false;
		}

	}

	@Override
	public void selectionChanged(IWorkbenchPart sourcePart, ISelection selection) {
		// Empty selections, non-structured selections, or elements that neither are nor adapt to
		// an EClass or EAttribute leave the current table unchanged.
		if( selection instanceof IStructuredSelection && !selection.isEmpty()) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			
			// Only the first selected element counts; with a multi-selection, the view shows the
			// class of the first element.
			EObject eObject = adaptObject(structuredSelection.getFirstElement());
			
			if( eObject instanceof EClass) {
				EClass eClass = (EClass) eObject;
				openInstanceDataFor(eClass);
			}
			else if( eObject instanceof EAttribute) {
				EAttribute eAttribute = (EAttribute) eObject;
				
				EClass containingEClass = eAttribute.getEContainingClass();

				if( containingEClass != null ) {
					openInstanceDataFor(containingEClass);
				}
			}
		}
		
	}

	/**
	 * Returns the element itself, or the EObject it adapts to, when that is an EClass or an
	 * EAttribute; anything else, including null, gives null.
	 */
	public static EObject adaptObject(Object object) {		
		if (object instanceof IAdaptable) {
			object = ((IAdaptable) object).getAdapter(EObject.class);
		}
		if (object instanceof EClass) {
			return (EClass) object;
		}
		else if( object instanceof EAttribute ) {
			return (EAttribute) object;
		}
		else {
			return null;
		}
	}


	private void openInstanceDataFor(final EClass eClass) {
		// The CSV file is looked for beside the model file: the last segment of the resource URI
		// is dropped and the class name with a csv extension is appended. For example,
		// platform:/resource/p/model/shop.ecore and class Order give
		// platform:/resource/p/model/Order.csv.
		final String className = eClass.getName();
		Resource resource = eClass.eResource();

		URI resourceURI = resource.getURI();
		URI fragmentTrimmedURI = resourceURI.trimSegments(1);
		
		final URI candidateCSVLocationURI = fragmentTrimmedURI.appendSegment(className).appendFileExtension("csv");
		
		// Reading runs off the UI thread; the parsed model goes to updateViewerToDisplay, which
		// does the widget work in a UI job. setUser below shows this job's progress to the user.
		Job parseAndDisplayCSVJob = new Job(GHMessages.InstanceDataView_readingData) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// FileLocator.resolve turns a platform URL into one the local system can open;
					// the path of the result is then opened as a file name.
					URL fileSystemURL = FileLocator.resolve(new URL(String.valueOf(candidateCSVLocationURI)));
					String path = fileSystemURL.getPath();

					if( path != null ) {
						
						ICsvMapReader inFile = new CsvMapReader(new FileReader(path), CsvPreference.STANDARD_PREFERENCE);
						try {
							CSVModel csvModel = CSVModel.create(inFile, className);
							updateViewerToDisplay(csvModel);
						}
						finally {
							// The reader is closed in finally, so it is released even if parsing
							// throws.
							inFile.close();
						}
					}
				} catch (FileNotFoundException e) {
					// When this class has no CSV file, an empty model still clears the table and
					// puts the class name in the title.
					updateViewerToDisplay(CSVModel.create(className));
				} catch (Exception e) {
					updateViewerToDisplay(CSVModel.create(className));
					e.printStackTrace();
				} 
				// Every path reports OK; a failure shows only as an empty table, and exceptions
				// other than a missing file are also printed.
				return Status.OK_STATUS;
			}
		};
		
		parseAndDisplayCSVJob.setUser(true);
		parseAndDisplayCSVJob.schedule();
	}
	
	private void updateViewerToDisplay(final CSVModel csvModel) {
		UIJob updateViewerJob = new UIJob(GHMessages.InstanceDataView_updatingViewer) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// If the table was disposed after this job was queued, or the viewer is busy,
				// nothing changes and this model is not shown.
				if( !tableViewer.getTable().isDisposed() && !tableViewer.isBusy()) {
				
					// The widths of the columns now on screen are filed under the outgoing entity
					// before those columns are disposed, so returning to that entity restores
					// them.
					String oldEntityName = entityName;
					entityName = csvModel.getEntityName();

					Map<String,Integer> oldModelWidths = columnWidthCache.get(oldEntityName);
					
					if( oldModelWidths == null ) {
						oldModelWidths = new HashMap<String,Integer>();
						columnWidthCache.put(oldEntityName, oldModelWidths);
					}
	
	
					for( TableColumn column : tableViewer.getTable().getColumns()) {
						// A column made by the job just before reads 0 until GTK lays it out; a
						// cached 0 would hide that column for good.
						if( column.getWidth() > 0 ) {
							oldModelWidths.put(column.getText(), column.getWidth());
						}
						
						column.dispose();
					}
	
					// New columns take the width cached for this entity and header, or 100 pixels
					// otherwise. For example, after Order's name column is widened to 180,
					// selecting Order again gives name a width of 180 and any uncached column 100.
					Map<String,Integer> widths = columnWidthCache.get(entityName);
					
					if( widths == null ) {
						widths = new HashMap<String,Integer>();
						columnWidthCache.put(entityName, widths);
					}
	
					for( String headerName : csvModel.getHeaders()) {
						TableColumn column = new TableColumn(tableViewer.getTable(), SWT.LEFT);
						column.setText(headerName);
						
						if( widths.containsKey(headerName)) {
							column.setWidth(widths.get(headerName));
						}
						else {
							column.setWidth(100);
						}
	
						column.setResizable(true);
						column.setMoveable(false);
					}
					
					// The input is set only after the columns exist, because getColumnText finds
					// cell values through the current column headers.
					tableViewer.setInput(csvModel);
										
					setPartName(MessageFormat.format(GHMessages.InstanceDataView_instanceData, entityName));
				}
				
				return Status.OK_STATUS;
			}
		};
		
		// setSystem hides this short UI job from the progress views.
		updateViewerJob.setSystem(true);
		updateViewerJob.schedule();
	}
}
