/*
 * Loads and animates one sprite-sheet object and its combat state. loadFrames reads the image and,
 * for each action and frame, a nine-value box record and a list of eight-value image parts. Each
 * tick, updateFrame moves the object through updateMotion and advances frames, while updatePhysics
 * drives objects armed by setParams according to ownerRole. changeAction switches actions and
 * refuses while a locking action has not yet looped.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteAnimation
{
  public Image image;
  public int   resourceIndex;
  /**
   * Indexed [action][frame][part][value]: 0 is a flip flag, 1 to 4 are clip extents left, top,
   * right and bottom around the anchor, 5 is the sheet x offset, 6 its mirrored form and 7 the
   * sheet y offset.
   */
  public short frames[][][][];
  /**
   * Indexed [action][frame][value]: 0 is the frame duration, 1 to 4 are hitbox extents left, top,
   * right and bottom, and 5 to 8 are attack-box extents in the same order.
   */
  public short boxes[][][];
  public int   attackStage;
  public int   category;
  private int  action;
  private int  actionKind;
  public boolean   hitLanded;
  private int  frame;
  int          frameTick;
  private int  loopCount;
  public int   x;
  public int   y;
  public int   yOffset;
  /**
   * Velocities are in hundredths of a pixel per tick.
   */
  private int  velocityY;
  private int  velocityX;
  public int   health;
  public int   counter;
  public int   meterTimer;
  public int   fightScore;
  public int   timeBonus;
  public int   healthBonus;
  public int   score;
  public int   roundWins;
  private int  direction;
  public int   facing;
  public int   ownerRole;
  public short timer;
  public short hitActive;
  public short repeats;
  public int   jumpX;
  public int   jumpY;
  private int  animIndex;
  int          tempFlag;
  /**
   * Step sizes for resourceIndex 3's action 20, indexed by animIndex; an index past the end moves
   * nothing.
   */
  private final short speedTable[] = {
    8, 7, 5, 9, 6, 4, 3
  };

  SpriteAnimation()
  {
    action = 0;
    frame = 0;
    frameTick = 0;
    x = 0;
    y = 0;
    yOffset = 0;
    velocityY = 0;
    velocityX = 0;
    score = 0;
    roundWins = 0;
    direction = 0;
    attackStage = 0;
    category = 0;
    actionKind = 0;
    hitLanded = false;
    loopCount = 0;
    facing = 1;
    ownerRole = -1;
    timer = 0;
    hitActive = 0;
    repeats = 0;
    animIndex = 0;
    tempFlag = 0;
  }

  /**
   * A little-endian 16-bit length comes first, so bytes 0x10, 0x02 give 528, and that many bytes
   * of image data follow.
   */
  public void loadImage(InputStream in)
    throws IOException
  {
    byte data[] = new byte[in.read() + (in.read() << 8)];
    new DataInputStream(in).readFully(data);
    image = Image.createImage(data, 0, data.length);
    System.gc();
  }

  /**
   * After two leading bytes comes a table of little-endian 16-bit offsets, each counted from just
   * past its own entry: for index 1 the stream skips to byte 4, reads bytes 4 and 5, then skips
   * onward from byte 6. IOExceptions are printed, not rethrown.
   */
  public void loadFromResource(String path, int index)
  {
    resourceIndex = index;
    InputStream inputstream = getClass().getResourceAsStream(path);
    try {
      inputstream.skip(2 + index * 2);
      inputstream.skip(inputstream.read() + (inputstream.read() << 8));
      loadFrames(inputstream);
    } catch(IOException exception) {
      exception.printStackTrace();
    } finally {
      try {
        inputstream.close();
      } catch(IOException exception) { }
    }
  }

  /**
   * Action, frame and part counts are single unsigned bytes, so each is at most 255; the image is
   * read first because value 6 of every part needs its width.
   */
  public void loadFrames(InputStream in)
    throws IOException
  {
    loadImage(in);
    System.gc();
    int actionCount = in.read();
    frames = new short[actionCount][][][];
    boxes = new short[actionCount][][];
    for(int a = 0; a < actionCount; a++) {
      int frameCount = in.read();
      boxes[a] = new short[frameCount][9];
      frames[a] = new short[frameCount][][];
      System.gc();
      for(int f = 0; f < frameCount; f++) {
        for(int v = 0; v < 9; v++) {
          // The byte cast sign-extends, so a stored 0xFF is read as -1.
          boxes[a][f][v] = (short)(byte)in.read();
        }
        frames[a][f] = new short[in.read()][8];
        for(int p = 0; p < frames[a][f].length; p++) {
          frames[a][f][p][0] = (short)(byte)in.read();
          frames[a][f][p][1] = (short)(byte)in.read();
          frames[a][f][p][2] = (short)(byte)in.read();
          frames[a][f][p][3] = (short)(byte)in.read();
          frames[a][f][p][4] = (short)(byte)in.read();
          frames[a][f][p][5] = (short)(in.read() + (in.read() << 8));
          // FLIP_HORIZONTAL mirrors the whole sheet, so in a 120-wide image a region at offset 30
          // starts at 90 once flipped.
          frames[a][f][p][6] = (short)(image.getWidth() - frames[a][f][p][5]);
          frames[a][f][p][7] = (short)(in.read() + (in.read() << 8));
        }

      }

    }

  }

  public void reset()
  {
    fightScore = 0;
    health = 100;
    roundWins = 0;
    counter = 0;
    velocityX = 0;
    velocityY = 0;
    category = 0;
    action = 0;
    frame = 0;
    frameTick = 0;
    loopCount = 0;
  }

  /**
   * The speed is forced negative so the jump starts upward; setJump(1, 8) gives velocityX 100 and
   * velocityY -800, which only updateMotion's airborne branches apply.
   */
  public void setJump(int direction, int speed)
  {
    this.direction = direction;
    if(speed > 0) {
      speed = -speed;
    }
    velocityX = direction * 100;
    velocityY = speed * 100;
  }

  public int getAction()
  {
    return action;
  }

  /**
   * A new action restarts at frame 0 with loopCount cleared, which re-locks locking actions;
   * repeating the current action changes nothing.
   */
  public void setAction(int action)
  {
    if(this.action != action) {
      this.action = action;
      loopCount = 0;
      frame = 0;
      frameTick = 0;
    }
  }

  public int getFrame()
  {
    return frame;
  }

  public void setFrame(int frame)
  {
    this.frame = frame;
    frameTick = 0;
  }

  /**
   * A non-null sheet is drawn instead of image with the same offsets, so it must share image's
   * layout.
   */
  public void drawFrameWith(Graphics graphics, DirectGraphics directgraphics, int x, int y, Image sheet)
  {
    try
    {
      if(action < 0 || action >= frames.length) {
        throw new ArrayIndexOutOfBoundsException("\u89d2\u8272\u52a8\u4f5c\u7d22\u5f15\u8d85\u51fa\u8303\u56f4\uff01");
      }
      if(frame < 0 || frame >= frames[action].length) {
        throw new ArrayIndexOutOfBoundsException("\u52a8\u4f5c\u5e27\u7d22\u5f15\u8d85\u51fa\u8303\u56f4\uff01");
      }
    } catch(Exception exception) {
      exception.printStackTrace();
    }
    short parts[][] = frames[action][frame];

    // Each part is clipped to its extents around (x, y), with left and right swapped when facing
    // is not 1, and the sheet is offset so the part's region lands inside the clip. With facing 1
    // and part {0, 10, 20, 12, 0, 30, 90, 40} at (64, 100), the clip spans x 54 to 76 and y 80 to
    // 100, and the sheet is drawn unflipped at (34, 60).
    for(int p = 0; p < parts.length; p++) {
      int clipLeft = x - (facing == 1 ? parts[p][1] : parts[p][3]);
      int clipRight = x + (facing == 1 ? parts[p][3] : parts[p][1]);
      int clipTop = y - parts[p][2];
      int clipBottom = y + parts[p][4];
      int imageY = y - parts[p][7];
      // A facing other than 1 and a nonzero flip flag each invert the flip, so both together draw
      // unflipped.
      int imageX = x - (facing == 1 ? parts[p][0] == 0 ? parts[p][5] : parts[p][6] : parts[p][0] == 0 ? parts[p][6] : parts[p][5]);
      int manipulation = facing == 1 ? parts[p][0] == 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL : parts[p][0] == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;
      graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
      if(sheet == null) {
        directgraphics.drawImage(image, imageX, imageY, 0, manipulation);
      } else {
        directgraphics.drawImage(sheet, imageX, imageY, 0, manipulation);
      }
    }

    graphics.setClip(0, 0, 128, 128);
  }

  public void drawFrame(Graphics graphics, DirectGraphics directgraphics, int x, int y)
  {
    try
    {
      if(action < 0 || action >= frames.length) {
        throw new ArrayIndexOutOfBoundsException("\u89d2\u8272\u52a8\u4f5c\u7d22\u5f15\u8d85\u51fa\u8303\u56f4\uff01");
      }
      if(frame < 0 || frame >= frames[action].length) {
        throw new ArrayIndexOutOfBoundsException("\u52a8\u4f5c\u5e27\u7d22\u5f15\u8d85\u51fa\u8303\u56f4\uff01");
      }
    } catch(Exception exception) {
      exception.printStackTrace();
    }
    short parts[][] = frames[action][frame];

    for(int p = 0; p < parts.length; p++) {
      int clipLeft = x - (facing == 1 ? parts[p][1] : parts[p][3]);
      int clipRight = x + (facing == 1 ? parts[p][3] : parts[p][1]);
      int clipTop = y - parts[p][2];
      int clipBottom = y + parts[p][4];
      int imageY = y - parts[p][7];
      int imageX = x - (facing == 1 ? parts[p][0] == 0 ? parts[p][5] : parts[p][6] : parts[p][0] == 0 ? parts[p][6] : parts[p][5]);
      int manipulation = facing == 1 ? parts[p][0] == 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL : parts[p][0] == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;
      graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
      directgraphics.drawImage(image, imageX, imageY, 0, manipulation);
    }

    graphics.setClip(0, 0, 128, 128);
  }

  public void draw(Graphics graphics, DirectGraphics directgraphics)
  {
    drawFrameWith(graphics, directgraphics, x, y + yOffset, null);
  }

  public void drawUsing(Graphics graphics, DirectGraphics directgraphics, Image sheet)
  {
    drawFrameWith(graphics, directgraphics, x, y + yOffset, sheet);
  }

  public void drawAt(Graphics graphics, int x, int y)
  {
    graphics.setColor(0);
    short box[] = boxes[action][frame];
    graphics.fillRect(x - box[1], y - box[2], box[1] + box[3], box[2] + box[4]);
  }

  /**
   * Returns {left, top, right, bottom} in world coordinates: with left extent 10 and right extent
   * 6 at x 50, facing 1 spans 40 to 56 and facing -1 spans 44 to 60.
   */
  public int[] getHitbox()
  {
    short box[] = boxes[action][frame];
    return (new int[] {
      x - (facing != 1 ? box[3] : box[1]), y + yOffset - box[2], x + (facing != 1 ? box[1] : box[3]), y + yOffset + box[4]
    });
  }

  public int[] getAttackBox()
  {
    short box[] = boxes[action][frame];
    return (new int[] {
      x - (facing != 1 ? box[7] : box[5]), y + yOffset - box[6], x + (facing != 1 ? box[5] : box[7]), y + yOffset + box[8]
    });
  }

  /**
   * Moves first, then advances once frameTick exceeds the frame duration d, so each frame lasts
   * d+1 calls; with d of 2 the frame changes on calls 4, 7 and 10. A wrap past the last frame
   * counts as a loop only while grounded, that is, while category is not 2.
   */
  public void updateFrame()
  {
    boolean grounded = updateMotion();
    if(frameTick > boxes[action][frame][0]) {
      frame = frame >= frames[action].length - 1 || frame < 0 ? 0 : frame + 1;
      // Actions 14 and 15 end at their first grounded wrap; action 15 holds category 2 until
      // updateMotion lands it, so it keeps cycling in the air.
      if((action == 14 || action == 15) && frame == 0 && grounded) {
        loopCount++;
        frameTick = 0;
        changeAction(0, true);
        return;
      }
      if(frame == 0 && grounded) {
        loopCount++;
      }
      frameTick = 0;
    }
    frameTick++;
  }

  /**
   * Arms the object for updatePhysics without placing it; jumpX and jumpY are where role 3
   * reappears on each repeat.
   */
  public void setParams(int timer, int repeats, int facing, int jumpX, int jumpY)
  {
    this.timer = (short)timer;
    hitActive = 1;
    this.repeats = (short)repeats;
    this.jumpX = jumpX;
    this.jumpY = jumpY;
    this.facing = facing;
  }

  public void resetPosition()
  {
    timer = 0;
    repeats = 0;
    y = -100;
    x = -100;
    jumpY = 0;
    jumpX = 0;
  }

  /**
   * Advances a frame on every call, ignoring durations, then runs the first branch matching
   * ownerRole, hitActive and action. Each branch counts timer down and at zero clears hitActive
   * and parks the object at (-100, -100); role 3 instead respawns at (jumpX, jumpY) with timer 20
   * while repeats remain, so repeats of 2 gives two passes.
   */
  public void updatePhysics()
  {
    frame = frame >= frames[action].length - 1 || frame < 0 ? 0 : frame + 1;
    if((ownerRole == 0 || ownerRole == 4) && hitActive == 1 && action == 0) {
      if(timer <= 0) {
        hitActive = 0;
        y = -100;
        x = -100;
      } else {
        timer--;
      }
      x += facing * 6;
      return;
    }
    if((ownerRole == 0 || ownerRole == 4) && hitActive == 1 && action == 1) {
      if(timer <= 0) {
        hitActive = 0;
        setAction(0);
        y = -100;
        x = -100;
      } else {
        timer--;
      }
      return;
    }
    if(ownerRole == 3 && hitActive == 1) {
      if(timer <= 0) {
        repeats--;
        if(repeats <= 0) {
          hitActive = 0;
          y = -100;
          x = -100;
          setAction(0);
        } else {
          timer = 20;
          x = jumpX;
          y = jumpY;
        }
      } else {
        timer--;
      }
      x += facing * 8;
      y += 5;
      return;
    }
    if(ownerRole == 4 && hitActive == 1 && action == 1) {
      if(timer <= 0) {
        hitActive = 0;
        y = -100;
        x = -100;
      } else {
        timer--;
      }
      return;
    }
    if(ownerRole == 4 && hitActive == 1 && action == 2) {
      if(timer <= 0) {
        hitActive = 0;
        y = -100;
        x = -100;
        setAction(0);
      } else {
        timer--;
      }
    }
  }

  public boolean hasPendingLoops()
  {
    return loopCount > 0;
  }

  /**
   * Airborne arcs add velocity/100, drift velocityX by 80 toward direction and add 400 of gravity:
   * after setJump(1, 8), y goes through -8, -12, -12, -8 and 0, and on the sixth tick it passes 0
   * and is snapped back to 0. Returns whether category is not 2.
   */
  private boolean updateMotion()
  {
    x += action == 1 ? facing * 2 : 0;
    x -= action == 2 ? facing * 2 : 0;
    x += resourceIndex == 0 && (action == 21 || action == 22) ? facing * 2 : 0;
    // From frame 2 of resourceIndex 2's action 21 the step is 4 pixels; earlier frames use
    // whatever animIndex last held.
    if(resourceIndex == 2 && action == 21 && frame == 2) {
      animIndex = 4;
    }
    x += resourceIndex == 2 && action == 21 ? facing * animIndex : 0;
    if(resourceIndex == 3 && action == 20 && frame == 2) {
      animIndex = 0;
    }
    x += resourceIndex == 3 && action == 20 && animIndex < speedTable.length ? facing * speedTable[animIndex] : 0;
    if(category == 2 && action != 15 && action != 10) {
      x += velocityX / 100;
      y += velocityY / 100;
      velocityX += direction <= 0 ? direction >= 0 ? 0 : -80 : 80;
      velocityY += 400;
      if(y > 0) {
        velocityY = 0;
        velocityX = 0;
        y = 0;
        changeAction(0, true);
      }
    }
    // Action 15 only clears category on landing, leaving updateFrame to end it at its next wrap.
    if(action == 15) {
      x += velocityX / 100;
      y += velocityY / 100;
      velocityX += direction <= 0 ? direction >= 0 ? 0 : -80 : 80;
      velocityY += 400;
      if(y > 0) {
        velocityY = 0;
        velocityX = 0;
        y = 0;
        category = 0;
      }
    }
    if(action == 10) {
      x += velocityX / 100;
      y += velocityY / 100;
      velocityX += direction <= 0 ? direction >= 0 ? 0 : -80 : 80;
      velocityY += 400;
      if(y > 0) {
        velocityY = 0;
        velocityX = 0;
        y = 0;
        category = 0;
        changeAction(0, true);
      }
    }
    return category != 2;
  }

  /**
   * Clamps the request to 0 to 22, so 30 becomes 22. Refuses when it is already current, or when
   * the current action is locked and force is false; otherwise sets category by action group and
   * clears hitLanded.
   */
  public boolean changeAction(int requested, boolean force)
  {
    requested = requested <= 22 ? requested : 22;
    requested = requested >= 0 ? requested : 0;
    if(isActionLocked() && !force || action == requested) {
      return false;
    }
    setAction(requested);
    setActionKind(requested);
    switch(action) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 14:
      category = 0;
      break;

    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
      category = 1;
      break;

    case 12:
    case 13:
    case 15:
      category = 2;
      break;

    case 16:
    case 17:
    case 18:
    case 19:
      category = 3;
      break;

    case 20:
    case 21:
    case 22:
      category = 4;
      break;
    }
    // Only actions 20, 21 and 22 set attackStage, to 0, 1 and 2.
    if(requested == 20) {
      attackStage = 0;
    }
    if(requested == 21) {
      attackStage = 1;
    }
    if(requested == 22) {
      attackStage = 2;
      counter = 0;
    }
    hitLanded = false;
    return true;
  }

  public int getActionKind()
  {
    return actionKind;
  }

  public void setActionKind(int i)
  {
    switch(i) {
    case 3:
    case 4:
    case 8:
    case 9:
    case 12:
    case 20:
    case 21:
    case 22:
      actionKind = 1;
      break;

    case 5:
    case 10:
    case 14:
    case 15:
    case 16:
      actionKind = 0;
      break;

    default:
      actionKind = 2;
      break;
    }
  }

  /**
   * Actions 3 to 5, 8 to 10 and 14 to 18 block unforced changes until they have looped once on the
   * ground; no other action locks.
   */
  private boolean isActionLocked()
  {
    switch(action) {
    case 0:
    case 1:
    case 2:
    case 6:
    case 7:
    case 11:
    case 12:
    case 13:
    case 19:
    case 20:
    case 21:
    case 22:
      return false;

    case 3:
    case 4:
    case 5:
    case 8:
    case 9:
    case 10:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
      return !hasPendingLoops();
    }
    return false;
  }
}
