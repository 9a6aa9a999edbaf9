/*
 * Holds the shared helpers of a 240x320 game screen, plus a small game session built on them. The
 * resource readers parse length-prefixed byte streams through one shared cursor, readPos. Text
 * helpers wrap, scroll and reveal lines with "#" colour tags, and the drawing helpers cover boxes,
 * bars, fades and sprite frames, all through the static graphics that setGraphics must set first.
 * A record store keeps the saves: packSave and saveProgress write record 7, and loadSave reads the
 * same layout back. The session runs through init, enterGame, update, paintGame and onKey, all
 * switching on state and messageIndex.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class BattleScreen 
{
 /**
  * Static, and assigned by every constructor call, so all instances share the screen passed to the
  * latest one.
  */
 public static GameScreen app;
 public static GameData game;
 public static Painter spriteRenderer; 
 /**
  * Target of every draw helper here; set by setGraphics and null until then.
  */
 public static Graphics graphics;
 public int gold = 100;
 public int level = 1;
 public int frameIndex = 0;
 public byte offsetX;
 public byte offsetY;
 public byte boxWidth;
 public byte boxHeight;
 public byte anchorMode;
 /**
  * Four text slots: wrapText(txt, pg, c) fills them for c 0 to 3, and clearTextSlots empties them.
  */
 public static StringBuffer[] textLines;
 public static StringBuffer[] midLines;
 public static StringBuffer[] bottomLines;
 public static StringBuffer[] extraLines;
 /**
  * Shared cursor for the stream readers and writers below. The caller must reset it to 0 before
  * reading a new array. Only readShortArray and writeShortArray reset it themselves.
  */
 public int readPos;
 public int scrollOffset;
 /**
  * Row 0 keeps each transform index; row 1 maps index i to i xor 4, swapping plain and mirrored
  * transforms for a flipped frame.
  */
 public final byte[][] flipTable;
 public final byte[] flipSign;
 public final int[] frameAnchors;
 public final short[] rotationOrder;
 public static final short[] transformMap;
 public String pageTitle;
 public String caption;
 /**
  * Banner state for drawHintBanner: hintX slides toward hintEndX, and hintTimer counts the frames
  * spent resting there.
  */
 private short hintX;
 private short hintEndX;
 private byte hintTimer;
 public String hintText;
 public StringBuffer[] wrappedLines;
 /**
  * Below 0, scrollTimer is a pause countdown; above 0, it is a pixel offset that eases back to 0.
  */
 private byte scrollTimer;
 private byte scrollSpeed;
 private byte visibleLines;
 private byte textX;
 private short scrollPixels;
 /**
  * revealIndex is the row being revealed and revealWidth is its clip width in pixels, both
  * advanced by drawRevealText.
  */
 private byte revealIndex;
 private short revealWidth;
 public FaceSprite browFace;
 /**
  * Counts 0 to 101 in drawBrow, then wraps.
  */
 private byte blinkTimer;
 /**
  * Swings from -l up to l in drawPulseRect, then jumps back to -l.
  */
 private byte pulsePhase;
 /**
  * 0 means no fade; the sign picks which phase of stepFadeOut or stepFadeIn runs.
  */
 public byte fadeStep;
 public byte waveStep;
 /**
  * Opened lazily by accessRecord and dropped by its close action.
  */
 public static RecordStore saveStore;
 public static String[] menuItems;
 private static Random random;
 public static byte[][] cursors;
 public static byte[][] tableB;
 /**
  * Two image slots with their frame rectangles, filled by loadUiImages(0) and loadUiImages(1).
  */
 private Image[] uiImages;
 private byte[][][] uiFrames;
 public Image[] cursorImages;
 public byte[] mapHeader;
 public byte[][] bossLayers;
 public byte[][] shopItems;
 public byte[][] mapLayers;
 public byte[][] mapEvents;
 /**
  * Defaults written to record 7 when that record is still untouched; packSave replaces it with the
  * 45-byte layout.
  */
 public byte[] saveData;
 // The in-game screen: -10 the world, 24 the in-game menu, -40 the SMS shop, 127 the pause prompt
 public int state;
 public volatile int loadingStage;
 public volatile int loadState;
 public int timer;
 public int cgPhase;
 public int cgLayer;
 public int textIndex;
 public int textSpeed;
 public Image[] portraits;
 public String[] placeNames;
 public int memberCount;
 public int loadProgress;
 // -1 while no message shows
 public int messageIndex = -1;
 public int scriptState;
 public int selectMode;
 public static PlayerState[] party;
 // The in-game menu's items
 private static final String[] GAME_MENU = { "返回游戏", "保存进度", "短信商城", "帮  助" };
 
 /**
  * Builds the lookup tables used by sprite drawing and the default save flags. Drawing still waits
  * for setGraphics.
  */
 public BattleScreen(GameScreen screen)
 { 
  app = screen;
  flipTable = new byte[][]{ { 0, 1, 2, 3, 4, 5, 6, 7 }, { 4, 5, 6, 7, 0, 1, 2, 3 } };
  flipSign = new byte[] { 1, -1 };
  frameAnchors = new int[]{ Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT };
  rotationOrder = new short[]{ 0, 6, 3, 5, 2, 7, 1, 4 };
  hintText = null;
  blinkTimer = 0;
  waveStep = 0;
  cursorImages = null;
  saveData = new byte[]{ -1, 0, 0, 0, 0, 0, 5, 0, 1 };
 }

 /**
  * Must run before any draw call: it stores g statically and wraps it in the Painter used for ARGB
  * fills and transformed images.
  */
 public final void setGraphics(Graphics g)
 {
  graphics = g;
  spriteRenderer = GraphicsUtil.createPainter(g);
 }

 public final void wrapText(String txt, int pg, int c)
 {
  // c values outside 0 to 3 wrap nothing and change no slot.
  if(c == 0)
   textLines = wrapText(txt, pg);
  else if(c == 1)
   midLines = wrapText(txt, pg);
  else if(c == 2)
   bottomLines = wrapText(txt, pg);
  else if(c == 3)
   extraLines = wrapText(txt, pg);
 }
 
 public final void loadBottomLines(String file)
 {
  // readStringBuffers starts at readPos, so the cursor must be rewound for the freshly read file.
  readPos = 0;
  bottomLines = readStringBuffers(readResource(file, -1)); 
 }
 
 /**
  * Each hex digit of mode clears one slot; for example, 0x1010 clears textLines and bottomLines.
  */
 public final void clearTextSlots(int mode)
 {
  if((mode & 0x1000) != 0)
   textLines = null;
  if((mode & 0x0100) != 0)
   midLines = null; 
  if((mode & 0x0010) != 0)
   bottomLines = null; 
  if((mode & 0x0001) != 0)
   extraLines = null; 
 }
 
 /**
  * Reads big-endian pairs, so {0x01, 0x02} gives 258. An odd trailing byte is ignored because the
  * length is halved.
  */
 public final short[] readShortArray(byte[] arr)
 {
  readPos = 0;
  short[] res = new short[arr.length >> 1];
  for(int c = 0; c < res.length; c++)
  res[c] = readShort(arr, 2);
  return res;
 }

 /**
  * Inverse of readShortArray: each short is written as its high byte, then its low byte.
  */
 public final byte[] writeShortArray(short[] arr)
 {
  readPos = 0;
  byte[] res = new byte[arr.length << 1];
  for(int c = 0; c < arr.length; c++)
   writeShort(res, arr[c]);
  return res;
 }

 public final void writeShort(byte[] stream, int val)
 {
  stream[readPos++] = (byte)(val >> 8 & 0xFF);
  stream[readPos++] = (byte)(val >> 0 & 0xFF);
 }
 
 /**
  * len picks the encoding: 0 is one signed byte, 1 is one signed byte plus 100, 2 is a big-endian
  * pair, and any other value is a little-endian pair. Java evaluates operands left to right, so
  * the first byte read is the one shifted in branch 2.
  */
 private short readShort(byte[] stream, int len)
 {
  if(len == 0)
   return stream[readPos++];
  else if(len == 1)
   return (short)(stream[readPos++] + 100); 
  else if(len == 2)
   return (short)(((stream[readPos++] & 0xFF) << 8) | (stream[readPos++] & 0xFF)); 
  else
   return (short)((stream[readPos++] & 0xFF) | ((stream[readPos++] & 0xFF) << 8)); 
 }

 /**
  * With skip -1, the file is a big-endian short length followed by that many bytes. With skip 0 or
  * more, one leading byte is read, skip length-prefixed entries are jumped, and the next entry is
  * returned. A missing file fails before tmp is assigned, so it prints the trace and returns null.
  */
 public final byte[] readResource(String file, int skip)
 {
  byte[] tmp = null;
  try
  {
   DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + file));
   if(skip > -1)
   {
    stream.readByte();
    for(byte b = 0; b < skip; b++)
    stream.skip(stream.readShort()); 
   }
   tmp = new byte[stream.readShort()];
   stream.readFully(tmp);
   stream.close();
  }
  catch(Exception e)
  {
   e.printStackTrace();
  }
  return(tmp);
 }
 
 /**
  * Both the row count and each row length use the len encoding. Elements are big-endian when len
  * is 2 and little-endian otherwise.
  */
 public final short[][] readShortMatrix(byte[] arr, int len)
 {
  short[][] res = new short[readShort(arr, len)][];
  for(int i = 0; i < res.length; i++)
  {
   res[i] = new short[readShort(arr, len)];
   for(int j = 0; j < res[i].length; j++)
    res[i][j] = readShort(arr, (len == 2) ? 2 : -1);
  }
  return(res);
 }

 public final short[][][] readShortTables(byte[] arr, int len)
 {
  // The table count uses the len encoding, and each table is a readShortMatrix read in sequence
  // from the same cursor.
  short[][][] res = new short[readShort(arr, len)][][];
  for(int i = 0; i < res.length; i++)
   res[i] = readShortMatrix(arr, len);
  return(res);
 }
 
 public final byte[] readByteArray(byte[] arr)
 {
  // The count is a signed byte, so arrays hold at most 127 entries; a negative count throws.
  byte[] res = new byte[arr[readPos++]];
  for(byte i = 0; i < res.length; i++)
   res[i] = arr[readPos++];
  return(res);
 }

 public final byte[][] readByteMatrix(byte[] arr)
 {
  byte[][] res = new byte[arr[readPos++]][];
  for(byte i = 0; i < res.length; i++)
   res[i] = readByteArray(arr);
  return(res);
 }

 public final byte[][][] readByteCube(byte[] arr)
 {
  byte b;
  // The outer count is read unsigned (0 to 255), while the inner matrices keep signed counts.
  byte[][][] res = new byte[(b = arr[readPos++]) < 0 ? b + 256 : b][][];
  for(int i = 0; i < res.length; i++)
   res[i] = readByteMatrix(arr);
  return(res);
 }

 public final StringBuffer[] readStringBuffers(byte[] arr)
 {
  byte b;
  // The count byte is unsigned. Each string then has one unsigned length byte in chars, followed
  // by two bytes per char; for example, a 3-char string moves readPos by 7.
  StringBuffer[] res = new StringBuffer[(b = arr[readPos++]) < 0 ? b + 256 : b];
  for(int i = 0; i < res.length; i++)
  {
   int len = (arr[readPos] < 0) ? arr[readPos] + 256 : arr[readPos];
   res[i] = new StringBuffer(decodeUtf16(arr, readPos + 1, len));
   readPos += 1 + (len * 2);
  }
  return(res);
 }

 public final StringBuffer readStringBuffer(byte[] arr)
 {
  // Ignores readPos: byte 0 is skipped, byte 1 is the char count, and the text starts at offset 2.
  return new StringBuffer(decodeUtf16(arr, 2, (arr[1] < 0) ? arr[1] + 256 : arr[1]));
 }

 public final StringBuffer[][] readStringBuffersMatrix(byte[] arr)
 {
  StringBuffer[][] res = new StringBuffer[arr[readPos++]][];
  for(byte i = 0; i < res.length; i++)
  res[i] = readStringBuffers(arr);
  return(res);
 }

 public final String decodeUtf16(byte[] arr, int offset, int len)
 {
  StringBuffer sb = new StringBuffer();
  for(int c = 0; c < len; c++)
   sb.append((char)((arr[offset + (c << 1)] << 8) | (0xFF & arr[offset + (c << 1) + 1])));
  return(sb.toString());
 }
 
 // "#n" forces a line break; any other "#x" tag is a colour code that is carried over to the next line
 public final StringBuffer[] wrapText(String in, int width)
 {
  // Room for 30 lines; longer output would overflow this array.
  StringBuffer[] sbr = new StringBuffer[30];
  StringBuffer sb = new StringBuffer();
  StringBuffer txt = new StringBuffer(in);
  short textLen = (short)in.length();
  byte lineCount = 0;
  // Tags stay in the line buffer but are not drawn. Each tag on a line therefore widens the
  // allowed width by the width of "#0", and lineCount counts those tags.
  byte indent = (byte)stringWidth("#0");
  byte line = -1;
  int skip = 0;
  String lastTag = "";
  for(int i = 0; i < textLen; i++)
  { 
   // txt is consumed from the front, so charAt(0) is always the next unread char. A tag eats two
   // chars, which is why i is bumped once more.
   if(txt.charAt(0) == '#')
   {
    if(txt.charAt(1) == 'n')
     skip = 1;
    else
    {
     lastTag = "#" + txt.charAt(1);
     sb.append(lastTag);
     lineCount++;
    }
    txt.deleteCharAt(0);
    txt.deleteCharAt(0);
    i++;
   }
   else
   {
    sb.append(txt.charAt(0));
    // Width 0 turns measuring off. On overflow the char is taken back out of sb and i is stepped
    // back, so the same char opens the next line.
    if(width == 0 || stringWidth(sb.toString()) <= (width + (indent * lineCount)))
     txt.deleteCharAt(0);
    else if(width != 0)
    {
     i--;
     sb.deleteCharAt(sb.length() - 1);
     skip = 1;
    }
    else
     txt.deleteCharAt(0);
   }
   // The last char, or a tag that ends the text, closes the final line even when it fits.
   if(i == (textLen - 1) && skip == 0)
    skip = 1;
   if(skip != 0)
   {
    line++;
    // A carried-over tag counts once toward the new line's width allowance.
    lineCount = lastTag.length() == 0 ? (byte)0 : (byte)1;
    skip = 0;
    sbr[line] = sb;
    sb = new StringBuffer();
    sb.append(lastTag);
   }
  }
  // Trims to the lines used; empty input leaves line at -1 and returns an empty array.
  StringBuffer[] res = new StringBuffer[line + 1];
  System.arraycopy(sbr, 0, res, 0, line + 1);
  return(res);
 }
 
 public final String[] splitLines(byte[] arg)
 {
  try
  {
   StringBuffer sb = new StringBuffer("");
   // Two header bytes are skipped, then chars are read little-endian; an odd-length body throws
   // and is caught, returning null.
   int i = 2;
   for(; i < arg.length; )
   {
    int lo = arg[i++];
    if(lo < 0)
     lo += 256;
    int hi = arg[i++];
    if(hi < 0)
     hi += 256;
    sb.append((char)(lo + (hi << 8)));
   }
   String res = sb.toString();
   Vector vec = new Vector();
   int off1 = 0;
   int off2 = 0;
   // off1 marks where the current line starts and off2 follows j. A trailing newline adds a final
   // empty string, and an empty body gives one empty line.
   for(int j = 0; j <= res.length(); j++)
   {
    // The end of the text closes the last line as a newline does.
    if(j == res.length() || res.charAt(j) == '\n')
    {
     vec.addElement(res.substring(off1, off2));
     off1 = off2 + 1;
    }
    off2++;
   }
   String[] res2 = new String[vec.size()];
   for(int j = 0; j < vec.size(); j++)
    res2[j] = (String)vec.elementAt(j);
   return res2;
  }
  catch(Exception e)
   {
    e.printStackTrace();
   }
  return null;
 }
 
 public final Image loadImage(String fileName, int index)
 {
  // A null read throws at img.length; only loadImageSafe catches that. A zero-length entry, or
  // bytes that do not decode, give null.
  byte[] img = readResource(fileName + ".i", index);
  if(img.length == 0)
   return null;
  Image i = null;
  try
  {
   i = Image.createImage(img, 0, img.length);
  }
  catch(Exception ex)
  {
  }
  return(i);
 }
 
 public final Image loadImageSafe(String fileName)
 {
  try
  {
   return loadImage(fileName, -1);
  }
  catch(Exception ex)
  {
  }
  return null;
 }
 
 public final void drawFrameRegion(Image img, int x, int y, int width, int height, int xPos, int yPos, int anchor, int drawingType, Graphics g)
 {
  // drawingType must be an index from 0 to 7 into transformMap.
  g.drawRegion(img, x, y, width, height, transformMap[drawingType], xPos, yPos, anchor);
 }

 public final void drawPrompt(int x, int y, int anchor, int index)
 {
  drawColoredText("按0键继续", x, y, anchor, index, 0);
 }
 
 /**
  * index picks a fill and outline colour pair: values outside 0 to 14 keep the default pair, and
  * 14 keeps the default outline. type 0 draws four offset copies as a full outline, 1 only the
  * right and bottom copies as a shadow, and 2 or more none.
  */
 public final void drawColoredText(String text, int x, int y, int anchor, int index, int type)
 {
  int c1 = 0x00312502;
  int c2 = 0x0087652C;
  if(index == 0)
  {
   c2 = 0x00000000;
   c1 = 0x00E5F9F7;
  }
  if(index == 1)
  {
   c2 = 0x00450171;
   c1 = 0x0026FFD4;
  }
  if(index == 2)
  {
   c2 = 0x00102F01;
   c1 = 0x004EED00;
  }
  if(index == 3)
  {
   c2 = 0x00003A71;
   c1 = 0x006699FF;
  }
  if(index == 4)
  {
   c2 = 0x00450171;
   c1 = 0x00CC66FF;
  }
  if(index == 5)
  {
   c2 = 0x00221503;
   c1 = 0x00FD9C3C;
  }
  if(index == 6)
  {
   c2 = 0x007B3939;
   c1 = 0x00F70808;
  }
  if(index == 7)
  {
   c2 = 0x0007004B;
   c1 = 0x00F4E110;
  }
  if(index == 8)
  {
   c2 = 0x003E170A;
   c1 = 0x00FFF0A4;
  }
  if(index == 9)
  {
   c2 = 0x00B72020;
   c1 = 0x00EAE371;
  }
  if(index == 10)
  {
   c2 = 0x00B77447;
   c1 = 0x004F0124;
  }
  if(index == 11)
  {
   c2 = 0x00C2C43A;
   c1 = 0x006C2303;
  }
  if(index == 12)
  {
   c2 = 0x00BD9B35;
   c1 = 0x004F0124;
  }
  if(index == 13)
  {
   c2 = 0x00FFFFFF;
   c1 = 0x00000000;
  }
  if(index == 14)
  {
   c1 = 0x00FFD800;
  }
  graphics.setColor(c2);
  if(type < 1)
  {
   graphics.drawString(text, x - 1, y, anchor);
   graphics.drawString(text, x, y - 1, anchor);
  }
  if(type < 2)
  {
   graphics.drawString(text, x + 1, y, anchor);
   graphics.drawString(text, x, y + 1, anchor);
  }
  graphics.setColor(c1);
  graphics.drawString(text, x, y, anchor);
 }

 public final void drawOutlinedString(Graphics g, String txt, int x, int y, int anchor)
 {
  g.drawString(txt, x, y, anchor);
 }

 public final void fillArea(int x, int y, int w, int h)
 {
  graphics.setClip(x, y, w, h);
 }

 // "#d" switches to colour d - 1; "#0" restores the initial colour
 public final void drawTextWithColorCodes(String txt, int x, int y, int c, int s)
 {
  // Positions are bytes, so the text must stay under 128 chars. The char after "#" must parse as a
  // digit, or parseInt throws. For example, "ab#3cd" with c 0 draws "ab" in colour 0 and "cd" in
  // colour 2, placed after the width of "ab".
  byte b = (byte)c;
  byte start = 0;
  byte ind;
  short w = 0;
  do
   if((ind = (byte)txt.indexOf("#", start)) != -1)
   {
    String sub = txt.substring(start, ind);
    drawColoredText(sub, x + w, y, 0, b, s);
    w += stringWidth(sub);
    b = (byte)(Integer.parseInt(txt.substring(ind + 1, ind + 2)) - 1);
    start = (byte)(ind + 2);
    if(b == -1)
     b = (byte)c;
   }
   else
    drawColoredText(txt.substring(start, txt.length()), x + w, y, 0, b, s);
  while(ind != -1);
 }

 /**
  * Counts the "#" marks and returns that many widths of "#1", the space the tags take in the raw
  * string; two tags give 2 * stringWidth("#1").
  */
 public final short measureMarkerWidth(String txt)
 {
  byte b = 0;
  byte pos = 0;
  byte ind = (byte)txt.indexOf("#", 0);
  while(ind != -1)
  {
   pos = (byte)(ind + 1);
   ind = (byte)txt.indexOf("#", pos);
   b++;
  }
  return (short)(stringWidth("#1") * b);
 }

 /**
  * Draws only while hintText is set, clipped to the band starting at x. The text slides 2 px per
  * frame toward hintEndX. After more than l frames at rest, the target moves 192 px left and the
  * next slide begins. Once the text's right edge passes x = 0, hintText is cleared.
  */
 public final void drawHintBanner(String txt, int y, int x, int c, int s, int l)
 {
  if(null == hintText)
   return;
  short w = (short)stringWidth(txt);
  graphics.clipRect(x, y, 240 - (x << 1) - 3, 29);
  drawColoredText(txt, hintX + 1, y + 1, 0, c, s);
  graphics.setClip(0, 0, 240, 320);
  if(hintX != hintEndX)
  {
   hintX = stepTowardLimit(hintX, hintEndX, 2, false);
   if((hintX + w) < 0)
   {
    hintText = null;
    return;
   }
  }
  else if(++hintTimer > l)
  {
   hintTimer = 0;
   hintEndX -= 192;
  }
 }

 public final void loadHint()
 {
  hintTimer = 0;
  // Starts off the right edge at 240 and slides in to rest at 12.
  hintX = 240;
  hintEndX = 12;
  readPos = 0;
  StringBuffer[] hints = readStringBuffers(readResource("data/other/hint.t", -1));
  // Picks one random line of hint.t as the banner text.
  hintText = hints[randomInt(hints.length)].toString();
 }

 public final void setupScrollText(String txt, int speed, int pn, int x)
 {
  scrollPixels = 0;
  // Negative, so the first page pauses: counting up from -speed to -1 takes speed - 1 frames
  // before the first jump.
  scrollTimer = scrollSpeed = (byte)(-speed);
  visibleLines = (byte)pn;
  textX = (byte)x;
  // Keeps equal margins of textX on both sides.
  wrappedLines = wrapText(txt, 240 - (textX << 1));
 }

 public final void setupScrollTextNarrow(String txt, int speed, int pn, int x)
 {
  scrollPixels = 0;
  scrollTimer = scrollSpeed = (byte)(-speed);
  visibleLines = (byte)pn;
  textX = (byte)x;
  // Keeps only a right margin of textX + 6.
  wrappedLines = wrapText(txt, 240 - textX - 6);
 }

 public final void drawScrollLines(StringBuffer[] buf, int y, int c, int s, boolean bClip)
 {
  if(null == buf)
   return;
  if(bClip)
   graphics.clipRect(textX - 1, y, 240 - (textX << 1) + 2, visibleLines * 24);
  for(byte i = 0; i < buf.length; i++)
   drawTextWithColorCodes(buf[i].toString(), textX, y + (i * 24) - scrollPixels + (scrollTimer < 0 ? 0 : scrollTimer), c, s);
  if(bClip)
   graphics.setClip(0, 0, 240, 320);
  // Only text longer than the window scrolls; shorter text stays still.
  if(buf.length > visibleLines)
   advanceScroll(); 
 }

 /**
  * Page cycle: a pause of -speed frames counts up to -1. Then a page of visibleLines*24 px is
  * jumped, and the offset eases back to 0 by halving. Past the end, the scroll wraps to the top.
  * The byte scrollTimer caps visibleLines*24 at 127, so at most 5 lines are safe.
  */
 private void advanceScroll()
 {
  // 0 means easing has finished: the pause restarts. Once past the last line the view wraps to the
  // top, coming in from a full page below.
  if(scrollTimer == 0)
  {
   scrollTimer = scrollSpeed;
   if(scrollPixels >= (wrappedLines.length * 24))
   {
    scrollPixels = 0;
    scrollTimer = (byte)(visibleLines * 24);
   }
  }
  else if(scrollTimer == -1)
  {
   scrollTimer = (byte)(visibleLines * 24);
   scrollPixels += (visibleLines * 24);
  }
  else if(scrollTimer < 0)
   scrollTimer++;
  else
   scrollTimer = (byte)stepToward(scrollTimer, 2, false);
 }

 /**
  * b 0 draws the text only, 1 adds the button box, and 2 also draws the brow face at the box's
  * bottom, which needs loadBrowFace first. Each line takes 24 px.
  */
 public final void drawPanel(StringBuffer[] buf, int y, int x, int b)
 {
  if(b != 0)
  {
   drawButton(-5 + x, y, 250, 12 + (24 * buf.length), 1);
   if(b == 2)
    drawBrow(120 + x, y + (24 * buf.length) - 6);
  }
  for(byte i = 0; i < buf.length; i++)
   drawTextWithColorCodes(buf[i].toString(), 24 + x, y + 5 + (i * 24), 12, 0);
 }

 public final void drawPanelText(String msg, int y, int x)
 {
  // Box height assumes 10 chars per row: a 25-char message gives 3 rows and a height of 80.
  drawButton(-5 + x, y, 250, 8 + (24 * ((byte)(msg.length() / 10) + 1)), 2);
  drawWrappedText(msg, 120 + x, y + 3, 10, 0);
 }

 public final void drawWrappedText(String msg, int x, int y, int characters, int mode)
 {
  // Rows are cut by char count, not width. The loop is inclusive, so 20 chars at 10 per row draws
  // a third, empty row.
  byte numLines = (byte)(msg.length() / characters);
  for(byte i = 0; i <= numLines; i++)
  {
   if(numLines == 0)
    drawColoredText(msg, x, y, Graphics.HCENTER | Graphics.TOP, mode, 0);
   else
    drawColoredText(msg.substring(i * characters, ((i + 1) > numLines) ? msg.length() : (i + 1) * characters), x, y + (i * 24), Graphics.HCENTER | Graphics.TOP, mode, 0);
  }
 }

 public final void resetText(int index, int width)
 {
  revealIndex = (byte)index;
  revealWidth = (short)width;
 }

 /**
  * Each call widens the clip on row revealIndex by 10 px. Past 240 the row is complete and the
  * next one starts. Earlier rows in the window draw in full, and rows after revealIndex are not
  * drawn. It returns true only once revealIndex has passed the last row and the width has climbed
  * past 230 again.
  */
 public final boolean drawRevealText(String msg, int x, int y, int characters, int numLines)
 {
  byte h = (byte)(msg.length() / characters);
  byte c;
  // The window start c keeps the last numLines rows, up to revealIndex, anchored to the top at y.
  byte lineCount = (byte)((revealIndex >= numLines) ? numLines : (revealIndex + 1));
  // For example, with numLines 3 and revealIndex 4, rows 2 to 4 draw at y, y + 24 and y + 48.
  byte i = c = (byte)((revealIndex - numLines) >= 0 ? (revealIndex - numLines + 1) : 0);
  for(; i < c + lineCount && i <= h; i++)
  {
   if(i == revealIndex)
    graphics.setClip(0, y, revealWidth, 24 * lineCount + 2);
   if(h == 0)
    drawColoredText(msg, x, y, Graphics.HCENTER | Graphics.TOP, 7, 0);
   else
    drawColoredText(msg.substring(i * characters, ((i + 1) > h) ? msg.length() : (i + 1) * characters), x, y + ((i - c) * 24), Graphics.HCENTER | Graphics.TOP, 7, 0);
   graphics.setClip(0, 0, 240, 320);
  }
  if(revealWidth + 10 > 240 && revealIndex > h)
   return true;
  revealWidth += 10;
  if(revealWidth > 240)
  {
   revealWidth = 0;
   revealIndex++;
  }
  return false;
 }
 
 public final void loadBrowFace()
 {
  if(null == browFace)
  {
   // brow.data holds a part matrix, then two cubes, read in that order from one cursor.
   byte[] arr = readResource("data/face/brow.data", -1);
   readPos = 0;
   browFace = FaceSprite.create(loadImageSafe("data/face/brow"), readByteMatrix(arr), readByteCube(arr), readByteCube(arr));
  }
 }

 private void drawBrow(int x, int y)
 {
  // Shows the first frame of animation 10, dropping it 1 px whenever blinkTimer is a multiple of
  // 3.
  drawSpriteFrame(browFace.image, browFace.parts, browFace.frames, browFace.animations[10][0][0], x, y + ((blinkTimer % 3 == 0) ? 1 : 0), 0);
  if(blinkTimer++ > 100)
   blinkTimer = 0;
 }
 
 public final void drawBars(int x, int y, int index, int c)
 {
  graphics.setColor(0);
  graphics.drawRect(x - 1, y + 5, 5, 8);
  graphics.drawRect(x + 5, y + 2, 5, 11);
  graphics.drawRect(x + 11, y - 1, 6, 14);
  graphics.setColor(c);
  graphics.drawRect(x, y + 6, 4, 6);
  graphics.drawRect(x + 6, y + 3, 4, 9);
  graphics.drawRect(x + 12, y, 4, 12);
  // Three bars fill at levels above 0, 30 and 60; for example, index 45 fills two.
  if(index > 0)
   graphics.fillRect(x + 1, y + 7, 3, 5);
  if(index > 30)
   graphics.fillRect(x + 7, y + 4, 3, 8);
  if(index > 60)
   graphics.fillRect(x + 13, y + 1, 3, 11);
 }

 /**
  * Three nested rounded fills, each inset 2 px, give a dark edge, a light rim and the body.
  */
 public final void drawRoundPanel(int x1, int y1, int x2, int y2, int x3, int y3)
 {
  graphics.setColor(0x00522C0D);
  graphics.fillRoundRect(x1, y1, x2, y2, x3, y3);
  graphics.setColor(0x00DEC364);
  graphics.fillRoundRect(x1 + 2, y1 + 2, x2 - 4, y2 - 4, x3, y3);
  graphics.setColor(0x00B38C3E);
  graphics.fillRoundRect(x1 + 4, y1 + 4, x2 - 8, y2 - 8, x3, y3);
 }

 /**
  * state picks the colours: 0 or -1, 1 or -2, 2, and any other value the default red pair.
  * Negative states skip the dark outer border.
  */
 public final void drawButton(int x, int y, int w, int h, int state)
 {
  int c1 = 0x00903828;
  int c2 = 0x00E86040;
  if(state == 0 || state == -1)
  {
   c1 = 0x00C88329;
   c2 = 0x00DAAA44;
  }
  else if(state == 1 || state == -2)
  {
   c1 = 0x00DAAA44;
   c2 = 0x00FFF77A;
  }
  else if(state == 2)
  {
   c1 = 0x00F3CE5E;
   c2 = 0x00FFE9A8;
  }
  if(state > -1)
  {
   graphics.setColor(0x00331209);
   graphics.drawRect(x + 1, y, w - 3, h - 1);
   graphics.drawRect(x, y + 1, w - 1, h - 3);
   graphics.drawRect(x + 2, y + h - 1, w - 3, 1);
   graphics.drawLine(x + w, y + 2, x + w, y + h - 1);
  }
  graphics.setColor(c1);
  graphics.fillRect(x + 1, y + 1, w - 3, h - 3);
  graphics.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 4);
  graphics.setColor(c2);
  graphics.drawLine(x + 2, y + 1, x + w - 3, y + 1);
  graphics.drawLine(x + 1, y + 2, x + 1, y + h - 4);
 }

 public final void drawRoundBox(int x, int y, int w, int h, int r, int state)
 {
  if(state == -1)
   graphics.setColor(0xA89126);
  else
   graphics.setColor((state == 1) ? 0x341308 : 0xB48F2B);
  graphics.fillRoundRect(x, y, w, h, r, r);
  // Only positive states add the inner fill; -1 and 0 draw one flat shape.
  if(state > 0)
  {
   graphics.setColor((state == 2) ? 0xC09860 : 0xCC8E12);
   graphics.fillRoundRect(x + 1, y + 1, w - 2, h - 2, r, r);
  }
 }

 /**
  * width is the bar's height; the bar always spans the full 240 px.
  */
 public final void drawTitleBar(int y, int width)
 {
  graphics.setColor(0x101010);
  graphics.drawRect(0, y, 239, width);
  graphics.setColor(0xCC8E12);
  graphics.fillRect(0, y + 2, 240, width - 3);
  graphics.setColor(0xECC129);
  graphics.drawLine(0, y + 1, 239, y + 1);
  graphics.setColor(0x4D2F16);
  graphics.drawLine(0, y + width - 1, 239, y + width - 1);
 }

 public final void drawFrame(int x, int y, int w, int h, boolean b)
 {
  fillRect(b ? 0x003A71 : 0xFFC500, x, y, w, h);
  fillRect(b ? 0x6699FF : 0xAD7E34, x + 1, y + 1, w - 2, h - 2);
 }
 
 public final void drawPulseRect(int c, int x, int y, int w, int h, int l)
 {
  graphics.setColor(c);
  // The rectangle grows by |pulsePhase| on every side, so it swells and shrinks as the phase
  // swings. Every call advances the shared phase.
  graphics.drawRect(x - absValue(pulsePhase), y - absValue(pulsePhase), w + (absValue(pulsePhase) << 1), h + (absValue(pulsePhase) << 1));
  if(++pulsePhase > l)
   pulsePhase = (byte)(-l);
 }
 
 public final void drawBackdrop(int n)
 {
  fillRect(0x5D344C, 0, 0, 240, 320);
  drawTitleBar(2, 32);
  // n reserves 24 px per line at the bottom of the screen.
  drawButton(0, 38, 240, 320 - (24 * n) - 22, 1);
 }
 
 public final void drawStripes(int n1, int n2)
 {
  // Draws n2 + 1 black bands of 320 / n2 px each. Higher bands pull their left part further left,
  // lower bands push their right part further right, and n1 shifts both outward.
  byte h = (byte)(320 / n2);
  byte i = (byte)n2;
  graphics.setColor(0x00);
  for(; i > -1; i--)
  {
   graphics.fillRect(-i * 5 - n1, h*i , 240, h);
   graphics.fillRect((absValue(i - n2) + 1) * 5 + n1, h * i, 240, h);
  }
 }
 
 /**
  * A gauge: currentWidth is painted in the warning colours, then min(currentWidth, w) is painted
  * over it in the main pair, so any part beyond w shows the warning colour. The bottom row uses
  * the darker entry of each pair.
  */
 public final void drawBorderedBox(int x, int y, int width, int height, int currentWidth, int w, int color)
 {
   int colors[] = {0xFFFF00, 0x999900, 0xFF4E00, 0xFF0000};
   if(color == 1)
   {
    colors[0] = 0x66FF01;
    colors[1] = 0x339900;
   }
   else if(color == 2)
   {
    colors[0] = 0x00AEFF;
    colors[1] = 0x0066FF;
   }
   else if(color == 3)
   {
    colors[0] = 0x9933FF;
    colors[1] = 0x663399;
   }
   graphics.setColor(0x999999);
   graphics.drawRect(x, y, width, height + 1);
   graphics.setColor(0);
   graphics.drawRect(x + 1, y, width - 2, height + 1);
   graphics.drawRect(x, y + 1, width, height - 1);
   graphics.setColor(0x999999);
   graphics.drawRect(x + 1, y + 1, width - 2, height - 1);
   for(byte c1 = 0; c1 < height; c1++)
   {
    drawLineColor(colors[(c1 == height - 1) ? 3 : 2], x + 1, y + 1 + c1, (x + 1) + currentWidth, y + 1 + c1);
    drawLineColor(colors[(c1 == height - 1) ? 1 : 0], x + 1, y + 1 + c1, (x + 1) + ((currentWidth > w) ? w : currentWidth), y + 1 + c1);
   }
 }

  public final void drawProgressBar(int x, int y, int height, int i, int count)
  {
   byte step = 0;
   drawSolidBox(x, y, 6, height, 0x774C21);
   graphics.setColor(0xE4C654);
   if(count < 1)
   {
    drawSolidBox(x + 1, y + 1, 4, height - 2, 0xE4C654);
    return;
   }
   // The thumb is at least 15 px high. For example, height 100, count 4 and i 2 give a 20 px thumb
   // placed 39 px down the track.
   if((step = (byte)(height / (count + 1))) < 15)
    step = 15;
   drawSolidBox(x + 1, y + 1 + (short)(((height - 2 - step) * i) / count), 4, step, 0xE4C654);
 }
 
 public final void drawSolidBox(int x, int y, int width, int height, int color)
 {
  graphics.setColor(color);
  // A fill one row short, plus a rect inset by 1 px, leaves the corners notched.
  graphics.fillRect(x, y + 1, width, height - 1);
  graphics.drawRect(x + 1, y, width - 3, height);
 }

 /**
  * A negative step counts down and stops once below -5; a positive step counts up and stops past
  * 10. Starting from -1, true comes on the fifth call; starting from 1, on the tenth. Each call
  * sets the Painter colour from the step and fills the screen.
  */
 public final boolean stepFadeOut()
 {
  if(fadeStep == 0)
   return true;
  if(fadeStep < 0)
  {
   fadeStep--;
   spriteRenderer.setArgbColor(536870912 * absValue(fadeStep));
  }
  else
  {
   fadeStep++;
   spriteRenderer.setArgbColor(-16777216 - (fadeStep * 352321536));
  }
  graphics.fillRect(0, 0, 240, 320);
  if(fadeStep >= -5 && fadeStep <= 10)
   return false;
  return true;
 }

 /**
  * The negative phase runs from -1 to -10, then switches to 1; the positive phase runs to 20, then
  * ends at 0. Only a step of 0 returns true, and the colour is set before the step moves.
  */
 public final boolean stepFadeIn()
 {
  if(fadeStep < 0)
  {
   spriteRenderer.setArgbColor(553648127 * absValue(fadeStep));
   fadeStep--;
   if(fadeStep < -10)
    fadeStep = 1;
  }
  else if(fadeStep > 0)
  {
   spriteRenderer.setArgbColor(-1 - (absValue(fadeStep) * 656640));
   fadeStep++;
   if(fadeStep > 20)
    fadeStep = 0;
  }
  graphics.fillRect(0, 0, 240, 320);
  if(fadeStep == 0)
   return true;
  return false;
 }
 
 public final void fillRect(int c, int x, int y, int w, int h)
 {
  graphics.setColor(c);
  graphics.fillRect(x, y, w, h);
 }
 
 public final void drawLineColor(int c, int x1, int y1, int x2, int y2)
 {
  graphics.setColor(c);
  graphics.drawLine(x1, y1, x2, y2);
 }
 
 public final void drawSpokes(int x, int y, int n, int w, int f)
 {
  // The fan narrows as |waveStep| grows; the inner lines take a colour gradient, and the last one
  // is dark.
  int k = w - absValue(waveStep);
  int i;
  // f -1 and -2 draw vertical fans (down and up from the tip). f -3 and -4 draw horizontal fans
  // (right and left from the tip).
  if(f > -3)
  {
   for(i = 1; i <= n * 3 / 4; i++)
   {
    if(i == n * 3 / 4)
     graphics.setColor(0x6C2303);
    else
     graphics.setColor(0xB26500 + i * 657408);
    graphics.drawLine(x, y + i * ((f == -1) ? 1 : -1), x + k, y + (n + (waveStep >> 1)) * ((f == -1) ? 1 : -1));
    graphics.drawLine(x, y + i * ((f == -1) ? 1 : -1), x - k, y + (n - (waveStep >> 1)) * ((f == -1) ? 1 : -1));
   }
   graphics.drawLine(x, y, x + k, y + (n + (waveStep >> 1)) * ((f == -1) ? 1 : -1));
   graphics.drawLine(x, y, x - k, y + (n - (waveStep >> 1)) * ((f == -1) ? 1 : -1));
   return;
  }
  for(i = 1; i <= (n * 3 / 4); i++)
  {
   if(i == (n * 3 / 4))
    graphics.setColor(0x6C2303);
   else
    graphics.setColor(0xB26500 + i * 657408);
   graphics.drawLine(x + i * ((f == -3) ? 1 : -1), y, x + (n + (waveStep >> 1)) * ((f == -3) ? 1 : -1), y - k);
   graphics.drawLine(x + i * ((f == -3) ? 1 : -1), y, x + (n - (waveStep >> 1)) * ((f == -3) ? 1 : -1), y + k);
  }
  graphics.drawLine(x, y, x + (n + (waveStep >> 1)) * ((f == -3) ? 1 : -1), y - k);
  graphics.drawLine(x, y, x + (n - (waveStep >> 1)) * ((f == -3) ? 1 : -1), y + k);
 }

 public final void drawArrows(int x, int y, int width, boolean left, boolean b)
 {
  if(left)
  {
   drawSpokes(x, y, 7, 4, -3);
   drawSpokes(x + width, y, 7, 4, -4);
  }
  else
  {
   drawSpokes(x, y, 7, 4, -1);
   drawSpokes(x, y + width, 7, 4, -2);
  }
  // The shared wave cycles from -3 to 4, advancing only when b is set.
  if(b && ++waveStep > 4)
   waveStep = -3;
 }

 /**
  * Each part row is {part id, dx, dy, transform index}. When mirrored with c of 1, dx is negated,
  * the transform is swapped through flipTable, and the frame is anchored at its top right, not
  * its top left.
  */
 public final void drawSpriteFrame(Image img, byte[][] parts, byte[][][] frames, int index, int x, int y, int c)
 {
  for(byte i = 0; i < frames[index].length; i++)
  {
   // parts[b] is the source rectangle in img: x, y, width, height.
   byte b = frames[index][i][0];
   drawFrameRegion(img, parts[b][0], parts[b][1], parts[b][2], parts[b][3], x + (frames[index][i][1] * flipSign[c]), y + frames[index][i][2], frameAnchors[c], flipTable[c][frames[index][i][3]], graphics);
  }
 }
  
  public final void drawSpriteFrameShort(Image img, short[][] parts, short[][][] frames, int index, int x, int y, int flip)
  {
   for(byte i = 0; i < frames[index].length; i++)
   {
    // Part ids are cast to byte, so ids above 127 wrap negative.
    byte part = (byte)frames[index][i][0];
    drawFrameRegion(img, parts[part][0], parts[part][1], parts[part][2], parts[part][3], x + (frames[index][i][1] * flipSign[flip]), y + frames[index][i][2], frameAnchors[flip], flipTable[flip][frames[index][i][3]], graphics);
   }
  }
 
 public final void drawImageAt(Image img, int x, int y, int anchor, int type)
 {
  // type 0 draws plainly; any other type goes through the Painter with that transform.
  if(type == 0)
  {
   graphics.drawImage(img, x, y, anchor);
   return;
  }
  spriteRenderer.drawImage(img, x, y, anchor, type);
 }

 // action: 0 open, 1 read, 2 write, 3 reset, 4 close, 5 check for low storage
 public final byte[] accessRecord(int record, byte[] src, int action)
 {
  try
  {
   // Opens lazily. A store without records is filled first, so record ids 1 to 102 exist before
   // any action runs.
   if(saveStore == null)
    saveStore = RecordStore.openRecordStore("tdragon2", true);
   if(saveStore.getNumRecords() == 0)
    initSaveStore(true);
   if(action == 0)
    return null;
   if(action == 1)
   {
    return saveStore.getRecord(record);
   }
   if(action == 2)
   {
    saveStore.setRecord(record, src, 0, src.length);
    return null;
   } 
   if(action == 3)
   {
    initSaveStore(false);
    return null;
   } 
   if(action == 4)
   {
    if(saveStore != null)
    {
     saveStore.closeRecordStore();
     saveStore = null;
    }
    return null;
   }
   if(action == 5)
   {
    // Returns {1} when 15360 bytes or fewer remain. Unknown actions and any record store exception
    // return null.
    if(saveStore.getSizeAvailable() > 15360)
     return null;
    return new byte[]{ 1 }; 
   } 
  }
  catch(Exception e)
  {
   e.printStackTrace();
  }
  return null;
 }

 /**
  * Creates or rewrites 102 records, ids c + 1: record 9 gets 372 bytes, the rest 186, each
  * starting with -1 as the untouched mark. A reset leaves record 8, the purchase counters, as it
  * is.
  */
 private void initSaveStore(boolean newStore) throws Exception
 {
  byte[] commonData = new byte[186];
  commonData[0] = (byte)-1;
  byte[] commonExtendedData = new byte[372];
  commonExtendedData[0] = (byte)-1;
  for(int c = 0; c < 102; c++)
  {
   if(!newStore && c == 7)
    continue;
   if(c == 8)
   {
    if(newStore)
     saveStore.addRecord(commonExtendedData, 0, commonExtendedData.length); 
    else
     saveStore.setRecord(c + 1, commonExtendedData, 0, commonExtendedData.length); 
   }
   else if(newStore)
    saveStore.addRecord(commonData, 0, commonData.length); 
   else
    saveStore.setRecord(c + 1, commonData, 0, commonData.length); 
  }
 }
 
 public final void setStringTable(String[] ss)
 {
  menuItems = ss;
 }

 static
 {
  transformMap = new short[] { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };
  random = new Random();
  cursors = new byte[4][2];
  tableB = new byte[2][2];
 }

 public static final int randomInt(int maxValue)
 {
  if(maxValue < 1)
   maxValue = 1;
  // Masking the sign bit keeps the result non-negative; maxValue below 1 becomes 1, giving 0.
  return (random.nextInt() & 0x7FFFFFFF) % maxValue;
 }

 public static final int absValue(int value)
 {
  if(value > 0)
   return(value);
  return(-value);
 }

 /**
  * A denominator below 1 becomes 1, and the product is truncated to the target type.
  */
 public final byte scaleByte(int value, int numerator, int denominator)
 {
  if(denominator < 1)
   denominator = 1;
  return (byte)(value * numerator / denominator);
  }

  public final short scaleShort(int value, int numerator, int denominator)
  {
   if(denominator < 1)
    denominator = 1;
   return (short)(value * numerator / denominator);
  }

  public final int stringWidth(String s)
  {
   return app.font.stringWidth(s);
  }

  /**
   * Removes value / divisor each call, so 9 with divisor 2 gives 5. When that quotient is 0,
   * roundUp steps by 1 toward 0; otherwise the value snaps to 0.
   */
  public final short stepToward(int value, int divisor, boolean roundUp)
  {
   if(value / divisor != 0)
    value -= value / divisor;
   else if(roundUp && value > 0)
    value--;
   else if(roundUp && value < 0)
    value++;
   else
    value = 0;
   return (short)value;
  }

  /**
   * Moves by step, landing exactly on limit when the next step would reach or cross it; 14 toward
   * 12 with step 2 gives 12.
   */
  public final short stepTowardLimit(int value, int limit, int step, boolean roundUp)
  {
   if(value > limit && value - step > limit)
    value -= step;
   else if(value < limit && value + step < limit)
    value += step;
   else if(roundUp && value > limit)
    value--;
   else if(roundUp && value < limit)
    value++;
   else
    value = limit;
   return (short)value;
  }

  /**
   * Odd |direction| moves back and even moves forward, wrapping between min and max. For example,
   * 0 with max 3 and direction -1 gives 3. max 0 leaves the value unchanged.
   */
  public final byte moveCursor(int value, int min, int max, int direction)
  {
   if(max == 0)
    return (byte)value;
   if(absValue(direction) % 2 == 1 && --value < min)
    value = max;
   else if(absValue(direction) % 2 == 0 && ++value > max)
    value = min;
   return (byte)value;
  }

  /**
   * bounds[0] is the selection and bounds[1] the first visible row of a span-row window. The
   * window follows by one row when the selection leaves it, and jumps on a wrap. For example, with
   * length 10, span 4 and limit 0, moving up from 0 selects 9 and starts the window at 6.
   */
  public final void moveCursor(byte[] bounds, int limit, int expectedLength, int span, int direction)
  {
   if(expectedLength == 0)
    return;
   bounds[0] = moveCursor(bounds[0], limit, expectedLength - 1, direction);
   if(bounds[1] - 1 == bounds[0])
   {
    bounds[1]--;
    return;
   }
   if(bounds[1] + span == bounds[0])
   {
    bounds[1]++;
    return;
   }
   if(bounds[0] == expectedLength - 1)
   {
    bounds[1] = (byte)(expectedLength - limit < span ? limit : expectedLength - span);
    return;
   }
   if(bounds[0] == limit)
    bounds[1] = (byte)limit;
  }

  /**
   * Puts b[0] on the bottom row of an h-row window, or clamps it to the last of width entries. For
   * example, b[0] 5, width 10 and h 4 give b[1] 2.
   */
  public final void clampBounds(byte[] b, int width, int h)
  {
   if(b[0] < width)
    b[1] = (byte)(b[0] - h + 1);
   else
   {
    b[0] = (byte)(width - 1);
    b[1] = (byte)(width - h);
   }
   if(b[0] < 0)
    b[0] = 0;
   if(b[1] < 0)
    b[1] = 0;
  }

  public final void clearKey()
  {
   GameScreen.keyPending = false;
   GameScreen.lastKey = 0;
  }

  public final boolean isConfirmKey(int keyCode)
  {
   if(keyCode == -6 || keyCode == Canvas.KEY_NUM5)
    return true;
   return false;
  }

  public final boolean isBackKey(int keyCode)
  {
   if(keyCode == -6)
    return true;
   return false;
  }

  public final boolean isVerticalKey(int keyCode)
  {
   if(keyCode == -1 || keyCode == -2)
    return true;
   return false;
  }

  public final boolean isHorizontalKey(int keyCode)
  {
   if(keyCode == -3 || keyCode == -4)
    return true;
   return false;
  }

  public final boolean isMenuKey(int keyCode)
  {
   if(keyCode == -7)
    return true;
   return false;
  }
  
  /**
   * id must be 0 or 1. Each slot loads once, and its .d file gives one x, y, w, h row per frame.
   */
  public final void loadUiImages(int id)
  {
   if(null == uiImages)
   {
    uiImages = new Image[2];
    uiFrames = new byte[2][][];
   }
   if(null == uiImages[id])
   {
    uiImages[id] = loadImageSafe("data/ui" + id);
    readPos = 0;
    uiFrames[id] = readByteMatrix(readResource("data/ui" + id + ".d", -1));
   }
  }
  
  public final void unloadUiImages(int id)
  {
   uiImages[id] = null;
   uiFrames[id] = null;
  }

  public final void drawUiFrame(int id, int frameId, int x, int y, int anchor, int mode)
  {
   drawFrameRegion(uiImages[id], uiFrames[id][frameId][0], uiFrames[id][frameId][1], uiFrames[id][frameId][2], uiFrames[id][frameId][3], x, y, anchor, mode, graphics);
  }

  public final void drawNumberText(String txt, int x, int y, int anchor, int type)
  {
   if(txt.length() == 0)
    return;
   // anchor 0 draws left to right from x. Any other anchor right-aligns, walking back from the
   // last char.
   byte pos = anchor == 0 ? 0 : (byte)(txt.length() - 1);
   short offset = 0;
   do
   {
    // -1 marks a char with no frame.
    byte n = -1;
    char ch = txt.charAt(pos);
    byte w = 0;
    if(type == 0 || type == 1 || type == 2)
     w = 8;
    else if(type == 3)
     w = 12;
    else
     w = 6;
    // Sheet 1 holds 12 frames per type: digits at type * 12, then '+' and '-'. Type 4 uses sheet
    // 0, with digits from 40 and '/' at 50.
    if(ch >= '0' && ch <= '9')
    {
     n = (byte)(ch - '0');
     if(type == 1)
      n += 12;
     else if(type == 2)
      n += 24;
     else if(type == 3)
      n += 36;
     else if(type == 4)
      n += 40;
    }
    else if(type == 4)
    {
     if(ch == '/')
      n = 50;
    }
    else if(ch == '-')
     n = (byte)(type * 12 + 11);
    else if(ch == '+')
     n = (byte)(type * 12 + 10);
    if(n != -1)
    {
        if(anchor == 0)
         drawUiFrame((type == 4) ? 0 : 1, n, x + offset, y, Graphics.LEFT | Graphics.BOTTOM, 0);
        else
         drawUiFrame((type == 4) ? 0 : 1, n, x - offset, y, Graphics.RIGHT | Graphics.BOTTOM, 0);
        offset += w;
    }
    else
    {
     // Chars without a frame fall back to outlined text and take 24 px.
     if(anchor == 0)
      drawColoredText(String.valueOf(ch), x + offset, y + 5, Graphics.LEFT | Graphics.BOTTOM, 0, 0);
     else
      drawColoredText(String.valueOf(ch), x - offset, y + 5, Graphics.RIGHT | Graphics.BOTTOM, 0, 0);
     offset += 24;
    }
    if(anchor == 0)
     pos++;
    else
     pos--;
   }
   while(anchor == 0 ? pos < txt.length() : pos > -1);
  }

  public final void loadCursorImages()
  {
   if(null == cursorImages)
   {
    cursorImages = new Image[2];
    cursorImages[0] = loadImageSafe("other/finger");
    cursorImages[1] = loadImageSafe("other/shadow");
   }
  }

  public final void drawCursor(int x, int y, int width, int index, int stepLength)
  {
   drawRoundBox(x, y + (stepLength * index), width, 12, 12, 0);
   drawImageAt(cursorImages[0], x + 4, y + (stepLength * index), 0, 0);
  }

  public final void drawOptionMenu(Object[] options, int x, int y, int width, int step, int c1, int c2, int selected, boolean center)
  {
   // A positive width draws the background; a negative one skips it and uses |width|. The finger
   // needs loadCursorImages first.
   if(width > 0)
    drawButton(x, y, width, 8 + (options.length * step), 1);
   else if(width < 0)
    width = -width;
   drawRoundBox(x + 3, y + 7 + (selected * step), width - 6, 12, 12, 0);
   int align;
   if(center)
    align = width >> 1;
   else
    align = 23;
   for(byte i = 0; i < options.length; i++)
    drawColoredText(options[i].toString(), x + align, y + 4 + (i * step), center ? Graphics.HCENTER | Graphics.TOP : Graphics.TOP | Graphics.LEFT, (i == selected) ? c2 : c1, 0);
   drawImageAt(cursorImages[0], x + 8, y + 7 + (selected * step), 0, 0);
  }

  /**
   * Same layout as drawOptionMenu, but without the finger image, so cursorImages are not needed.
   */
  public final void drawOptionList(Object[] options, int x, int y, int width, int step, int c1, int c2, int selected, boolean center)
  {
   if(width > 0)
    drawButton(x, y, width, 8 + (options.length * step), 1);
   else if(width < 0)
    width = -width;
   drawRoundBox(x + 3, y + 7 + (selected * step), width - 6, 12, 12, 0);
   int align;
   if(center)
    align = width >> 1;
   else
    align = 23;
   for(byte i = 0; i < options.length; i++)
    drawColoredText(options[i].toString(), x + align, y + 4 + (i * step), center ? Graphics.HCENTER | Graphics.TOP : Graphics.TOP | Graphics.LEFT, (i == selected) ? c2 : c1, 0);
  }

  public final void loadMapData(int id, boolean type)
  {
   // mp files hold layers, events and a header; boss files hold layers, events and boss layers.
   // All share readPos, so the read order must match the file.
   readPos = 0;
   byte[] arr = readResource("data/map/" + (type ? "mp" : "boss") + id + ".d", -1);
   mapLayers = readByteMatrix(arr);
   mapEvents = readByteMatrix(arr);
   if(!type)
   {
    bossLayers = readByteMatrix(arr);
    return;
   } 
   bossLayers = null;
   mapHeader = readByteArray(arr);
  }

  public final void loadShopData(int id)
  {
   readPos = 0;
   shopItems = readByteMatrix(readResource("data/map/shop" + id + ".d", -1));
  }

  public final void loadSaveFlags()
  {
   byte[] rec;
   // A first byte of -1 marks the record as untouched, so the defaults are written instead of
   // being read back.
   if((rec = accessRecord(7, null, 1))[0] == -1)
   {
    accessRecord(7, saveData, 2);
    return;
   }
   saveData = rec;
  }

 /**
  * After the sound prompt: the game state, the save flags of record 7, the place names and the
  * music.
  */
 public final void init()
 {
  game = new GameData();
  loadSaveFlags();
  app.playMusic(app.menuTrack, false);
  // Needed because readStringBuffers starts wherever earlier reads left the cursor.
  readPos = 0;
  StringBuffer[] names = readStringBuffers(readResource("data/other/place.t", -1));
  placeNames = new String[names.length];
  for(int i = 0; i < names.length; i++)
   placeNames[i] = names[i].toString();
 }

 public final void returnToMenu()
 {
  loadSaveFlags();
  app.showMainMenu();
  app.playMusic(app.menuTrack, false);
 }

 /**
  * Shows the world. A new entry, after loading, also starts the session with the portraits and
  * digits of the save screen and the delay of the hero's steps.
  */
 public final void enterGame(boolean resume)
 {
  if(!resume)
  {
   prepareLoad();
   game.running = true;
   timer = 3;
  }
  // state -10 shows the world. screenState 30 makes showMessage use messageIndex instead of the
  // title's message state.
  game.setMode(0);
  state = -10;
  app.screenState = 30;
 }

 // A frame of the game; when the session has ended, the title returns.
 public final void update()
 {
  if(!game.running)
  {
   app.startIntro();
   return;
  }
  // For example, a message shown for 5 frames hides on the fifth update; 0 never counts down.
  if(messageIndex > 0 && --messageIndex == 0)
   messageIndex = -1;
  if(state == -40)
   PurchaseManager.getInstance(this).updatePurchase();
 }

 public final void paintGame(Graphics g)
 {
  // The shop owns the whole screen, and the pause prompt blanks it. Every other state draws the
  // world view, with the menu or save slot on top.
  if(state == -40)
   PurchaseManager.getInstance(this).drawScreen();
  else if(state == 127)
  {
   fillRect(0, 0, 0, 240, 320);
   drawPrompt(120, 150, Graphics.HCENTER | Graphics.TOP, 9);
  }
  else
  {
   // Stand-in for the world engine (maps, story and battles), which is not part of this program:
   // it shows the place, the gold and the hero, and either soft key opens the in-game menu.
   fillRect(0x2D5A1E, 0, 0, 240, 320);
   drawColoredText(placeNames[game.mapId], 120, 40, Graphics.HCENTER | Graphics.TOP, 8, 0);
   drawColoredText("金钱:" + gold, 120, 70, Graphics.HCENTER | Graphics.TOP, 0, 0);
   game.drawSprite(120, 200, 0, false);
   if(state == 24 && game.gameState == 2)
    app.drawSaveSlot(g, true);
   else if(state == 24)
    drawOptionMenu(GAME_MENU, 60, 100, 120, 24, 0, 7, textIndex, true);
   drawSoftKeys(true, true);
  }
  if(messageIndex >= 0 && state != 127)
   drawPanelText(app.pendingText, 112, 0);
 }

 /**
  * A key on the game screen. The pause prompt takes only 0, a message any key; the in-game menu
  * moves with up and down, its items open with the confirm key, and the right soft key goes back.
  */
 public final void onKey(int key)
 {
  // With a message up, the key dismisses the message before the shop sees it.
  if(state == -40 && messageIndex < 0)
  {
   PurchaseManager.getInstance(this).handleKey(key);
   return;
  }
  if(state == 127)
  {
   if(key == Canvas.KEY_NUM0)
    state = app.returnState;
  }
  else if(messageIndex >= 0)
   messageIndex = -1;
  else if(state == -10)
  {
   if(key == -6 || key == -7)
   {
    game.setMode(1);
    game.changeState(24);
    game.setGameState(1);
    textIndex = 0;
   }
  }
  else if(game.gameState == 2)
  {
   // gameState 2 is the save slot: -6 writes the save, -7 returns to the menu.
   if(key == -6)
   {
    saveProgress();
    showMessage("保存游戏成功。", -1);
   }
   else if(key == -7)
    game.setGameState(1);
  }
  else if(isVerticalKey(key))
   textIndex = moveCursor(textIndex, 0, 3, key);
  else if(key == -7 || (isConfirmKey(key) && textIndex == 0))
   enterGame(true);
  else if(isConfirmKey(key) && textIndex == 1)
  {
   // Packs first, so the save slot can show what would be written.
   packSave();
   game.setGameState(2);
  }
  else if(isConfirmKey(key) && textIndex == 2)
   PurchaseManager.getInstance(this).setupPage(0, true);
  else if(isConfirmKey(key))
   app.showHelp(true);
  // Every branch except the shop's consumes the key.
  clearKey();
 }

 /**
  * Reads record 7 as saveProgress wrote it: the party and its levels, the bag, the place and the
  * gold.
  */
 public final void loadSave()
 {
  byte[] rec = accessRecord(7, null, 1);
  party = new PlayerState[4];
  for(byte i = 0; i < 4; i++)
  {
   party[i] = new PlayerState(32);
   // Bit i of byte 8 marks member i as active.
   party[i].active = (rec[8] & (1 << i)) != 0;
   party[i].level = rec[9 + i];
  }
  System.arraycopy(rec, 13, party[0].inventory, 0, 32);
  // The place is a signed byte, so ids above 127 come back negative. game must already exist,
  // which init ensures.
  game.mapId = rec[0];
  gold = ((rec[4] & 255) << 24) | ((rec[3] & 255) << 16) | ((rec[2] & 255) << 8) | rec[1] & 255;
 }

 // The portraits and the digits that the save slot draws
 public final void prepareLoad()
 {
  portraits = new Image[4];
  for(byte i = 0; i < 4; i++)
   portraits[i] = loadImage("data/face/face", i);
  loadUiImages(1);
 }

 /**
  * A message box over the current screen until a key, or for time frames when time is above 0.
  * Outside the game it is the title's message state 101.
  */
 public final void showMessage(String text, int time)
 {
  app.pendingText = text;
  if(app.screenState != 30)
   app.screenState = 101;
  else
   messageIndex = time < 0 ? 0 : time;
 }

 public final void drawSoftKeys(boolean left, boolean right)
 {
  if(left)
   drawColoredText("确定", 4, 320, Graphics.LEFT | Graphics.BOTTOM, 0, 0);
  if(right)
   drawColoredText("返回", 236, 320, Graphics.RIGHT | Graphics.BOTTOM, 0, 0);
 }

 // The bag is the hero's inventory: 16 entries for each kind, each count at most 99
 public final void addItem(int kind, int id, int count)
 {
  byte[] bag = party[0].inventory;
  // The slot is kind * 16 + id, so kind 1 and id 3 give slot 19.
  bag[(kind << 4) + id] = (byte)Math.min(bag[(kind << 4) + id] + count, 99);
 }

 // Each party member back to full hp, with no status timer left
 public final void clearTimers()
 {
  for(byte i = 0; i < party.length; i++)
  {
   party[i].hp = 127;
   party[i].statusTimer = 0;
  }
 }

 public final void resetSkillFlags()
 {
  for(byte i = 0; i < party.length; i++)
   party[i].flagA = party[i].flagB = 0;
 }

 /**
  * Record 7: [0] place, [1..4] gold low byte first, [8] party bits, [9..12] levels and [13..44]
  * the bag. Record 8: the purchase counters.
  */
 public final void saveProgress()
 {
  packSave();
  accessRecord(7, saveData, 2);
  accessRecord(8, game.cooldowns, 2);
  // Closes the store after writing; the next access reopens it.
  accessRecord(0, null, 4);
 }

 private void packSave()
 {
  saveData = new byte[45];
  saveData[0] = (byte)game.mapId;
  for(byte i = 0; i < 4; i++)
  {
   // Gold is stored low byte first in bytes 1 to 4; bytes 5 to 7 stay 0.
   saveData[1 + i] = (byte)(gold >> (i << 3));
   if(party[i].active)
    saveData[8] |= (byte)(1 << i);
   saveData[9 + i] = party[i].level;
  }
  System.arraycopy(party[0].inventory, 0, saveData, 13, 32);
 }
}
