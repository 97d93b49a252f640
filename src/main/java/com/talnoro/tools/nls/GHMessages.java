/*
 * Holds the tool's translatable UI strings as public static fields that the class loader fills
 * once, when the class is first used. Each field name must match a key in the message bundle named
 * by BUNDLE_NAME, in the Class_key form. Callers read the fields directly, and some pass them to
 * MessageFormat with arguments, as the synchroniser does with a project name. The static block
 * runs the standard NLS loading first and then hands the class to the message-id decorator
 * together with a second bundle name.
 */
package com.talnoro.tools.nls;

import com.talnoro.common.GHMessageIdDecorator;

import org.eclipse.osgi.util.NLS;

public class GHMessages extends NLS {
    /**
     * Base name of the properties bundle that NLS.initializeMessages reads, resolved through the
     * class loader with locale suffixes tried in the usual resource-bundle order.
     */
    private static final String BUNDLE_NAME = "com.talnoro.tools.nls.GHMessages"; //$NON-NLS-1$

    /**
     * Base name of the bundle given to the decorator; NLS itself never reads it.
     */
    private static final String BUNDLE_MSGIDS = "com.talnoro.tools.nls.GHMessageIdentifiers";
    
    /**
     * NLS assigns each field from the bundle key with the same name, and a field with no key gets
     * a placeholder "missing message" text instead of staying null.
     */
    public static String Application_applicationShouldBeRunFromRITOnly;
    public static String Application_runFromIBMRationalIntegrationTester;
    public static String ApplicationActionBarAdvisor_edit;
    public static String ApplicationActionBarAdvisor_file;
    public static String ApplicationActionBarAdvisor_help;
    public static String ApplicationActionBarAdvisor_newProject;
    public static String ApplicationActionBarAdvisor_showView;
    public static String ApplicationActionBarAdvisor_window;
    public static String ApplicationWorkbenchAdvisor_promptingToSynchroniseProject;
    public static String ApplicationWorkbenchAdvisor_promptingToFetchProject;
    public static String ApplicationWorkbenchWindowAdvisor_ibmRationalIntegrationTesterTools;
    public static String ControlledProject_projectNotExist;
    public static String ControlledProject_projectNotExistAndRestart;
    public static String CreateCompoundKeyAnnotationAction_compoundKey;
    public static String CreateCompoundKeyAnnotationAction_ibmRITTools;
    public static String Fetcher_ibmRITToolsFetchProject;
    public static String InstanceDataView_instanceData;
    public static String InstanceDataView_readingData;
    public static String InstanceDataView_search;
    public static String InstanceDataView_updatingViewer;
    public static String MergeAttributeAction_ibmRITTools;
    public static String MergeAttributeAction_mergeTwoAttributes;
    public static String MergeAttributesDialog_attributesLeft;
    public static String MergeAttributesDialog_attributeToRetain;
    public static String MergeAttributesDialog_bothAttributesHaveAValueSet;
    public static String MergeAttributesDialog_mergeAttributes;
    public static String MergeAttributesDialog_precedentAttribute;
    public static String MoveMappingDialog_addMapping;
    public static String MoveMappingDialog_mappedToInstances;
    public static String MoveMappingDialog_mappingsForAllFeature;
    public static String MoveMappingDialog_moveAttribute;
    public static String MoveMappingDialog_moveReference;
    public static String MoveMappingDialog_noMapping;
    public static String MoveMappingDialog_removeMapping;
    public static String MoveMappingDialog_updateMapping;
    public static String OpenFileCommand_fileNotFound;
    public static String OpenFileCommand_openingFile;
    public static String OpenFileCommand_ritTools;
    public static String OpenFileCommand_tooFewArguments;
    public static String OpenModelCommand_error;
    public static String OpenModelCommand_ibmRITTools;
    public static String OpenModelCommand_initializeNewEcoreToolsDiagramFile;
    public static String OpenModelCommand_modelFileLoadingFailed;
    public static String OpenModelCommand_openingDataModel;
    public static String OpenModelCommand_theRequestedDataModelCouldNotBeFound;
    public static String SaveAllAction_saveAll;
    public static String ShareProjectAction_shareProject;
    public static String SoftwareUpdateAction_clearCase;
    public static String SoftwareUpdateAction_perforce;
    public static String SoftwareUpdateAction_searchForUpdates;
    public static String SoftwareUpdateAction_softwareUpdates;
    public static String SoftwareUpdateAction_subclipse1dot45Name;
    public static String SoftwareUpdateAction_subclipse1dot6Name;
    public static String SynchroniseProjectRunnable_couldNotSynchroniseProject;
    public static String Synchroniser_ibmRITTools;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, GHMessages.class);
        // Runs after initializeMessages, so the decorator receives the class with its fields
        // already filled from the bundle.
        GHMessageIdDecorator.decorate(BUNDLE_MSGIDS, GHMessages.class);
    }

    /**
     * Private constructor, because the class is only used through its static fields.
     */
    private GHMessages() {
    }

}
