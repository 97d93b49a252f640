/*
 * Connects over a local socket to another process and dispatches its incoming messages to
 * registered commands. The constructor fills a CommandProcessor with four commands keyed by
 * MessageType strings, and addCommand can add more. setSocketPort must be called before start.
 * start runs a daemon thread that opens the socket, wraps it in a SocketClientMessageExecutor and
 * blocks reading messages, while start itself waits on a latch until the connection exists or has
 * failed. send and stop do nothing until a client exists, and stop sends a closing message before
 * closing the socket.
 */
package com.talnoro.tools;

import com.talnoro.tools.commands.CloseApplicationCommand;
import com.talnoro.tools.datamodel.OpenFileCommand;
import com.talnoro.tools.datamodel.OpenModelCommand;
import com.talnoro.tools.scm.SynchroniseProjectCommand;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalCommandHandler {

	private static final Logger LOGGER = Logger.getLogger(ExternalCommandHandler.class.getName());

	private SocketClientMessageExecutor client;
	private final CommandProcessor commandProcessor;
	private int socketPort;
	/**
	 * Released by the message thread whether connecting succeeds or fails, so start waits only for
	 * the connection attempt itself.
	 */
	private final CountDownLatch socketConnectedLatch = new CountDownLatch(1);

	public ExternalCommandHandler() {
		Map<String, Command> commands = new HashMap<String, Command>();
		commands.put(MessageType.STOP.getCommand(), new CloseApplicationCommand());
		commands.put(MessageType.SYNC.getCommand(), new SynchroniseProjectCommand());
		commands.put(MessageType.OPEN_MODEL.getCommand(), new OpenModelCommand());
        commands.put(MessageType.OPEN_FILE.getCommand(), new OpenFileCommand());
		commandProcessor = new CommandProcessor(commands);
	}

	public void addCommand(String commandKey, Command command) {
		commandProcessor.addCommand(commandKey, command);
	}

	public void start() {
		Thread handlerThread = new Thread(new MessageProcessor(commandProcessor));
		handlerThread.setDaemon(true);
		handlerThread.start();
		try {
			socketConnectedLatch.await();
		} catch (InterruptedException e) {
			// ignored
		}
	}

	public void stop() {
		if (client == null) {
			return;
		}
		send(MessageFactory.createClosingMessage());
		client.close();
	}

	private class MessageProcessor implements Runnable {

		private final CommandProcessor commandProcessor;

		public MessageProcessor(CommandProcessor commandProcessor) {
			this.commandProcessor = commandProcessor;
		}

		public void run() {
			try {
				Socket socket = new Socket("127.0.0.1", socketPort);
				client = new SocketClientMessageExecutor(socket, commandProcessor);
				socketConnectedLatch.countDown();
				client.processMessages();
				return;
			} catch (Exception exception) {
				LOGGER.log(Level.WARNING, "Could not connect to IBM Rational Integration Tester", exception);
			} finally {
				// On success the count is already zero, so counting down again does nothing; on
				// failure this is the call that releases start.
				socketConnectedLatch.countDown();
				if (client != null) {
					client.close();
				}
			}
		}
	}

	public void send(Message message) {
		if (client == null) {
			return;
		}

		client.write(message);
	}

	public void setSocketPort(int socketPort) {
		this.socketPort = socketPort;
	}

}
