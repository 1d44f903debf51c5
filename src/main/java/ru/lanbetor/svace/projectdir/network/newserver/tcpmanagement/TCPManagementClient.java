/*
 * Client side of the local CLI control channel of a running server instance. The constructor reads
 * the server's port from the port file in the cli working directory and connects. It then receives
 * a key and writes it to the keys file so the server can check it. call sends one command line and
 * relays the server's output and password prompts until the exit code arrives. The socket is
 * closed when call returns, so each instance runs one command.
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
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.network.newserver.cli.CLIInput;
import ru.lanbetor.svace.projectdir.network.newserver.cli.CLIOutput;

public class TCPManagementClient {

    private Socket s = null;
    private final ObjectInputStream in;
    private final ObjectOutputStream out;
    private final File dataDir;
    private final CLIInput cin;
    private final CLIOutput cout;
    private final CLIOutput cerr;

    public TCPManagementClient(
            File serverDir,
            CLIInput cin,
            CLIOutput cout,
            CLIOutput cerr
    ) throws SvaceAPIException {
        this.dataDir = new File(serverDir,TCPManagementServer.WORKING_DIR_NAME);
        this.cin = cin;
        this.cout = cout;
        this.cerr = cerr;
        
        File portFile = new File(this.dataDir,TCPManagementServer.PORT_FILE_NAME);
        File keyFile = new File(this.dataDir,TCPManagementServer.KEYS_FILE_NAME);

        try {
        	String portS;
        	try (BufferedReader portReader = new BufferedReader(new FileReader(portFile, StandardCharsets.US_ASCII))) {
        		portS = portReader.readLine();
        	}
        	// A missing first line (null) and non-numeric text both make parseInt throw, which
        	// leaves -1 and ends in an IOException.
        	int port = -1;
        	try {
        		port = Integer.parseInt(portS);
        	} catch (Exception ignore) {}
        	if (port==-1) {
        		throw new IOException("Failed to detect control port number");
        	}
        	this.s = new Socket(InetAddress.getLocalHost(),port);
        		this.s.setTcpNoDelay(true);
        		// The output stream is built before the input stream. The server builds its input
        		// stream first, and an ObjectInputStream constructor waits for the peer's stream
        		// header.
        		out = new ObjectOutputStream(this.s.getOutputStream());
        		in = new ObjectInputStream(this.s.getInputStream());
        		String key = in.readUTF(); // just receive the control key from server..
        		try (PrintStream keyOut = new PrintStream(keyFile,StandardCharsets.US_ASCII)) {
        		    keyOut.println(key);
        		}
        		// This reply is not flushed here. It is buffered and reaches the server together
        		// with the arguments at the flush in call, and the server reads the keys file only
        		// after receiving it.
        		out.writeUTF("OK"); // confirm that the key has been written to the keys file
        } catch (Exception e) {
        	// Every failure, including an unreadable port file, ends here: the socket is closed if
        	// it was opened, and the error is rethrown as SvaceAPIException with its message.
        	if (this.s!=null) {
        		try { this.s.close(); } catch (IOException ignore) {}
        	}
        	throw new SvaceAPIException("Failed to connect to a svace server instance: "+e.getMessage());
        }
    }


    public int call(String[] args) {
        try {
            // Wire format: the argument count, then each argument as UTF, matching the server's
            // read loop.
            out.writeInt(args.length);
            for (String s : args) {
                out.writeUTF(s);
            }
            out.flush();
            while (true) {
            	boolean end = false;
            	// Each server message starts with a tag byte. Output tags carry one UTF string,
            	// the password tag expects one UTF reply, and the finish tag is followed by the
            	// int exit code.
            	switch (in.readByte()) {
            	case TCPManagementServer.SERVER_FINISHED:
            		end = true;
            		break;
            	case TCPManagementServer.SERVER_STDOUT:
            		cout.print("[Server instance]:"+in.readUTF());
            		break;
            	case TCPManagementServer.SERVER_STDERR:
            		cerr.print("[Server instance]:"+in.readUTF());
            		break;
            	case TCPManagementServer.SERVER_ASK_FOR_PASSWD:
            		String passwd = cin.readPasswd();
            		// No password at end of input counts as an empty one, as in the local path.
            		out.writeUTF(passwd == null ? "" : passwd);
            		out.flush();
            		break;
            	}
            	if (end) {
            		return in.readInt();
            	}
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IO failure anywhere in the exchange is reported as exit code 1.
            return 1;
        } finally {
            if (s!=null) {
                try {
                    s.close();
                } catch (IOException ignore) {}
            }
        }
    }
}
