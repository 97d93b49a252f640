package com.talnoro.ghTester.datamodel.refactor;

import java.util.Map;

/**
 * Instance data kept in step with a data model: each entity is a table, each attribute and each
 * association a column of it. An association cell holds the _ID values of the referenced rows.
 * Changes made between begin and commit reach the store only on commit; rollback drops them.
 */
public interface EntityStore {

	/**
	 * How many rows an association cell may reference.
	 */
	enum Multiplicity {
		ZERO_OR_ONE, ZERO_OR_MORE
	}

	void begin() throws EntityStoreException;

	void commit() throws EntityStoreException;

	void rollback() throws EntityStoreException;

	void createEntity(String entityName) throws EntityStoreException;

	void renameEntity(String previousEntityName, String newEntityName) throws EntityStoreException;

	void deleteEntity(String entityName) throws EntityStoreException;

	void createAttribute(String entityName, String attributeName) throws EntityStoreException;

	void renameAttribute(String entityName, String previousAttributeName, String newAttributeName)
			throws EntityStoreException;

	void deleteAttribute(String entityName, String attributeName) throws EntityStoreException;

	/**
	 * Moves the column to the target entity. keyFieldMappings maps source attribute names to target
	 * attribute names; each target row takes the value of the source row whose mapped fields equal
	 * its own. Null or empty mappings, or no matching row, leave the cell empty.
	 */
	void moveAttribute(String sourceEntityName, String attributeName, String targetEntityName,
			Map<String, String> keyFieldMappings) throws EntityStoreException;

	/**
	 * Sets each row's retained value to the precedent attribute's value where both cells are set,
	 * otherwise to whichever is set. The deleted column stays until deleteAttribute.
	 */
	void mergeAttributes(String entityName, String deletedAttributeName, String retainedAttributeName,
			String precedentAttributeName) throws EntityStoreException;

	void createAssociation(String entityName, String referenceName, String referenceType,
			Multiplicity multiplicity) throws EntityStoreException;

	void renameAssociation(String entityName, String previousReferenceName, String newReferenceName)
			throws EntityStoreException;

	void deleteAssociation(String entityName, String referenceName) throws EntityStoreException;

	/**
	 * Moves the association column as moveAttribute moves an attribute column.
	 */
	void moveAssociation(String sourceEntityName, String referenceName, String targetEntityName,
			Multiplicity multiplicity, Map<String, String> keyFieldMappings) throws EntityStoreException;

	/**
	 * Replaces each _ID of a previousType row by the _ID of the newType row whose fields, mapped
	 * from previousType's by keyFieldMappings, hold the same values; an unmatched _ID is dropped.
	 */
	void moveAssociationType(String entityName, String referenceName, String previousReferenceType,
			Multiplicity multiplicity, String newReferenceType, Map<String, String> keyFieldMappings)
			throws EntityStoreException;

	/**
	 * Going to ZERO_OR_ONE keeps the first _ID of each cell; going to ZERO_OR_MORE keeps the cells.
	 */
	void changeAssociationMultiplicity(String entityName, String referenceName, String referenceType,
			Multiplicity previousMultiplicity, Multiplicity newMultiplicity) throws EntityStoreException;
}
