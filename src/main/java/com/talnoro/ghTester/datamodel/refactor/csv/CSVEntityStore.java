/*
 * Keeps each entity's rows in memory as a Table, read from its CSV file the first time an
 * operation names it, and records in the tables map and the changed set what commit must delete or
 * write. Every operation goes through load, existing, edit, column and absent, which read the
 * file, check that the entity or column is present or absent, and mark the entity changed.
 * Associations are plain columns whose cells list _ID values separated by spaces, so most
 * association operations reuse the attribute ones.
 */
package com.talnoro.ghTester.datamodel.refactor.csv;

import com.talnoro.ghTester.datamodel.refactor.EntityStore;
import com.talnoro.ghTester.datamodel.refactor.EntityStoreException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Entity store on the CSV files of one folder: each entity is the file &lt;Entity&gt;.csv, its first
 * line the column names. Tables are read when first used after begin and changed in memory; commit
 * deletes the files of deleted or renamed entities and writes the changed tables.
 */
public class CSVEntityStore implements EntityStore {

	private static final String ID = "_ID"; //$NON-NLS-1$

	/**
	 * Not checked or created here; a missing folder shows only when commit cannot write.
	 */
	private final File directory;

	/**
	 * Tables read or made since begin, by entity name; null marks an entity with no table.
	 */
	private final Map<String, Table> tables = new HashMap<>();
	/**
	 * Entities that commit writes; a deleted or renamed-away entity stays here but is skipped, as
	 * its table is null.
	 */
	private final Set<String> changed = new HashSet<>();

	public CSVEntityStore(String baseDirectory) {
		this.directory = new File(baseDirectory);
	}

	/**
	 * Drops everything loaded before, so each file is read again when next used.
	 */
	@Override
	public void begin() {
		rollback();
	}

	@Override
	public void commit() throws EntityStoreException {
		// The finally discards the batch even when a delete or write throws, which can leave some
		// files changed and others not.
		try {
			// Deleting first lets a rename that only changes case keep its new file.
			for (Map.Entry<String, Table> entry : tables.entrySet()) {
				File file = file(entry.getKey());
				if (entry.getValue() == null && file.exists() && !file.delete()) {
					throw new EntityStoreException("Cannot delete " + file);
				}
			}
			for (String entityName : changed) {
				Table table = tables.get(entityName);
				if (table != null) {
					write(file(entityName), table);
				}
			}
		} finally {
			rollback();
		}
	}

	@Override
	public void rollback() {
		tables.clear();
		changed.clear();
	}

	@Override
	public void createEntity(String entityName) throws EntityStoreException {
		// Both an existing file and a table made earlier in the batch are rejected, while a name
		// deleted in this batch maps to null and may be created again.
		if (load(entityName) != null) {
			throw new EntityStoreException("Entity exists: " + entityName);
		}
		tables.put(entityName, new Table());
		changed.add(entityName);
	}

	@Override
	public void renameEntity(String previousEntityName, String newEntityName) throws EntityStoreException {
		Table table = existing(previousEntityName);
		// createEntity rejects an existing target; its empty table is then replaced by the
		// source's, rows and columns included.
		createEntity(newEntityName);
		tables.put(newEntityName, table);
		tables.put(previousEntityName, null);
	}

	@Override
	public void deleteEntity(String entityName) throws EntityStoreException {
		existing(entityName);
		tables.put(entityName, null);
	}

	@Override
	public void createAttribute(String entityName, String attributeName) throws EntityStoreException {
		// Through edit an entity without a file gets an empty table, so this also creates it;
		// existing rows have no value for the new last column, which is written as an empty cell.
		absent(edit(entityName), attributeName).headers.add(attributeName);
	}

	@Override
	public void renameAttribute(String entityName, String previousAttributeName, String newAttributeName)
			throws EntityStoreException {
		Table table = absent(column(entityName, previousAttributeName), newAttributeName);
		// The header keeps its position; remove below hands the old value, possibly null, to the
		// new name.
		table.headers.set(table.headers.indexOf(previousAttributeName), newAttributeName);
		for (Map<String, String> row : table.rows) {
			row.put(newAttributeName, row.remove(previousAttributeName));
		}
	}

	@Override
	public void deleteAttribute(String entityName, String attributeName) throws EntityStoreException {
		Table table = column(entityName, attributeName);
		table.headers.remove(attributeName);
		for (Map<String, String> row : table.rows) {
			row.remove(attributeName);
		}
	}

