package com.talnoro.tools.commands;

import com.talnoro.tools.Command;
import com.talnoro.tools.CommandProcessor;
import com.talnoro.tools.Message;
import com.talnoro.tools.MessageFactory;
import com.talnoro.tools.MessageType;
import com.talnoro.tools.SocketClientMessageExecutor;
import com.talnoro.tools.datamodel.OpenModelCommand;

import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the entry point for all commands coming in from an external agent 
 * (e.g. Integration Tester).
 */
public class ExternalCommandHandler {

    private static final Logger LOGGER = Logger.getLogger(ExternalCommandHandler.class.getName());

    private final CommandProcessor commandProcessor;
    private SocketClientMessageExecutor client;
    private int socketPort;
    /**
     * Released once the connection attempt ends, whether it succeeded or failed, so start does not
     * stay blocked after a failed connect.
     */
    private final CountDownLatch socketConnectedLatch = new CountDownLatch(1);

    public ExternalCommandHandler() {
        final Map<String, Command> commands = new HashMap<>();
        commands.put(MessageType.STOP.getCommand(), new CloseApplicationCommand());
        commands.put(MessageType.SYNC.getCommand(), new SynchroniseProjectCommand());
        commands.put(MessageType.OPEN_MODEL.getCommand(), new OpenModelCommand());
        commands.put(MessageType.OPEN_FILE.getCommand(), new OpenFileCommand());
        commands.put(MessageType.START_NEW_WIZARD.getCommand(), new LaunchNewWizardCommand());

        // Synchronized because addCommand can add entries from a caller's thread while the handler
        // thread is processing messages.
        commandProcessor = new CommandProcessor(Collections.synchronizedMap(commands));
    }

    public void addCommand(String commandKey, Command command) {
        commandProcessor.addCommand(commandKey, command);
    }

    public void start() {
        
        final Thread handlerThread = new Thread(new MessageProcessor(commandProcessor));
        handlerThread.setDaemon(true);
        handlerThread.start();
    
        try {
            // Returns once the handler thread has connected or failed; an interrupt just ends the
            // wait, so client may still be null afterwards.
            socketConnectedLatch.await();
        } catch (InterruptedException e) {
            // stop waiting for the connection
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

        @Override
        public void run() {
            try {
                final Socket socket = new Socket("127.0.0.1", socketPort);
                client = new SocketClientMessageExecutor(socket, commandProcessor);
                // Released before processMessages so start returns as soon as the socket is open
                // rather than waiting on message handling.
                socketConnectedLatch.countDown();
                client.processMessages();
            } catch (final Exception exception) {
                LOGGER.log(Level.WARNING, "Could not connect to Integration Tester", exception);
            } finally {
                // Covers the failure path; countDown on an already released latch has no effect.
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
