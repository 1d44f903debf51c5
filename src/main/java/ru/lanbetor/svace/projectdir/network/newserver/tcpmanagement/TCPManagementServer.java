/*
 * Runs a background listener that lets a local CLI client execute server commands over TCP. The
 * listener thread picks a random port, publishes it in the port file in the cli working directory,
 * and serves connections one at a time. Each connection gets a random key, which the client must
 * write into the keys file before its command is run. Commands go to ServerCLI.doCLIWork, with
 * input, output and logging bridged onto the socket as tagged messages, and the exit code is sent
 * last.
 */
package ru.lanbetor.svace.projectdir.network.newserver.tcpmanagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.network.newserver.IServerManager;
import ru.lanbetor.svace.projectdir.network.newserver.cli.CLIInput;
import ru.lanbetor.svace.projectdir.network.newserver.cli.CLIOutput;
import ru.lanbetor.svace.projectdir.network.newserver.cli.ServerCLI;
import ru.lanbetor.svace.projectdir.util.IO;

public class TCPManagementServer implements Runnable {

    private final IServerManager target;
    private final ILogger logger;
    
    
    public static final String WORKING_DIR_NAME = "cli";
    public static final String PORT_FILE_NAME = "cli-port";
    public static final String KEYS_FILE_NAME = "cli-keys";
    private final File workingDir;


    /**
     * Starts the listener as a daemon thread, so it does not keep the JVM running once other
     * threads end. The constructor returns without waiting for the port to be bound or the port
     * file to be written.
     */
    public TCPManagementServer(IServerManager target,File serverDir) {
        this.target = target;
        this.logger = new SysErrLogger();
        workingDir = new File(serverDir,WORKING_DIR_NAME);
        IO.dispatchDirectory(workingDir);
        Thread listener = new Thread(this);
        listener.setName("Svace server CLI command listener");
        listener.setDaemon(true);
        listener.start();
    }

    @Override
    public void run() {
        ServerSocket socket = null;
        try {
            IO.dispatchDirectory(workingDir);
        	InetAddress localAddress = InetAddress.getLocalHost();
        	// choose a port randomly,
        	int tries = 10; // think that in 10 tries we can detect any free port
        	while (tries-->0) {
        		// nextInt(60000) yields 0..59999, so ports range over 2000..61999. A port that
        		// fails to bind just uses up one of the ten tries.
        		int port = new Random().nextInt(60000) + 2000;
        		try {
        			// Binds to the address from InetAddress.getLocalHost(), the same address the
        			// client connects to. A backlog of -1 selects the default queue length.
        			socket = new ServerSocket(port, -1, localAddress);
        			break;
        		} catch (IOException ignore) {/* move to next port */}
        	}
        	if (socket!=null) {
        		writeListeningPort(socket.getLocalPort());
        	}
        } catch (IOException e) {
			// A failure here, such as being unable to write the port file, closes the bound
			// socket. The listener is then disabled rather than left running on an unpublished
			// port.
			logger.log(e);
			if (socket!=null) {
				try {
					socket.close();
				} catch (IOException ignore) {
				}
				socket = null;
			}
		}
        if (socket==null) {
        	logger.logError("Failed to generate obtain a random free port for CLI manager listener. CLI management is disabled for this server instance.");
        	return;
        }

        // A failed accept is logged and the loop continues. The loop has no exit, so the thread
        // lives as long as the JVM.
        while (true) {
            Socket client = null;
            try {
                client = socket.accept();
                client.setTcpNoDelay(true);
            } catch (IOException e) {
                logger.log(e);
                continue;
            }
            // The next accept happens only after this returns, so a client sitting at a password
            // prompt holds up all others.
            processClientConnection(client);
        }

    }


