/*
 * Queues a project synchronisation on the SWT UI thread, passing the first two arguments to
 * SynchroniseProjectRunnable once validation confirms both exist.
 */
package com.talnoro.tools.scm;

import com.talnoro.tools.Command;

import org.eclipse.swt.widgets.Display;

public class SynchroniseProjectCommand implements Command  {

    @Override
    public void execute(String command, String[] args) throws Exception  {
        // asyncExec returns at once, so the sync runs later on the UI thread and its failures
        // never reach this caller.
        Display.getDefault().asyncExec(new SynchroniseProjectRunnable(args[0], args [1]));
    }

    @Override
    public void validateArguments(String[] args) {
        if (args.length<2) {
            throw new IllegalArgumentException("Too few arguments were passed to the sync action. Received: "+args.length);
        }
    }

}
