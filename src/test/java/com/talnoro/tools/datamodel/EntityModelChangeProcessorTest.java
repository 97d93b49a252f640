/*
 * Builds a small Ecore package in a GMF transactional editing domain and starts a ChangeRecorder
 * on its resource. Each test applies its edits as a RecordingCommand, then hands the ended
 * recording to EntityModelChangeProcessor. A dynamic proxy stands in for ChangeReportCallback and
 * turns each callback into its method name plus arguments, with sets and maps copied into sorted
 * collections. This lets the reports be compared as sorted strings whatever order the processor
 * calls back in. Paths in the expected reports join class and reference names with slashes,
 * following each chain of references that leads to the changed class.
 */
package com.talnoro.tools.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.emf.core.GMFEditingDomainFactory;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

/**
 * EntityModelChangeProcessor's rules on an Ecore model edited through its editing domain, as the
 * diagram does, and recorded with a ChangeRecorder between two saves. The model:
 * Holding.companies -> Company [*], Company.employees -> Person [*], Order.buyer -> Person [1];
 * Holding.title, Company.name, Person.age, Person.email, Person.first, Person.last.
 */
public class EntityModelChangeProcessorTest {

	private final EcoreFactory ecore = EcoreFactory.eINSTANCE;
	private TransactionalEditingDomain domain;
	private Resource resource;
	private EPackage shop;
	private ChangeRecorder recorder;

	@Before
	public void setUp() {
		domain = GMFEditingDomainFactory.INSTANCE.createEditingDomain();
		resource = domain.getResourceSet().createResource(URI.createURI("shop.ecore"));
		shop = ecore.createEPackage();
		shop.setName("shop");
		resource.getContents().add(shop);
		EClass holding = eClass("Holding"), company = eClass("Company"), person = eClass("Person"), order = eClass("Order");
		reference(holding, "companies", company, -1);
		reference(company, "employees", person, -1);
		reference(order, "buyer", person, 1);
		attribute(holding, "title");
		attribute(company, "name");
		for (String name : new String[] { "age", "email", "first", "last" }) {
			attribute(person, name);
		}
		// Recording starts only after the base model is built, so each test sees just its own
		// edits.
		recorder = new ChangeRecorder(resource);
	}

	@Test
	public void createdClassesAttributesAndReferences() throws Exception {
		edit(() -> {
			// The diagram adds a new object first and then names it.
			EClass invoice = ecore.createEClass();
			shop.getEClassifiers().add(invoice);
			invoice.setName("Invoice");
			attribute(invoice, "number");
			// eClass looks up classes by name, so Person, Company and Order here are the classes
			// from setUp rather than new ones.
			attribute(eClass("Person"), "phone");
			reference(eClass("Company"), "orders", eClass("Order"), -1);
			reference(eClass("Order"), "invoice", invoice, 1);
		});
		// The new class and each new feature get their own report. Invoice's attribute is reported
		// separately from Invoice itself.
		assertReports(
				"entityCreated [Invoice]",
				"attributeCreated [Invoice, number]",
				"attributeCreated [Person, phone]",
				"referenceCreated [Company, orders, Order, -1]",
				"referenceCreated [Order, invoice, Invoice, 1]");
	}

	@Test
	public void renamesMapThePathsThroughInboundReferences() throws Exception {
		edit(() -> {
			eClass("Holding").setName("Group");
			feature("Person", "age").setName("years");
			// Person is reached as Person, Company/employees, Order/buyer and
			// Group/companies/employees, which is why the age rename maps four paths.
			feature("Company", "employees").setName("staff");
		});
		// Entity renames come first, so later paths hold the new class name; attribute renames
		// come before reference renames, so their paths still hold the old reference name.
		assertReports(
				"entityRenamed [Holding, Group]",
				"attributeRenamed [Person, age, years, {Company/employees/age=Company/employees/years, "
						+ "Group/companies/employees/age=Group/companies/employees/years, Order/buyer/age=Order/buyer/years, Person/age=Person/years}]",
				"referenceRenamed [Company, employees, Person, -1, staff, {Company/employees/=Company/staff/, "
						+ "Group/companies/employees/=Group/companies/staff/}]");
	}