    private void processClientConnection(Socket client) {
        // the connection is served right here, in the listener thread
        try {
            // The input stream comes first because its constructor waits for the client's stream
            // header, which the client sends by building its output stream first.
            ObjectInputStream in = new ObjectInputStream(client.getInputStream());
            ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());

            // the client has to write this key into the keys file
            String key = generateKey(16);
            out.writeUTF(key);
            out.flush();

            // The client's reply is read but its content is not checked; only the keys file
            // decides.
            in.readUTF();
            // if the keys file does not hold our key, dispose this connection
            checkKey(key);
            final String[] args;
            // A negative count throws when the array is created, which ends the connection through
            // the catch below. The index expression fills slots in order: with 3 arguments, argnum
            // becomes 2, 1 and 0 inside the loop, giving indexes 0, 1 and 2.
            int argnum = in.readInt();
            args = new String[argnum];
            while (argnum-->0) {
                args[args.length-argnum-1] = in.readUTF();
            }
            // Each bridge writes a tag byte and flushes at once, so the client, blocked in
            // readByte, sees prompts and output as they happen. readPasswd then blocks until the
            // client replies.
            CLIInput cin = new CLIInput() {
                @Override
                public String readPasswd() throws IOException {
                    out.writeByte(SERVER_ASK_FOR_PASSWD);
                    out.flush();
                    return in.readUTF();
                }
            };
            CLIOutput cout = new CLIOutput() {
                @Override
                public void print(String line) throws IOException {
                    out.writeByte(SERVER_STDOUT);
                    out.writeUTF(line);
                    out.flush();
                }
            };
            CLIOutput cerr = new CLIOutput() {
                @Override
                public void print(String line) throws IOException {
                    out.writeByte(SERVER_STDERR);
                    out.writeUTF(line);
                    out.flush();
                }
            };
            // Log messages go both to the server's own logger and to the client's standard output,
            // with the type in brackets. A failed send is rethrown unchecked.
            ILogger clientLogger = new ILogger() {
				@Override
				public void log(String message, MessageType type) {
                    logger.log(message,type);
                    try {
                        cout.println("["+type+"]"+message);
					} catch (IOException e) {
                        throw new RuntimeException(e);
					}
				}
			};
            int result = ServerCLI.doCLIWork(
                    args,
                    cin,
                    cout,
                    cerr,
                    target,
                    clientLogger,
                    null,
                    null
            );
            // The finish tag, then the exit code, which the client's call returns.
            out.writeByte(SERVER_FINISHED);
            out.writeInt(result);
            out.flush();
        } catch (Exception e) {
            // Any failure, including a key mismatch or a dropped client, is logged and the
            // connection is closed without a finish tag.
            logger.logError("Error while talking to CLI manager");
            logger.log(e);
        } finally {
            try {
                client.close();
            } catch (IOException ignore) {}
        }
    }


    /**
     * Tag bytes that start every server-to-client message; the client switches on these same
     * values.
     */
    final static byte SERVER_ASK_FOR_PASSWD = -1;
    final static byte SERVER_FINISHED = 0;
    final static byte SERVER_STDOUT = 1;
    final static byte SERVER_STDERR = 2;


    /**
     * Every character is 32 or above, so the key never contains a line break and survives being
     * written with println and read back with readLine. Each connection uses 16 characters.
     */
    private static String generateKey(int length) {
        char[] data = new char[length];
        Random rnd = new SecureRandom();
        for (int i=0;i<data.length;i++) {
            data[i] = (char)(rnd.nextInt(96) + 32); // result is a character in the range 32..127
        }
        return new String(data);
    }


    /**
     * Compares the key with the first line of the keys file. A missing file, or an empty one where
     * readLine returns null, also ends in an IOException, which aborts the connection.
     */
    private void checkKey(String key) throws IOException {
        if (key==null) {
            key = "";
        }
        File keyFile;
        keyFile = new File(workingDir,TCPManagementServer.KEYS_FILE_NAME);
        try (BufferedReader in = new BufferedReader(new FileReader(keyFile, StandardCharsets.US_ASCII))) {
            String contents = in.readLine();
            if (!key.equals(contents)) {
                throw new IOException("The key provided by CLI connection was not the one we expected; so we do not trust this CLI and shut down its connection.");
            }
        }
    }

    /**
     * Writes the port as the single line the client reads with readLine and parses as an int. The
     * message on standard output reports the same number.
     */
    private void writeListeningPort(int localPort) throws IOException {
        File portFile = new File(workingDir,TCPManagementServer.PORT_FILE_NAME);
        System.out.println("CLI control interface started on [random local] port "+localPort+".");
        try (PrintStream out = new PrintStream(portFile,StandardCharsets.US_ASCII) ) {
            out.println(localPort);
        }
    }
    
}
