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
     * affectedPaths holds the data model paths to the deleted entity.
     */
    void entityDeleted(
            String entityName,
            Set<String> affectedPaths
            ) throws Exception;
    
    void attributeDeleted(
            String entityName,
            String attributeName,
            Set<String> affectedPaths) throws Exception;
    
    void referenceDeleted(
            String entityName,
            String name,
            int    relationshipType, 
            Set<String> affectedPaths) throws Exception;
    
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
            Map<String, String> pathMappings) throws Exception;
    
    void referenceRenamed(
            String entityName, 
            String oldReferenceName,
            String referencedEntityName,
            int    relationshipType, 
            String newReferenceName,
            Map<String, String> pathMappings) throws Exception;
    
    void attributeMoved(String sourceEntityName,
            String attrName,
            String newParentEntityName,
            Map<String, String> keyFieldMappings,
            Map<String, String> pathMappings) throws Exception;
    
    void referenceMoved(String sourceEntityName,
            String referenceName,
            String referencedEntityName,
            int relationship,
            String newParentEntityName,
            Map<String, String> keyFieldMappings) throws Exception;
    
    /**
     * The referenced entity changes from previousReferencedEntityName to newReferencedEntityName.
     */
    void referenceTypeChanged(String entityName,
            String referenceName,
            String previousReferencedEntityName,
            int relationship, 
            String newReferencedEntityName,
            Map<String, String> keyFieldMappings) throws Exception;
    
    void referenceMultiplicityChange(String entityName,
            String referenceName,
            String referencedEntityName,
            int oldRelationship, int newRelationship) throws Exception;

    /**
     * Called when deletedAttributeName of an entity is merged into retainedAttributeName;
     * precedentAttributeName gives the value kept where both are set.
     */
    void attributesMerged(String entityName, String deletedAttributeName, String retainedAttributeName,
            String precedentAttributeName) throws Exception;
}