	@Test
	public void deletedAttributesAndReferencesListTheirAffectedPaths() throws Exception {
		edit(() -> {
			EcoreUtil.remove(feature("Person", "email"));
			// The deleted reference is still reported with its own path, Holding/companies/,
			// ending in a slash like every reference path.
			EcoreUtil.remove(feature("Holding", "companies"));
		});
		// Holding.companies is gone when the paths are gathered, so no path runs through it.
		assertReports(
				"attributeDeleted [Person, email, [Company/employees/email, Order/buyer/email, Person/email]]",
				"referenceDeleted [Holding, companies, -1, [Holding/companies/]]");
	}

	@Test
	public void deletedClassesListThePathsOfTheirInboundReferences() throws Exception {
		edit(() -> {
			// A deleted class lists its own path plus the path of every reference into it: Company
			// has Holding/companies/, and Order has none. References owned by a removed class,
			// such as employees and buyer, get no referenceDeleted of their own.
			EcoreUtil.remove(eClass("Company"));
			EcoreUtil.remove(eClass("Order"));
		});
		assertReports(
				"entityDeleted [Company, [Company/, Holding/companies/]]",
				"entityDeleted [Order, [Order/]]");
	}

	@Test
	public void mergeIsReportedWithTheMergedAttributeDeleted() throws Exception {
		EClass person = eClass("Person");
		// Both attributes are fetched before the edit, so the annotations can still point at last
		// after it is removed.
		EAttribute first = (EAttribute) feature("Person", "first"), last = (EAttribute) feature("Person", "last");
		// As MergeAttributeAction records it: last is merged into first and takes precedence.
		edit(() -> {
			// The tree the processor reads is a parent annotation on the class holding one merge
			// entry. That entry's children point at the attribute kept, the one deleted and the
			// one that takes precedence.
			EAnnotation parent = annotation(MergeAttributeAction.ATTRIBUTES_TO_MERGE_PARENT_SOURCE, null);
			person.getEAnnotations().add(parent);
			EAnnotation merge = annotation(MergeAttributeAction.ATTRIBUTES_TO_MERGE_SOURCE, null);
			merge.getEAnnotations().add(annotation(MergeAttributeAction.ATTRIBUTE_TO_RETAIN_SOURCE, first));
			merge.getEAnnotations().add(annotation(MergeAttributeAction.ATTRIBUTE_TO_DELETE_SOURCE, last));
			merge.getEAnnotations().add(annotation(MergeAttributeAction.PRECEDENT_ATTRIBUTE_SOURCE, last));
			parent.getEAnnotations().add(merge);
			EcoreUtil.remove(last);
		});
		// The merged attribute is also reported as deleted. Its paths include
		// Holding/companies/employees/last, because no reference is removed in this test.
		assertReports(
				"attributesMerged [Person, last, first, last]",
				"attributeDeleted [Person, last, [Company/employees/last, Holding/companies/employees/last, Order/buyer/last, Person/last]]");
	}

	@Test
	public void multiplicityChangeReportsBothBounds() throws Exception {
		edit(() -> {
			((EReference) feature("Company", "employees")).setUpperBound(1);
			((EReference) feature("Order", "buyer")).setUpperBound(5);
		});
		// employees goes from many (-1) to 1, and buyer's new bound 5 is expected as -1.
		assertReports(
				"referenceMultiplicityChange [Company, employees, Person, -1, 1]",
				"referenceMultiplicityChange [Order, buyer, Person, 1, -1]");
	}

