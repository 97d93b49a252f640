package com.talnoro.tools.datamodel;

import java.util.Map;
import java.util.Set;

/**
 * Receives each structural change to a data model, one call per change; every method may throw to
 * stop processing.
 */
public interface ChangeReportCallback {
    
    /*
     * An entity has been added
     */
    void entityCreated(String name) throws Exception;
    
    /*
     * An attribute has been added to an entity. 
     */
    void attributeCreated(
            String entityName, 
            String name) throws Exception;
    
    /*
     * A reference has been added for an entity (Child entity)
     */
    void referenceCreated(
            String entityName, 
            String name,
            String referencedEntityName,
            int    relationshipType) throws Exception;
    
    /**
     * associatedKeyNames holds key names tied to the deleted entity.
     */
    void entityDeleted(
            String entityName,
            Set<String> associatedKeyNames
            ) throws Exception;
    
    void attributeDeleted(
            String entityName,
            String attributeName,
            Set<String> associatedKeyNames) throws Exception;
    
    void referenceDeleted(
            String entityName,
            String name,
            int    relationshipType, 
            Set<String> associatedReferenceNames) throws Exception;
    
    /**
     * Both the old and the new name are passed, so callers can update anything keyed by the old
     * name.
     */
    void entityRenamed(
            String oldEntityName,
            String newEntityName) throws Exception;
    
    void attributeRenamed(
            String entityName, 
            String oldAttributeName,
            String newAttributeName,
            Map<String, String> mappedReferenceNames) throws Exception;
    
    void referenceRenamed(
            String entityName, 
            String oldReferenceName,
            String referencedEntityName,
            int    relationshipType, 
            String newReferenceName,
            Map<String, String> mappedReferenceNames) throws Exception;
    
    void attributeMoved(String sourceEntityName,
            String attrName,
            String newParentEntityName,
            Map<String, String> sourceMap,
            Map<String, String> targetMap) throws Exception;
    
    void referenceMoved(String sourceEntityName,
            String attrName,
            String referencedEntityName,
            int relationship,
            String newParentEntityName,
            Map<String, String> map) throws Exception;
    
    /**
     * The old relationship is passed as an int but the new one as a String.
     */
    void referenceTypeChanged(String entityName,
            String referenceName,
            String referencedEntityName,
            int oldRelationship, 
            String newRelationship,
            Map<String, String> mappedReferenceNames) throws Exception;
    
    void referenceMultiplicityChange(String entityName,
            String attrName,
            String referencedEntityName,
            int oldRelationship, int newRelationship) throws Exception;

    /**
     * Called when attributes of one entity are merged into mergedAttributeName.
     */
    void attributesMerged(String entityName, String newName, String name,
            String mergedAttributeName) throws Exception;
}
