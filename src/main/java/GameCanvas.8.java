import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen Nokia canvas that runs its own thread: splash and title, then a fixed-rate game loop
 * with pause handling and looping background music.
 */
public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
	  private kengo2_p3 midlet;
	  private Thread gameThread = null;
	  private Display display = null;
	  private static long keyState = 0L;
	  private static long actionState;
	  private static long releasedState;
	  private static long frameTime;
	  private Graphics graphics = null;
	  private static Image titleImages[] = new Image[11];
	  private static final int[] effectPositions = { 73, 75, 79, 80, 25, 50, 25, 50, 25, 50, 25, 50, 58, 66, 59, 66, 86, 86, 91, 90, 128, 60 };
	  private static final byte BAR_HEIGHT = 3;
	  private static final byte FRAME_COUNT = 4;
	  private static final byte MAX_LEVEL = 7;
	  private static final byte STATE_PLAYER_DIE = 10;
	  private static final byte timeLimit = 120;
	  private static final int MAX_TILE_VALUE = 32768;
	  private final int canvasWidth = getWidth();
	  private final int canvasHeight = getHeight();
	  /**
	   * Left edge of the 176x208 play area centred on the screen; subtraction binds before the
	   * shift, so a 240-wide screen gives (240 - 176) >> 1 = 32.
	   */
	  private final int offsetX = this.canvasWidth - 176 >> 1;
	  private final int offsetY = this.canvasHeight - 208 >> 1;
	  private static int[][] handCards = new int[2][3];
	  private static boolean[] firstVisit = new boolean[2];
	  private static int[] choiceOrder = new int[2];
	  private static int battleCount;
	  private static int cursorRow2;
	  private static int[] commands = new int[2];
	  private static int detailMode;
	  private static int battleState;
	  private static int[] actionCode = new int[4];
	  private static int curIndex;
	  private static int menuItemCount;
	  private static String currentText;
	  private static int phase;
	  private static boolean dispatchEnabled;
	  private static boolean actionEnabled;
	  private static long lastTickTime;
	  public static boolean[] dialogVisible = new boolean[2];
	  boolean flagVisible = true;
	  private static Image logo = null;
	  boolean exitRequested = false;
	  byte flagByteA;
	  boolean flagD = false;
	  public static Player musicPlayer = null;
	  
	  /**
	   * Order matters: input is consumed before state advances, and the frame is drawn from the
	   * updated state. A failed draw is swallowed so repaint() still runs.
	   */
	  private final void tick()
	  {
	    dispatchActions();
	    updateState();
	    try
	    {
	      drawScreen();
	    }
	    catch (Exception e) {}
	    repaint();
	  }
	  
	  public void run()
	  {
	    try
	    {
	      // Steps 0 to 2 show /logo0 to /logo2 on white; step 3 loads all title images and draws
	      // the title. Each step waits 2 s, except step 2, which waits 1 s.
	      for (int k = 0; k < 4; k++)
	      {
	        try
	        {
	          if (k == 3)
	          {
	            logo = null;
	            for (int t = 0; t < titleImages.length; t++) {
	              titleImages[t] = Image.createImage("/title/" + t + ".png");
	            }
	            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
	            this.graphics.drawImage(titleImages[0], this.canvasWidth >> 1, this.canvasHeight >> 1, 3);
	            
	            this.graphics.drawImage(titleImages[1], this.offsetX + 176 - titleImages[1].getWidth() - 10, this.offsetY, 0);
	            
	            this.graphics.drawImage(titleImages[9], this.offsetX + 176 - titleImages[9].getWidth(), this.offsetY + 10, 0);
	            
	            this.graphics.drawImage(titleImages[10], this.offsetX, this.offsetY + 208 - titleImages[10].getHeight(), 0);
	          }
	          else
	          {
	            logo = Image.createImage("/logo" + k + ".png");
	            this.graphics.setColor(255, 255, 255);
	            this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
	            this.graphics.drawImage(logo, this.canvasWidth >> 1, this.canvasHeight >> 1, 3);
	          }
	        }
	        catch (IOException pe) {}
	        repaint();
	        try
	        {
	          if (k == 2) {
	            Thread.sleep(1000L);
	          } else {
	            Thread.sleep(2000L);
	          }
	        }
	        catch (InterruptedException e) {}
	      }
	      test();
	      while (!this.exitRequested)
	      {
	        playMusic();
	        if (this.flagD)
	        {
	          this.graphics.setColor(255, 255, 255);
	          this.graphics.fillRect(this.offsetX, this.offsetY, 176, 208);
	          this.graphics.setColor(0);
	          // Anchor 17 is HCENTER | TOP.
	          this.graphics.drawString("暂停", this.canvasWidth >> 1, this.canvasHeight >> 1, 17);
	          repaint();
	          try
	          {
	            Thread.sleep(50L);
	          }
	          catch (InterruptedException e) {}
	        }
	        else
	        {
	          Thread.yield();
	          // Runs tick() at most once every 200 ms; between ticks the thread only yields.
	          if (System.currentTimeMillis() - lastTickTime >= 200L)
	          {
	            lastTickTime = System.currentTimeMillis();
	            try
	            {
	              tick();
	            }
	            catch (Exception e) {}
	          }
	        }
	      }
	      return;
	    }
	    catch (Exception e) {}
	  }
	  
	  // Folds held keys (direction bits and numeric-key bits) into this frame's actions
	  private final void dispatchActions()
	  {
	    // Held keys are OR-ed in again on every tick, so holding a key keeps repeating its action.
	    // The numeric-key bit and the game-action bit both map to the same action bit.
	    if ((0L != (keyState & 0x20000L)) || (0L != (keyState & 0x4L))) {
	      actionState |= 0x20000L;
	    }
	    if ((0L != (keyState & 0x80000L)) || (0L != (keyState & 0x100L))) {
	      actionState |= 0x80000L;
	    }
	    if ((0L != (keyState & 0x10000L)) || (0L != (keyState & 0x10L))) {
	      actionState |= 0x10000L;
	    }
	    if ((0L != (keyState & 0x40000L)) || (0L != (keyState & 0x40L))) {
	      actionState |= 0x40000L;
	    }
	    if ((0L != (keyState & 0x100000L)) || (0L != (keyState & 0x20L))) {
	      actionState |= 0x100000L;
	    }
	    // Only one movement runs per tick, in this priority: backward, forward, up, down.
	    if (dispatchEnabled) {
	      if ((actionState & 0x20000L) != 0L) {
	        moveBackward();
	      } else if ((actionState & 0x80000L) != 0L) {
	        moveForward();
	      } else if ((actionState & 0x10000L) != 0L) {
	        moveUp();
	      } else if ((actionState & 0x40000L) != 0L) {
	        moveDown();
	      }
	    }
	    if ((actionEnabled) && (
	      (actionState & 0x100000L) != 0L)) {
	      update();
	    }
	    // The per-frame sets are cleared, so a press seen by keyPressed acts on at most one tick
	    // unless the key is still held.
	    releasedState = 0L;
	    actionState = 0L;
	    frameTime = 0L;
	  }
	  
	  public void keyPressed(int keyCode)
	  {
	    int action = 0;
	    // While paused, every key is ignored except the right soft key (-7), which resumes.
	    if (this.flagD)
	    {
	      if (keyCode == -7) {
	        this.flagD = false;
	      }
	      return;
	    }
	    if (keyCode == -6) {
	      if (dialogVisible[0]) {
	        handleCommand(2, this);
	      } else {
	        // With no dialog showing, the left soft key is treated as keyCode -5 and goes through
	        // getGameAction.
	        keyCode = -5;
	      }
	    } else if (keyCode == -7) {
	      switch (phase)
	      {
	      case 9: 
	      case 10: 
	        // In phases 9 and 10, the right soft key restores the saved phase and returns without
	        // setting any key bits.
	        phase = this.flagByteA;
	        return;
	      default: 
	        if (dialogVisible[1]) {
	          handleCommand(3, this);
	        }
	        break;
	      }
	    }
	    switch (keyCode)
	    {
	    // Keys '2', '8', '4', '6' and '5' set their own low bit in keyState, plus the shared
	    // action bit.
	    case 50: 
	      keyState |= 4L;
	      frameTime = (actionState |= 0x20000L);
	      break;
	    case 56: 
	      keyState |= 256L;
	      frameTime = (actionState |= 0x80000L);
	      break;
	    case 52: 
	      keyState |= 16L;
	      frameTime = (actionState |= 0x10000L);
	      break;
	    case 54: 
	      keyState |= 64L;
	      frameTime = (actionState |= 0x40000L);
	      break;
	    case 53: 
	      keyState |= 32L;
	      frameTime = (actionState |= 0x100000L);
	      break;
	    default: 
	      try
	      {
	        // getGameAction may throw for codes with no mapping; action then stays 0 and nothing
	        // is set.
	        action = getGameAction(keyCode);
	      }
	      catch (Exception e) {}
	      switch (action)
	      {
	      case 8: 
	        keyState |= 0x100000L;
	        frameTime = (actionState |= 0x100000L);
	        break;
	      case 6: 
	        keyState |= 0x80000L;
	        frameTime = (actionState |= 0x80000L);
	        break;
	      case 2: 
	        keyState |= 0x10000L;
	        frameTime = (actionState |= 0x10000L);
	        break;
	      case 5: 
	        keyState |= 0x40000L;
	        frameTime = (actionState |= 0x40000L);
	        break;
	      case 1: 
	        keyState |= 0x20000L;
	        frameTime = (actionState |= 0x20000L);
	        break;
	      }
	      break;
	    }
	  }
	  
	  public void keyReleased(int keyCode)
	  {
	    int action = 0;
	    // While paused, releases are dropped, so keyState keeps whatever was held when the pause
	    // began.
	    if (this.flagD) {
	      return;
	    }
	    if (keyCode == -6) {
	      keyCode = -5;
	    }
	    switch (keyCode)
	    {
	    case 50: 
	      keyState &= ~4L;
	      frameTime = (releasedState |= 0x20000L);
	      break;
	    case 56: 
	      keyState &= ~0x100L;
	      frameTime = (releasedState |= 0x80000L);
	      break;
	    case 52: 
	      keyState &= ~0x10L;
	      frameTime = (releasedState |= 0x10000L);
	      break;
	    case 54: 
	      keyState &= ~0x40L;
	      frameTime = (releasedState |= 0x40000L);
	      break;
	    case 53: 
	      keyState &= ~0x20L;
	      frameTime = (releasedState |= 0x100000L);
	      break;
	    default: 
	      try
	      {
	        action = getGameAction(keyCode);
	      }
	      catch (Exception e) {}
	      switch (action)
	      {
	      case 8: 
	        keyState &= ~0x100000L;
	        frameTime = (releasedState |= 0x100000L);
	        break;
	      case 6: 
	        keyState &= ~0x80000L;
	        frameTime = (releasedState |= 0x80000L);
	        break;
	      case 2: 
	        keyState &= ~0x10000L;
	        frameTime = (releasedState |= 0x10000L);
	        break;
	      case 5: 
	        keyState &= ~0x40000L;
	        frameTime = (releasedState |= 0x40000L);
	        break;
	      case 1: 
	        keyState &= ~0x20000L;
	        frameTime = (releasedState |= 0x20000L);
	        break;
	      }
	      break;
	    }
	  }
	  
	  public void handleCommand(int type, Displayable displayable)
	  {
	    if (type == 1)
	    {
	      try
	      {
	        ((MIDlet)this.midlet).notifyDestroyed();
	      }
	      catch (Exception e) {}
	      this.exitRequested = true;
	    }
	    else if (type == 2)
	    {
	      phase = 11;
	      detailMode = 0;
	      dialogVisible[0] = false;
	      dialogVisible[1] = true;
	    }
	    else if (type == 3)
	    {
	      // Back steps out of one level per call, in this order: the menu index, then battleCount,
	      // then battleState, and finally phase 6 goes to phase 11.
	      if (curIndex > 0)
	      {
	        curIndex -= 1;
	        menuItemCount = menuTexts[actionCode[curIndex]].length;
	        // When firstVisit[0] is false and the top menu is code 1, that menu shows one item
	        // fewer.
	        if ((!firstVisit[0]) && (actionCode[0] == 1)) {
	          menuItemCount -= 1;
	        }
	      }
	      else if (battleCount > 0)
	      {
	        battleCount -= 1;
	      }
	      else if (battleState > 0)
	      {
	        battleState -= 1;
	        if ((battleState == 0) && (phase != 6) && (phase != 11)) {
	          dialogVisible[1] = false;
	        }
	      }
	      else if (phase == 6)
	      {
	        phase = 11;
	      }
	    }
	  }
	  
	  public void start()
	  {
	    if (this.gameThread == null)
	    {
	      this.display.setCurrent(this);
	      this.gameThread = new Thread(this);
	      this.gameThread.start();
	    }
	  }
	  
	  public void onDestroy() {}
	  
	  protected void hideNotify()
	  {
	    // 400 is Player.STARTED; only a running player is stopped. The pause flag is set in every
	    // case.
	    if ((this.flagVisible) && (musicPlayer != null) && 
	      (musicPlayer.getState() == 400)) {
	      try
	      {
	        musicPlayer.stop();
	      }
	      catch (MediaException e) {}
	    }
	    this.flagD = true;
	  }
	  
	  private final void test()
	  {
	    try
	    {
	      musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/0.mid"), "audio/midi");
	      
	      // -1 loops the MIDI indefinitely.
	      musicPlayer.setLoopCount(-1);
	    }
	    catch (MediaException e) {}
	    catch (IOException e) {}
	    // If player creation throws, musicPlayer stays null and playMusic does nothing.
	    System.out.println("load sound success!!");
	  }
	  
	  private final void playMusic()
	  {
	    try
	    {
	      if (musicPlayer != null) {
	        if (this.flagVisible)
	        {
	          // realize() comes before start() whenever the player is not already running, so the
	          // music resumes after a pause.
	          if (musicPlayer.getState() != 400)
	          {
	            musicPlayer.realize();
	            musicPlayer.start();
	          }
	        }
	        else if (musicPlayer.getState() == 400)
	        {
	          // Rewinds to 0 before stopping, so the track later restarts from the beginning.
	          musicPlayer.setMediaTime(0L);
	          musicPlayer.stop();
	        }
	      }
	    }
	    catch (Exception e) {}
	  }
}
