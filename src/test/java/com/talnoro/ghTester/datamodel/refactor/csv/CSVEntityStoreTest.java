/*
 * Each test writes CSV files into a temporary folder, runs store operations in the batch opened by
 * setUp, and compares the files after commit, so every expected string traces one operation's
 * effect on cells and column order. commitAndBegin writes and opens a fresh batch, making later
 * operations reread the committed files. The last test collects the calls that must throw
 * EntityStoreException, each checked through assertFails.
 */
package com.talnoro.ghTester.datamodel.refactor.csv;

import static com.talnoro.ghTester.datamodel.refactor.EntityStore.Multiplicity.ZERO_OR_MORE;
import static com.talnoro.ghTester.datamodel.refactor.EntityStore.Multiplicity.ZERO_OR_ONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.talnoro.ghTester.datamodel.refactor.EntityStore;
import com.talnoro.ghTester.datamodel.refactor.EntityStoreException;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Drives CSVEntityStore through begin, operations and commit as a data-model save does. Files are
 * compared as text with each line ending shown as "|".
 */
public class CSVEntityStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EntityStore store;

	/**
	 * Lets assertFails take lambdas that throw checked exceptions, which Runnable cannot.
	 */
	private interface Operation {
		void run() throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		store = new CSVEntityStore(folder.getRoot().getPath());
		store.begin();
	}

	private void write(String entityName, String content) throws Exception {
		// Each | becomes CRLF, the line ending the CSV writer's standard preference produces, so
		// written and read files compare alike.
		Files.write(file(entityName).toPath(), content.replace("|", "\r\n").getBytes());
	}

	private String csv(String entityName) throws Exception {
		return new String(Files.readAllBytes(file(entityName).toPath())).replace("\r\n", "|");
	}

	private File file(String entityName) {
		return new File(folder.getRoot(), entityName + ".csv");
	}

	private void commitAndBegin() throws Exception {
		store.commit();
		store.begin();
	}

	@Test
	public void entitiesAreCreatedRenamedAndDeletedAsFiles() throws Exception {
		write("Person", "_ID,name|1,Ann|");
		store.createEntity("Order");
		store.renameEntity("Person", "Customer");
		commitAndBegin();
		// A created entity has no columns, so its file is empty.
		assertEquals("", csv("Order"));
		assertEquals("_ID,name|1,Ann|", csv("Customer"));
		assertFalse(file("Person").exists());

		store.deleteEntity("Customer");
		commitAndBegin();
		assertFalse(file("Customer").exists());
	}

	@Test
	public void attributesAndAssociationsAreCreatedRenamedAndDeletedAsColumns() throws Exception {
		write("Person", "_ID,name,age|1,Ann,30|2,Bob,40|");
		store.createAttribute("Person", "email");
		store.createAssociation("Person", "orders", "Order", ZERO_OR_MORE);
		store.renameAttribute("Person", "name", "fullName");
		store.deleteAttribute("Person", "age");
		commitAndBegin();
		// Renamed columns keep their place, new ones follow in creation order, and their cells are
		// empty.
		assertEquals("_ID,fullName,email,orders|1,Ann,,|2,Bob,,|", csv("Person"));

		store.renameAssociation("Person", "orders", "purchases");
		// email is an attribute, but an association is a plain column, so deleteAssociation
		// removes it.
		store.deleteAssociation("Person", "email");
		store.createAttribute("Order", "total");
		commitAndBegin();
		assertEquals("_ID,fullName,purchases|1,Ann,|2,Bob,|", csv("Person"));
		// Order had no file; adding a column created it with a header only.
		assertEquals("total|", csv("Order"));
		try (CsvMapReader reader = new CsvMapReader(new FileReader(file("Person")), CsvPreference.STANDARD_PREFERENCE)) {
			String[] headers = reader.getHeader(true);
			reader.read(headers);
			// Reading back shows the renamed column's values stayed with their rows.
			assertEquals("Bob", reader.read(headers).get("fullName"));
		}
	}

	@Test
	public void moveFillsEachTargetRowFromTheSourceRowMatchedThroughTheMapping() throws Exception {
		write("Person", "_ID,name,town,email|1,Ann,York,a@x|2,Bob,Leeds,b@x|3,Cy,Hull,c@x|");
		write("Contact", "_ID,who,place|7,Bob,Leeds|8,Ann,Hull|9,,York|");
		Map<String, String> mappings = new HashMap<>();
		mappings.put("name", "who");
		mappings.put("town", "place");
		store.moveAttribute("Person", "email", "Contact", mappings);
		commitAndBegin();
		assertEquals("_ID,name,town|1,Ann,York|2,Bob,Leeds|3,Cy,Hull|", csv("Person"));
		// Row 7 matches Person 2 on both fields; row 8's Ann lives in York, not Hull, and row 9's
		// empty who never matches.
		assertEquals("_ID,who,place,email|7,Bob,Leeds,b@x|8,Ann,Hull,|9,,York,|", csv("Contact"));
	}

	@Test
	public void moveWithoutMappingLeavesTheMovedCellsEmpty() throws Exception {
		write("Person", "_ID,name,car|1,Ann,5|");
		write("Contact", "_ID,name|7,Ann|");
		write("Firm", "_ID,title|8,Ann|");
		store.moveAssociation("Person", "car", "Contact", ZERO_OR_ONE, Collections.emptyMap());
		store.moveAttribute("Person", "name", "Firm", null);
		commitAndBegin();
		// The moved columns still leave Person, even though no row was matched.
		assertEquals("_ID|1|", csv("Person"));
		assertEquals("_ID,name,car|7,Ann,|", csv("Contact"));
		assertEquals("_ID,title,name|8,Ann,|", csv("Firm"));
	}

	@Test
	public void mergeTakesThePrecedentValueWhereBothAreSetOtherwiseWhicheverIsSet() throws Exception {
		write("Person", "_ID,phone,mobile|1,11,22|2,,33|3,44,|4,,|");
		store.mergeAttributes("Person", "phone", "mobile", "phone");
		store.deleteAttribute("Person", "phone");
		commitAndBegin();
		// Row 1 takes the precedent 11, rows 2 and 3 whichever is set, and row 4 stays empty.
		assertEquals("_ID,mobile|1,11|2,33|3,44|4,|", csv("Person"));
	}

	@Test
	public void toZeroOrOneKeepsTheFirstValueAndToZeroOrMoreKeepsTheCell() throws Exception {
		write("Person", "_ID,cars,bikes|1,5 6 7,8 9|2,,6|");
		store.changeAssociationMultiplicity("Person", "cars", "Car", ZERO_OR_MORE, ZERO_OR_ONE);
		store.changeAssociationMultiplicity("Person", "bikes", "Bike", ZERO_OR_ONE, ZERO_OR_MORE);
		commitAndBegin();
		// cars keeps only 5; bikes keeps 8 9, since only the narrowing changes cells.
		assertEquals("_ID,cars,bikes|1,5,8 9|2,,6|", csv("Person"));
	}

	@Test
	public void typeChangeReplacesEachIdByTheMatchedRowOfTheNewTypeAndDropsTheRest() throws Exception {
		write("Person", "_ID,cars,car|1,5 6 7,6|2,7,|");
		write("Car", "_ID,plate|5,AB|6,CD|7,EF|");
		write("Vehicle", "_ID,reg|50,CD|60,AB|");
		Map<String, String> mappings = Collections.singletonMap("plate", "reg");
		store.moveAssociationType("Person", "cars", "Car", ZERO_OR_MORE, "Vehicle", mappings);
		store.moveAssociationType("Person", "car", "Car", ZERO_OR_ONE, "Vehicle", mappings);
		commitAndBegin();
		// Plates AB and CD map to Vehicles 60 and 50, EF matches none and is dropped; car keeps
		// one id.
		assertEquals("_ID,cars,car|1,60 50,50|2,,|", csv("Person"));
	}

	@Test
	public void nothingReachesTheFilesBeforeCommitAndRollbackKeepsThemAsAtBegin() throws Exception {
		write("Person", "_ID,name|1,Ann|");
		store.renameAttribute("Person", "name", "fullName");
		store.createEntity("Order");
		store.renameEntity("Person", "Customer");
		// Pending changes are still in memory only.
		assertEquals("_ID,name|1,Ann|", csv("Person"));
		assertFalse(file("Order").exists());

		store.rollback();
		store.begin();
		store.createAttribute("Person", "age");
		commitAndBegin();
		// The rolled-back rename and creation are gone and the new batch rereads the original
		// Person.
		assertEquals("_ID,name,age|1,Ann,|", csv("Person"));
		assertFalse(file("Order").exists() || file("Customer").exists());
	}

	@Test
	public void wrongNamesAndFailedReadsOrWritesThrow() throws Exception {
		write("Person", "_ID,name|1,Ann|");
		// The row has fewer cells than headers, so reading Car fails.
		write("Car", "_ID,plate|5|");
		store.createEntity("Order");
		assertFails(() -> store.createEntity("Person"));
		// Order exists in memory only, created earlier in this batch.
		assertFails(() -> store.createEntity("Order"));
		assertFails(() -> store.renameEntity("Order", "Person"));
		assertFails(() -> store.renameEntity("Bike", "Cycle"));
		assertFails(() -> store.deleteEntity("Bike"));
		assertFails(() -> store.createAttribute("Person", "name"));
		// Fails because the new name is already a column.
		assertFails(() -> store.renameAttribute("Person", "_ID", "name"));
		assertFails(() -> store.renameAttribute("Person", "age", "years"));
		assertFails(() -> store.deleteAssociation("Person", "cars"));
		assertFails(() -> store.moveAttribute("Person", "age", "Order", null));
		// Fails because the target, the same table, already holds the column.
		assertFails(() -> store.moveAttribute("Person", "_ID", "Person", null));
		// cars does not exist, and the column is checked even when no cell would change.
		assertFails(() -> store.changeAssociationMultiplicity("Person", "cars", "Car", ZERO_OR_ONE, ZERO_OR_MORE));
		assertFails(() -> store.createAttribute("Car", "colour"));

		// The folder does not exist, so createEntity succeeds in memory and only commit fails when
		// writing.
		EntityStore unwritable = new CSVEntityStore(new File(folder.getRoot(), "missing").getPath());
		unwritable.begin();
		unwritable.createEntity("Person");
		assertFails(() -> unwritable.commit());
	}

	/**
	 * Only EntityStoreException counts; any other exception propagates and fails the test.
	 */
	private static void assertFails(Operation operation) throws Exception {
		try {
			operation.run();
			fail("No EntityStoreException");
		} catch (EntityStoreException e) {
			// expected
		}
	}
}
