/*
 * Drives the debugger through its own button handlers on small scripts and checks the listing, the
 * parameters window, the log and the button states. Each test opens a fresh window, loads a
 * script, then alternates presses with waits until the engine holds at an expected line or the
 * script has ended, because the engine runs on its own thread. Together the tests cover start-up,
 * loading, stepping, breakpoints, stopping, editing variables, error reports and the script
 * language.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The debugger's jobs: start, load, Start/Step/Run, breakpoint, Stop, variables and errors. */
class UBDebugUITest extends UBTestBase {

  @Test
  void startsWithTheNativeEngine() {
    open();
    assertTrue(ui.isVisible() && ui.pvf.isVisible());
    // The log must not carry the native library failure message.
    assertFalse(log().contains("failed to load native library"));
  }

  @Test
  void loadShowsNumberedListingTitleAndParameters() throws Exception {
    open();
    load("@title Shots test\n@param a Shots\n@default a 5\nprint a\n");
    assertEquals(4, ui.script.getItemCount());
    // Listing rows are numbered from 1 with a dot and a space, header lines included.
    assertEquals("1. @title Shots test", ui.script.getItem(0));
    assertEquals("4. print a", ui.script.getItem(3));
    assertEquals("Shots test", ui.slabel.getText());
    assertEquals("a Shots = 5", ui.pvf.params.getItem(0));
    // The count covers every line, header included.
    assertTrue(log().contains("4 lines loaded"));
  }

  @Test
  void startStepsLineByLineThenRunsToTheEnd() throws Exception {
    open();
    load("@title Steps\nrem first\na = 1\n\nprint \"a is\", a\nsleep 50\nprint a + 1\n");
    press(ui.startstep);
    waitAt(3);
    assertEquals(UBDebugUI.STEPBUT, ui.startstep.getLabel());
    // While a script is started, Start shows the Step label and Edit is off.
    assertFalse(ui.edit.isEnabled());
    press(ui.startstep);
    waitAt(5);
    assertEquals("a = 1", ui.pvf.params.getItem(0));
    press(ui.startstep);
    waitAt(6);
    assertTrue(log().endsWith("a is 1\r\n"));
    long before = System.currentTimeMillis();
    press(ui.run);
    waitFor(this::ended);
    // Run still honours sleep 50, so at least 50 ms pass.
    assertTrue(System.currentTimeMillis() - before >= 50);
    assertTrue(log().endsWith("2\r\nScript has ended!\r\n"));
    // At the end both buttons come back and the label returns to Start.
    assertTrue(ui.startstep.isEnabled() && ui.edit.isEnabled());
    assertEquals(UBDebugUI.STARTBUT, ui.startstep.getLabel());
  }

  @Test
  void runStopsAtTheBreakpoint() throws Exception {
    open();
    load("a = 1\nb = 2\nc = 3\nd = 4\n");
    ui.script.select(2);
    press(ui.script);
    assertTrue(ui.script.getItem(2).startsWith(UBDebugUI.BREAK));
    press(ui.startstep);
    waitAt(1);
    press(ui.run);
    waitAt(3);
    assertEquals("b = 2", ui.pvf.params.getItem(1));
    assertEquals(2, ui.pvf.params.getItemCount());
    // Step moves past the breakpoint, then Run goes to the end.
    press(ui.startstep);
    waitAt(4);
    press(ui.run);
    waitFor(this::ended);
    assertEquals("d = 4", ui.pvf.params.getItem(3));
  }

  @Test
  void stopEndsAWaitingALoopingAndASleepingScript() throws Exception {
    open();
    load("a = 1\nb = 2\n");
    press(ui.startstep);
    waitAt(1);
    stopAndCheck();
    // Stopping clears the variable list.
    assertEquals(0, ui.pvf.params.getItemCount());

    load(":loop\na = a + 1\ngoto \"loop\"\n");
    press(ui.startstep);
    waitAt(2);
    press(ui.run);
    // A value past 1 shows the loop has gone round freely under Run before Stop.
    waitFor(() -> ui.pvf.params.getItemCount() > 0 && !ui.pvf.params.getItem(0).equals("a = 1"));
    stopAndCheck();

    load("sleep 100000\nprint \"woke\"\n");
    press(ui.startstep);
    waitAt(1);
    press(ui.run);
    // Stop lands while the engine thread sleeps in doSleep, and the script ends without printing
    // woke.
    waitFor(() -> engineIn("doSleep", Thread.State.TIMED_WAITING));
    stopAndCheck();
    assertFalse(log().contains("woke"));
  }

