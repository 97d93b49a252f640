package com.talnoro.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exchanges messages with the tester over a connected socket. Each message is one UTF-8 line: its
 * command key, then its arguments, each preceded by {@link #SEPARATOR}.
 */
public class SocketClientMessageExecutor {

	private static final Logger LOGGER = Logger.getLogger(SocketClientMessageExecutor.class.getName());

	/**
	 * Separates the key and the arguments of a message; names and paths do not hold it.
	 */
	private static final String SEPARATOR = "\t"; //$NON-NLS-1$

	private final Socket socket;
	private final CommandProcessor commandProcessor;
	private final BufferedReader reader;
	private final Writer writer;

	public SocketClientMessageExecutor(Socket socket, CommandProcessor commandProcessor) throws IOException {
		this.socket = socket;
		this.commandProcessor = commandProcessor;
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads messages until the peer closes the connection, handing each to the command processor on
	 * this thread.
	 */
	public void processMessages() throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			// The limit -1 keeps empty arguments, including trailing ones.
			String[] parts = line.split(SEPARATOR, -1);
			commandProcessor.process(new Message(parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
		}
	}

	/**
	 * Sends one message. Callers on several threads write whole lines, one at a time.
	 */
	public synchronized void write(Message message) {
		StringBuilder line = new StringBuilder(message.getCommand());
		for (String argument : message.getArguments()) {
			line.append(SEPARATOR).append(argument);
		}
		try {
			writer.write(line.append('\n').toString());
			writer.flush();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Could not send message " + message.getCommand(), e); //$NON-NLS-1$
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			LOGGER.log(Level.FINE, e.getMessage(), e);
		}
	}
}
