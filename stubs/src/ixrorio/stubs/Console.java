/*
 * Stand-in for the console itself: starts the FTP server stand-in on port 21 over DIR/ftp and the
 * receiver stand-in on port 12800 over DIR/receiver, both on the given address, until killed.
 */
package ixrorio.stubs;

import java.io.File;

import org.apache.ftpserver.FtpServerFactory;

public final class Console {
    public static void main(String[] args) throws Exception {
        Ftp.start(new FtpServerFactory(), args[0], 21, new File(args[1], "ftp"));
        new Receiver(args[0], 12800, new File(args[1], "receiver"));
        System.out.println("console at " + args[0] + ": FTP on 21, receiver on 12800");
    }
}