	/** A type change and a move ask MoveMappingDialog, closed here unanswered: no mappings. */
	@Test
	public void typeChangeAndMoveAskForMappings() throws Exception {
		// MoveMappingDialog opens a real SWT dialog, so the test is skipped when no X display is
		// set.
		assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		Display display = Display.getDefault();
		edit(() -> {
			((EReference) feature("Order", "buyer")).setEType(eClass("Company"));
			// Adding email to Company's features moves it out of Person, since an Ecore feature
			// has only one containing class.
			eClass("Company").getEStructuralFeatures().add(feature("Person", "email"));
		});
		// Queues two closes of every open shell, one for each dialog. asyncExec runs them only
		// when an event loop, such as an open dialog's, dispatches events.
		for (int i = 0; i < 2; i++) {
			display.asyncExec(() -> Arrays.stream(display.getShells()).forEach(Shell::close));
		}
		// assertReports runs with the display's realm as the default realm. Its checked exceptions
		// are wrapped because the Runnable cannot throw them.
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			try {
				assertReports(
						"attributeMoved [Person, email, Company, {}, {Person/email=Company/email}]",
						"referenceTypeChanged [Order, buyer, Person, 1, Company, {}]");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void unchangedModelReportsNothing() throws Exception {
		// With no edits, the ended recording holds no changes, so no callback is made.
		assertReports();
	}

	/** Runs a change on the domain's command stack, as the diagram editor does. */
	private void edit(Runnable change) {
		// RecordingCommand runs doExecute inside a write transaction of the domain, so the edits
		// reach the resource the way the diagram's edits do.
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			@Override
			protected void doExecute() {
				change.run();
			}
		});
	}

	/** Ends the recording, processes the changes and compares the sorted reports. */
	private void assertReports(String... expected) throws Exception {
		List<String> reports = new ArrayList<String>();
		ChangeReportCallback callback = (ChangeReportCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ChangeReportCallback.class }, (proxy, method, args) -> {
					List<Object> values = new ArrayList<Object>();
					for (Object arg : args) {
						// Sets and maps are copied into TreeSet and TreeMap so they print in
						// sorted, fixed order; other arguments print as they are.
						values.add(arg instanceof Set ? new TreeSet<Object>((Set<?>) arg)
								: arg instanceof Map ? new TreeMap<Object, Object>((Map<?, ?>) arg) : arg);
					}
					// A report reads as the method name followed by the argument list, for example
					// "attributeCreated [Invoice, number]".
					reports.add(method.getName() + " " + values);
					return null;
				});
		// endRecording stops the recorder and returns the changes made since setUp, which the
		// processor reads against the current resource.
		new EntityModelChangeProcessor(null, resource, recorder.endRecording()).requestChanges(callback);
		// Sorting both lists means only the reports count, not the callback order; a duplicate
		// report must still appear as often as expected.
		Collections.sort(reports);
		List<String> sorted = new ArrayList<String>(Arrays.asList(expected));
		Collections.sort(sorted);
		assertEquals(sorted, reports);
	}

	/**
	 * Returns the class of that name, creating it and adding it to the package when absent, so a
	 * misspelt name yields a new class instead of an error.
	 */
	private EClass eClass(String name) {
		EClassifier found = shop.getEClassifier(name);
		if (found == null) {
			found = ecore.createEClass();
			found.setName(name);
			shop.getEClassifiers().add(found);
		}
		return (EClass) found;
	}

	private EStructuralFeature feature(String className, String name) {
		// Gives null when the class has no feature of that name.
		return eClass(className).getEStructuralFeature(name);
	}

	private void attribute(EClass owner, String name) {
		EAttribute attribute = ecore.createEAttribute();
		// The feature is added before it is named, matching the diagram's order of edits.
		owner.getEStructuralFeatures().add(attribute);
		attribute.setName(name);
		attribute.setEType(EcorePackage.Literals.ESTRING);
	}

	private void reference(EClass owner, String name, EClass type, int upperBound) {
		EReference reference = ecore.createEReference();
		owner.getEStructuralFeatures().add(reference);
		reference.setName(name);
		reference.setEType(type);
		// A new EReference already has an upper bound of 1, so only other bounds are set; -1 means
		// unbounded.
		if (upperBound != 1) {
			reference.setUpperBound(upperBound);
		}
	}

	private EAnnotation annotation(String source, EAttribute reference) {
		EAnnotation annotation = ecore.createEAnnotation();
		annotation.setSource(source);
		// A null reference leaves the annotation's reference list empty, as used for the parent
		// and merge annotations.
		if (reference != null) {
			annotation.getReferences().add(reference);
		}
		return annotation;
	}
}
