/*
 * A plain stand-in for the unserved GMF run-time's GMFEditingDomainFactory, doing only what the
 * project's code calls: it makes a new (stand-in) transactional editing domain.
 */
package org.eclipse.gmf.runtime.emf.core;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class GMFEditingDomainFactory {

	public static final GMFEditingDomainFactory INSTANCE = new GMFEditingDomainFactory();

	public TransactionalEditingDomain createEditingDomain() {
		return new TransactionalEditingDomain();
	}
}
