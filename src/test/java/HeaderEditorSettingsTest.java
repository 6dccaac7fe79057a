/*
 * Loads scripts with header lines, drives the modal script editor and the Save Log dialog from
 * helper threads, and starts the debugger over a written properties file to check what it
 * restores. Modal windows are found by polling the window list or their showing state while the
 * thread that opened them stays blocked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** The script header, the editor, Save Log and the settings kept in UBDBG.properties. */
class HeaderEditorSettingsTest extends UBTestBase {

  @Test
  void headerGivesTitleParametersAndDefaults() throws Exception {
    open();
    // @TITLE works in capitals, text after the default number is accepted, and a @param may have
    // no description.
    load("@TITLE My Script\n@param a Shots\n@default a 3 seconds\n@param b\n@default c 4\nprint a\n");
    assertEquals("My Script", ui.slabel.getText());
    assertEquals("a Shots = 3", ui.pvf.params.getItem(0));
    // b has no default, so its row shows only the name and a space.
    assertEquals("b ", ui.pvf.params.getItem(1));
    // c has a @default but no @param, which is reported in the log instead of being listed.
    assertTrue(log().contains("DEFAULT for c but no @PARAM statement\r\n"));
    assertTrue(run("@param a Shots\n@default a 3 seconds\nprint a\n").endsWith("3\r\nScript has ended!\r\n"));
  }

  /** Presses Edit (the editor is modal) and returns the editor once it shows. */
  UBScriptEditor edit() {
    // The press blocks inside the modal editor, so it runs on its own thread while this one polls
    // for the window.
    new Thread(() -> press(ui.edit)).start();
    // A one-slot array, because the lambda cannot assign a local.
    UBScriptEditor[] found = new UBScriptEditor[1];
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof UBScriptEditor && w.isShowing()) found[0] = (UBScriptEditor) w;
      return found[0] != null;
    });
    return found[0];
  }

  @Test
  void editorUpdatesCancelsAndSaves() throws Exception {
    open();
    load("@title Before\nprint 1\n");
    UBScriptEditor ed = edit();
    TextArea text = (TextArea) ed.getComponent(0);
    assertEquals("Before", ed.getTitle());
    // The editor shows the loaded lines joined with CRLF.
    assertTrue(text.getText().startsWith("@title Before\r\nprint 1"));
    text.setText("@title After\nprint 2\nprint 3\n");
    // Firing Update straight at the editor reloads the listing and the title from the edited text.
    ed.actionPerformed(new ActionEvent(ed.update, ActionEvent.ACTION_PERFORMED, ""));
    assertEquals("3. print 3", ui.script.getItem(2));
    assertEquals("After", ui.slabel.getText());

    ed = edit();
    text = (TextArea) ed.getComponent(0);
    text.setText("print 9\n");
    Path saved = dir.resolve("saved.bas");
    // The written file must match the area's text exactly.
    ed.write(saved.toString());
    assertEquals(text.getText(), Files.readString(saved));
    // Cancel leaves the three-line listing from the earlier Update in place.
    ed.actionPerformed(new ActionEvent(ed.cancel, ActionEvent.ACTION_PERFORMED, ""));
    assertEquals(3, ui.script.getItemCount());
  }

  @Test
  void saveLogWritesToThePickedDirectory() throws Exception {
    open();
    ui.displayMsg("hello log\r\n");
    // Save opens a modal file dialog, so it is pressed on a separate thread.
    Thread saving = new Thread(() -> press(ui.save));
    saving.start();
    waitFor(() -> ui.saveDialog.isShowing());
    ui.saveDialog.setDirectory(dir.toString() + "/");
    ui.saveDialog.setFile("run.txt");
    while (saving.isAlive()) { // a hide that comes before the modal loop starts is repeated
      ui.saveDialog.setVisible(false);
      saving.join(50);
    }
    // The saved file holds exactly the log text.
    assertEquals(log(), Files.readString(dir.resolve("run.txt")));
  }

  @Test
  void settingsRestoreCamerasDirectoryAndScript() throws Exception {
    Files.writeString(dir.resolve("kept.bas"), "@title Kept\nprint 1\n");
    Properties props = new Properties();
    props.setProperty(UBDebugUI.DIRECTORY, dir + "/");
    // Cameras are separated by semicolons.
    props.setProperty(UBDebugUI.CAMERA, "Generic;A710;");
    props.setProperty(UBDebugUI.SFILE, "kept.bas");
    // Written before open, since the settings show up as soon as the UI is constructed.
    Path file = Path.of(UBDebugUI.PROPS);
    try (FileOutputStream out = new FileOutputStream(file.toFile())) {
      props.store(out, null);
    }
    try {
      open();
    } finally {
      // Deleted even if open fails, so later tests start without these settings.
      Files.delete(file);
    }
    // Generic;A710; gives two cameras; the trailing semicolon adds none.
    assertEquals(2, ui.camera.getItemCount());
    assertEquals("A710", ui.camera.getItem(1));
    assertEquals(dir + "/", ui.directory.getText());
    assertEquals("kept.bas", ui.scriptfile.getText());
    // The remembered script is loaded at startup, with its title and listing.
    assertEquals("Kept", ui.slabel.getText());
    assertEquals("2. print 1", ui.script.getItem(1));
  }
}
