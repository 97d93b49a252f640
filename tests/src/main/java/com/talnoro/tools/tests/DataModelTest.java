/*
 * Drives the data-model tooling end to end inside the running application. Each test writes a
 * small Ecore package, plus any CSV and logical files, under PATH, asks the application over the
 * Peer socket to open it, then acts through the diagram editor's command stack, its context menu
 * or the instance data view, and checks the model or the files on disk. The helpers share PATH and
 * PROJECT. model must run before openModel, because the opened model and its diagram have to exist
 * in the refreshed workspace. Menu items are clicked asynchronously so that a dialog they open
 * does not block the test thread, which then finds the dialog with waitForShell and dismisses it
 * with press.
 */
package com.talnoro.tools.tests;

import static com.talnoro.tools.tests.Peer.click;
import static com.talnoro.tools.tests.Peer.expect;
import static com.talnoro.tools.tests.Peer.press;
import static com.talnoro.tools.tests.Peer.send;
import static com.talnoro.tools.tests.Peer.ui;
import static com.talnoro.tools.tests.Peer.waitForShell;
import static com.talnoro.tools.tests.Peer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnoro.tools.datamodel.FindAndReplace;
import com.talnoro.tools.datamodel.MergeAttributeAction;
import com.talnoro.tools.datamodel.views.InstanceDataView;
import com.talnoro.tools.nls.GHMessages;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecoretools.diagram.part.EcoreDiagramEditor;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** Jobs 7 and 14 to 17: the data-model tooling, through the tester's OPEN_MODEL and the diagram. */
public class DataModelTest {

	/**
	 * The second application argument. The tests treat it as the folder of TestProject: files
	 * written under it are later looked up through PROJECT after a refresh.
	 */
	private static final String PATH = Platform.getApplicationArgs()[1];
	private static final IProject PROJECT = ResourcesPlugin.getWorkspace().getRoot().getProject("TestProject"); //$NON-NLS-1$

