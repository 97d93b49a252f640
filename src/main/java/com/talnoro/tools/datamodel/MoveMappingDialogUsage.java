/*
 * Runs the mapping dialog on its own, using two small in-memory EClasses. A customer class with
 * name, email and phone and a person class with name, dob and emailAddress are passed in, with
 * phone as the attribute being moved. Everything runs inside the SWT realm of the display, which
 * the dialog's observables need. open() blocks until the dialog closes, so the printed return code
 * and map reflect the user's choice. A map comes out empty after cancel or close.
 */
package com.talnoro.tools.datamodel;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MoveMappingDialogUsage {
    public static void main(String[] args) {
        final Display display = new Display();

        // Observables created in the dialog attach to the default realm, so they must be built
        // inside this runnable.
        Realm.runWithDefault(SWTObservables.getRealm(display), new Runnable() {
            @Override
            public void run() {
                Shell shell = new Shell();
                shell.open();

                EClass source = EcoreFactory.eINSTANCE.createEClass();
                source.setName("customer"); //$NON-NLS-1$
                EAttribute name = EcoreFactory.eINSTANCE.createEAttribute();
                name.setName("name"); //$NON-NLS-1$
                source.getEStructuralFeatures().add(name);
                EAttribute email = EcoreFactory.eINSTANCE.createEAttribute();
                email.setName("email"); //$NON-NLS-1$
                EClassifier type = EcoreFactory.eINSTANCE.createEDataType();
                type.setName("EmailAddress"); //$NON-NLS-1$
                email.setEType(type);
                source.getEStructuralFeatures().add(email);
                EAttribute phone = EcoreFactory.eINSTANCE.createEAttribute();
                phone.setName("phone"); //$NON-NLS-1$
                source.getEStructuralFeatures().add(phone);

                EClass dest = EcoreFactory.eINSTANCE.createEClass();
                dest.setName("person"); //$NON-NLS-1$
                name = EcoreFactory.eINSTANCE.createEAttribute();
                name.setName("name"); //$NON-NLS-1$
                dest.getEStructuralFeatures().add(name);
                EAttribute dob = EcoreFactory.eINSTANCE.createEAttribute();
                dob.setName("dob"); //$NON-NLS-1$
                dest.getEStructuralFeatures().add(dob);
                EAttribute emailAddress = EcoreFactory.eINSTANCE.createEAttribute();
                emailAddress.setName("emailAddress"); //$NON-NLS-1$
                dest.getEStructuralFeatures().add(emailAddress);

                // Because phone is the moving feature, it is left out of the customer list, and
                // the title uses the attribute wording.
                MoveMappingDialog dialog = new MoveMappingDialog(shell, source, dest, phone);
                System.err.println(dialog.open());
                System.err.println(dialog.getMappings());

                // The event loop keeps the shell alive after the dialog closes, until the shell is
                // disposed.
                while (!shell.isDisposed()) {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                }

                display.dispose();
            }
        });
    }
}
