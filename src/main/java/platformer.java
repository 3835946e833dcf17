/*
 * A Processing sketch for a side-scrolling tile platformer with a built-in level editor. setup
 * reads a level file into a Level, whose tile array Grid shares, draws and tests for collisions.
 * Player and a fixed pool of Bullets ask Grid.hitWall whether a screen point is solid. The key
 * handlers set flags in the shared keys array, and draw passes it to Player.input each frame.
 * Moving sideways scrolls the grid rather than the player. Releasing E toggles edit mode, in which
 * mouse clicks flip tiles, and releasing S writes the grid back to the level file.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class platformer extends PApplet {

  PImage back;
  int editMode; //1 = editing, -1 = playing

  //0 = jump, 1 = up, 2 = down, 3 = right, 4 = left
  int[] keys;

  /**
   * A fixed pool of 10 bullets used in round-robin order, so the 11th shot reuses the first bullet
   * even if it is still in flight.
   */
  Bullet[] bullets;
  int curBullet;

  Player player;
  Grid grid;
  /**
   * The millis() time of the last shot, used for the 500 ms cooldown.
   */
  int lastTime;

  public void setup() {
    editMode = -1;
    back = loadImage("back.png");
    size(800, 600);
    keys = new int[6];
    bullets = new Bullet[10];
    Level level = new Level("test.txt");
    // Built after size(), so width and height are the 800x600 canvas.
    grid = new Grid(width, height, level);
    player = new Player(300, 300, grid);
    for (int i = 0; i < bullets.length; i++) {
      bullets[i] = new Bullet(grid);
    }
    curBullet = 0;
    lastTime = millis();
  }

  public void keyPressed() {
    // Space and Control both set the jump flag, and releasing either one clears it.
    if (key == ' ') keys[0] = 1;

    if (key == CODED) {
      if (keyCode == UP) {
        keys[1] = 1;
      } else if (keyCode == DOWN) {
        keys[2] = 1;
      } else if (keyCode == RIGHT) {
        keys[3] = 1;
      } else if (keyCode == LEFT) {
        keys[4] = 1;
      } else if (keyCode == CONTROL) {
        keys[0] = 1;
      } else if (keyCode == SHIFT) {
        //at most one shot every 500 ms
        if (lastTime + 500 < millis()) {
          bullets[curBullet].shoot((int)player.x, (int)player.y, player.facingRight, keys);
          lastTime = millis();
          if (curBullet == bullets.length - 1) {
            curBullet = 0;
          } else {
            curBullet++;
          }
        }
      }
    }
  }

  public void keyReleased() {
    if (key == ' ') keys[0] = 0;

    if (key == 'E' || key == 'e') {
      // editMode and showLines both start at -1 and flip together, so grid lines show only while
      // editing.
      editMode = -editMode;
      grid.showLines = -grid.showLines;
    }
    // Saves on any S release, whether editing or playing.
    if (key == 'S' || key == 's') grid.saveGrid();

    if (key == CODED) {
      if (keyCode == UP) {
        keys[1] = 0;
      } else if (keyCode == DOWN) {
        keys[2] = 0;
      } else if (keyCode == RIGHT) {
        keys[3] = 0;
      } else if (keyCode == LEFT) {
        keys[4] = 0;
      } else if (keyCode == CONTROL) {
        keys[0] = 0;
      }
    }
  }

  public void mousePressed() {
    if (editMode == -1) return;

    // Subtracting the scroll turns a screen point into a level point. With hsplit 40 and xScroll
    // -80, mouseX 100 gives 180/40 = column 4. A point at or left of 0 gives -1, which toggleCell
    // rejects.
    grid.toggleCell(grid.getRelX(mouseX - grid.xScroll), grid.getRelY(mouseY - grid.yScroll));
  }

  public void draw() {
    image(back, 0, 0);
    grid.render();
    // The player's physics runs in render, before input applies this frame's keys.
    player.render();
    player.input(keys);
    for (int i = 0; i < bullets.length; i++) {
      bullets[i].render();
    }
    fill(0, 255, 0);
    fill(255);
  }

  class Grid {

    int showLines, WIDH, HGHT;
    PFont font;

    boolean[][] gridTiles;
    /**
     * Both are derived from the width, so tiles are square: 800/20 = 40 px.
     */
    int hsplit, vsplit;
    /**
     * A pixel offset added when drawing. It goes down by 4 for each frame the player moves right.
     */
    int xScroll, yScroll;
    int gridX, gridY;

    Level lev;


    Grid(int width, int height, Level lev) {
      this.lev = lev;
      showLines = -1;
      WIDH = width;
      HGHT = height;
      hsplit = WIDH/20;
      vsplit = WIDH/20;
      gridX = this.lev.dim1;
      gridY = this.lev.dim2;
      // Refers to Level's own array, so toggles and saves act on the loaded level data.
      gridTiles = this.lev.solidity;

      xScroll = 0;
      yScroll = 0;
    }

    public void toggleCell(int gridX, int gridY) {
      // Only negative indices are checked here. The getRel methods clamp the upper bound.
      if (gridX < 0 || gridY < 0) return;

      if (gridTiles[gridX][gridY] == true) {
        gridTiles[gridX][gridY] = false;
      }
      else {
        gridTiles[gridX][gridY] = true;
      }
    }

    public void render() {
      fill(0, 200, 0);
      noStroke();

      for (int i = 0; i < lev.dim1; i++) {
        for (int j = 0; j < lev.dim2; j++) {

          // Cell (i, j) is drawn at its level position shifted by the scroll.
          if (gridTiles[i][j]) rect(i*hsplit + xScroll, j*vsplit + yScroll, hsplit, vsplit);
        }
      }
      stroke(0);

      if (showLines == 1) drawGrid();
      fill(255);
    }

    public void drawGrid() {
      for (int i = 0; i < WIDH; i++) {
        line(i*hsplit + xScroll, 0, i*hsplit + xScroll, HGHT);
        line(0, i*vsplit + yScroll, WIDH, i*vsplit + yScroll);
      }
    }


    public void track(int x, int y) {
    }

    public void scrollRight() {
      xScroll = xScroll - 4;
    }

    public void scrollLeft() {
      xScroll = xScroll + 4;
    }

    public boolean hitWall(int x, int y) {
      // Subtracts the scroll and then clamps into the map, so a point off the map tests the
      // nearest edge tile. With x 300 and xScroll -120 this gives 420/40 = column 10.
      int gridX = (x - xScroll)/hsplit;
      int gridY = (y - yScroll)/vsplit;

      if (gridX >= this.gridX) gridX = this.gridX-1;
      if (gridY >= this.gridY) gridY = this.gridY-1;
      if (gridX < 0) gridX = 0;
      if (gridY < 0) gridY = 0;

      return gridTiles[gridX][gridY];
    }

    public int getGridX(int x) {
      // Returns -1 outside (0, WIDH]. This method adds the scroll, so with x 300 and xScroll -120
      // the result is 180/40 = 4.
      if (x > WIDH || x <= 0) return -1;
      int gridX = (x+xScroll)/hsplit;

      if (gridX >= this.gridX) gridX = this.gridX-1;

      return gridX;
    }

    public int getGridY(int y) {
      if (y > HGHT || y <= 0) return -1;
      int gridY = (y+yScroll)/vsplit;

      if (gridY >= this.gridY) gridY = this.gridY-1;

      return gridY;
    }

    public int getRelX(int x) {
      // Expects a point with the scroll already removed. Returns -1 at 0 or below and clamps to
      // the last column.
      if (x <= 0) return -1;
      int gridX = x/hsplit;

      if (gridX >= this.gridX) gridX = this.gridX-1;

      return gridX;
    }

    public int getRelY(int y) {
      if (y <= 0) return -1;
      int gridY = y/vsplit;

      if (gridY >= this.gridY) gridY = this.gridY-1;

      return gridY;
    }



    public void saveGrid() {
      String[] store;
      // One line per tile row plus one more. With dim2 15 that is 17 lines: rows 0 to 14, then the
      // two dimension lines.
      store = new String[gridTiles[0].length+1];
      for (int i = 0; i < store.length; i++) {
        store[i] = new String();
      }

      //line i, character j holds tile [j][i], matching the level loader
      for (int i = 0; i < gridY; i++) {
        for (int j = 0; j < gridX; j++) {
          if (gridTiles[j][i]) store[i] += "1";
          else store[i] += "0";
        }
      }
      // Overwrites the last two lines, so the file ends with the dimensions as readFile expects.
      store[store.length-2] = Integer.toString(lev.dim1);
      store[store.length-1] = Integer.toString(lev.dim2);
      saveStrings("test.txt", store);
      println("Saved Level");
    }
  }

  class Level {

    /**
     * Indexed as [column][row], with the column taken from the character position and the row from
     * the line number.
     */
    boolean[][] solidity;
    int dim1, dim2;

    //FILE LOADING NOTES
    //SECOND TO LAST LINE OF TEXT FILE HOLDS THE FIRST DIMENSION
    //LAST LINE HOLDS THE SECOND DIMENSION
    //TILE DATA IS READ FROM LINE 0 ON, ONE CHARACTER PER TILE

    public void readFile(String s) {
      String[] levLines = loadStrings(s);
      dim1 = Integer.parseInt(levLines[levLines.length-2]);
      dim2 = Integer.parseInt(levLines[levLines.length-1]);

      println("WIDTH: " + dim1);
      println("HIGHT: " + dim2);

      // One extra cell in each direction. In a file shaped like saveGrid's output, the loop below
      // also reads the second-to-last line as row dim2.
      solidity = new boolean[dim1+1][dim2+1];

      for (int i = 0; i < levLines.length - 1; i++) {
        for (int j = 0; j < levLines[i].length(); ++j) {

          // Any character other than '0' counts as solid.
          if (levLines[i].charAt(j) != '0') {

            solidity[j][i] = true;
          }
          else {
            solidity[j][i] = false;
          }
        }
      }
    }

    Level(String s) {
      readFile(s);

      println("Level read completed");
    }
  }

  class Player {

    float x, y;
    PFont font;

    float GRAVITY;
    float T_VELOCITY;
    /**
     * Vertical speed in pixels per frame, positive downward. It starts at 0 by default.
     */
    float VELOCITY;
    boolean GROUNDED, facingRight;


    Grid gr;


    Player(int startX, int startY, Grid gr) {

      this.gr = gr;

      facingRight = true; //start facing right

      x = startX;
      y = startY;

      GRAVITY = .3f;
      T_VELOCITY = 15;
      font = createFont("arial", 20);
      textFont(font);
      GROUNDED = false;
    }

    public void render() {

      gr.track((int)x, (int)y);
      //LAND ON CEILING
      if (gr.hitWall((int)x, (int)y - 10)) {
        VELOCITY = 1;
      }

      else if (GROUNDED) {
        // When both sides of the grounded player are inside tiles, the player is pushed up 2 px
        // per frame until free.
        if (gr.hitWall((int)x-5, (int)y) && gr.hitWall((int)x+5, (int)y)) {
          y -= 2;
        }
      }

      if (gr.hitWall((int)x, (int)y+5) == false) {
        GROUNDED = false;
      }

      //UPDATES FOR FIRST JUMP AND FALLING
      if (gr.hitWall((int)x, (int)y+5) == false && GROUNDED == false) {

        // Starting from rest, 50 frames of 0.3 reach the 15 px cap.
        if (VELOCITY < T_VELOCITY) VELOCITY += GRAVITY;  //ACCELERATED MOVEMENT
        y += VELOCITY;  //INCREASE Y

        // Falling past y 3000 restarts the game by calling setup, which rebuilds everything from
        // the level file.
        if (y > 3000) setup();
      }
      //FLOOR
      else if (gr.hitWall((int)x, (int)y+5)) {

        if (VELOCITY != 0) {
          VELOCITY = 0;
        }
        GROUNDED = true;
      }

      ellipse(x, y, 10, 10);

      showDebugStream();
    }
    public void input(int[] keyStates) {
      if (keyStates[0] == 1) jump();
      // The wall is probed 5 px to the side and 5 px up. The world scrolls while the player's x
      // stays fixed.
      if (keyStates[3] == 1 && !gr.hitWall((int)x+5, (int)y-5)) {
        gr.scrollRight();
        facingRight = true;
      }
      if (keyStates[4] == 1 && !gr.hitWall((int)x-5, (int)y-5)) {
        facingRight = false;
        // Scrolling left is allowed only while the column under the player, from getGridX, is
        // below 14.
        if (gr.getGridX((int)x) < 14) gr.scrollLeft();
      }
    }

    public void moveRight() {
      x += 5;
      facingRight = true;
    }

    public void jump() {
      if (GROUNDED == false) return;

      // Moves up 8 px at once, and render then applies gravity from -8.
      VELOCITY = -8;
      y += VELOCITY;
      GROUNDED = false;
    }

    public void moveLeft() {
      x -= 5;
      facingRight = false;
    }

    public void showDebugStream() {
      // Debug text is drawn only in edit mode.
      if (editMode == -1) return;
      PFont font = createFont("arial", 20);  
      textFont(font);

      fill(0);
      text("DEBUG DATA", 10, 25);
      text("SCREEN SPACE COORDS = X:" + (int)x + " Y:" + (int)y, 10, 75);      //<PLAYER X,Y>
      // World coordinates are shown with their signs flipped.
      int worldX = (int)x + gr.xScroll;
      text("WORLD SPACE COORDS = X:" + -worldX + " Y:" + (int)-y, 10, 100);

      text("MOUSE_CELL = [" + gr.getRelX(mouseX-gr.xScroll) + "] [" + gr.getRelY(mouseY-gr.yScroll)+ "]", 10, 175);
      text("GROUNDED = " + GROUNDED, 10, 150);
      text("Y_VELOCITY = " + (int)VELOCITY, 10, 125);

      text("MOUSE_X = " + mouseX+" MOUSE_Y = "+mouseY, 10, 200);    //<MOUSE X,Y>
      fill(255);
    }
  }

  class Bullet {
    /**
     * direction 1 moves up, 2 moves down, 3 moves right and any other value moves left. shoot sets
     * only 3 or 4.
     */
    int VELOCITY, x, y, direction;
    boolean shot = false;
    int SPEED, xs;
    Grid gr;

    Bullet(Grid gr) {
      this.gr = gr;
    }


    public void render() {
      if (shot == false) return;

      // Bounds are checked against displayWidth and displayHeight rather than the canvas size.
      if (x > displayWidth || x < 0 || y < 0 || y > displayHeight) {
        shot = false;
        return;
      }

      // A bullet stops at the first solid tile, tested before it moves.
      if (gr.hitWall(x, y)) {
        shot = false;
        return;
      }

      if (direction == 1) {
        y--;
      } else if (direction ==2) {
        y++;
      } else if (direction ==3) {
        x+=SPEED;
      } else {
        x-=SPEED;
      }

      fill(255, 0, 0);
      noStroke();
      ellipse(x, y, 5, 5);
      stroke(0);
      fill(255);
    }

    public void shoot(int x, int y, boolean facingRight, int[] keyStates) {
      xs =gr.yScroll;
      this.x = x;
      this.y = y;

      // Holding either arrow fires at 7 px per frame. Otherwise bullets fire at 4.
      if (keyStates[3] == 1) {
        SPEED = 7; //RUNNING RIGHT
      } else if (keyStates[4] == 1) {
        SPEED = 7;
      } else {
        SPEED = 4;
      }


      if (facingRight) {
        direction = 3;
      } else {
        direction = 4;
      }
      shot = true;
    }
  }

  public static void main(String[] passedArgs) {
    // The sketch class name comes first, and any command-line arguments are appended after it.
    String[] appletArgs = {"platformer"};
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