	/**
	 * Writes folder/Shop.ecore with the classes, each "Name:attribute,attribute,reference>Type", and
	 * the files given as path and text pairs.
	 */
	private static void model(String folder, String[] classes, String... files) throws Exception {
		EPackage shop = EcoreFactory.eINSTANCE.createEPackage();
		shop.setName("shop"); //$NON-NLS-1$
		shop.setNsURI("http://test/" + folder); //$NON-NLS-1$
		shop.setNsPrefix("shop"); //$NON-NLS-1$
		// All classes are created in a first pass so that a reference in the second pass finds its
		// target whatever the spec order. For example, buyer>Customer resolves even if Customer
		// were listed after Order.
		for (String spec : classes) {
			EClass eClass = EcoreFactory.eINSTANCE.createEClass();
			eClass.setName(spec.split(":")[0]); //$NON-NLS-1$
			shop.getEClassifiers().add(eClass);
		}
		for (String spec : classes) {
			EClass eClass = (EClass) shop.getEClassifier(spec.split(":")[0]); //$NON-NLS-1$
			// Each spec needs a colon followed by at least one feature. A spec such as "Customer"
			// with no colon has no index 1 and throws.
			for (String feature : spec.split(":")[1].split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
				if (feature.contains(">")) { //$NON-NLS-1$
					EReference reference = EcoreFactory.eINSTANCE.createEReference();
					reference.setName(feature.split(">")[0]); //$NON-NLS-1$
					// The text after > must name one of the spec classes, or getEClassifier gives
					// null and the reference stays untyped.
					reference.setEType(shop.getEClassifier(feature.split(">")[1])); //$NON-NLS-1$
					eClass.getEStructuralFeatures().add(reference);
				} else {
					EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
					attribute.setName(feature);
					// Every feature without > becomes a single string attribute.
					attribute.setEType(EcorePackage.Literals.ESTRING);
					eClass.getEStructuralFeatures().add(attribute);
				}
			}
		}
		// A fresh resource set writes the file only. The diagram editor works on its own copy of
		// the package, which the tests reach through shop(editor).
		Resource resource = new ResourceSetImpl().createResource(URI.createFileURI(new File(PATH, folder + "/Shop.ecore").getPath())); //$NON-NLS-1$
		resource.getContents().add(shop);
		resource.save(null);
		// The files come as path and text pairs relative to PATH, so an odd count fails on files[i
		// + 1]. Missing parent folders are created, and the text is written as UTF-8.
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(PATH, files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		// The files were written with java.io, so the workspace learns of them only through this
		// refresh, before OPEN_MODEL or getFile look for them.
		PROJECT.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(PATH, path).toPath()), StandardCharsets.UTF_8);
	}

	/** Sends OPEN_MODEL for folder/Shop.ecore and gives the diagram editor that opens. */
	private static EcoreDiagramEditor openModel(String folder) throws Exception {
		// The arguments are the project name, its location and the model path inside it.
		send("OPEN_MODEL", "TestProject", PATH, folder + "/Shop.ecore"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String diagram = "/TestProject/" + folder + "/Shop.ecorediag"; //$NON-NLS-1$ //$NON-NLS-2$
		// Matching the diagram's full path, and not just the editor type, keeps a diagram editor
		// left open by an earlier test from satisfying the wait.
		waitUntil("the diagram of " + folder, () -> { //$NON-NLS-1$
			IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			return editor instanceof EcoreDiagramEditor && diagram.equals(editor.getEditorInput().getAdapter(IFile.class).getFullPath().toString());
		});
		return ui(() -> (EcoreDiagramEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor());
	}

	private static EPackage shop(EcoreDiagramEditor editor) {
		// Goes through the diagram's notation View, so the package is the editor's live copy and
		// edits to it pass through the editor's editing domain.
		return (EPackage) ((View) editor.getDiagramEditPart().getModel()).getElement();
	}

	private static EObject feature(EcoreDiagramEditor editor, String eClass, String feature) {
		// Both names must exist in the editor's package. Otherwise the cast class or its lookup
		// fails.
		return ((EClass) shop(editor).getEClassifier(eClass)).getEStructuralFeature(feature);
	}

	/** Edits the model through the diagram's command stack, then saves the diagram. */
	private static void editAndSave(EcoreDiagramEditor editor, Runnable edit) throws Exception {
		// The editor's model may only change inside a write transaction, which executing a
		// RecordingCommand on the transactional domain's command stack provides. The save follows
		// in the same UI-thread call.
		ui(() -> {
			TransactionalEditingDomain domain = editor.getDiagramEditPart().getEditingDomain();
			domain.getCommandStack().execute(new RecordingCommand(domain) {
				@Override
				protected void doExecute() {
					edit.run();
				}
			});
			// The save is what carries renamed classes, removed attributes and recorded merges out
			// to the CSV and logical files in the tests below.
			editor.doSave(null);
			return null;
		});
	}

	/** Selects the elements' edit parts in the diagram and clicks the context menu item of that label. */
	private static void contextMenu(EcoreDiagramEditor editor, String label, EObject... elements) throws Exception {
		ui(() -> {
			// The selection is set first so that the context menu is built for those elements.
			Menu menu = select(editor, elements).getControl().getMenu();
			// A JFace menu manager fills its items when the menu is shown, so the Show event is
			// sent before the items are read.
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem item : menu.getItems()) {
				// Compared with the item's full text, so a label carrying a mnemonic or
				// accelerator would not match.
				if (label.equals(item.getText())) {
					// asyncExec lets the action open a modal dialog without blocking this UI call.
					// The test finds that dialog afterwards.
					click(() -> item.notifyListeners(SWT.Selection, new Event()));
					return null;
				}
			}
			throw new AssertionError("No menu item " + label); //$NON-NLS-1$
		});
	}

	/** Selects the elements' edit parts in the diagram, on the UI thread. */
	private static TreeViewer select(EcoreDiagramEditor editor, EObject... elements) {
		// The site's selection provider is expected to be a TreeViewer whose items hold parts
		// adaptable to model elements.
		TreeViewer viewer = (TreeViewer) editor.getSite().getSelectionProvider();
		List<Object> parts = new ArrayList<Object>();
		List<TreeItem> items = new ArrayList<TreeItem>(Arrays.asList(viewer.getTree().getItems()));
		// Children are appended to the list being walked by index, so every nested item is visited
		// once, breadth-first, without recursion.
		for (int i = 0; i < items.size(); i++) {
			items.addAll(Arrays.asList(items.get(i).getItems()));
			// Each item's data must be an IAdaptable. Its adapted EObject is compared by equals
			// with the requested elements.
			if (Arrays.asList(elements).contains(((IAdaptable) items.get(i).getData()).getAdapter(EObject.class))) {
				parts.add(items.get(i).getData());
			}
		}
		// Replaces any earlier selection. Elements with no matching item are left out, down to an
		// empty selection.
		viewer.setSelection(new StructuredSelection(parts));
		return viewer;
	}

	@Test
	public void openModelMakesTheMissingDiagramThenOpensTheExistingOne() throws Exception {
		model("open", new String[] { "Customer:name" }); //$NON-NLS-1$ //$NON-NLS-2$
		EcoreDiagramEditor editor = openModel("open"); //$NON-NLS-1$
		assertTrue(PROJECT.getFile("open/Shop.ecorediag").exists()); //$NON-NLS-1$
		// Closed without saving so that the second OPEN_MODEL has to open the diagram that the
		// first one created.
		ui(() -> editor.getSite().getPage().closeEditor(editor, false));
		openModel("open"); //$NON-NLS-1$

		// None.ecore was never written, so the application is expected to show its error dialog,
		// which OK dismisses.
		send("OPEN_MODEL", "TestProject", PATH, "open/None.ecore"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		press(waitForShell(GHMessages.OpenModelCommand_ibmRITTools), IDialogConstants.OK_ID);
	}

	@Test
	public void savedEditsReachTheCsvFilesAndTheLogicalFiles() throws Exception {
		String logical = "<a path=\"DATAMODEL/Customer/email\"/>\n<b path=\"DATAMODEL/Order/number\"/>\n"; //$NON-NLS-1$
		model("save", new String[] { "Customer:name,email", "Order:number,buyer>Customer" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"save/Customer.csv", "_ID,name,email\r\n1,Ann,ann@x\r\n", "save/Order.csv", "_ID,number,buyer\r\n10,A1,1\r\n", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"Logical/save.vap", logical, "Logical/save.stb", logical); //$NON-NLS-1$ //$NON-NLS-2$
		EcoreDiagramEditor editor = openModel("save"); //$NON-NLS-1$
		// Drops earlier messages, such as any sent while opening, so the REFRESH awaited below is
		// one that follows this save.
		Peer.clear();
		editAndSave(editor, () -> {
			shop(editor).getEClassifier("Order").setName("Purchase"); //$NON-NLS-1$ //$NON-NLS-2$
			EcoreUtil.remove(feature(editor, "Customer", "email")); //$NON-NLS-1$ //$NON-NLS-2$
		});
		// The files are checked only once REFRESH arrives, which this test takes as the sign that
		// the save has written them.
		expect("REFRESH"); //$NON-NLS-1$
		assertFalse(new File(PATH, "save/Order.csv").exists()); //$NON-NLS-1$
		// The renamed class's CSV moves to the new name with its content unchanged, including the
		// buyer column.
		assertEquals("_ID,number,buyer\r\n10,A1,1\r\n", read("save/Purchase.csv")); //$NON-NLS-1$ //$NON-NLS-2$
		// The removed attribute's column and values go, and the CRLF line endings stay.
		assertEquals("_ID,name\r\n1,Ann\r\n", read("save/Customer.csv")); //$NON-NLS-1$ //$NON-NLS-2$
		// In both logical files a removed attribute's prefix becomes DATAMODEL_DELETED, while a
		// renamed class is replaced inside the path.
		String marked = "<a path=\"DATAMODEL_DELETED/Customer/email\"/>\n<b path=\"DATAMODEL/Purchase/number\"/>\n"; //$NON-NLS-1$
		assertEquals(marked, read("Logical/save.vap")); //$NON-NLS-1$
		assertEquals(marked, read("Logical/save.stb")); //$NON-NLS-1$
	}

	@Test
	public void findAndReplaceRules() throws Exception {
		model("rules", new String[] { "Customer:name" }, "Logical/rules.vap", "<a path=\"DATAMODEL_KEY/Customer/name\"/>\n<b path=\"DATAMODEL/Other/x\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IFile file = PROJECT.getFile("Logical/rules.vap"); //$NON-NLS-1$
		// Group 2 is the prefix and group 3 the path. For example, DATAMODEL_KEY/Customer/name
		// gives DATAMODEL_KEY/ and Customer/name.
		Pattern anyDataModel = Pattern.compile("((DATAMODEL_?[A-Z]*/)([\\w/]+))"); //$NON-NLS-1$
		// Insertion order matters: Customer/name is tried before Customer, so the path becomes
		// Customer/fullName and not Client/name.
		Map<String, String> mappings = new LinkedHashMap<String, String>();
		mappings.put("Customer/name", "Customer/fullName"); //$NON-NLS-1$ //$NON-NLS-2$
		mappings.put("Customer", "Client"); //$NON-NLS-1$ //$NON-NLS-2$
		// True here and false below, where no key matches, so the result tells whether the file
		// was changed.
		assertTrue(FindAndReplace.mappingsWithin(file, anyDataModel, mappings));
		// The first matching key wins; a line that matches no key is left as it was.
		assertEquals("<a path=\"DATAMODEL_KEY/Customer/fullName\"/>\n<b path=\"DATAMODEL/Other/x\"/>\n", read("Logical/rules.vap")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(FindAndReplace.mappingsWithin(file, anyDataModel, Map.of("Nothing", "Else"))); //$NON-NLS-1$ //$NON-NLS-2$
		// This pattern matches only the plain DATAMODEL/ prefix, so the DATAMODEL_KEY line is
		// never a candidate. Customer/ finds nothing, while Other/ matches Other/x and marks it
		// deleted.
		assertFalse(FindAndReplace.pathsNowDeletedWithin(file, Pattern.compile("((DATAMODEL/)([\\w/]+))"), java.util.Set.of("Customer/"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(FindAndReplace.pathsNowDeletedWithin(file, Pattern.compile("((DATAMODEL/)([\\w/]+))"), java.util.Set.of("Other/"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("<a path=\"DATAMODEL_KEY/Customer/fullName\"/>\n<b path=\"DATAMODEL_DELETED/Other/x\"/>\n", read("Logical/rules.vap")); //$NON-NLS-1$ //$NON-NLS-2$
		// A file is read and written in its own charset, not the platform's.
		File latin = new File(PATH, "Logical/latin.vap"); //$NON-NLS-1$
		// Written as ISO-8859-1, where é is the single byte 0xE9, which on its own is not valid
		// UTF-8.
		Files.write(latin.toPath(), "<a title=\"caf\u00e9\" path=\"DATAMODEL/Customer/name\"/>\n".getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		// The refresh must come first: setCharset needs the file to exist in the workspace.
		PROJECT.refreshLocal(IResource.DEPTH_INFINITE, null);
		PROJECT.getFile("Logical/latin.vap").setCharset("ISO-8859-1", null); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(FindAndReplace.mappingsWithin(PROJECT.getFile("Logical/latin.vap"), anyDataModel, mappings)); //$NON-NLS-1$
		// é read back intact in ISO-8859-1 shows the rewrite kept the file's own charset.
		assertEquals("<a title=\"caf\u00e9\" path=\"DATAMODEL/Customer/fullName\"/>\n", new String(Files.readAllBytes(latin.toPath()), StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
	}

	@Test
	public void compoundKeyAnnotatesTheClassOfTheSelectedAttributes() throws Exception {
		model("keys", new String[] { "Customer:name,email", "Order:number" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		EcoreDiagramEditor editor = openModel("keys"); //$NON-NLS-1$
		EObject name = feature(editor, "Customer", "name"), email = feature(editor, "Customer", "email"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		contextMenu(editor, "Create Compound Key", name, email); //$NON-NLS-1$
		// Taken from the editor's model, so the class is the one the action annotates.
		EClass customer = (EClass) name.eContainer();
		// The action runs asynchronously after the click, so the annotation is awaited rather than
		// read at once.
		waitUntil("the key annotation", () -> customer.getEAnnotation("http://greenhat.com/model/compositeID") != null); //$NON-NLS-1$ //$NON-NLS-2$
		// The annotation references the selected attributes, here name and then email.
		assertEquals(Arrays.asList(name, email), customer.getEAnnotation("http://greenhat.com/model/compositeID").getReferences()); //$NON-NLS-1$

		// Attributes from two different classes are expected to be refused with an error dialog.
		contextMenu(editor, "Create Compound Key", name, feature(editor, "Order", "number")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		press(waitForShell(GHMessages.CreateCompoundKeyAnnotationAction_ibmRITTools), IDialogConstants.OK_ID);
	}

	@Test
	public void mergeAnnotatesDeletesTheOtherAttributeAndTheSaveMergesTheValues() throws Exception {
		model("merge", new String[] { "Customer:name,alias" }, "merge/Customer.csv", "_ID,name,alias\r\n1,Ann,A\r\n2,,B\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		EcoreDiagramEditor editor = openModel("merge"); //$NON-NLS-1$
		EObject name = feature(editor, "Customer", "name"); //$NON-NLS-1$ //$NON-NLS-2$
		contextMenu(editor, "Merge Attributes", name, feature(editor, "Customer", "alias")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The dialog proposes the first attribute, name, to retain and to take precedence.
		press(waitForShell(GHMessages.MergeAttributesDialog_mergeAttributes), IDialogConstants.OK_ID);
		EClass customer = (EClass) name.eContainer();
		// The alias attribute disappearing from the class marks the end of the merge.
		waitUntil("the merge", () -> customer.getEStructuralFeature("alias") == null); //$NON-NLS-1$ //$NON-NLS-2$
		// The merge is recorded as an annotation nested under a parent annotation on the class.
		assertEquals(MergeAttributeAction.ATTRIBUTES_TO_MERGE_SOURCE,
				customer.getEAnnotation(MergeAttributeAction.ATTRIBUTES_TO_MERGE_PARENT_SOURCE).getEAnnotations().get(0).getSource());
		// An empty edit only triggers the save. Row 1 keeps Ann over A because name takes
		// precedence, and row 2, whose name is empty, takes B from alias.
		editAndSave(editor, () -> {
			// nothing more: the save carries the merge
		});
		assertEquals("_ID,name\r\n1,Ann\r\n2,B\r\n", read("merge/Customer.csv")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void instanceDataShowsTheSelectedClassRowsFiltersAndHighlights() throws Exception {
		// Customer's values serve the highlight case (abab) and the bracket case (c(d). Empty has
		// no CSV, so it is expected to show no rows.
		model("data", new String[] { "Customer:name", "Order:number", "Empty:x" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"data/Customer.csv", "_ID,name\r\n1,abab\r\n2,c(d\r\n", "data/Order.csv", "_ID,number\r\n7,N7\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		EcoreDiagramEditor editor = openModel("data"); //$NON-NLS-1$
		contextMenu(editor, "Open Instance Data", shop(editor).getEClassifier("Customer")); //$NON-NLS-1$ //$NON-NLS-2$
		InstanceDataView view = showing("Customer", 2); //$NON-NLS-1$
		// The view's widgets are private, so they are read by reflection.
		Text search = (Text) field(view, "searchText"); //$NON-NLS-1$
		ui(() -> {
			search.setText("ab"); //$NON-NLS-1$
			// setText alone does not send a KeyUp event, and the filter is driven by this one.
			search.notifyListeners(SWT.KeyUp, new Event());
			return null;
		});
		Table table = ((TableViewer) field(view, "tableViewer")).getTable(); //$NON-NLS-1$
		// With ab typed, only abab is left, because c(d does not contain it.
		assertEquals("[abab]", ui(() -> { //$NON-NLS-1$
			List<String> names = new ArrayList<String>();
			for (TableItem item : table.getItems()) {
				// Columns are found by header, since _ID also takes a column.
				names.add(item.getText(Arrays.asList(table.getColumns()).indexOf(column(table, "name")))); //$NON-NLS-1$
			}
			return names.toString();
		}));
		// The highlight ranges are stored on the item under the JFace styled-label key plus the
		// column index.
		StyleRange[] ranges = ui(() -> (StyleRange[]) table.getItem(0).getData("org.eclipse.jfacestyled_label_key_" //$NON-NLS-1$
				+ Arrays.asList(table.getColumns()).indexOf(column(table, "name")))); //$NON-NLS-1$
		// Both occurrences of ab in abab are highlighted: one at 0 and one at 2, each of length 2.
		assertEquals("[0+2, 2+2]", Arrays.toString(Arrays.stream(ranges).map(r -> r.start + "+" + r.length).toArray())); //$NON-NLS-1$ //$NON-NLS-2$
		// The search text is matched as it is written, a bracket included.
		ui(() -> {
			// ( alone is not a valid regular expression, so the row c(d surviving the filter shows
			// that the text is matched literally.
			search.setText("("); //$NON-NLS-1$
			search.notifyListeners(SWT.KeyUp, new Event());
			return null;
		});
		// Gives null unless exactly one row is left, which fails the comparison.
		assertEquals("c(d", ui(() -> table.getItemCount() == 1 ? table.getItem(0).getText(Arrays.asList(table.getColumns()).indexOf(column(table, "name"))) : null)); //$NON-NLS-1$ //$NON-NLS-2$

		// The view follows the diagram's selection: an attribute shows its class, a class with no file an empty table.
		ui(() -> {
			// Cleared so the row counts checked below are not filtered by the last search.
			search.setText(""); //$NON-NLS-1$
			search.notifyListeners(SWT.KeyUp, new Event());
			return null;
		});
		// Selecting the attribute number is expected to show its class, Order, with its single
		// row.
		contextMenu(editor, "Open Instance Data", feature(editor, "Order", "number")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		showing("Order", 1); //$NON-NLS-1$
		contextMenu(editor, "Open Instance Data", shop(editor).getEClassifier("Empty")); //$NON-NLS-1$ //$NON-NLS-2$
		showing("Empty", 0); //$NON-NLS-1$

		// Two selections in one class with no wait between them, as a ctrl-click in the diagram makes: every column stays visible.
		ui(() -> {
			// Activating the editor makes the selections below come from the diagram, which the
			// view follows.
			editor.getSite().getPage().activate(editor);
			return null;
		});
		// Waiting for idle jobs first lets earlier view updates finish, so only the two selections
		// below are pending.
		waitUntil("the view's jobs", () -> Job.getJobManager().isIdle()); //$NON-NLS-1$
		// Both selections run in one UI call, so no event is processed between them.
		ui(() -> {
			select(editor, shop(editor).getEClassifier("Customer")); //$NON-NLS-1$
			return select(editor, feature(editor, "Customer", "name")); //$NON-NLS-1$ //$NON-NLS-2$
		});
		waitUntil("the view's jobs", () -> Job.getJobManager().isIdle()); //$NON-NLS-1$
		showing("Customer", 2); //$NON-NLS-1$
		// A column of zero width shows as "hidden" plus its header, so any hidden column would
		// change the string.
		assertEquals("[_ID, name]", ui(() -> Arrays.toString(Arrays.stream(table.getColumns()).map(c -> c.getWidth() > 0 ? c.getText() : "hidden " + c.getText()).toArray()))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static InstanceDataView showing(String entity, int rows) throws Exception {
		// The view's title is the message formatted with the class name, for example that of
		// Customer.
		String title = MessageFormat.format(GHMessages.InstanceDataView_instanceData, entity);
		waitUntil("the rows of " + entity, () -> { //$NON-NLS-1$
			InstanceDataView view = (InstanceDataView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(InstanceDataView.ID);
			// Checking the row count as well keeps waiting when the title has changed but the rows
			// have not yet loaded.
			return view != null && title.equals(view.getPartName()) && ((TableViewer) field(view, "tableViewer")).getTable().getItemCount() == rows; //$NON-NLS-1$
		});
		return ui(() -> (InstanceDataView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(InstanceDataView.ID));
	}

	private static org.eclipse.swt.widgets.TableColumn column(Table table, String header) {
		// Throws NoSuchElementException when no column has that header.
		return Arrays.stream(table.getColumns()).filter(c -> header.equals(c.getText())).findFirst().get();
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only in the runtime class itself, so a field inherited from a
		// superclass would not be found.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
