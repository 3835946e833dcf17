import static org.junit.Assert.*;
import static processing.core.PConstants.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the sketch as Processing does: set key, keyCode and the mouse, call the handlers and draw().
public class PlatformerTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  platformer p;

  @Before
  public void start() {
    p = new platformer() {{
      // What init() does before setup() when the sketch runs in a window.
      g = makeGraphics(800, 600, JAVA2D, null, true);
      displayWidth = 800;
      displayHeight = 600;
    }};
    p.sketchPath = folder.getRoot().getPath();
    p.setup();
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) p.draw();
  }

  void press(int code) {
    p.key = CODED;
    p.keyCode = code;
    p.keyPressed();
  }

  void release(int code) {
    p.key = CODED;
    p.keyCode = code;
    p.keyReleased();
  }

  void type(char c) {
    p.key = c;
    p.keyReleased();
  }

  // Draws n frames and returns the highest point (least y) the ball reached.
  float peak(int n) {
    float top = p.player.y;
    for (int i = 0; i < n; i++) {
      p.draw();
      top = Math.min(top, p.player.y);
    }
    return top;
  }

  void land() {
    for (int i = 0; i < 200 && !p.player.GROUNDED; i++) p.draw();
    assertTrue(p.player.GROUNDED);
  }

  @Test
  public void startLoadsLevelAndBallLandsOnFloor() {
    assertEquals(800, p.width);
    assertNotNull(p.back);
    assertEquals(20, p.grid.gridX);
    assertTrue(p.grid.gridTiles[7][8]);
    land();
    assertEquals(300, p.player.x, 0);
    assertTrue(p.player.y >= 315 && p.player.y < 320);
  }

  @Test
  public void walkScrollsTheLevelUntilAWallBlocks() {
    land();
    press(RIGHT);
    frames(10);
    assertEquals(-40, p.grid.xScroll);
    release(RIGHT);
    press(LEFT);
    frames(200);
    // The wall in column 0 stops the ball 5 px before it.
    assertEquals(256, p.grid.xScroll);
    assertEquals(300, p.player.x, 0);
  }

  @Test
  public void leftScrollStopsNearTheMapStartWithoutAWall() {
    for (int row = 2; row < 8; row++) p.grid.toggleCell(0, row);
    land();
    press(LEFT);
    frames(200);
    assertEquals(260, p.grid.xScroll);
  }

  @Test
  public void jumpOnlyWhileGroundedAndRisesAbout107px() {
    land();
    float floor = p.player.y;
    p.key = ' ';
    p.keyPressed();
    float top = peak(40);  // Space held in the air gives no second jump
    p.keyReleased();
    assertEquals(floor - 107, top, 6);
    land();
    assertEquals(floor, p.player.y, 16);
  }

  @Test
  public void ceilingStopsTheRise() {
    land();
    press(RIGHT);
    frames(25);  // under the platform in row 6, whose bottom is at y 280
    release(RIGHT);
    p.key = ' ';
    p.keyPressed();
    assertTrue(peak(100) > 280);
  }

  @Test
  public void shootFiresInTurnAtMostEvery500ms() {
    land();
    p.lastTime = p.millis() - 501;
    press(SHIFT);
    platformer.Bullet first = p.bullets[0];
    assertTrue(first.shot);
    frames(1);
    assertEquals(304, first.x);
    press(SHIFT);  // within 500 ms: no shot, and no bullet used up
    assertFalse(p.bullets[1].shot);
    assertEquals(1, p.curBullet);
    press(RIGHT);
    for (int i = 1; i < 10; i++) {
      p.lastTime = p.millis() - 501;
      press(SHIFT);
    }
    assertEquals(7, p.bullets[9].SPEED);
    assertEquals(0, p.curBullet);
  }

  @Test
  public void bulletStopsAtAWall() {
    land();
    press(LEFT);
    frames(1);
    release(LEFT);
    p.lastTime = p.millis() - 501;
    press(SHIFT);
    platformer.Bullet b = p.bullets[0];
    frames(100);
    assertFalse(b.shot);
    assertTrue(b.x >= 36 && b.x < 44);
  }

  @Test
  public void eTogglesEditModeAndGridLines() {
    type('e');
    assertEquals(1, p.editMode);
    assertEquals(1, p.grid.showLines);
    frames(1);
    type('E');
    assertEquals(-1, p.editMode);
    assertEquals(-1, p.grid.showLines);
  }

  @Test
  public void clickTogglesACellOnlyInEditModeAndInsideTheMap() {
    p.mouseX = 140;
    p.mouseY = 180;
    p.mousePressed();
    assertFalse(p.grid.gridTiles[3][4]);
    type('e');
    p.mousePressed();
    assertTrue(p.grid.gridTiles[3][4]);
    p.mousePressed();
    assertFalse(p.grid.gridTiles[3][4]);
    // Scrolled right by 8, x 5 lies left of the map: getRelX gives -1 and nothing changes.
    p.grid.xScroll = 8;
    p.mouseX = 5;
    p.mousePressed();
    assertTrue(p.grid.gridTiles[0][4]);
  }

  @Test
  public void saveWritesTheLevelThatTheNextStartLoads() throws Exception {
    p.grid.toggleCell(3, 4);
    p.grid.toggleCell(5, 0);
    type('s');
    File saved = new File(folder.getRoot(), "test.txt");
    assertEquals(22, Files.readAllLines(saved.toPath()).size());
    p.setup();
    assertTrue(p.grid.gridTiles[3][4]);
    assertTrue(p.grid.gridTiles[5][0]);
    assertTrue(p.grid.gridTiles[7][8]);
    assertFalse(p.grid.gridTiles[13][8]);
    // A level 22 columns wide and 20 rows tall saves as 20 rows of 22 cells.
    String[] wide = new String[22];
    Arrays.fill(wide, "0000000000000000000000");
    wide[20] = "22";
    wide[21] = "20";
    p.saveStrings("test.txt", wide);
    p.setup();
    p.grid.toggleCell(21, 19);
    type('s');
    p.setup();
    assertTrue(p.grid.gridTiles[21][19]);
  }

  @Test
  public void hitWallReadsTheNearestEdgeCellOffTheMap() {
    assertTrue(p.grid.hitWall(-100, 300));    // column 0, row 7: the left wall
    assertFalse(p.grid.hitWall(300, -100));   // column 7, row 0
    assertTrue(p.grid.hitWall(5000, 5000));   // column 19, row 19
  }

  @Test
  public void fallIntoThePitResetsTheGame() {
    land();
    press(RIGHT);
    frames(60);
    release(RIGHT);
    platformer.Player before = p.player;
    for (int i = 0; i < 400 && p.player == before; i++) p.draw();
    assertNotSame(before, p.player);
    assertEquals(0, p.grid.xScroll);
    assertTrue(p.player.y < 320);
  }
}
