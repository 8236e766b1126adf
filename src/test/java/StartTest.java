/*
 * Watches the loading states up to the sound question and checks that the question's left and
 * right choices switch between On and Off. It then checks that ImageSet reads the same data
 * whether the stream gives it whole or one byte at a time.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{

 @Test
 public void loadsShowsLogoAndIntroThenAsksForSound() throws Exception
 {
  Phone.start();
  List<Integer> seen = new ArrayList<Integer>();
  // Polls every 2 ms and records each change of state until state 10 appears, so a state shorter
  // than the polling gap could be missed.
  while(seen.isEmpty() || seen.get(seen.size() - 1) != 10)
  {
   int state = (Integer)Phone.get(Phone.game, "state");
   if(seen.isEmpty() || seen.get(seen.size() - 1) != state) seen.add(state);
   Thread.sleep(2);
  }
  assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(0, 1, 2)));
  // States 0, 1 and 2 must each appear, in that order.
  assertTrue(seen.indexOf(0) < seen.indexOf(1) && seen.indexOf(1) < seen.indexOf(2));
  // Loading ends with progress at 12.
  assertEquals(12, Phone.get(Phone.game, "progress"));

  String[] items = (String[])Phone.get(Phone.game, "menuItems");
  // The question opens on On, right moves to Off, and left moves back.
  assertEquals("On >>", items[(Integer)Phone.get(Phone.game, "menuIndex")]);
  Phone.press(Phone.key(Canvas.RIGHT));
  assertEquals("<< Off", items[(Integer)Phone.get(Phone.game, "menuIndex")]);
  Phone.press(Phone.key(Canvas.LEFT));
  assertEquals("On >>", items[(Integer)Phone.get(Phone.game, "menuIndex")]);
  Phone.press(Phone.key(Canvas.RIGHT));
  // Right then select answers the question with Off.
  Phone.press(Phone.SELECT);
  Phone.waitState(3);
  assertFalse(GameScreen.soundOn);

  // image sets of every depth read whole from a stream that hands them over a byte at a time
  assertReadsTheSameInPieces(resource("girl.ibs"));
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  DataOutputStream out = new DataOutputStream(bytes);
  // Two image sets are written by hand after girl.ibs, with their bytes as given here.
  out.write(new byte[] { 2, 0, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 });
  out.write(new byte[] { 0, 3, 0, 1, 0, 2, 0, 2, 0x01, 0x20, 0x34, 0x56 });
  byte[] png = resource("logo.sbi");
  out.write(new byte[] { 4, 0, 1 });
  // The third set wraps the bytes of logo.sbi, with a 16-bit length written before them.
  out.writeShort(png.length);
  out.write(png);
  assertReadsTheSameInPieces(bytes.toByteArray());
 }

 private static byte[] resource(String name) throws Exception
 {
  DataInputStream in = Util.openResource(name);
  // The array is sized by available() and then filled with readFully.
  byte[] data = new byte[in.available()];
  in.readFully(data);
  return data;
 }

 /**
  * Parses image sets one after another from two copies of the data and compares each pair. The
  * compared parts are widths, indexedFrames, and every pixel of each image.
  */
 private static void assertReadsTheSameInPieces(byte[] data) throws Exception
 {
  ByteArrayInputStream whole = new ByteArrayInputStream(data), pieces = new ByteArrayInputStream(data)
  {
   public synchronized int read(byte[] b, int off, int len)
   {
    // Hands out at most one byte per call, so a reader that expects one read to fill its buffer
    // would get short data.
    return super.read(b, off, Math.min(len, 1));
   }
  };
  // Each round parses one set from each stream, until the whole stream is used up.
  while(whole.available() > 0)
  {
   ImageSet expected = new ImageSet(new DataInputStream(whole)), read = new ImageSet(new DataInputStream(pieces));
   assertArrayEquals((short[])Phone.get(expected, "widths"), (short[])Phone.get(read, "widths"));
   assertArrayEquals((Object[])Phone.get(expected, "indexedFrames"), (Object[])Phone.get(read, "indexedFrames"));
   Image[] images = (Image[])Phone.get(expected, "images"), readImages = (Image[])Phone.get(read, "images");
   // A set without images has images set to null, and the pixel check is then skipped.
   for(int i = 0; images != null && i < images.length; ++i)
   {
    int w = images[i].getWidth(), h = images[i].getHeight();
    int[] want = new int[w * h], got = new int[w * h];
    images[i].getRGB(want, 0, w, 0, 0, w, h);
    readImages[i].getRGB(got, 0, w, 0, 0, w, h);
    assertArrayEquals(want, got);
   }
  }
  // Both streams must end together, which shows the piecewise reader took exactly the same bytes.
  assertEquals(0, pieces.available());
 }
}
