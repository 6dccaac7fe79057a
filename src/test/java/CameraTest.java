/*
 * Runs scripts that call simulated camera functions, properties and clock values, then checks what
 * the parameters window lists and what the script prints. Values typed into the functions and
 * properties lists reach the running script on its next call.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import org.junit.jupiter.api.Test;

/** The simulated camera: functions, properties and the clock, through the parameters window. */
class CameraTest extends UBTestBase {

  @Test
  void functionsAreListedOnceAndReturnTheValueSetThere() throws Exception {
    open();
    load(":loop\nz = get_zoom\nk = is_key \"set\"\nshoot\nset_zoom z + 1, 2\nprint z, k\ngoto \"loop\"\n");
    ui.script.select(5);
    press(ui.script);
    press(ui.startstep);
    waitAt(2);
    press(ui.run);
    waitAt(6);
    assertEquals("get_zoom=0", ui.pvf.functions.getItem(0));
    assertEquals("is_key set=0", ui.pvf.functions.getItem(1));
    assertEquals("shoot=0", ui.pvf.functions.getItem(2));
    assertEquals("set_zoom=0", ui.pvf.functions.getItem(3));
    // Rows 0 and 1 are get_zoom and is_key set, so they are given 3 and 4.
    for (int row = 0; row < 2; row++) {
      ui.pvf.functions.select(row);
      pvfPress(ui.pvf.functions);
      ui.pvf.fvalue.setText("" + (row + 3));
      pvfPress(ui.pvf.setf);
    }
    press(ui.run);
    waitFor(() -> ui.pvf.params.getItem(0).equals("z = 3") && ui.pvf.params.getItem(1).equals("k = 4"));
    waitAt(6);
    press(ui.startstep);
    waitAt(7);
    // 0 0 comes from the first pass and 3 4 from the step on the second, so each call returned the
    // value set in the list.
    assertTrue(log().endsWith("0 0\r\n3 4\r\n"));
    // Still four rows, so repeated calls add none.
    assertEquals(4, ui.pvf.functions.getItemCount());
  }

  @Test
  void propertiesAreReadAndSetThroughThePropertiesList() throws Exception {
    open();
    load("p = get_prop 205\nset_prop 12, 3\nset_prop 12 p + 1\nq = get_prop 205\n");
    press(ui.startstep);
    waitAt(1);
    press(ui.startstep);
    waitAt(2);
    assertEquals("205=0", ui.pvf.props.getItem(0));
    press(ui.startstep);
    waitAt(3);
    // set_prop 12, 3 adds property 12 as the second row.
    assertEquals("12=3", ui.pvf.props.getItem(1));
    ui.pvf.pnvalue.setText("205");
    ui.pvf.pvvalue.setText("7");
    pvfPress(ui.pvf.setprop);
    press(ui.run);
    waitFor(this::ended);
    // set_prop 12 p + 1 with p read as 0 gives 1, and get_prop 205 then returns the 7 set from the
    // window.
    assertEquals("12=1", ui.pvf.props.getItem(1));
    assertEquals("q = 7", ui.pvf.params.getItem(1));
  }

  @Test
  void clockGivesTheDateAndTimesThatGrowAcrossSleep() throws Exception {
    open();
    String log = run("print get_time 3, get_time 4, get_time 5\ns = get_day_seconds\n"
        + "t = get_tick_count\nsleep 1100\nplaysound 0\nprint get_day_seconds - s, get_tick_count - t\n");
    LocalDate today = LocalDate.now();
    String[] lines = log.split("\r\n");
    // The date line is expected at index 3 of the log, with the differences on the next line.
    assertEquals(today.getDayOfMonth() + " " + today.getMonthValue() + " " + today.getYear(), lines[3]);
    String[] grown = lines[4].split(" ");
    // After sleep 1100, day seconds must have grown by at least 1 and ticks by at least 1100.
    assertTrue(Integer.parseInt(grown[0]) >= 1 && Integer.parseInt(grown[1]) >= 1100, log);
  }
}
