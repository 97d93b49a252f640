/*
 * Handles the sync command by running SynchroniseProjectRunnable with the first two arguments
 * asynchronously on the UI thread; validateArguments requires two entries because execute reads
 * indices 0 and 1.
 */
package com.talnoro.tools.commands;

import com.talnoro.tools.Command;
import com.talnoro.tools.scm.SynchroniseProjectRunnable;

import org.eclipse.swt.widgets.Display;

class SynchroniseProjectCommand implements Command {

    @Override
    public void execute(String command, String[] arguments) throws Exception {
        Display.getDefault().asyncExec(new SynchroniseProjectRunnable(arguments[0], arguments[1]));
    }

    @Override
    public void validateArguments(String[] arguments) {
        if (arguments.length < 2) {
            throw new IllegalArgumentException("Too few arguments were passed to the sync action. Received: " + arguments.length);
        }
    }
}
