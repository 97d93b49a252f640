package com.talnoro.tools.commands;

import com.talnoro.tools.Command;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Closes the workbench (STOP). The closing message goes out when the workbench shuts down.
 */
public class CloseApplicationCommand implements Command {

    @Override
    public void execute(String command, String[] arguments) throws Exception {
        // Queued for the UI thread, so the reading thread goes on until the connection closes.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                PlatformUI.getWorkbench().close();
            }
        });
    }

    @Override
    public void validateArguments(String[] arguments) {
        // Only an empty argument list is accepted.
        if (arguments.length != 0) {
            throw new IllegalArgumentException(
                    "Incorrect number of arguments were passed to the close application command. Expected: 0 Received: "
                            + arguments.length);
        }
    }
}
