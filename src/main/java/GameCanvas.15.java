/*
 * A full-screen Canvas that draws menu buttons, hit-tests touch input against rectangles it lays
 * out itself, and saves state when hidden. drawButton maps a button id and its selected state to
 * one or two entries of commandSets and passes them to runCommand, or draws a frame from
 * spriteFonts. layoutElement fills elementBounds, and isTouched, isClicked and trackHold test
 * against those bounds. The pointer callbacks store the rotated pointer position and an action
 * code in static fields that the hit tests read later. All of this state is static and shared by
 * every instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends Canvas
  implements GameListener, Runnable
{
  private static GameCanvas instance;
  /**
   * Slot 0 value read in hideNotify, or -1 when the slot can't be saved or reading it throws.
   */
  private static int savedSlot;
  private static boolean paused;
  private static boolean stateFlag;
  private static int[][] gridData;
  /**
   * Drawn as a number followed by "%" beside button 1 only.
   */
  private static int progressPercent;
  private static short[] menuCommands;
  private static short[] panelCommands;
  private static short[] overlayCommands;
  private static short[] footerCommands;
  private static short[][] commandTable;
  private static int[] settings;
  private static int screenState;
  private static int[] valueTable;
  private static byte[] byteTable;
  private static int tickCount;
  private static final int[] constantTable;
  private static long lastTime;
  /**
   * Chooses the value written into entry 8 of button 40's extra commands: 2075 when zero, 2074
   * otherwise.
   */
  private static int optionState;
  private static String titleText;
  private static String messageText;
  public static boolean active;
  /**
   * When false, buttons 38 and 39 always use their unselected command sets and write 17 instead of
   * 16 into entry 7.
   */
  private static boolean featureEnabled;
  private static Entity[] entities;
  public static SpriteFont[] spriteFonts;
  /**
   * When nonzero, buttons 30 and 31 trade positions in both drawButton and layoutElement.
   */
  public static byte layoutMode;
  /**
   * Indexed as [group][entry]; layoutElement reads entries 2 and 3 of an entry as its x and y.
   */
  private static short[][][] commandSets;
  /**
   * Shared scratch list: after loadCommand, drawButton uses it as the command list, so only one
   * button's data can be held in it at a time.
   */
  private static short[] commandBuffer;
  /**
   * -1 or an element id; for buttons 30 to 34 it picks a third, distinct look for buttons that are
   * neither pressed nor the selected item.
   */
  private static int selectedItem;
  /**
   * 1 pressed, 2 released, 3 dragged; isTouched and isClicked also test 0 and 4, which no callback
   * here sets.
   */
  private static int pointerAction;
  private static int pointerX;
  private static int pointerY;
  private static boolean holdActive;
  /**
   * Element whose hold trackHold is timing, or -1 once the hold has fired.
   */
  private static int heldElement;
  /**
   * Counts calls to trackHold for the held element, and is reset to zero when the hold fires.
   */
  private static int holdTicks;
  /**
   * Set on every release and never cleared here.
   */
  public static boolean touchReleased;
  // Per element: x, y, width, height, visible flag
  private static int[][] elementBounds;
  public static Graphics graphics = null;
  /**
   * Makes hideNotify call flushSlots at most once while the flag stays true.
   */
  static boolean slotsFlushed;
  /**
   * initRandom runs only while this is negative and sets it to 0, so later calls return at once.
   */
  private static int initState;
  /**
   * layoutElement hard-codes the same 400 by 240 space, for example element 73 covers 0,0 to
   * 400,240.
   */
  private static int screenWidth = 400;
  private static int screenHeight = 240;
  private static Display display;
  private static byte[] primaryBuffer;
  private static byte[] secondaryBuffer;
  /**
   * Length used for both primaryBuffer and secondaryBuffer in initRandom.
   */
  private static int bufferSize = 24;
  private static Random random;
  
  /**
   * Two ways to draw. Most ids set commands and sometimes extraCommands and run them in that
   * order. Ids 36 and 61 to 72 set a font and frame instead. An id that no case matches draws
   * nothing.
   */
  private static void drawButton(int buttonId, boolean selected)
  {
    short[] commands = null;
    short[] extraCommands = null;
    int runCommands = 0;
    int fontIndex = -1;
    int frame = -1;
    int showPercent = 0;
    int labelIndex = -1;
    int labelStyle = -1;
    switch (buttonId)
    {
    case 0: 
      if (selected)
      {
        commands = commandSets[11][10];
        extraCommands = commandSets[11][12];
      }
      else
      {
        commands = commandSets[11][11];
        extraCommands = commandSets[11][13];
      }
      runCommands = 1;
      break;
    case 1: 
      if (selected)
      {
        commands = commandSets[11][14];
        extraCommands = commandSets[11][16];
      }
      else
      {
        commands = commandSets[11][15];
        extraCommands = commandSets[11][17];
      }
      runCommands = 1;
      showPercent = 1;
      break;
    case 2: 
      if (selected) {
        commands = commandSets[11][30];
      } else {
        commands = commandSets[11][31];
      }
      runCommands = 1;
      break;
    case 3: 
      if (selected) {
        commands = commandSets[11][28];
      } else {
        commands = commandSets[11][29];
      }
      runCommands = 1;
      break;
    case 4: 
      if (selected) {
        commands = commandSets[11][26];
      } else {
        commands = commandSets[11][27];
      }
      runCommands = 1;
      break;
    case 5: 
      if (selected)
      {
        commands = commandSets[11][18];
        extraCommands = commandSets[11][20];
      }
      else
      {
        commands = commandSets[11][19];
        extraCommands = commandSets[11][21];
      }
      runCommands = 1;
      break;
    case 6: 
      if (selected)
      {
        commands = commandSets[11][22];
        extraCommands = commandSets[11][24];
      }
      else
      {
        commands = commandSets[11][23];
        extraCommands = commandSets[11][25];
      }
      runCommands = 1;
      break;
    case 7: 
      if (selected) {
        commands = commandSets[11][32];
      } else {
        commands = commandSets[11][33];
      }
      runCommands = 1;
      break;
    case 8: 
      if (selected)
      {
        commands = commandSets[13][13];
        extraCommands = commandSets[13][15];
      }
      else
      {
        commands = commandSets[13][14];
        extraCommands = commandSets[13][16];
      }
      runCommands = 1;
      break;
    case 9: 
      if (selected)
      {
        commands = commandSets[13][17];
        extraCommands = commandSets[13][19];
      }
      else
      {
        commands = commandSets[13][18];
        extraCommands = commandSets[13][20];
      }
      runCommands = 1;
      break;
    case 10: 
      if (selected)
      {
        commands = commandSets[13][21];
        extraCommands = commandSets[13][22];
      }
      else
      {
        commands = commandSets[13][24];
        extraCommands = commandSets[13][23];
      }
      runCommands = 1;
      break;
    case 11: 
      if (selected)
      {
        commands = commandSets[13][25];
        extraCommands = commandSets[13][28];
      }
      else
      {
        commands = commandSets[13][26];
        extraCommands = commandSets[13][27];
      }
      runCommands = 1;
      break;
    case 12: 
      if (selected)
      {
        commands = commandSets[13][29];
        extraCommands = commandSets[13][31];
      }
      else
      {
        commands = commandSets[13][30];
        extraCommands = commandSets[13][32];
      }
      runCommands = 1;
      break;
    case 48: 
      if (selected)
      {
        commands = commandSets[19][5];
        extraCommands = commandSets[19][7];
      }
      else
      {
        commands = commandSets[19][6];
        extraCommands = commandSets[19][8];
      }
      runCommands = 1;
      break;
    case 49: 
      if (selected)
      {
        commands = commandSets[19][9];
        extraCommands = commandSets[19][12];
      }
      else
      {
        commands = commandSets[19][10];
        extraCommands = commandSets[19][11];
      }
      runCommands = 1;
      break;
    case 50: 
      if (selected)
      {
        commands = commandSets[19][13];
        extraCommands = commandSets[19][16];
      }
      else
      {
        commands = commandSets[19][14];
        extraCommands = commandSets[19][15];
      }
      runCommands = 1;
      break;
    case 51: 
      if (selected)
      {
        commands = commandSets[19][17];
        extraCommands = commandSets[19][19];
      }
      else
      {
        commands = commandSets[19][18];
        extraCommands = commandSets[19][20];
      }
      runCommands = 1;
      break;
    case 57: 
      if (selected) {
        commands = commandSets[20][52];
      } else {
        commands = commandSets[20][51];
      }
      runCommands = 1;
      break;
    case 58: 
      if (selected) {
        commands = commandSets[20][54];
      } else {
        commands = commandSets[20][53];
      }
      runCommands = 1;
      break;
    case 52: 
      if (selected)
      {
        commands = commandSets[4][2];
        extraCommands = commandSets[4][4];
      }
      else
      {
        commands = commandSets[4][3];
        extraCommands = commandSets[4][5];
      }
      runCommands = 1;
      break;
    case 53: 
      if (selected)
      {
        commands = commandSets[4][6];
        extraCommands = commandSets[4][9];
      }
      else
      {
        commands = commandSets[4][7];
        extraCommands = commandSets[4][8];
      }
      runCommands = 1;
      break;
    case 54: 
      if (selected)
      {
        commands = commandSets[4][10];
        extraCommands = commandSets[4][13];
      }
      else
      {
        commands = commandSets[4][11];
        extraCommands = commandSets[4][12];
      }
      runCommands = 1;
      break;
    case 59: 
      if (selected) {
        commands = commandSets[14][48];
      } else {
        commands = commandSets[14][47];
      }
      runCommands = 1;
      break;
    case 60: 
      if (selected) {
        commands = commandSets[14][50];
      } else {
        commands = commandSets[14][49];
      }
      runCommands = 1;
      break;
    case 55: 
      if (selected)
      {
        commands = commandSets[3][5];
        extraCommands = commandSets[3][11];
      }
      else
      {
        commands = commandSets[3][4];
        extraCommands = commandSets[3][10];
      }
      runCommands = 1;
      break;
    case 56: 
      if (selected)
      {
        commands = commandSets[3][7];
        extraCommands = commandSets[3][9];
      }
      else
      {
        commands = commandSets[3][6];
        extraCommands = commandSets[3][8];
      }
      runCommands = 1;
      break;
    case 13: 
      if (selected)
      {
        commands = commandSets[16][13];
        extraCommands = commandSets[16][15];
      }
      else
      {
        commands = commandSets[16][12];
        extraCommands = commandSets[16][14];
      }
      runCommands = 1;
      break;
    case 14: 
      if (selected)
      {
        commands = commandSets[16][17];
        extraCommands = commandSets[16][18];
      }
      else
      {
        commands = commandSets[16][16];
        extraCommands = commandSets[16][19];
      }
      runCommands = 1;
      break;
    case 30: 
      if (selected)
      {
        // With layoutMode nonzero, the scratch copy keeps set 29's other data but takes x and y
        // from set 32, matching the positionSource swap in layoutElement.
        loadCommand(5, 29);
        if (layoutMode != 0)
        {
          commandBuffer[2] = commandSets[5][32][2];
          commandBuffer[3] = commandSets[5][32][3];
        }
        commands = commandBuffer;
      }
      else if ((selectedItem == -1) || (selectedItem == buttonId))
      {
        loadCommand(5, 30);
        if (layoutMode != 0)
        {
          commandBuffer[2] = commandSets[5][34][2];
          commandBuffer[3] = commandSets[5][34][3];
        }
        commands = commandBuffer;
      }
      else
      {
        loadCommand(5, 31);
        if (layoutMode != 0)
        {
          commandBuffer[2] = commandSets[5][33][2];
          commandBuffer[3] = commandSets[5][33][3];
        }
        commands = commandBuffer;
      }
      runCommands = 1;
      break;
    case 31: 
      if (selected)
      {
        loadCommand(5, 32);
        if (layoutMode != 0)
        {
          commandBuffer[2] = commandSets[5][29][2];
          commandBuffer[3] = commandSets[5][29][3];
        }
        commands = commandBuffer;
      }
      else if ((selectedItem == -1) || (selectedItem == buttonId))
      {
        loadCommand(5, 33);
        if (layoutMode != 0)
        {
          commandBuffer[2] = commandSets[5][31][2];
          commandBuffer[3] = commandSets[5][31][3];
        }
        commands = commandBuffer;
      }
      else
      {
        loadCommand(5, 34);
        if (layoutMode != 0)
        {
          commandBuffer[2] = commandSets[5][30][2];
          commandBuffer[3] = commandSets[5][30][3];
        }
        commands = commandBuffer;
      }
      runCommands = 1;
      break;
    case 32: 
      if (selected)
      {
        commands = commandSets[5][41];
      }
      else if ((selectedItem == -1) || (selectedItem == buttonId))
      {
        commands = commandSets[5][42];
      }
      else
      {
        commands = commandSets[5][43];
      }
      runCommands = 1;
      break;
    case 33: 
      if (selected)
      {
        commands = commandSets[5][38];
      }
      else if ((selectedItem == -1) || (selectedItem == buttonId))
      {
        commands = commandSets[5][39];
      }
      else
      {
        commands = commandSets[5][40];
      }
      runCommands = 1;
      break;
    case 34: 
      if (selected)
      {
        commands = commandSets[5][35];
      }
      else if ((selectedItem == -1) || (selectedItem == buttonId))
      {
        commands = commandSets[5][36];
      }
      else
      {
        commands = commandSets[5][37];
      }
      runCommands = 1;
      break;
    case 36: 
      fontIndex = 87;
      frame = 11;
      break;
    case 37: 
      if (selected)
      {
        commands = commandSets[2][12];
        extraCommands = commandSets[2][14];
      }
      else
      {
        commands = commandSets[2][13];
        extraCommands = commandSets[2][15];
      }
      runCommands = 1;
      break;
    case 38: 
      if (featureEnabled)
      {
        if (selected)
        {
          commands = commandSets[2][16];
          extraCommands = commandSets[2][18];
        }
        else
        {
          commands = commandSets[2][17];
          extraCommands = commandSets[2][19];
          // Writes into the shared array in commandSets, so the value stays until this case runs
          // again.
          extraCommands[7] = 16;
        }
      }
      else
      {
        commands = commandSets[2][17];
        extraCommands = commandSets[2][19];
        extraCommands[7] = 17;
      }
      runCommands = 1;
      break;
    case 39: 
      if (featureEnabled)
      {
        if (selected)
        {
          commands = commandSets[2][20];
          extraCommands = commandSets[2][22];
        }
        else
        {
          commands = commandSets[2][21];
          extraCommands = commandSets[2][23];
          extraCommands[7] = 16;
        }
      }
      else
      {
        commands = commandSets[2][21];
        extraCommands = commandSets[2][23];
        extraCommands[7] = 17;
      }
      runCommands = 1;
      break;
    case 40: 
      if (selected)
      {
        commands = commandSets[2][24];
        extraCommands = commandSets[2][26];
      }
      else
      {
        commands = commandSets[2][25];
        extraCommands = commandSets[2][27];
      }
      runCommands = 1;
      // Runs for both selected and unselected, so the value always follows optionState whatever
      // the look.
      extraCommands[8] = ((short)(optionState == 0 ? 2075 : 2074));
      break;
    case 41: 
      if (selected)
      {
        commands = commandSets[2][28];
        extraCommands = commandSets[2][30];
      }
      else
      {
        commands = commandSets[2][29];
        extraCommands = commandSets[2][31];
      }
      runCommands = 1;
      break;
    case 42: 
      if (selected) {
        commands = commandSets[2][32];
      } else {
        commands = commandSets[2][33];
      }
      runCommands = 1;
      break;
    case 43: 
      if (selected) {
        commands = commandSets[2][34];
      } else {
        commands = commandSets[2][35];
      }
      runCommands = 1;
      break;
    case 44: 
      if (selected) {
        commands = commandSets[2][36];
      } else {
        commands = commandSets[2][37];
      }
      runCommands = 1;
      break;
    case 61: 
      fontIndex = 87;
      frame = 9;
      break;
    case 62: 
      fontIndex = 87;
      frame = 29;
      break;
    case 63: 
      fontIndex = 87;
      frame = 27;
      break;
    case 64: 
      fontIndex = 87;
      frame = 25;
      break;
    case 65: 
      fontIndex = 87;
      frame = 35;
      break;
    case 66: 
      fontIndex = 87;
      frame = 33;
      break;
    case 67: 
      fontIndex = 87;
      frame = 9;
      break;
    case 68: 
      fontIndex = 87;
      frame = 5;
      break;
    case 69: 
      fontIndex = 87;
      frame = 3;
      labelIndex = 6;
      if (selected == true) {
        labelStyle = 19;
      } else {
        labelStyle = 16;
      }
      break;
    case 70: 
      fontIndex = 87;
      frame = 3;
      labelIndex = 8;
      if (selected == true) {
        labelStyle = 19;
      } else {
        labelStyle = 16;
      }
      break;
    case 71: 
      fontIndex = 87;
      frame = 3;
      labelIndex = 9;
      if (selected == true) {
        labelStyle = 19;
      } else {
        labelStyle = 16;
      }
      break;
    case 72: 
      fontIndex = 87;
      frame = 3;
      labelIndex = 5;
      if (selected == true) {
        labelStyle = 19;
      } else {
        labelStyle = 16;
      }
      break;
    default: 
      break;
    }
    // Ids that set runCommands ignore fontIndex and frame, and the sprite path draws nothing when
    // spriteFonts or the chosen font is null.
    if (runCommands != 0)
    {
      if (commands != null) {
        runCommand(commands);
      }
      if (extraCommands != null) {
        runCommand(extraCommands);
      }
    }
    else if ((frame > -1) && (fontIndex > -1) && (spriteFonts != null) && (spriteFonts[fontIndex] != null))
    {
      // The unselected frame directly precedes the selected one
      if (!selected) {
        frame--;
      }
      // Button 36 is drawn 15 pixels right of its layout x; for example, a selected 36 draws frame
      // 11 and an unselected 36 draws frame 10.
      if (buttonId == 36) {
        spriteFonts[fontIndex].drawFrame(graphics, frame, 0, elementBounds[buttonId][0] + 15, elementBounds[buttonId][1], 0);
      } else {
        spriteFonts[fontIndex].drawFrame(graphics, frame, 0, elementBounds[buttonId][0], elementBounds[buttonId][1], 0);
      }
      // Only ids 69 to 72 set a label, using style 19 when selected and 16 otherwise, over the
      // same rectangle used for touch.
      if ((labelIndex > -1) && (labelStyle > -1)) {
        drawStyledText(labelStyle, labelIndex, elementBounds[buttonId][0], elementBounds[buttonId][1], elementBounds[buttonId][2], elementBounds[buttonId][3], 3, 0);
      }
    }
    // Only button 1 sets this; for example, progressPercent 75 is drawn as "75%" with the command
    // data loaded from set 11, entry 34.
    if (showPercent != 0)
    {
      loadCommand(11, 34);
      drawStringCommand(new StringBuffer().append(progressPercent).append("%").toString(), commandBuffer);
    }
  }
  
  // Maps the pointer position into the rotated screen space
  private static void rotatePointer()
  {
    int oldY = pointerY;
    pointerY = (screenHeight - pointerX);
    pointerX = oldY;
  }
  
  protected final void pointerReleased(int x, int y)
  {
    touchReleased = true;
    pointerX = x;
    pointerY = y;
    // DeviceInfo gets the raw coordinates, because rotation happens after this call.
    DeviceInfo.onPointerReleased(pointerX, pointerY);
    rotatePointer();
    int action = 2;
    pointerAction = action;
  }
  
  protected final void pointerPressed(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    DeviceInfo.onPointerPressed(pointerX, pointerY);
    rotatePointer();
    int action = 1;
    pointerAction = action;
  }
  
  protected final void pointerDragged(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    DeviceInfo.onPointerDragged(pointerX, pointerY);
    rotatePointer();
    int action = 3;
    pointerAction = action;
  }
  
  /**
   * The rectangle test is strict, so edges don't count: an element at x 5 with width 44 accepts
   * pointer x from 6 to 48. A hit counts only when the last pointer action equals the action asked
   * for. Action codes outside 0 to 4 never match.
   */
  private static boolean isTouched(int action, int element)
  {
    if (!isVisible(element)) {
      return false;
    }
    int x = elementBounds[element][0];
    int y = elementBounds[element][1];
    int width = elementBounds[element][2];
    int height = elementBounds[element][3];
    boolean touched = false;
    if ((pointerX > x) && (pointerX < x + width) && (pointerY > y) && (pointerY < y + height)) {
      switch (action)
      {
      case 2: 
        touched = pointerAction == 2;
        break;
      case 3: 
        touched = pointerAction == 3;
        break;
      case 1: 
        touched = pointerAction == 1;
        break;
      case 4: 
        touched = pointerAction == 4;
        break;
      case 0: 
        touched = pointerAction == 0;
        break;
      default: 
        break;
      }
    }
    return touched;
  }
  
  /**
   * Passes origin 0,0, so only elements whose position layoutElement sets itself (30 to 36, 67 to
   * 73) get a fixed place; the others end up near the origin, offset by the anchor.
   */
  private static void layoutItem(int element, int anchor)
  {
    layoutElement(element, 0, 0, anchor);
  }
  
  private static void layoutElement(int element, int x, int y, int anchor)
  {
    // Bounds of a visible element are never recomputed; hideElement must clear the flag before a
    // new position or size takes effect.
    if (isVisible(element)) {
      return;
    }
    int width = 0;
    int height = 0;
    // Sizes come from the element id. Ids that no branch matches, such as 45 to 47, get a width
    // and height of 0 and so can never be hit.
    if ((MathUtil.inRange(element, 0, 7)) || (MathUtil.inRange(element, 37, 44)) || (element == 13) || (element == 14))
    {
      width = 195;
      height = 40;
      if ((element == 7) || (element == 2) || (element == 3) || (element == 4) || (element == 42) || (element == 43) || (element == 44))
      {
        width = 52;
        height = 52;
      }
      else if ((element == 37) || (element == 38) || (element == 39) || (element == 40) || (element == 41))
      {
        height = 30;
      }
    }
    else
    {
      if (MathUtil.inRange(element, 48, 56))
      {
        width = 195;
        if ((element == 55) || (element == 56)) {
          height = 40;
        } else {
          height = 30;
        }
      }
      else if (MathUtil.inRange(element, 57, 66))
      {
        width = 44;
        height = 44;
      }
      else if (MathUtil.inRange(element, 67, 72))
      {
        width = 44;
        height = 44;
        // Elements 67, 69 and 70 sit at the bottom-left point (5, 235), the rest of 68 to 72 at
        // the bottom-right point (395, 235). The anchor then pulls each one up and, when needed,
        // to the left.
        if ((element == 67) || (element == 69) || (element == 70))
        {
          x = 5;
          y = 235;
        }
        else
        {
          x = 395;
          y = 235;
        }
        if ((element == 69) || (element == 72) || (element == 70) || (element == 71)) {
          width = 195;
        }
      }
      else if (MathUtil.inRange(element, 8, 12))
      {
        width = 191;
        height = 40;
      }
      else if (MathUtil.inRange(element, 15, 24))
      {
        width = 60;
        height = 60;
      }
      else if (MathUtil.inRange(element, 25, 29))
      {
        width = 45;
        height = 45;
      }
      else if (MathUtil.inRange(element, 30, 35))
      {
        width = 60;
        height = 60;
        // Index of the command set whose position the element takes
        int positionSource = -1;
        switch (element)
        {
        case 30: 
          if (layoutMode != 0) {
            positionSource = 32;
          } else {
            positionSource = 29;
          }
          break;
        case 31: 
          if (layoutMode != 0) {
            positionSource = 29;
          } else {
            positionSource = 32;
          }
          break;
        case 32: 
          positionSource = 41;
          break;
        case 33: 
          positionSource = 38;
          break;
        case 34: 
          positionSource = 35;
          break;
        case 35: 
          x = 200;
          y = 62;
          width = 200;
          height = 125;
          break;
        default: 
          break;
        }
        if (positionSource != -1)
        {
          // Entries 2 and 3 of the command set become the touch position, so the hit rectangle
          // follows wherever the button is drawn.
          x = commandSets[5][positionSource][2];
          y = commandSets[5][positionSource][3];
        }
      }
      else if (element == 36)
      {
        x = 373;
        y = 27;
        width = 44;
        height = 44;
      }
      else if (element == 73)
      {
        x = 0;
        y = 0;
        width = 400;
        height = 240;
      }
    }
    // Anchor values follow the Graphics anchor flags
    if (anchor == 3)
    {
      x -= width / 2;
      y -= height / 2;
    }
    else if (anchor == 10)
    {
      x -= width;
      y -= height / 2;
    }
    else if (anchor == 24)
    {
      x -= width;
    }
    else if (anchor == 40)
    {
      x -= width;
      y -= height;
    }
    else if (anchor == 36)
    {
      y -= height;
    }
    // Also marks the element visible, which is what isTouched and isClicked require.
    setBounds(element, x, y, width, height);
  }
  
  private static void setBounds(int element, int x, int y, int width, int height)
  {
    elementBounds[element][0] = x;
    elementBounds[element][1] = y;
    elementBounds[element][2] = width;
    elementBounds[element][3] = height;
    elementBounds[element][4] = 1;
  }
  
  /**
   * Clears only the visible flag, so the old rectangle stays in place until layoutElement writes a
   * new one.
   */
  private static void hideElement(int element)
  {
    elementBounds[element][4] = 0;
  }
  
  private static boolean isVisible(int element)
  {
    return elementBounds[element][4] != 0;
  }
  
  public static boolean isClicked(int element)
  {
    // While a hold is being timed, no element counts as clicked.
    if (holdActive) {
      return false;
    }
    if (!isVisible(element)) {
      return false;
    }
    // Counts press, drag and action 4, but never release, so a click fires while the pointer is
    // down.
    boolean pointerDown = (pointerAction == 4) || (pointerAction == 1) || (pointerAction == 3);
    if (pointerDown) {
      return isTouched(pointerAction, element);
    }
    return false;
  }
  
  // Elements in the listed ranges fire at once; others fire after a short hold delay
  private static boolean trackHold(int element)
  {
    // Starts on a release inside the element. Listed ids return true at once; any other id starts
    // a hold instead. Later calls for the held element count ticks, and the call that finds
    // holdTicks above 2 ends the hold and returns true. Starting from 0, that is the fourth call
    // after the one that began the hold. Calls for other elements return false until then.
    if (!holdActive)
    {
      if ((isVisible(element)) && (isTouched(2, element)))
      {
        if (((element >= 73) && (element <= 91)) || ((element >= 25) && (element <= 29)) || ((element >= 30) && (element <= 35)) || ((element >= 45) && (element <= 47))) {
          return true;
        }
        holdActive = true;
        heldElement = element;
      }
    }
    else if (element == heldElement)
    {
      if (holdTicks > 2)
      {
        holdTicks = 0;
        holdActive = false;
        heldElement = -1;
        return true;
      }
      holdTicks += 1;
    }
    return false;
  }
  
  /**
   * Uses the integer helpers arcAngle, cosine and sine. It divides by whichever of cos or sin is
   * larger in magnitude, the denominator least likely to be near zero. The numerator is shifted
   * left by 8 first, so the result keeps 8 fractional bits.
   */
  public static int computeRatio(int x, int y)
  {
    int angle = arcAngle(x, y);
    int cos = cosine(angle);
    int sin = sine(angle);
    return Math.abs(cos) >= Math.abs(sin) ? (y << 8) / cos : (x << 8) / sin;
  }
  
  protected final void initRandom()
  {
    if (initState >= 0) {
      return;
    }
    // Resets the screen size and reallocates both buffers every time the guard lets it through,
    // discarding any earlier buffer contents.
    screenWidth = 400;
    screenHeight = 240;
    primaryBuffer = new byte[bufferSize];
    secondaryBuffer = new byte[bufferSize];
    long now = System.currentTimeMillis();
    // An existing Random is reseeded rather than replaced, so every holder of the reference sees
    // the new sequence.
    if (random == null) {
      random = new Random(now);
    } else {
      random.setSeed(now);
    }
    initState = 0;
    // Display.callSerially queues this object's run method on the event thread, so nothing is
    // scheduled if display is still null.
    if (display != null) {
      display.callSerially(this);
    }
  }
  
  /**
   * MIDP calls this when the canvas leaves the screen. It marks the game paused, captures slot 0
   * and releases the slot storage. Any failure while reading leaves savedSlot at -1 rather than
   * throwing out of the callback.
   */
  public final void hideNotify()
  {
    paused = true;
    savedSlot = -1;
    try
    {
      if (SlotManager.canSaveSlot(0)) {
        savedSlot = SlotManager.readSlot(0);
      }
    }
    catch (Exception exception)
    {
      savedSlot = -1;
    }
    // flushSlots runs only on the first hide while slotsFlushed is false, but releaseSlots runs on
    // every hide.
    if (!slotsFlushed)
    {
      slotsFlushed = true;
      SlotManager.flushSlots();
    }
    SlotManager.releaseSlots();
  }
}
