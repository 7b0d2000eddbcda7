/*
 * Stand-in for the network printer (a device, not rebuilt): it listens on 127.0.0.1 port 9100, as
 * a raw-port printer does, and keeps each job it receives as a numbered .jpg in the folder it is
 * given, so a printed page can be opened and looked at.
 * Run: java stubs/StandInPrinter.java FOLDER
 */
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StandInPrinter {
	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]);
		folder.mkdirs();
		try (ServerSocket server = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"))) {
			for (int job = 1; ; job++) {
				try (Socket socket = server.accept()) {
					File page = new File(folder, "job" + job + ".jpg");
					Files.copy(socket.getInputStream(), page.toPath(), StandardCopyOption.REPLACE_EXISTING);
					System.out.println("printed " + page);
				}
			}
		}
	}
}
