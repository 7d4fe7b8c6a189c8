/*
 * A caller of CommunityConnector: sends the files named, then receives what waits for the user.
 * Usage: java -cp "target/classes:target/dependency/*" examples/Example.java [--cert FILE PASSPHRASE]
 *        URL USER PASSWORD PARTNER INBOX_DIR [FILE...]
 * --cert names a PKCS#12 client certificate for HTTPS.
 */
import com.cg.ccon.CommunityConnector;
import com.cg.ccon.MessageIdCallback;
import com.cg.ccon.ProgressCallback;

import java.io.File;
import java.util.Arrays;

/**
 * Command-line client that, after an optional leading --cert FILE PASSPHRASE, builds one
 * CommunityConnector from the URL, user, password and partner, sends the named files if there are
 * any, and then always receives into the inbox folder. The same object serves as both callbacks:
 * every message id is a fresh one from createMessageId, and each progress event is printed.
 */
public class Example implements ProgressCallback, MessageIdCallback {

    public static void main(String[] args) throws Exception {
        String cert = null, passphrase = null;
        if (args.length >= 3 && args[0].equals("--cert")) {
            cert = args[1];
            passphrase = args[2];
            // Drops the three certificate arguments so that the positional ones always start at
            // index 0.
            args = Arrays.copyOfRange(args, 3, args.length);
        }
        // Five positional arguments are required; the files after them are optional.
        if (args.length < 5) {
            System.err.println("usage: Example [--cert FILE PASSPHRASE] URL USER PASSWORD PARTNER INBOX_DIR [FILE...]");
            System.exit(2);
        }
        // The constructor takes its arguments in a different order from the command line: user,
        // password and partner, then the URL, then the certificate and passphrase, which are both
        // null without --cert.
        CommunityConnector connector = new CommunityConnector(args[1], args[2], args[3], args[0], cert, passphrase, null, null);
        Example example = new Example();
        String[] files = Arrays.copyOfRange(args, 5, args.length);
        // With no files the send is skipped, and a failed send does not stop the receive below.
        if (files.length > 0 && !connector.sendMessages(files, example, example)) {
            System.out.println("sending failed: " + connector.getErrorMessage());
        }
        if (!connector.receiveFiles(args[4], example)) {
            System.out.println("receiving failed: " + connector.getErrorMessage());
        }
    }

    public String getMessageID(File productfile) {
        return CommunityConnector.createMessageId();
    }

    public String getMessageID(String productfileName) {
        return CommunityConnector.createMessageId();
    }

    public void fatalErrorOccured(String fatal_error_msg) {
        System.out.println("fatal error: " + fatal_error_msg);
    }

    public void messageCountAvailable(int count, long size) {
        System.out.println(count + " message(s), " + size + " byte(s)");
    }

    public void transferFailed(String failedFile) {
        System.out.println("failed: " + failedFile);
    }

    public void transferFinished(boolean error) {
        System.out.println("finished (" + error + ")");
    }

    public void transferSuccesful(String transferredFile) {
        System.out.println("done: " + transferredFile);
    }
}
