/*
 * Confirming Exit with Yes makes the game write unlockedLevels and hintShown as two bytes into
 * record 2 of the store MGE00. A fresh GameScreen that reads storage then gets both values back.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitAndProgressTest
{

 /**
  * Reads one record by its id from the store MGE00, which must already exist.
  */
 private static byte[] record(int id) throws Exception
 {
  // left open: the game holds the same store
  return RecordStore.openRecordStore("MGE00", false).getRecord(id);
 }

 @Test
 public void exitWritesTheProgressAndTheNextStartReadsItBack() throws Exception
 {
  Phone.toCover();
  // On a first start, record 1 begins with MFS00 and record 2 holds two zero bytes.
  assertEquals("MFS00", new String(record(1), 0, 5));
  assertArrayEquals(new byte[] { 0, 0 }, record(2));

  Phone.set(Phone.game, "unlockedLevels", 3);
  Phone.set(Phone.game, "hintShown", true);
  Phone.pickFromMenu(5);
  ListScreen sure = Phone.waitTop(ListScreen.class);
  assertEquals(TextRenderer.getString(14), Phone.get(sure, "caption"));
  assertArrayEquals(new String[] { "Yes", "No" }, (String[])Phone.get(sure, "items"));
  Phone.choose(sure, 0);
  // The test waits until the emulator no longer runs this MIDlet, because the bytes are checked
  // only after the game has left.
  Phone.waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != AppLink.instance);
  // The first byte is unlockedLevels (3), and the second is hintShown written as 1.
  assertArrayEquals(new byte[] { 3, 1 }, record(2));

  // This GameScreen is never shown, and setupStorage alone fills its fields from the store.
  GameScreen next = new GameScreen();
  next.setupStorage();
  assertEquals(3, Phone.get(next, "unlockedLevels"));
  assertEquals(true, Phone.get(next, "hintShown"));
 }
}
