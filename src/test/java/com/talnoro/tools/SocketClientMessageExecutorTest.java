/*
 * Runs SocketClientMessageExecutor over a real loopback connection. setUp binds a ServerSocket,
 * connects the executor's socket, accepts the test's end and starts a thread in processMessages;
 * the tests then write tab-separated, newline-ended lines and read what the executor writes back.
 * One recording Command is registered under SYNC, FAIL and REJECT, and a handler is attached to
 * CommandProcessor's logger. Together they show which lines reached execute and which were only
 * logged.
 */
package com.talnoro.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The wire format and the command dispatch, with the test as the tester on a loopback socket.
 */
public class SocketClientMessageExecutorTest {

	/**
	 * Records every execute as "key|arg|arg..."; rejects the key REJECT and fails on the key FAIL.
	 */
	private final BlockingQueue<String> executed = new LinkedBlockingQueue<String>();
	/**
	 * Holds every record CommandProcessor's logger publishes while logHandler is attached, from
	 * setUp until tearDown.
	 */
	private final List<LogRecord> logged = new ArrayList<LogRecord>();
	private final Logger processorLogger = Logger.getLogger(CommandProcessor.class.getName());
	private final Handler logHandler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			logged.add(record);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	private ServerSocket server;
	private Socket tester;
	private SocketClientMessageExecutor client;
	private Thread reading;

	@Before
	public void setUp() throws Exception {
		processorLogger.addHandler(logHandler);
		// Port 0 picks any free port, and a backlog of 1 is enough for the single connection the
		// client makes.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Command recorder = new Command() {
			@Override
			public void execute(String command, String[] arguments) throws Exception {
				// Joining with | shows an empty trailing argument as a trailing |. For example,
				// the arguments Projet été, /tmp/a b and an empty string give "SYNC|Projet
				// été|/tmp/a b|".
				executed.add(command + "|" + String.join("|", arguments));
				if ("FAIL".equals(command)) {
					throw new IllegalStateException("failing command");
				}
			}

			@Override
			public void validateArguments(String[] arguments) {
				// Only the single argument reject is refused, so the line REJECT reject fails
				// validation and never reaches execute.
				if (arguments.length == 1 && "reject".equals(arguments[0])) {
					throw new IllegalArgumentException("rejected");
				}
			}
		};
		CommandProcessor processor = new CommandProcessor(new HashMap<String, Command>());
		for (String key : new String[] { "SYNC", "FAIL", "REJECT" }) {
			processor.addCommand(key, recorder);
		}
		client = new SocketClientMessageExecutor(new Socket("127.0.0.1", server.getLocalPort()), processor);
		// The client connects before accept is called; the listen backlog holds the pending
		// connection until accept returns it.
		tester = server.accept();
		// processMessages blocks while reading, so it runs on its own thread. The test expects it
		// to return once the tester's end closes.
		reading = new Thread(() -> {
			try {
				client.processMessages();
			} catch (Exception e) {
				// ends the thread; the test sees it through what did not arrive
			}
		});
		reading.start();
	}

	@After
	public void tearDown() throws Exception {
		processorLogger.removeHandler(logHandler);
		client.close();
		tester.close();
		server.close();
	}

	private void send(String text) throws Exception {
		// Each call flushes, so a fresh writer per call loses nothing. UTF-8 encoding is what lets
		// the accented project name survive the trip.
		Writer writer = new OutputStreamWriter(tester.getOutputStream(), StandardCharsets.UTF_8);
		writer.write(text);
		writer.flush();
	}

	@Test
	public void linesReachTheirCommandUntilThePeerCloses() throws Exception {
		// The tab just before the newline produces an empty last argument.
		send("SYNC\tProjet été\t/tmp/a b\t\n");
		assertEquals("SYNC|Projet été|/tmp/a b|", executed.poll(5, TimeUnit.SECONDS));

		// An unknown key, a rejected and a failing command are logged; the next line still arrives.
		send("UNKNOWN\tx\nREJECT\treject\nFAIL\tf\nSYNC\tP\n");
		// UNKNOWN matches no command and REJECT fails validation, so FAIL is the next recorded
		// line. FAIL's exception does not stop the loop, since SYNC P still arrives.
		assertEquals("FAIL|f", executed.poll(5, TimeUnit.SECONDS));
		assertEquals("SYNC|P", executed.poll(5, TimeUnit.SECONDS));
		// The count is checked only after SYNC|P arrives, so all three earlier lines are handled
		// by then: the unknown key, the rejection and FAIL's exception.
		assertEquals(3, logged.size());

		tester.close();
		// Closing the tester's end gives the reader end of stream, which must end processMessages
		// within the wait.
		reading.join(5000);
		assertFalse(reading.isAlive());
	}

	@Test
	public void writeSendsOneLine() throws Exception {
		client.write(MessageFactory.createNewWizardCompletedMessage("cb 1", ""));
		client.write(MessageFactory.createFetchedProjectMessage("Projet été", "/tmp/a b"));

		BufferedReader reader = new BufferedReader(new InputStreamReader(tester.getInputStream(), StandardCharsets.UTF_8));
		// An empty last argument still gets its separator, giving a trailing tab.
		assertEquals("NEW_WIZARD_COMPLETED\tcb 1\t", reader.readLine());
		assertEquals("FETCHED_PROJECT\tProjet été\t/tmp/a b", reader.readLine());
	}
}
