/*
 * Compares an Ecore model's state before and after an edit, captured as an EMF ChangeDescription,
 * and reports entity, attribute and reference creations, renames, moves, merges, retypes,
 * multiplicity changes and deletions to a ChangeReportCallback. The constructor rolls the resource
 * back inside a RecordingCommand and reads the recorded feature and list changes into the maps and
 * sets held as fields. When a feature moves between classes or a reference gets a new target
 * class, it asks the user for field mappings through MoveMappingDialog, and at the end it
 * reapplies the edit. requestChanges is called after construction and only reads that state. Its
 * resolve helpers choose between recorded new or original values and the model's current ones, and
 * its path helpers build slash-separated paths by walking inbound references across the resource.
 */
package com.talnoro.tools.datamodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EGenericType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.change.ListChange;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreSwitch;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * All state is filled once by the constructor and only read afterwards, so calling requestChanges
 * twice reports the same changes twice.
 */
public class EntityModelChangeProcessor {
    /**
     * Containing class for an attribute or reference found in a class's added-features list while
     * it was still held by the ChangeDescription, meaning it did not exist before the edit;
     * resolveContainingClass returns these for new features.
     */
    private final Map<EAttribute, EClass> newlyCreatedAttributesToContainingClass = new HashMap<EAttribute, EClass>();
    private final Map<EReference, EClass> newlyCreatedReferencesToContainingClass = new HashMap<EReference, EClass>();

    /**
     * Destination class for features that an ADD list change put into a class other than the one
     * holding them before the edit; the source class is kept in the OriginalContainingClass maps
     * further down.
     */
    private final Map<EAttribute, EClass> movedAttributesToNewContainingClass = new HashMap<EAttribute, EClass>();
    private final Map<EReference, EClass> movedReferencesToNewContainingClass = new HashMap<EReference, EClass>();
    /**
     * For references whose eGenericType change points at a different EClass, the target after the
     * edit and the target before it; resolveTargetClass and resolveOriginalTargetClass read these.
     */
    private final Map<EReference, EClass> movedReferenceTargetsToNewClass = new HashMap<EReference, EClass>();
    private final Map<EReference, EClass> movedReferenceTargetsToOriginalClass = new HashMap<EReference, EClass>();

    /**
     * Names taken from the recorded name change of an attribute, reference or class that had no
     * container before the edit; resolveName returns these for new elements instead of the model's
     * current name.
     */
    private final Map<EAttribute, String> newlyCreatedAttributeToName = new HashMap<EAttribute, String>();
    private final Map<EReference, String> newlyCreatedReferenceToName = new HashMap<EReference, String>();
    private final Map<EClass, String> newlyCreatedClassToName = new HashMap<EClass, String>();

    /**
     * Target class and raw upper bound collected from the eGenericType and upperBound changes of a
     * reference that had no containing class before the edit.
     */
    private final Map<EReference, EClass> newlyCreatedReferenceToTargetClass = new HashMap<EReference, EClass>();
    private final Map<EReference, Integer> newlyCreatedReferenceUpperBound = new HashMap<EReference, Integer>();
    /**
     * For existing references whose upperBound changed, the recorded new bound (1 when the
     * recorded value was not an Integer) and the bound read from the rolled-back model; both are
     * normalised through convertUpperBoundIntegerToInt when read.
     */
    private final Map<EReference, Integer> updatedReferenceUpperBound = new HashMap<EReference, Integer>();
    private final Map<EReference, Integer> updatedReferenceOriginalUpperBound = new HashMap<EReference, Integer>();

    /**
     * New names of existing classes, attributes and references, taken from the values of the
     * recorded name changes.
     */
    private final Map<EClass, String> renamedClassesToName = new HashMap<EClass, String>();
    private final Map<EAttribute, String> renamedAttributesToName = new HashMap<EAttribute, String>();
    private final Map<EReference, String> renamedReferencesToName = new HashMap<EReference, String>();

    /**
     * Names read from the model while it is rolled back to its pre-edit state, so they hold the
     * names as they were before the rename.
     */
    private final Map<EClass, String> renamedClassesToOriginalName = new HashMap<EClass, String>();
    private final Map<EAttribute, String> renamedAttributesToOriginalName = new HashMap<EAttribute, String>();
    private final Map<EReference, String> renamedReferencesToOriginalName = new HashMap<EReference, String>();

    /**
     * Class that held a moved feature before the edit, that is the eContainer of the added object
     * while the model is rolled back.
     */
    private final Map<EAttribute, EClass> movedAttributesOriginalContainingClass = new HashMap<EAttribute, EClass>();
    private final Map<EReference, EClass> movedReferencesOriginalContainingClass = new HashMap<EReference, EClass>();

    /**
     * Field-name mappings returned by MoveMappingDialog.getMappings for each moved attribute,
     * moved reference and retargeted reference; requestChanges passes them to the callback
     * unchanged.
     */
    private final Map<EAttribute, Map<String, String>> movedAttributesFieldMappings = new HashMap<EAttribute, Map<String, String>>();
    private final Map<EReference, Map<String, String>> movedReferencesFieldMappings = new HashMap<EReference, Map<String, String>>();
    private final Map<EReference, Map<String, String>> movedReferenceTargetsFieldMappings = new HashMap<EReference, Map<String, String>>();

    /**
     * Mappings the user chose to reuse, keyed by the ordered source and destination class pair, so
     * a later feature moved between the same two classes in the same direction skips the dialog
     * and gets a copy of them.
     */
    private final Map<EClassPair, Map<String, String>> movedFeatureMappingsForClasses = new HashMap<EClassPair, Map<String, String>>();

    /**
     * Class a removed feature was taken from, recorded because once the edit is reapplied the
     * model no longer links the feature to that class; resolveContainingClass falls back to these
     * for deleted features.
     */
    private final Map<EAttribute, EClass> deletedAttributesOriginalContainingClass = new HashMap<EAttribute, EClass>();
    private final Map<EReference, EClass> deletedReferencesOriginalContainingClass = new HashMap<EReference, EClass>();

    /**
     * Membership sets decide which branch the resolve helpers take and which callback
     * requestChanges calls. An element can be in several of them: a moved feature is also in the
     * deleted set, because its old class records a removal.
     */
    private final Set<EClass> newClasses = new HashSet<EClass>();
    private final Set<EAttribute> newAttributes = new HashSet<EAttribute>();
    private final Set<EReference> newReferences = new HashSet<EReference>();

