package com.talnoro.tools.tests;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The tests' side of the application's socket, as the tester holds it, and their way onto the UI
 * thread.
 */
public final class Peer {

	private static final long TIMEOUT = 30000;
	private static Writer writer;
	private static Display display;
	private static final BlockingQueue<String[]> received = new LinkedBlockingQueue<String[]>();

	private Peer() {
	}

	static void connect(ServerSocket server) throws IOException {
		Socket socket = server.accept();
		writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Thread reading = new Thread(() -> {
			try {
				for (String line; (line = reader.readLine()) != null;) {
					received.add(line.split("\t", -1)); //$NON-NLS-1$
				}
			} catch (IOException e) {
				// closed
			}
		});
		reading.setDaemon(true);
		reading.start();
	}

	/** Sends one command line: its key and arguments. */
	public static void send(String... keyAndArguments) throws IOException {
		writer.write(String.join("\t", keyAndArguments) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.flush();
	}

	/** Waits for the next message with that key, passing over others; gives its arguments. */
	public static String[] expect(String key) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		for (String[] message; (message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (message[0].equals(key)) {
				return java.util.Arrays.copyOfRange(message, 1, message.length);
			}
		}
		fail("No " + key + " message"); //$NON-NLS-1$ //$NON-NLS-2$
		return null;
	}

	/** Drops the messages received so far. */
	public static void clear() {
		received.clear();
	}

	/** Runs the call on the UI thread and gives its result; its failure is rethrown. */
	public static <T> T ui(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		display().syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/** Runs the work on the UI thread without waiting for it, as a click does (it may open a dialog). */
	public static void click(Runnable work) throws Exception {
		display().asyncExec(work);
	}

	/** Waits until the condition, checked on the UI thread, holds. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!Boolean.TRUE.equals(ui(condition))) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what); //$NON-NLS-1$
			}
			Thread.sleep(200);
		}
	}

	/** Waits for a shell of the given title to open and gives it. */
	public static Shell waitForShell(String title) throws Exception {
		AtomicReference<Shell> shell = new AtomicReference<Shell>();
		waitUntil("shell " + title, () -> { //$NON-NLS-1$
			for (Shell candidate : display().getShells()) {
				if (candidate.isVisible() && title.equals(candidate.getText().trim())) {
					shell.set(candidate);
				}
			}
			return shell.get() != null;
		});
		return shell.get();
	}

	/** Waits for a wizard dialog whose wizard is of that class to open and gives it. */
	public static WizardDialog waitForWizard(Class<?> wizardClass) throws Exception {
		AtomicReference<WizardDialog> dialog = new AtomicReference<WizardDialog>();
		waitUntil("wizard " + wizardClass.getSimpleName(), () -> { //$NON-NLS-1$
			for (Shell candidate : display().getShells()) {
				if (candidate.getData() instanceof WizardDialog && wizardClass.isInstance(((WizardDialog) candidate.getData()).getCurrentPage().getWizard())) {
					dialog.set((WizardDialog) candidate.getData());
				}
			}
			return dialog.get() != null;
		});
		return dialog.get();
	}

	/** Presses the dialog button of that id (IDialogConstants) in the shell, on the UI thread. */
	public static void press(Shell shell, int buttonId) throws Exception {
		ui(() -> {
			press(shell, Integer.valueOf(buttonId));
			return null;
		});
	}

	private static void press(Composite composite, Integer buttonId) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Button && buttonId.equals(control.getData())) {
				control.notifyListeners(SWT.Selection, new Event());
				return;
			} else if (control instanceof Composite) {
				press((Composite) control, buttonId);
			}
		}
	}

	/** The application's display, once it exists and runs. */
	public static Display display() throws InterruptedException {
		for (long end = System.currentTimeMillis() + TIMEOUT; display == null; Thread.sleep(200)) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				Display found = "main".equals(thread.getName()) ? Display.findDisplay(thread) : null; //$NON-NLS-1$
				try {
					if (found != null) {
						// A display still being made is found before it can run anything.
						found.syncExec(() -> {
						});
						display = found;
					}
				} catch (NullPointerException e) {
					// not made yet
				}
			}
			if (display == null && System.currentTimeMillis() > end) {
				throw new IllegalStateException("No display"); //$NON-NLS-1$
			}
		}
		return display;
	}

	/** Sends STOP where the workbench still runs, as the tester does when it is done. */
	static void stopApplication() throws Exception {
		if (writer != null && PlatformUI.isWorkbenchRunning()) {
			send("STOP"); //$NON-NLS-1$
		}
	}
}
