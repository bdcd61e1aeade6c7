// Stand-in for the browser, the host that starts the native messaging program. Run as
// java stubs/Browser.java COMMAND...: it starts the command, sends each line of its standard input
// as one message (4-byte length in native byte order, then the UTF-8 bytes), prints each reply as
// one line, and prints the program's exit status at the end.
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Browser {

	public static void main(String[] args) throws Exception {
		Process process = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Thread sender = new Thread(() -> {
			try (OutputStream out = process.getOutputStream()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				for (String line = in.readLine(); null != line; line = in.readLine()) {
					byte[] data = line.getBytes(StandardCharsets.UTF_8);
					out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(data.length).array());
					out.write(data);
					out.flush();
				}
			} catch (IOException e) {
				// The program ended before taking all messages.
			}
		});
		sender.setDaemon(true);
		sender.start();
		DataInputStream in = new DataInputStream(process.getInputStream());
		byte[] header = new byte[4];
		while (true) {
			try {
				in.readFully(header);
			} catch (EOFException e) {
				break;
			}
			byte[] data = new byte[ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()).getInt()];
			in.readFully(data);
			System.out.println(new String(data, StandardCharsets.UTF_8));
		}
		System.out.println("exit status: " + process.waitFor());
	}
}
