/*
 * A background thread reads a file fully into memory in chunks of the owner's chunkSize. It then
 * removes the owner's entry from its manager, focuses the last item, and passes the bytes with the
 * purpose tag to handleImageUpload. Directories are skipped, and exceptions are only printed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileLoader extends Thread {

	private final String path;
	private final String purpose;
	private final FileBrowserList owner;

	FileLoader(final FileBrowserList owner, final String filePath, final String purpose) {
		this.owner = owner;
		this.path = filePath;
		this.purpose = purpose;
	}

	public final void run() {
		FileConnection file = null;
		try {
			file = (FileConnection) Connector.open("file:///" + path, Connector.READ);
			if (!file.isDirectory()) {
				long fileSize;
				fileSize = file.fileSize();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataInputStream dais = file.openDataInputStream();
				int maxChunkSize = owner.chunkSize;
				// The count rounds up: 2500 bytes at 1024 per chunk gives two full chunks plus one
				// of 452, so 3 iterations.
				int iteration = (int) (fileSize / maxChunkSize);
				if (fileSize % maxChunkSize != 0) {
					iteration++;
				}
				for (int i = 0; i < iteration; i++) {
					int chunkSize = maxChunkSize;
					// only a partial last chunk is shorter than the full chunk size
					if (i == (iteration - 1) && fileSize % maxChunkSize != 0) {
						chunkSize = (int) (fileSize % maxChunkSize);
					}
					byte[] chunk = new byte[chunkSize];
					// readFully blocks until the chunk is full and throws EOFException if the file
					// ends early.
					dais.readFully(chunk);
					baos.write(chunk);
				}
				owner.manager.removeItem(owner.title, true);
				owner.manager.focusLastItem();
				ImController.getInstance().handleImageUpload
						(baos.toByteArray(), purpose);
			}
			file.close();
		} catch (final IOException ioe) {
			ioe.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
