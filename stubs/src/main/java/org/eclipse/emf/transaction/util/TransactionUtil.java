/*
 * A plain stand-in for the unserved EMF Transaction's TransactionUtil, doing only what the
 * project's code calls: the editing domain whose resource set holds a resource or an object.
 */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public final class TransactionUtil {

	private TransactionUtil() {
	}

	public static TransactionalEditingDomain getEditingDomain(Resource resource) {
		Object set = resource == null ? null : resource.getResourceSet();
		EditingDomain domain = set instanceof IEditingDomainProvider ? ((IEditingDomainProvider) set).getEditingDomain() : null;
		return domain instanceof TransactionalEditingDomain ? (TransactionalEditingDomain) domain : null;
	}

	public static TransactionalEditingDomain getEditingDomain(EObject eObject) {
		return eObject == null ? null : getEditingDomain(eObject.eResource());
	}
}
