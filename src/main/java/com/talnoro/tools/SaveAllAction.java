package com.talnoro.tools;

import com.talnoro.tools.nls.GHMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * This allows you to save all current open editors
 */
public class SaveAllAction extends Action implements Command {
	/**
	 * Constructor
	 */
	public SaveAllAction() {
		// Text is shown in menu and toolbar
		setId("com.talnoro.SaveAllAction");
		setText(GHMessages.SaveAllAction_saveAll);
		setDescription(GHMessages.SaveAllAction_saveAll);
		// Starts disabled. Only a DIRTY_EDITORS command from the handler enables it.
		setEnabled(false);
		setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(Activator.PLUGIN_ID, "images/com/talnoro/tools/save_all.png")); //$NON-NLS-1$

		// Set up the commands that need to be dealt with...
		Activator.getDefault().getExternalCommandHandler()
				.addCommand(MessageType.CLEAN_EDITORS.getCommand(), this);
		// Both commands are routed to this instance's execute.
		Activator.getDefault().getExternalCommandHandler()
		.addCommand(MessageType.DIRTY_EDITORS.getCommand(), this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// Nothing is saved locally. The action only sends a save-all message over the handler.
		Activator.getDefault().getExternalCommandHandler()
				.send(MessageFactory.createSaveAllMessage());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talnoro.tools.Command#execute(java.lang.String,
	 * java.lang.String[])
	 */
	@Override
	public void execute(String command, String[] arguments) throws Exception {
		// Any other command leaves the enabled state unchanged.
		if (MessageType.CLEAN_EDITORS.getCommand().equals(command)) {
			setEnabled(false);
		} else if (MessageType.DIRTY_EDITORS.getCommand().equals(command)){
			setEnabled(true);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.talnoro.tools.Command#validateArguments(java.lang.String[])
	 */
	@Override
	public void validateArguments(String[] arguments) {
		// Only an empty argument list is accepted.
		if (arguments.length != 0) {
			throw new IllegalArgumentException(
					"Incorrect number of arguments were passed to the save all action. Expected: 0 Received: "
							+ arguments.length);
		}
	}
}
