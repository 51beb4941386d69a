/*
 * Gives each app installation a stable identifier string. The first getId call on an instance
 * reads the id from the app-private file named by INSTALLATION. If that file is missing or a read
 * fails, it generates a random UUID, returns it and tries to save it for later runs. The result is
 * cached in the instance field, so later calls skip the file, and the method is synchronized so
 * concurrent callers share one value.
 */
package cl.pelbeto.micro;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Installation {

    private static final String INSTALLATION = "INSTALLATION";
    /**
     * Null until getId resolves an id; the cache belongs to each instance, so every new instance
     * reads the file again.
     */
    private String sID = null;

    public synchronized String getId(Context context) {
        if (sID == null) {
            Log.i("Micro", "Installation.getId: id not initialized, trying to read from file");
            InputStream inputStream = null;
            byte[] inputBuffer = new byte[1024];
            int inputLength = 0;
            OutputStream outputStream = null;
            try {
                inputStream = new BufferedInputStream(context.openFileInput(INSTALLATION));
                int readBytes;
                // Each read continues filling the buffer from where the previous one stopped,
                // until end of file.
                while ((readBytes = inputStream.read(inputBuffer, inputLength,
                        inputBuffer.length - inputLength)) != -1)
                    inputLength += readBytes;
                // An empty file yields an empty string, not null, so no new id is generated in
                // that case.
                sID = new String(inputBuffer, 0, inputLength);
                Log.i("Micro", "Installation.getId: read id " + sID);
            } catch (FileNotFoundException e) {
                // ok... not stored file
            } catch (IOException e) {
                Log.e("Micro", "argg", e);
            } finally {
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e("Micro", "argg", e);
                    }
            }

            // Still null after a missing file or an IO error. If the write below fails, the new id
            // is returned but not saved, so the next instance generates a different one.
            if (sID == null) {
                Log.i("Micro", "Installation.getId: couldn't read id, generating new");
                sID = UUID.randomUUID().toString();
                Log.i("Micro", "Installation.getId: new id is " + sID);
                try {
                    outputStream = new BufferedOutputStream(context.openFileOutput(INSTALLATION, Context.MODE_PRIVATE));
                    outputStream.write(sID.getBytes());
                } catch (IOException e) {
                    Log.e("Micro", "argg", e);
                } finally {
                    if (outputStream != null)
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            Log.e("Micro", "argg", e);
                        }
                }
            }

        }
        return sID;
    }
}
