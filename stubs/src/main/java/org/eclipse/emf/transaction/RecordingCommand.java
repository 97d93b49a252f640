/*
 * A plain stand-in for the unserved EMF Transaction's RecordingCommand, doing only what the
 * project's code calls: doExecute runs while a ChangeRecorder watches the domain's resource set;
 * undo and redo apply the recorded changes, and a doExecute that throws is rolled back.
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;

public abstract class RecordingCommand extends AbstractCommand {

	private final TransactionalEditingDomain domain;
	private ChangeDescription changes;

	public RecordingCommand(TransactionalEditingDomain domain) {
		this.domain = domain;
	}

	/** Makes the changes; they are recorded so that the command can be undone. */
	protected abstract void doExecute();

	@Override
	protected boolean prepare() {
		return true;
	}

	@Override
	public void execute() {
		ChangeRecorder recorder = new ChangeRecorder(domain.getResourceSet());
		boolean done = false;
		try {
			doExecute();
			done = true;
		} finally {
			changes = recorder.endRecording();
			recorder.dispose();
			if (!done) {
				// A failed command leaves the model as it found it, as a failed transaction does.
				changes.apply();
			}
		}
	}

	@Override
	public void undo() {
		changes.applyAndReverse();
	}

	@Override
	public void redo() {
		changes.applyAndReverse();
	}
}