	@Override
	public void moveAttribute(String sourceEntityName, String attributeName, String targetEntityName,
			Map<String, String> keyFieldMappings) throws EntityStoreException {
		// A move within one entity always fails here, since the target already holds the column.
		Table source = column(sourceEntityName, attributeName);
		Table target = absent(edit(targetEntityName), attributeName);
		target.headers.add(attributeName);
		for (Map<String, String> row : target.rows) {
			// For example, with name to who and town to place, a target row with who Bob and place
			// Leeds takes the value of the source row with name Bob and town Leeds.
			Map<String, String> match = find(source, keyFieldMappings, row);
			row.put(attributeName, match == null ? null : match.get(attributeName));
		}
		// Runs only after the target is filled, because find reads the source cells.
		deleteAttribute(sourceEntityName, attributeName);
	}

	@Override
	public void mergeAttributes(String entityName, String deletedAttributeName, String retainedAttributeName,
			String precedentAttributeName) throws EntityStoreException {
		// Only checks that the deleted column exists and marks the entity changed.
		column(entityName, deletedAttributeName);
		for (Map<String, String> row : column(entityName, retainedAttributeName).rows) {
			String deleted = row.get(deletedAttributeName);
			String retained = row.get(retainedAttributeName);
			// For example, with phone deleted and precedent and mobile retained, 11 and 22 give
			// 11, empty and 33 keep 33, and 44 and empty give 44.
			if (isSet(deleted) && isSet(retained)) {
				row.put(retainedAttributeName, row.get(precedentAttributeName));
			} else if (isSet(deleted)) {
				row.put(retainedAttributeName, deleted);
			}
		}
	}

	@Override
	public void createAssociation(String entityName, String referenceName, String referenceType,
			Multiplicity multiplicity) throws EntityStoreException {
		createAttribute(entityName, referenceName);
	}

	@Override
	public void renameAssociation(String entityName, String previousReferenceName, String newReferenceName)
			throws EntityStoreException {
		renameAttribute(entityName, previousReferenceName, newReferenceName);
	}

	@Override
	public void deleteAssociation(String entityName, String referenceName) throws EntityStoreException {
		deleteAttribute(entityName, referenceName);
	}

	@Override
	public void moveAssociation(String sourceEntityName, String referenceName, String targetEntityName,
			Multiplicity multiplicity, Map<String, String> keyFieldMappings) throws EntityStoreException {
		moveAttribute(sourceEntityName, referenceName, targetEntityName, keyFieldMappings);
	}

	@Override
	public void moveAssociationType(String entityName, String referenceName, String previousReferenceType,
			Multiplicity multiplicity, String newReferenceType, Map<String, String> keyFieldMappings)
			throws EntityStoreException {
		Table table = column(entityName, referenceName);
		// Either type may have no table; find then returns null and the _IDs are dropped.
		Table previous = load(previousReferenceType);
		Table next = load(newReferenceType);
		// find compares the searched table's fields, the keys, with the row's fields, the values.
		Map<String, String> newToPrevious = new HashMap<>();
		// Null mappings leave the inverted map empty, so find matches nothing and every cell ends
		// empty.
		if (keyFieldMappings != null) {
			keyFieldMappings.forEach((previousField, newField) -> newToPrevious.put(newField, previousField));
		}
		for (Map<String, String> row : table.rows) {
			List<String> ids = new ArrayList<>();
			for (String id : ids(row.get(referenceName))) {
				// Finds the previous-type row whose _ID equals this id, through a one-field
				// mapping and a one-field row.
				Map<String, String> previousRow = find(previous, Collections.singletonMap(ID, ID),
						Collections.singletonMap(ID, id));
				Map<String, String> nextRow = previousRow == null ? null : find(next, newToPrevious, previousRow);
				// For example, Car rows 5, 6 and 7 with plates AB, CD and EF against Vehicle rows
				// 50 with CD and 60 with AB turn 5 6 7 into 60 50, or into 60 for ZERO_OR_ONE.
				if (nextRow != null && isSet(nextRow.get(ID))
						&& (multiplicity == Multiplicity.ZERO_OR_MORE || ids.isEmpty())) {
					ids.add(nextRow.get(ID));
				}
			}
			// An emptied cell becomes null, written as empty; several ids are joined by single
			// spaces.
			row.put(referenceName, ids.isEmpty() ? null : String.join(" ", ids));
		}
	}

	@Override
	public void changeAssociationMultiplicity(String entityName, String referenceName, String referenceType,
			Multiplicity previousMultiplicity, Multiplicity newMultiplicity) throws EntityStoreException {
		Table table = column(entityName, referenceName);
		// Only this direction rewrites cells, for example 5 6 7 to 5, but every change requires
		// the column to exist.
		if (previousMultiplicity == Multiplicity.ZERO_OR_MORE && newMultiplicity == Multiplicity.ZERO_OR_ONE) {
			for (Map<String, String> row : table.rows) {
				List<String> ids = ids(row.get(referenceName));
				row.put(referenceName, ids.isEmpty() ? null : ids.get(0));
			}
		}
	}