    private final Set<EAttribute> renamedAttributes = new HashSet<EAttribute>();
    private final Set<EReference> renamedReferences = new HashSet<EReference>();
    private final Set<EClass> renamedClasses = new HashSet<EClass>();

    private final Set<EAttribute> movedAttributes = new HashSet<EAttribute>();
    private final Set<EReference> movedReferences = new HashSet<EReference>();
    /**
     * References with a recorded eGenericType change that has a non-null value; requestChanges
     * reports each of them through referenceTypeChanged.
     */
    private final Set<EReference> movedReferenceTargets = new HashSet<EReference>();

    /**
     * References with a recorded upperBound change; requestChanges reports each of them through
     * referenceMultiplicityChange.
     */
    private final Set<EReference> referencesChangingMultiplicity = new HashSet<EReference>();

    private final Set<EAttribute> deletedAttributes = new HashSet<EAttribute>();
    private final Set<EReference> deletedReferences = new HashSet<EReference>();
    /**
     * Classes removed from a package's list, found through a REMOVE list change on that package.
     */
    private final Set<EClass> deletedEntities = new HashSet<EClass>();

    /**
     * Merge annotations added by the edit, with the retained, deleted and precedent attributes
     * read from the first reference of each of their nested annotations.
     */
    private final Set<EAnnotation> mergedAttributes = new HashSet<EAnnotation>();
    private final Map<EAnnotation, EAttribute> attributesToRetainByMergeAnnotation = new HashMap<EAnnotation, EAttribute>();
    private final Map<EAnnotation, EAttribute> attributesToDeleteByMergeAnnotation = new HashMap<EAnnotation, EAttribute>();
    private final Map<EAnnotation, EAttribute> attributesHavingPrecedenceByMergeAnnotation = new HashMap<EAnnotation, EAttribute>();
    /**
     * Resource used to find the transactional editing domain and searched by
     * InboundReferenceVisitor when paths are computed.
     */
    private final Resource resource;