  /**
   * Stop must end the script and leave Start and Edit on and Stop off.
   */
  private void stopAndCheck() {
    press(ui.stop);
    waitFor(this::ended);
    assertTrue(log().endsWith("Script has ended!\r\n"));
    assertTrue(ui.startstep.isEnabled() && ui.edit.isEnabled() && !ui.stop.isEnabled());
  }

  @Test
  void variablesShowAndTakeValuesSetInTheParametersWindow() throws Exception {
    open();
    load("@param a Shots\n@default a 7\nprint a\nb = a * 2\nprint b\n");
    press(ui.startstep);
    waitAt(3);
    press(ui.startstep);
    waitAt(4);
    assertTrue(log().endsWith("7\r\n"));
    press(ui.startstep);
    waitAt(5);
    assertEquals("b = 14", ui.pvf.params.getItem(1));
    // Selecting b and pressing the list picks it for editing, and setp writes 40 into the held
    // script.
    ui.pvf.params.select(1);
    pvfPress(ui.pvf.params);
    ui.pvf.pvalue.setText("40");
    pvfPress(ui.pvf.setp);
    press(ui.run);
    waitFor(this::ended);
    assertTrue(log().endsWith("40\r\nScript has ended!\r\n"));
  }

  @Test
  void scriptErrorsNameTheLineAndEndTheScript() throws Exception {
    open();
    String[][] cases = {
      {"a = 1\ngoto \"nowhere\"\nprint a\n", "line 2: unknown label nowhere"},
      {"a = 1 / 0\n", "line 1: division by zero"},
      {"a = 5 % (2 - 2)\n", "line 1: division by zero"},
      {"\nreturn\n", "line 2: return without gosub"},
      {"for i = 1 to 3\nnext j\n", "line 2: next without for"},
      {"a = 3 4\n", "line 1: syntax error"},
      {"a = (1 + 2\n", "line 1: syntax error"},
      {"print \"open\n", "line 1: syntax error"},
      {"let = 3\n", "line 1: syntax error"},
      {"if 1 then\n", "line 1: unknown statement"},
    };
    for (String[] c : cases) {
      String log = run(c[0]);
      assertTrue(log.endsWith(c[1] + "\r\nScript has ended!\r\n"), c[0] + " gave " + log);
    }
  }

  @Test
  void languageRunsExpressionsLoopsSubroutinesAndBranches() throws Exception {
    open();
    // A is never assigned before the loop, so it starts at 0: 1 + 2 + 3 makes 6, and the gosub
    // doubles it to 12.
    String log = run(String.join("\n",
        "print 2 + 3 * 4, (2 + 3) * 4, 7 / 2, -7 % 3, - 2 - 3",
        "print 1 < 2, 2 <= 1, 3 >= 3, 1 > 0, 2 = 2, 2 <> 2, not 0, not 5",
        "print 1 and 0, 1 or 0, 0 or 0 and 1, 1 + 1 = 2 and 3 > 2",
        "print 2147483647 + 1",
        "for i = 1 to 3",
        "  let A = A + i",
        "next i",
        "for j = 10 to 4 step -3",
        "  print \"j\", j",
        "next j",
        "gosub \"twice\"",
        "if A = 12 then print \"yes\" else print \"no\"",
        "if A = 6 then print \"no\" else if A > 6 then print \"nested\" else print \"no\"",
        "if 0 then print \"no\"",
        "end",
        "print \"after end\"",
        ":twice",
        "A = A * 2",
        "return"));
    // 7 / 2 truncates to 3, -7 % 3 keeps the dividend's sign as -1, comparisons and not give 1 or
    // 0, arithmetic binds tighter than comparison and comparison tighter than and, 2147483647 + 1
    // wraps to the 32-bit minimum, and step -3 from 10 stops at 4.
    assertTrue(log.contains(String.join("\r\n",
        "14 20 3 -1 -5", "1 0 1 1 1 0 1 0", "0 1 0 1", "-2147483648",
        "j 10", "j 7", "j 4", "yes", "nested", "Script has ended!", "")), log);
    // end stops the run before the print after it and before the subroutine, which is reached only
    // by gosub; no branch prints no.
    assertFalse(log.contains("after end") || log.contains("no\r\n"));
    // A is the second variable, after i.
    assertEquals("A = 12", ui.pvf.params.getItem(1));
  }
}