	/**
	 * Returns the first row of the table whose field named by each key equals the given row's field
	 * named by its value, or null when there is no table, no mapping, or no such row. Empty fields
	 * never match.
	 */
	private static Map<String, String> find(Table table, Map<String, String> keyFieldMappings,
			Map<String, String> row) {
		if (table == null || keyFieldMappings == null || keyFieldMappings.isEmpty()) {
			return null;
		}
		// The label lets the first mismatching field skip to the next candidate; a null field in
		// the given row fails equals.
		search: for (Map<String, String> candidate : table.rows) {
			for (Map.Entry<String, String> mapping : keyFieldMappings.entrySet()) {
				String value = candidate.get(mapping.getKey());
				if (!isSet(value) || !value.equals(row.get(mapping.getValue()))) {
					continue search;
				}
			}
			return candidate;
		}
		return null;
	}

	/**
	 * Splits on single spaces and drops empty pieces, so a doubled space adds nothing and a null
	 * or empty cell gives an empty list.
	 */
	private static List<String> ids(String cell) {
		List<String> ids = new ArrayList<>();
		for (String id : (cell == null ? "" : cell).split(" ")) {
			if (!id.isEmpty()) {
				ids.add(id);
			}
		}
		return ids;
	}

	private static boolean isSet(String value) {
		return value != null && !value.isEmpty();
	}

	private File file(String entityName) {
		return new File(directory, entityName + ".csv"); //$NON-NLS-1$
	}

	/**
	 * Returns the entity's table, reading its file the first time; null when it has neither.
	 */
	private Table load(String entityName) throws EntityStoreException {
		// containsKey tells a name never loaded from one cached as null, so a missing file is
		// checked once per batch and a deleted entity is not read back.
		if (!tables.containsKey(entityName)) {
			File file = file(entityName);
			Table table = null;
			if (file.exists()) {
				table = new Table();
				try (ICsvMapReader reader = new CsvMapReader(new FileReader(file), CsvPreference.STANDARD_PREFERENCE)) {
					// An empty file gives null headers, leaving a table with no columns and no
					// rows.
					String[] headers = reader.getHeader(true);
					if (headers != null) {
						table.headers.addAll(Arrays.asList(headers));
						Map<String, String> row;
						while ((row = reader.read(headers)) != null) {
							table.rows.add(row);
						}
					}
				} catch (IOException | SuperCsvException e) {
					throw new EntityStoreException("Cannot read " + file, e);
				}
			}
			tables.put(entityName, table);
		}
		return tables.get(entityName);
	}

	private Table existing(String entityName) throws EntityStoreException {
		Table table = load(entityName);
		if (table == null) {
			throw new EntityStoreException("No entity " + entityName);
		}
		changed.add(entityName);
		return table;
	}

	/**
	 * Returns the entity's table to be written on commit, an empty one if it has none yet.
	 */
	private Table edit(String entityName) throws EntityStoreException {
		// A name with no table, including one deleted earlier in the batch, gets an empty one.
		if (load(entityName) == null) {
			tables.put(entityName, new Table());
		}
		return existing(entityName);
	}

	private Table column(String entityName, String columnName) throws EntityStoreException {
		Table table = edit(entityName);
		if (!table.headers.contains(columnName)) {
			throw new EntityStoreException("No column " + entityName + "." + columnName);
		}
		return table;
	}

	private static Table absent(Table table, String columnName) throws EntityStoreException {
		if (table.headers.contains(columnName)) {
			throw new EntityStoreException("Column exists: " + columnName);
		}
		return table;
	}

	/**
	 * A table with no columns is written as an empty file, since a header line needs a column.
	 */
	private static void write(File file, Table table) throws EntityStoreException {
		String[] headers = table.headers.toArray(new String[0]);
		// FileWriter replaces the file's content; cells go out in header order, a missing one as
		// empty.
		try (ICsvMapWriter writer = new CsvMapWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {
			if (headers.length > 0) {
				writer.writeHeader(headers);
				for (Map<String, String> row : table.rows) {
					writer.write(row, headers);
				}
			}
		} catch (IOException | SuperCsvException e) {
			throw new EntityStoreException("Cannot write " + file, e);
		}
	}

	private static final class Table {
		private final List<String> headers = new ArrayList<>();
		private final List<Map<String, String>> rows = new ArrayList<>();
	}
}
