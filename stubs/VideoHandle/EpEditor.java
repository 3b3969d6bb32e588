// Stand-in for EpMedia's EpEditor: runs an ffmpeg command with the system's ffmpeg on a
// background thread and reports success on exit status 0.
package VideoHandle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class EpEditor {

    private EpEditor() {
    }

    // cmd holds ffmpeg's arguments separated by spaces; duration is not used.
    public static void execCmd(String cmd, long duration, final OnEditorListener listener) {
        final List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-y");
        for (String part : cmd.split(" ")) {
            if (!part.isEmpty()) {
                command.add(part);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    InputStream output = process.getInputStream();
                    byte[] buffer = new byte[8192];
                    while (output.read(buffer) != -1) {
                        // drained so ffmpeg never blocks on a full pipe
                    }
                    success = process.waitFor() == 0;
                } catch (IOException e) {
                    success = false;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    success = false;
                }
                if (success) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        }, "EpEditor").start();
    }
}
