/*
 * Saves two bytes through a RecordArchive record named sd.dat, loads them back, then re-imports
 * the archive mfs.bin. The import replaces the record store's two records in place instead of
 * adding to them.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordArchiveTest
{

 /**
  * Loads the record, reads its first two bytes, and saves it again.
  */
 private static byte[] read() throws Exception
 {
  RecordArchive archive = new RecordArchive("sd.dat");
  archive.loadRecord();
  DataInputStream in = archive.openInput();
  byte[] bytes = { in.readByte(), in.readByte() };
  archive.saveRecord();
  return bytes;
 }

 @Test
 public void theFirstStartImportsTheArchiveAndARecordSavesLoadsAndImportsAgainInPlace() throws Exception
 {
  Phone.toCover();
  // After a first start, the store already carries the archive's header.
  assertTrue(RecordArchive.checkHeader());

  // The write and the read-back happen inside one open session.
  RecordArchive.openSession();
  RecordArchive archive = new RecordArchive("sd.dat");
  archive.loadRecord();
  DataOutputStream out = archive.openOutput();
  out.writeByte(5);
  out.writeByte(1);
  out.close();
  archive.saveRecord();
  assertArrayEquals(new byte[] { 5, 1 }, read());
  RecordArchive.closeSession();

  RecordArchive.importArchive("mfs.bin", 1);
  RecordStore store = RecordStore.openRecordStore("MGE00", false);
  // Re-importing leaves the store with two records, so the import overwrote the existing ones.
  assertEquals(2, store.getNumRecords());
  store.closeRecordStore();
  RecordArchive.openSession();
  // The record is back to the archive's two zero bytes.
  assertArrayEquals(new byte[] { 0, 0 }, read());
 }
}
