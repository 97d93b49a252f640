/*
 * A plain stand-in for the unserved EMF Transaction's TransactionalEditingDomain, doing only what
 * the project's code calls: an EMF editing domain with a basic command stack, whose resource set
 * knows its domain (TransactionUtil looks it up there). There are no transactions and no locking.
 */
package org.eclipse.emf.transaction;

import java.util.Map;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;

public class TransactionalEditingDomain extends AdapterFactoryEditingDomain {

	public TransactionalEditingDomain() {
		super(new AdapterFactoryImpl(), new BasicCommandStack());
		// Models and diagram files load and save the same inside and outside the OSGi runtime.
		Map<String, Object> factories = getResourceSet().getResourceFactoryRegistry().getExtensionToFactoryMap();
		factories.put("ecore", new EcoreResourceFactoryImpl()); //$NON-NLS-1$
		factories.put("ecorediag", new XMIResourceFactoryImpl()); //$NON-NLS-1$
	}
}
