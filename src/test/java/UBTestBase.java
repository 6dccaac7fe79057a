import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Drives a real UBDebugUI with the real engine as its buttons do; needs a display (Xvfb). */
abstract class UBTestBase {
  @TempDir Path dir;
  UBDebugUI ui;

  UBDebugUI open() {
    ui = new UBDebugUI();
    return ui;
  }

  @AfterEach
  void close() {
    if (ui == null) return;
    if (ui.started) {
      press(ui.stop);
      waitFor(this::ended);
    }
    ui.pvf.dispose();
    ui.dispose();
  }

  Path load(String script) throws IOException {
    Path file = dir.resolve("test.bas");
    Files.writeString(file, script);
    ui.loadFile(file.toString());
    return file;
  }

  void press(Object source) {
    ui.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
  }

  /** Presses a list or button of the parameters window. */
  void pvfPress(Object source) {
    ui.pvf.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
  }

  String log() {
    return ui.message.getText();
  }

  boolean ended() {
    return !ui.started && log().endsWith("Script has ended!\r\n");
  }

  /** Loads the script, starts it and runs it to the end. */
  String run(String script) throws IOException {
    load(script);
    press(ui.startstep);
    waitFor(() -> engineIn("waitThread", Thread.State.WAITING) || !ui.started);
    press(ui.run);
    waitFor(this::ended);
    return log();
  }

  /** Whether the engine's thread is in the named UBEngine method, in that state. */
  static boolean engineIn(String method, Thread.State state) {
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
      for (StackTraceElement s : e.getValue())
        if (s.getClassName().equals("UBEngine") && s.getMethodName().equals(method)
            && e.getKey().getState() == state) return true;
    return false;
  }

  /** Waits until the engine holds at this listing line (numbered from 1). */
  void waitAt(int line) {
    waitFor(() -> ui.script.getSelectedIndex() == line - 1 && engineIn("waitThread", Thread.State.WAITING));
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }
}
