/*
 * Setting for MicroEmulator's JSR-75 FileConnection: its own file system (org.microemu.cldc.file.FileSystem),
 * started with "--impl standin.device.FileSystem", with its roots in the folder stubs/filesystem/ (each
 * sub-folder is a root: file:///e/ is stubs/filesystem/e/) instead of ~/.microemulator/filesystem/.
 */
package standin.device;

import java.io.File;
import java.util.Map;

public class FileSystem extends org.microemu.cldc.file.FileSystem {

    public void registerImplementation(Map parameters) {
        parameters.put("fsRoot", new File("stubs/filesystem").getAbsolutePath() + File.separator);
        super.registerImplementation(parameters);
    }
}