    /**
     * All analysis happens here, and it can block on MoveMappingDialog. The change description
     * must describe how to return the resource to its pre-edit state: the code treats recorded
     * values as post-edit values and the model's getters as pre-edit ones.
     */
    public EntityModelChangeProcessor(final Shell shell, final Resource resource, final ChangeDescription changeDescription) {
        super();
        this.resource = resource;

        // Writes to a resource in a transactional editing domain need a write transaction, so the
        // roll-back and the re-apply run inside a RecordingCommand executed on the domain's
        // command stack.
        TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(resource);
        CommandStack stack = domain.getCommandStack();

        stack.execute(new RecordingCommand(domain) {
            @Override
            protected void doExecute() {
                // applyAndReverse returns the model to its pre-edit state and turns the
                // description around. From here on, feature change values are post-edit values,
                // while getName, getUpperBound and similar getters give pre-edit values.
                changeDescription.applyAndReverse();
                EMap<EObject, EList<FeatureChange>> objectChanges = changeDescription.getObjectChanges();
                // After the reversal, the objects to attach are the ones the edit added, so merge
                // annotations created by the edit appear in this list.
                EList<EObject> objectsToAttach = changeDescription.getObjectsToAttach();
                for (EObject eObject : objectsToAttach) {
                    if (eObject instanceof EAnnotation) {
                        EAnnotation eAnnotation = (EAnnotation) eObject;
                        // A merge annotation holds three nested annotations, and the first
                        // referenced object of each is cast to EAttribute: the attribute kept, the
                        // attribute removed, and the attribute whose values take precedence.
                        if (MergeAttributeAction.ATTRIBUTES_TO_MERGE_SOURCE.equals(eAnnotation.getSource())) {
                            mergedAttributes.add(eAnnotation);

                            EAnnotation retainAnnotation = eAnnotation.getEAnnotation(MergeAttributeAction.ATTRIBUTE_TO_RETAIN_SOURCE);
                            EAnnotation deleteAnnotation = eAnnotation.getEAnnotation(MergeAttributeAction.ATTRIBUTE_TO_DELETE_SOURCE);
                            EAnnotation precedentAnnotation = eAnnotation.getEAnnotation(MergeAttributeAction.PRECEDENT_ATTRIBUTE_SOURCE);

                            // These casts and get(0) calls assume each nested annotation exists
                            // and references at least one EAttribute.
                            EAttribute retainedAttribute = (EAttribute) retainAnnotation.getReferences().get(0);
                            EAttribute deletedAttribute = (EAttribute) deleteAnnotation.getReferences().get(0);
                            EAttribute precedentAttribute = (EAttribute) precedentAnnotation.getReferences().get(0);

                            attributesToRetainByMergeAnnotation.put(eAnnotation, retainedAttribute);
                            attributesToDeleteByMergeAnnotation.put(eAnnotation, deletedAttribute);
                            attributesHavingPrecedenceByMergeAnnotation.put(eAnnotation, precedentAttribute);
                        }

                    }

                }
                // Changed objects are dispatched by type: classes, attributes, references and
                // packages are handled, and any other type is skipped.
                Set<EObject> changedObjects = objectChanges.keySet();
                for (EObject changedObject : changedObjects) {
                    EList<FeatureChange> featureChanges = objectChanges.get(changedObject);
                    if (changedObject instanceof EClass) {
                        EClass eClass = (EClass) changedObject;

                        for (FeatureChange featureChange : featureChanges) {
                            EStructuralFeature changedFeature = featureChange.getFeature();
                            // A class with no package in the rolled-back model did not exist
                            // before the edit, so its name change counts as creation. Otherwise
                            // the recorded value is the new name and getName still returns the old
                            // one.
                            if ("name".equals(changedFeature.getName())) {
                                String newName = (String) featureChange.getValue();
                                if (eClass.getEPackage() == null) {
                                    newClasses.add(eClass);
                                    newlyCreatedClassToName.put(eClass, newName);
                                } else {
                                    renamedClasses.add(eClass);

                                    renamedClassesToName.put(eClass, newName);
                                    renamedClassesToOriginalName.put(eClass, eClass.getName());
                                }
                            }
                            // List changes on one of the class's features show added and removed
                            // features; only the ADD and REMOVE kinds are handled, and other kinds
                            // fall through the switch.
                            EList<ListChange> listChanges = featureChange.getListChanges();
                            if (listChanges != null) {
                                for (ListChange listChange : listChanges) {
                                    switch (listChange.getKind()) {
                                        case ADD_LITERAL: {
                                            EList<EObject> addedFeatures = listChange.getReferenceValues();
                                            for (EObject eObject : addedFeatures) {
                                                if (eObject instanceof EReference) {
                                                    EReference newReference = (EReference) eObject;
                                                    // While the model is rolled back, a newly created
                                                    // reference is held by the ChangeDescription itself,
                                                    // and a reference held by another EClass was moved
                                                    // from there into eClass. A reference already in
                                                    // eClass, or held by something else, produces no
                                                    // entry.
                                                    EObject addedReferenceContainer = newReference.eContainer();

                                                    if (!(addedReferenceContainer instanceof ChangeDescription)) {
                                                        if (addedReferenceContainer instanceof EClass) {
                                                            final EClass addedFeatureContainerClass = (EClass) addedReferenceContainer;
                                                            if (addedFeatureContainerClass != eClass) {
                                                                movedReferences.add(newReference);
                                                                movedReferencesToNewContainingClass.put(newReference, eClass);
                                                                movedReferencesOriginalContainingClass.put(newReference, addedFeatureContainerClass);

                                                                // see whether we have an existing set of mappings for these two classes.
                                                                EClassPair eClassPair = new EClassPair(addedFeatureContainerClass, eClass);
                                                                // Mappings are copied into a fresh map, so this
                                                                // reference's entry does not share the map stored
                                                                // for reuse.
                                                                Map<String, String> mappings = new HashMap<String, String>();

                                                                if (movedFeatureMappingsForClasses.containsKey(eClassPair)) {
                                                                    mappings.putAll(movedFeatureMappingsForClasses.get(eClassPair));
                                                                } else {
                                                                    // A one-element array lets the anonymous Runnable
                                                                    // hand the dialog back out, since it cannot assign a
                                                                    // local. syncExec runs it on the UI thread and waits
                                                                    // for it to return, so getMappings is read only
                                                                    // after open() has returned.
                                                                    final MoveMappingDialog[] moveMappingDialogArray = new MoveMappingDialog[1];

                                                                    Display.getDefault().syncExec(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            MoveMappingDialog moveMappingDialog = new MoveMappingDialog(shell, addedFeatureContainerClass, eClass, newReference);
                                                                            moveMappingDialogArray[0] = moveMappingDialog;
                                                                            moveMappingDialog.open();
                                                                        }
                                                                    });

                                                                    Map<String, String> capturedMappings = moveMappingDialogArray[0].getMappings();

                                                                    // Mappings are stored for the class pair only when
                                                                    // the user asks for reuse; otherwise the next
                                                                    // feature moved between the same two classes opens
                                                                    // the dialog again.
                                                                    if (moveMappingDialogArray[0].isReuseMappings()) {
                                                                        movedFeatureMappingsForClasses.put(eClassPair, capturedMappings);
                                                                    }

                                                                    mappings.putAll(capturedMappings);
                                                                }

                                                                movedReferencesFieldMappings.put(newReference, mappings);
                                                            }
                                                        }
                                                    } else {
                                                        // The container is the ChangeDescription, so the
                                                        // reference did not exist before the edit, and
                                                        // eClass is where it was added.
                                                        newReferences.add(newReference);
                                                        newlyCreatedReferencesToContainingClass.put(newReference, eClass);
                                                    }
                                                } else if (eObject instanceof EAttribute) {
                                                    EAttribute addedAttribute = (EAttribute) eObject;
                                                    EObject addedAttributeContainer = addedAttribute.eContainer();
                                                    if (!(addedAttributeContainer instanceof ChangeDescription)) {
                                                        if (addedAttributeContainer instanceof EClass) {
                                                            final EClass addedAttributeContainerClass = (EClass) addedAttributeContainer;
                                                            if (addedAttributeContainerClass != eClass) {
                                                                movedAttributes.add(addedAttribute);
                                                                movedAttributesToNewContainingClass.put(addedAttribute, eClass);

                                                                movedAttributesOriginalContainingClass.put(addedAttribute, addedAttributeContainerClass);

                                                                // see whether we have an existing set of mappings for
                                                                // these two classes.
                                                                EClassPair eClassPair = new EClassPair(addedAttributeContainerClass, eClass);
                                                                Map<String, String> mappings = new HashMap<String, String>();

                                                                if (movedFeatureMappingsForClasses.containsKey(eClassPair)) {
                                                                    mappings.putAll(movedFeatureMappingsForClasses.get(eClassPair));
                                                                } else {
                                                                    // An exception while opening or reading the dialog
                                                                    // is printed, and the attribute keeps the mappings
                                                                    // copied so far, possibly none, so the move is still
                                                                    // recorded.
                                                                    try {
                                                                        final MoveMappingDialog[] moveMappingDialogArray = new MoveMappingDialog[1];

                                                                        Display.getDefault().syncExec(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                MoveMappingDialog moveMappingDialog = new MoveMappingDialog(shell, addedAttributeContainerClass, eClass, addedAttribute);
                                                                                moveMappingDialogArray[0] = moveMappingDialog;
                                                                                moveMappingDialog.open();
                                                                            }
                                                                        });

                                                                        Map<String, String> capturedMappings = moveMappingDialogArray[0].getMappings();

                                                                        if (moveMappingDialogArray[0].isReuseMappings()) {
                                                                            movedFeatureMappingsForClasses.put(eClassPair, capturedMappings);
                                                                        }

                                                                        mappings.putAll(capturedMappings);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }

                                                                movedAttributesFieldMappings.put(addedAttribute, mappings);
                                                            }
                                                        }
                                                    } else {
                                                        newAttributes.add(addedAttribute);
                                                        newlyCreatedAttributesToContainingClass.put(addedAttribute, eClass);
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        // The model is rolled back, so its list still holds the
                                        // element at the recorded index, and that element is the
                                        // one the edit removed. A moved feature is also recorded
                                        // here, under its old class.
                                        case REMOVE_LITERAL: {
                                            int indexRemoved = listChange.getIndex();
                                            Object value = eClass.eGet(changedFeature);
                                            if (value instanceof EList) {
                                                @SuppressWarnings("rawtypes")
                                                EList structuralFeatures = (EList) value;
                                                Object removed = structuralFeatures.get(indexRemoved);

                                                if (removed instanceof EAttribute) {
                                                    EAttribute removedAttribute = (EAttribute) removed;
                                                    deletedAttributes.add(removedAttribute);
                                                    deletedAttributesOriginalContainingClass.put(removedAttribute, eClass);
                                                } else if (removed instanceof EReference) {
                                                    EReference removedReference = (EReference) removed;
                                                    deletedReferences.add(removedReference);
                                                    deletedReferencesOriginalContainingClass.put(removedReference, eClass);
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (changedObject instanceof EAttribute) {
                        EAttribute eAttribute = (EAttribute) changedObject;
                        // The containing class comes from the rolled-back model, so null means the
                        // attribute did not belong to any class before the edit.
                        EClass containingClass = eAttribute.getEContainingClass();

                        for (FeatureChange featureChange : featureChanges) {
                            EStructuralFeature changedFeature = featureChange.getFeature();
                            if (changedFeature instanceof EAttribute) {
                                EAttribute changedAttribute = (EAttribute) changedFeature;
                                String changedAttributeName = changedAttribute.getName();

                                if ("name".equals(changedAttributeName)) {
                                    String newName = featureChange.getDataValue();

                                    // A name change on an attribute with no class counts as
                                    // creation; getDataValue returns the recorded value as a
                                    // string.
                                    if (containingClass == null) {
                                        newAttributes.add(eAttribute);
                                        newlyCreatedAttributeToName.put(eAttribute, newName);
                                    } else {
                                        renamedAttributes.add(eAttribute);

                                        renamedAttributesToName.put(eAttribute, newName);
                                        renamedAttributesToOriginalName.put(eAttribute, eAttribute.getName());
                                    }
                                }
                            }
                        }
                    } else if (changedObject instanceof EReference) {
                        // A reference with no containing class before the edit is new. Its target,
                        // name and upper bound are taken from the recorded values, because the
                        // model still shows the pre-edit state.
                        EReference eReference = (EReference) changedObject;
                        EClass containingClass = eReference.getEContainingClass();
                        if (containingClass == null) {
                            newReferences.add(eReference);

                            for (FeatureChange featureChange : featureChanges) {
                                if ("eGenericType".equals(featureChange.getFeature().getName())) {
                                    Object featureChangeValue = featureChange.getValue();
                                    if (featureChangeValue instanceof EGenericType) {
                                        EGenericType genericType = (EGenericType) featureChangeValue;
                                        EClassifier eClassifier = genericType.getEClassifier();
                                        if (eClassifier instanceof EClass) {
                                            EClass associationType = (EClass) eClassifier;
                                            newlyCreatedReferenceToTargetClass.put(eReference, associationType);
                                        }
                                    }
                                } else if ("name".equals(featureChange.getFeature().getName())) {
                                    String referenceName = (String) featureChange.getValue();
                                    newlyCreatedReferenceToName.put(eReference, referenceName);
                                } else if ("upperBound".equals(featureChange.getFeature().getName())) {
                                    Integer upperBound = (Integer) featureChange.getValue();
                                    newlyCreatedReferenceUpperBound.put(eReference, upperBound);
                                }
                            }
                        } else {
                            for (FeatureChange featureChange : featureChanges) {
                                // One reference's change list can carry name, upperBound and
                                // eGenericType changes together, so each of the three checks below
                                // runs independently.
                                if ("name".equals(featureChange.getFeature().getName())) {
                                    String newReferenceName = featureChange.getDataValue();
                                    renamedReferences.add(eReference);

                                    renamedReferencesToName.put(eReference, newReferenceName);
                                    renamedReferencesToOriginalName.put(eReference, eReference.getName());
                                }

                                if ("upperBound".equals(featureChange.getFeature().getName())) {
                                    referencesChangingMultiplicity.add(eReference);
                                    Object newValue = featureChange.getValue();
                                    // A non-Integer recorded value falls back to a bound of 1, and
                                    // the original bound is read from the rolled-back model.
                                    if (newValue instanceof Integer) {
                                        Integer newUpperBound = (Integer) newValue;
                                        updatedReferenceUpperBound.put(eReference, newUpperBound);
                                    } else {
                                        updatedReferenceUpperBound.put(eReference, new Integer(1));
                                    }

                                    updatedReferenceOriginalUpperBound.put(eReference, eReference.getUpperBound());
                                }

                                // A non-null generic type counts as a type change. A null one
                                // means the reference lost its type, and it is recorded as a
                                // deletion with the class it belongs to before the edit.
                                if ("eGenericType".equals(featureChange.getFeature().getName())) {
                                    Object featureChangeValue = featureChange.getValue();
                                    if (featureChangeValue != null) {
                                        movedReferenceTargets.add(eReference);

                                        if (featureChangeValue instanceof EGenericType) {
                                            EGenericType genericType = (EGenericType) featureChangeValue;
                                            EClassifier eClassifier = genericType.getEClassifier();
                                            if (eClassifier instanceof EClass) {
                                                EClass associationType = (EClass) eClassifier;
                                                EClass originalType = eReference.getEReferenceType();
                                                // The dialog opens only when the new type is an
                                                // EClass different from the original one;
                                                // getEReferenceType still returns the pre-edit type
                                                // here.
                                                if (originalType != null && !originalType.equals(associationType)) {
                                                    movedReferenceTargetsToNewClass.put(eReference, associationType);
                                                    movedReferenceTargetsToOriginalClass.put(eReference, eReference.getEReferenceType());

                                                    final MoveMappingDialog[] moveMappingDialogArray = new MoveMappingDialog[1];

                                                    Display.getDefault().syncExec(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            MoveMappingDialog moveMappingDialog = new MoveMappingDialog(shell, eReference.getEReferenceType(), associationType, eReference);
                                                            moveMappingDialogArray[0] = moveMappingDialog;
                                                            moveMappingDialog.open();
                                                        }
                                                    });

                                                    // Unlike moves, retarget mappings are not reused
                                                    // across references, so each retargeted reference
                                                    // opens its own dialog.
                                                    movedReferenceTargetsFieldMappings.put(eReference, moveMappingDialogArray[0].getMappings());
                                                }
                                            }
                                        }
                                    } else {
                                        // Keeping the class here lets resolveContainingClass
                                        // report the deletion after the edit is reapplied.
                                        deletedReferences.add(eReference);
                                        deletedReferencesOriginalContainingClass.put(eReference, eReference.getEContainingClass());
                                    }
                                }
                            }
                        }
                    } else if (changedObject instanceof EPackage) {
                        // Classes added to a package go into newClasses even without a name
                        // change, so such a class has no entry in newlyCreatedClassToName.
                        EPackage ePackage = (EPackage) changedObject;
                        for (FeatureChange featureChange : featureChanges) {
                            EStructuralFeature changedFeature = featureChange.getFeature();

                            EList<ListChange> listChanges = featureChange.getListChanges();
                            if (listChanges != null) {
                                for (ListChange listChange : listChanges) {
                                    switch (listChange.getKind()) {
                                        case ADD_LITERAL: {
                                            EList<EObject> addedFeatures = listChange.getReferenceValues();
                                            for (EObject eObject : addedFeatures) {
                                                if (eObject instanceof EClass) {
                                                    EClass newClass = (EClass) eObject;
                                                    newClasses.add(newClass);
                                                }
                                            }
                                            break;
                                        }
                                        // The element at the recorded index in the rolled-back
                                        // list is the removed one; only EClass entries count as
                                        // deleted entities.
                                        case REMOVE_LITERAL: {
                                            int indexRemoved = listChange.getIndex();
                                            Object value = ePackage.eGet(changedFeature);
                                            if (value instanceof EList) {
                                                @SuppressWarnings("rawtypes")
                                                EList structuralFeatures = (EList) value;
                                                Object removed = structuralFeatures.get(indexRemoved);

                                                if (removed instanceof EClass) {
                                                    EClass removedClass = (EClass) removed;
                                                    deletedEntities.add(removedClass);
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Re-applying puts the resource back in its post-edit state. requestChanges
                // depends on this, because its fallbacks read current names, containing classes,
                // bounds and reference types from the model.
                changeDescription.apply();
            }
        });
    }

    /**
     * Reports changes in category order: entity creations and renames, then attribute and
     * reference creations, moves, merges, attribute and reference renames, type and multiplicity
     * changes, and finally deletions of attributes, references and entities. Within one category
     * the order follows HashSet iteration, and an exception thrown by the callback skips every
     * report after it.
     */
    public void requestChanges(ChangeReportCallback callback) throws Exception {
        // newly created classes
        for (EClass eClass : newClasses) {
            callback.entityCreated(resolveName(eClass));
        }

        // renamed classes
        for (EClass eClass : renamedClasses) {
            callback.entityRenamed(renamedClassesToOriginalName.get(eClass), resolveName(eClass));
        }

        // newly created attributes
        for (EAttribute eAttribute : newAttributes) {
            callback.attributeCreated(resolveName(resolveContainingClass(eAttribute)), resolveName(eAttribute));
        }

        // newly created references
        for (EReference eReference : newReferences) {
            callback.referenceCreated(resolveName(resolveContainingClass(eReference)), resolveName(eReference), resolveName(resolveTargetClass(eReference)), resolveUpperBound(eReference));
        }

        // moved attributes
        for (EAttribute eAttribute : movedAttributes) {
            // The original attribute name is reported for the move, since a rename made in the
            // same edit is reported separately later.
            Map<String, String> pathMappings = calculateAttributeMovePathMappings(eAttribute);
            callback.attributeMoved(resolveName(movedAttributesOriginalContainingClass.get(eAttribute)), resolveOriginalName(eAttribute), resolveName(resolveContainingClass(eAttribute)),
                    movedAttributesFieldMappings.get(eAttribute), pathMappings);
        }

        // moved references
        for (EReference eReference : movedReferences) {
            callback.referenceMoved(resolveName(movedReferencesOriginalContainingClass.get(eReference)), resolveOriginalName(eReference), resolveName(resolveOriginalTargetClass(eReference)),
                    resolveOriginalUpperBound(eReference), resolveName(resolveContainingClass(eReference)), movedReferencesFieldMappings.get(eReference));
        }

        // attributes merged
        for (EAnnotation eAnnotation : mergedAttributes) {
            // All three merged attributes are reported by original name, under the retained
            // attribute's resolved containing class.
            EAttribute retainedAttribute = attributesToRetainByMergeAnnotation.get(eAnnotation);
            EAttribute deletedAttribute = attributesToDeleteByMergeAnnotation.get(eAnnotation);
            EAttribute precedentAttribute = attributesHavingPrecedenceByMergeAnnotation.get(eAnnotation);

            callback.attributesMerged(resolveName(resolveContainingClass(retainedAttribute)), resolveOriginalName(deletedAttribute), resolveOriginalName(retainedAttribute),
                    resolveOriginalName(precedentAttribute));
        }

        // renamed attributes
        Set<EAttribute> processedRenamedAttributes = new HashSet<EAttribute>();
        for (EAttribute eAttribute : renamedAttributes) {
            // Attribute renames are reported before reference renames, so the path mappings built
            // here spell reference segments with their pre-rename names.
            Map<String, String> pathMappings = calculateAttributeRenamePathMappings(eAttribute, processedRenamedAttributes);
            callback.attributeRenamed(resolveName(resolveContainingClass(eAttribute)), renamedAttributesToOriginalName.get(eAttribute), resolveName(eAttribute), pathMappings);
            processedRenamedAttributes.add(eAttribute);
        }

        // renamed references
        Set<EReference> processedRenamedReferences = new HashSet<EReference>();
        // References already reported go into processedRenamedReferences, so later mappings spell
        // those segments with their new names. For example, if Order.customer is reported first as
        // renamed to buyer, a later rename of Customer.address to addr maps Order/buyer/address/
        // to Order/buyer/addr/.
        for (EReference eReference : renamedReferences) {
            Map<String, String> pathMappings = calculateReferenceRenamePathMappings(eReference, processedRenamedReferences);
            callback.referenceRenamed(resolveName(resolveContainingClass(eReference)), renamedReferencesToOriginalName.get(eReference), resolveName(resolveTargetClass(eReference)),
                    resolveOriginalUpperBound(eReference), resolveName(eReference), pathMappings);
            processedRenamedReferences.add(eReference);
        }

        // references changing type
        for (EReference eReference : movedReferenceTargets) {
            callback.referenceTypeChanged(resolveName(resolveContainingClass(eReference)), resolveName(eReference), resolveName(resolveOriginalTargetClass(eReference)), resolveUpperBound(eReference),
                    resolveName(resolveTargetClass(eReference)), movedReferenceTargetsFieldMappings.get(eReference));
        }

        // references changing multiplicity
        for (EReference eReference : referencesChangingMultiplicity) {
            // The original bound comes from the rolled-back model and the new bound from the
            // recorded value, both normalised to 1 or -1.
            callback.referenceMultiplicityChange(resolveName(resolveContainingClass(eReference)), resolveName(eReference), resolveName(resolveTargetClass(eReference)), resolveOriginalUpperBound(eReference),
                    resolveUpperBound(eReference));
        }

        // deleted attributes
        for (EAttribute eAttribute : deletedAttributes) {
            // Moved features are also in the deleted sets, because their old class recorded a
            // removal; this check keeps a move from also being reported as a deletion.
            if (!movedAttributes.contains(eAttribute)) {
                Set<String> affectedPaths = calculateAttributeDeletedPaths(eAttribute);
                callback.attributeDeleted(resolveName(resolveContainingClass(eAttribute)), resolveName(eAttribute), affectedPaths);
            }
        }

        // deleted references
        for (EReference eReference : deletedReferences) {
            if (!movedReferences.contains(eReference)) {
                Set<String> affectedPaths = calculateReferenceDeletedPaths(eReference);
                callback.referenceDeleted(resolveName(resolveContainingClass(eReference)), resolveName(eReference), resolveUpperBound(eReference), affectedPaths);
            }
        }

        // deleted entities
        for (EClass eClass : deletedEntities) {
            // Deleted entities are not filtered against any other set, unlike deleted attributes
            // and references.
            Set<String> affectedPaths = calculateEntityDeletedPaths(eClass);
            callback.entityDeleted(resolveName(eClass), affectedPaths);
        }
    }

    /**
     * Produces a single mapping from the old class path to the new one, with the original
     * attribute name on both sides; moving street from Customer to Address gives Customer/street
     * mapped to Address/street. Paths that reach the class through references are not included.
     */
    private Map<String, String> calculateAttributeMovePathMappings(EAttribute eAttribute) {
        Map<String, String> pathMappings = new HashMap<String, String>();

        String originalContainingClassName = resolveName(movedAttributesOriginalContainingClass.get(eAttribute));
        String attributeName = resolveOriginalName(eAttribute);
        String newContainingClassName = resolveName(resolveContainingClass(eAttribute));

        pathMappings.put(originalContainingClassName + "/" + attributeName, newContainingClassName + "/" + attributeName);

        return pathMappings;
    }

    /**
     * Entity paths end in a slash: the class itself, plus every reference path that reaches it.
     * With Order.customer pointing to Customer and Customer.address pointing to Address, deleting
     * Address gives Address/, Customer/address/ and Order/customer/address/. Every renamed
     * reference counts as processed, so segments use new names, matching deletions being reported
     * after renames.
     */
    private Set<String> calculateEntityDeletedPaths(EClass eClass) {
        String className = resolveName(eClass);
        Set<String> affectedPaths = new HashSet<String>();
        affectedPaths.add(className + "/");
        Set<EClass> classesEncountered = new HashSet<EClass>();
        classesEncountered.add(eClass);
        Set<EReference> processedRenamedReferences = new HashSet<EReference>(renamedReferences);
        Set<String> pathsToClass = getPathsTo(eClass, classesEncountered, processedRenamedReferences);
        for (String path : pathsToClass) {
            affectedPaths.add(path + "/");
        }
        return affectedPaths;
    }

    /**
     * Reference paths end in a slash. With Order.customer pointing to Customer, deleting
     * Customer.address gives Customer/address/ and Order/customer/address/.
     */
    private Set<String> calculateReferenceDeletedPaths(EReference eReference) {
        Set<String> affectedPaths = new HashSet<String>();
        EClass containingClass = resolveContainingClass(eReference);
        String containingClassName = resolveName(containingClass);
        String referenceName = resolveName(eReference);
        affectedPaths.add(containingClassName + "/" + referenceName + "/");
        Set<EClass> classesEncountered = new HashSet<EClass>();
        classesEncountered.add(containingClass);
        Set<EReference> processedRenamedReferences = new HashSet<EReference>(renamedReferences);
        Set<String> pathsToReference = getPathsTo(containingClass, classesEncountered, processedRenamedReferences);
        for (String path : pathsToReference) {
            affectedPaths.add(path + "/" + referenceName + "/");
        }
        return affectedPaths;
    }

    /**
     * Attribute paths have no trailing slash. With the chain Order.customer to Customer and
     * Customer.address to Address, deleting Address.street gives Address/street,
     * Customer/address/street and Order/customer/address/street.
     */
    private Set<String> calculateAttributeDeletedPaths(EAttribute eAttribute) {
        Set<String> affectedPaths = new HashSet<String>();
        EClass containingClass = resolveContainingClass(eAttribute);
        String containingClassName = resolveName(containingClass);
        String attributeName = resolveName(eAttribute);
        affectedPaths.add(containingClassName + "/" + attributeName);
        Set<EClass> classesEncountered = new HashSet<EClass>();
        classesEncountered.add(containingClass);
        Set<EReference> processedRenamedReferences = new HashSet<EReference>(renamedReferences);
        Set<String> pathsToAttribute = getPathsTo(containingClass, classesEncountered, processedRenamedReferences);
        for (String path : pathsToAttribute) {
            affectedPaths.add(path + "/" + attributeName);
        }
        return affectedPaths;
    }

    /**
     * Maps every old path of the attribute to its new path: the direct ClassName/attribute path,
     * plus one for each reference path that reaches the class. Renaming Address.street to road
     * maps Customer/address/street to Customer/address/road.
     */
    private Map<String, String> calculateAttributeRenamePathMappings(EAttribute eAttribute, Set<EAttribute> processedRenamedAttributes) {
        Map<String, String> pathMappings = new HashMap<String, String>();
        EClass containingClass = resolveContainingClass(eAttribute);
        String containingClassName = resolveName(containingClass);
        String originalAttributeName = resolveOriginalName(eAttribute);
        String newAttributeName = resolveName(eAttribute);
        pathMappings.put(containingClassName + "/" + originalAttributeName, containingClassName + "/" + newAttributeName);
        Set<EClass> classesEncountered = new HashSet<EClass>();
        classesEncountered.add(containingClass);
        // The empty set makes every reference segment use its pre-rename name. getPathsTo only
        // queries this set and never adds to it.
        Set<EReference> processedRenamedReferences = Collections.emptySet();
        Set<String> pathsToAttribute = getPathsTo(containingClass, classesEncountered, processedRenamedReferences);
        for (String path : pathsToAttribute) {
            pathMappings.put(path + "/" + originalAttributeName, path + "/" + newAttributeName);
        }
        return pathMappings;
    }

    /**
     * Same shape as the attribute version, but every path ends in a slash, and
     * processedRenamedReferences controls whether reference segments on the way use new or
     * original names.
     */
    private Map<String, String> calculateReferenceRenamePathMappings(EReference eReference, Set<EReference> processedRenamedReferences) {
        Map<String, String> pathMappings = new HashMap<String, String>();
        EClass containingClass = resolveContainingClass(eReference);
        String containingClassName = resolveName(containingClass);
        String originalReferenceName = resolveOriginalName(eReference);
        String newReferenceName = resolveName(eReference);
        pathMappings.put(containingClassName + "/" + originalReferenceName + "/", containingClassName + "/" + newReferenceName + "/");
        Set<EClass> classesEncountered = new HashSet<EClass>();
        classesEncountered.add(containingClass);
        Set<String> pathsToReference = getPathsTo(containingClass, classesEncountered, processedRenamedReferences);
        for (String path : pathsToReference) {
            pathMappings.put(path + "/" + originalReferenceName + "/", path + "/" + newReferenceName + "/");
        }
        return pathMappings;
    }

    /**
     * Builds every reference path that leads to eClass. It adds ContainingClass/ref for each
     * inbound reference, then recurses into each referring class not yet encountered and appends
     * /ref to the paths found there. For Address, Customer.address gives Customer/address, and
     * recursing into Customer gives Order/customer, which becomes Order/customer/address.
     * classesEncountered is shared across branches, so cycles end, and a class reached by two
     * routes is expanded only the first time.
     */
    private Set<String> getPathsTo(EClass eClass, Set<EClass> classesEncountered, Set<EReference> processedRenamedReferences) {
        Set<String> pathsGathered = new HashSet<String>();
        classesEncountered.add(eClass);

        Set<EReference> inboundRefs = getInboundReferencesTo(eClass);
        pathsGathered.addAll(getContainmentPaths(inboundRefs, processedRenamedReferences));

        for (EReference eReference : inboundRefs) {
            if (!classesEncountered.contains(eReference.getEContainingClass())) {
                Set<String> nextLevelPaths = getPathsTo(eReference.getEContainingClass(), classesEncountered, processedRenamedReferences);
                for (String path : nextLevelPaths) {
                    // A reference already marked as processed is spelled with its new name, and
                    // any other reference with its original name.
                    pathsGathered.add(path + "/" + (processedRenamedReferences.contains(eReference) ? resolveName(eReference) : resolveOriginalName(eReference)));
                }
            }
        }

        return pathsGathered;
    }

    /**
     * Builds ContainingClass/ref for every reference given, containment or not, using the resolved
     * containing class, with the new or original reference name chosen through
     * processedRenamedReferences.
     */
    private Set<String> getContainmentPaths(Set<EReference> references, Set<EReference> processedRenamedReferences) {
        Set<String> paths = new HashSet<String>();
        for (EReference eReference : references) {
            EClass containingClass = resolveContainingClass(eReference);
            String containingClassName = resolveName(containingClass);
            String referenceName = processedRenamedReferences.contains(eReference) ? resolveName(eReference) : resolveOriginalName(eReference);

            paths.add(containingClassName + "/" + referenceName);
        }
        return paths;
    }

    /**
     * Walks the whole resource on every call, and getPathsTo calls it once for each class it
     * visits, so path building costs one full walk per class reached.
     */
    private Set<EReference> getInboundReferencesTo(EClass targetClass) {
        InboundReferenceVisitor visitor = new InboundReferenceVisitor(resource, targetClass);
        return visitor.getInboundReferences();
    }

    /**
     * Collects every EReference in the resource whose reference type equals targetClass; the
     * switch serves only to pick out EReference instances among all contents.
     */
    private static class InboundReferenceVisitor extends EcoreSwitch<Object> {
        private final Resource resource;
        private final EClass targetClass;
        private final Set<EReference> references = new HashSet<EReference>();

        public InboundReferenceVisitor(Resource resource, EClass targetClass) {
            super();
            this.resource = resource;
            this.targetClass = targetClass;
        }

        public Set<EReference> getInboundReferences() {
            // The true argument makes getAllContents resolve proxies during the walk, and every
            // visited object goes through doSwitch.
            TreeIterator<Object> allContents = EcoreUtil.getAllContents(resource, true);
            while (allContents.hasNext()) {
                EObject eObject = (EObject) allContents.next();
                doSwitch(eObject);
            }
            return references;
        }

        /**
         * Returning a non-null value ends EcoreSwitch's dispatch for this object;
         * getInboundReferences ignores the value itself.
         */
        @Override
        public Object caseEReference(EReference eReference) {
            if (targetClass.equals(eReference.getEReferenceType())) {
                references.add(eReference);
            }
            return Boolean.FALSE;
        }
    }

    /**
     * Post-edit bound: the recorded bound for new references, the recorded new bound for changed
     * ones, otherwise the model's current bound. Recorded values come back as 1 or -1, while the
     * fallback returns the model's raw bound.
     */
    private int resolveUpperBound(EReference eReference) {
        if (newReferences.contains(eReference)) {
            return convertUpperBoundIntegerToInt(newlyCreatedReferenceUpperBound.get(eReference));
        } else if (referencesChangingMultiplicity.contains(eReference)) {
            return convertUpperBoundIntegerToInt(updatedReferenceUpperBound.get(eReference));
        } else {
            return eReference.getUpperBound();
        }
    }

    /**
     * Pre-edit bound. A new reference has no earlier bound, so it gets the same normalised value
     * as resolveUpperBound; a changed reference gets the bound read while the model was rolled
     * back.
     */
    private int resolveOriginalUpperBound(EReference eReference) {
        if (newReferences.contains(eReference)) {
            return convertUpperBoundIntegerToInt(newlyCreatedReferenceUpperBound.get(eReference));
        } else if (referencesChangingMultiplicity.contains(eReference)) {
            return convertUpperBoundIntegerToInt(updatedReferenceOriginalUpperBound.get(eReference));
        } else {
            return eReference.getUpperBound();
        }
    }

    /**
     * null, as for a new reference with no recorded upperBound change, gives 1. Exactly 1 gives 1,
     * and any other value, such as 0, 5 or -1, gives -1, the value Ecore uses for an unbounded
     * multiplicity.
     */
    private int convertUpperBoundIntegerToInt(Integer upperBound) {
        if (upperBound == null) {
            return 1;
        }
        return (upperBound.intValue() == 1) ? 1 : -1;
    }

    /**
     * Post-edit target: the recorded type for new references, the new EClass for retargeted ones,
     * otherwise the current reference type. A reference in movedReferenceTargets without a map
     * entry yields null.
     */
    private EClass resolveTargetClass(EReference eReference) {
        if (newReferences.contains(eReference)) {
            return newlyCreatedReferenceToTargetClass.get(eReference);
        } else if (movedReferenceTargets.contains(eReference)) {
            return movedReferenceTargetsToNewClass.get(eReference);
        } else {
            return eReference.getEReferenceType();
        }
    }

    /**
     * Pre-edit target. For new references it is the same recorded type that resolveTargetClass
     * returns.
     */
    private EClass resolveOriginalTargetClass(EReference eReference) {
        if (newReferences.contains(eReference)) {
            return newlyCreatedReferenceToTargetClass.get(eReference);
        } else if (movedReferenceTargets.contains(eReference)) {
            return movedReferenceTargetsToOriginalClass.get(eReference);
        } else {
            return eReference.getEReferenceType();
        }
    }

    /**
     * Post-edit name: the recorded name for new references, the recorded new name for renamed
     * ones, otherwise the current name. Being new takes precedence over being renamed.
     */
    private String resolveName(EReference eReference) {
        if (newReferences.contains(eReference)) {
            return newlyCreatedReferenceToName.get(eReference);
        } else if (renamedReferences.contains(eReference)) {
            return renamedReferencesToName.get(eReference);
        } else {
            return eReference.getName();
        }
    }

    /**
     * Pre-edit name. A new reference had none, so its recorded name is returned, the same as
     * resolveName.
     */
    private String resolveOriginalName(EReference eReference) {
        if (newReferences.contains(eReference)) {
            return newlyCreatedReferenceToName.get(eReference);
        } else if (renamedReferences.contains(eReference)) {
            return renamedReferencesToOriginalName.get(eReference);
        } else {
            return eReference.getName();
        }
    }

    /**
     * Post-edit containing class. Moved is checked before deleted, because a moved reference is
     * also in deletedReferences under its old class; swapping the checks would report moves
     * against the source class. Deleted references use the recorded class because the reapplied
     * model no longer links them to it.
     */
    private EClass resolveContainingClass(EReference eReference) {
        if (newReferences.contains(eReference)) {
            return newlyCreatedReferencesToContainingClass.get(eReference);
        } else if (movedReferences.contains(eReference)) {
            return movedReferencesToNewContainingClass.get(eReference);
        } else if (deletedReferences.contains(eReference)) {
            return deletedReferencesOriginalContainingClass.get(eReference);
        } else {
            return eReference.getEContainingClass();
        }
    }

    /**
     * Same order and reasoning as the reference version: new, then moved, then deleted, then the
     * model's current containing class.
     */
    private EClass resolveContainingClass(EAttribute eAttribute) {
        if (newAttributes.contains(eAttribute)) {
            return newlyCreatedAttributesToContainingClass.get(eAttribute);
        } else if (movedAttributes.contains(eAttribute)) {
            return movedAttributesToNewContainingClass.get(eAttribute);
        } else if (deletedAttributes.contains(eAttribute)) {
            return deletedAttributesOriginalContainingClass.get(eAttribute);
        } else {
            return eAttribute.getEContainingClass();
        }
    }

    /**
     * Recorded name for new attributes, recorded new name for renamed ones, otherwise the current
     * name.
     */
    private String resolveName(EAttribute eAttribute) {
        if (newAttributes.contains(eAttribute)) {
            return newlyCreatedAttributeToName.get(eAttribute);
        } else if (renamedAttributes.contains(eAttribute)) {
            return renamedAttributesToName.get(eAttribute);
        } else {
            return eAttribute.getName();
        }
    }

    /**
     * Recorded original name for renamed attributes. New attributes had no earlier name, so the
     * recorded name serves here too.
     */
    private String resolveOriginalName(EAttribute eAttribute) {
        if (newAttributes.contains(eAttribute)) {
            return newlyCreatedAttributeToName.get(eAttribute);
        } else if (renamedAttributes.contains(eAttribute)) {
            return renamedAttributesToOriginalName.get(eAttribute);
        } else {
            return eAttribute.getName();
        }
    }

    /**
     * Recorded name for new classes, recorded new name for renamed ones, otherwise the current
     * name. A class found only through a package ADD has no recorded name, so this returns null
     * for it.
     */
    private String resolveName(EClass eClass) {
        if (newClasses.contains(eClass)) {
            return newlyCreatedClassToName.get(eClass);
        } else if (renamedClasses.contains(eClass)) {
            return renamedClassesToName.get(eClass);
        } else {
            return eClass.getName();
        }
    }

    /**
     * Ordered pair used as a map key: (A, B) and (B, A) are different keys, so mappings saved for
     * moves from A to B are not reused for moves from B to A.
     */
    private static class EClassPair {
        private final EClass first;
        private final EClass second;

        public EClassPair(EClass first, EClass second) {
            super();
            this.first = first;
            this.second = second;
        }

        /**
         * Combines both hashes with the multiplier 31, counting null as 0: result is 31 * (31 +
         * hash(first)) + hash(second), with int overflow wrapping.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((first == null) ? 0 : first.hashCode());
            result = prime * result + ((second == null) ? 0 : second.hashCode());
            return result;
        }

        /**
         * Two pairs are equal when both components are equal by EClass.equals, two nulls count as
         * equal, and the other object must be exactly an EClassPair.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            EClassPair other = (EClassPair) obj;
            if (first == null) {
                if (other.first != null) {
                    return false;
                }
            } else if (!first.equals(other.first)) {
                return false;
            }
            if (second == null) {
                if (other.second != null) {
                    return false;
                }
            } else if (!second.equals(other.second)) {
                return false;
            }
            return true;
        }
    }
}
