/*
 * Named records in one RMS store: record 1 holds a 5-byte marker, record count, header block size
 * and a name directory, and ids from 2 hold record data in directory order. importArchive fills
 * the store from a packed resource and openSession loads the directory into static fields shared
 * by all instances; each instance then finds its name, caches bytes with loadRecord and writes an
 * openOutput buffer back with saveRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * RecordArchive
 * Архив с сохранениями
 */
public final class RecordArchive
{

 // имя архива
 private static final String RECORD_NAME = "MGE00";

 // размер заголовка
 private static final int HEADER_SIZE = 5;

 // имя записи
 private String recordName;

 // индекс записи
 private int recordIndex;

 // поток для записи
 private ByteArrayOutputStream buffer;

 // хранилище
 private static RecordStore store = null;

 // количество записей
 private static int recordCount;

 // размер буфера
 private static int bufferSize;

 // директория хранилища
 private static byte[] directory;

 // массив поддиректорий
 private static byte[][] records;

 /**
  * Needs the directory from openSession. Entries are a UTF name then a 4-byte int and a 2-byte
  * short, so non-matching entries skip 6 bytes; an unknown name keeps index 0.
  */
 public RecordArchive(String name) throws Exception
 {

  recordName = name;
  recordIndex = 0;
  buffer = null;
  DataInputStream input = new DataInputStream(new ByteArrayInputStream(directory));

  for(int i = 0; i < recordCount; ++i)
  {

   if(input.readUTF().equals(recordName))
   {

    // пропускаем смещение и размер записи
    input.readInt();
    input.readShort();
    recordIndex = i;
    break;
   } else input.skip(6);
  }

  input.close();
 }

 // загрузка записи
 public final void loadRecord() throws Exception
 {

  // Directory index i maps to record id i + 2 because id 1 holds the header.
  records[recordIndex] = store.getRecord(recordIndex + 2);
 }

 // сохранение записи
 public final void saveRecord() throws Exception
 {

  if(records[recordIndex] != null)
  {

   if(buffer != null)
   {

    int minSize;
    byte[] source = buffer.toByteArray();
    minSize = Math.min(source.length, records[recordIndex].length);
    // Copies bytes from the top of the overlap down to 0, keeping the stored length: a 4-byte
    // output over a 10-byte record replaces bytes 0-3 and leaves 4-9 as they were.
    do if(--minSize < 0) break; while((records[recordIndex][minSize] = source[minSize]) == source[minSize]);
    store.setRecord(recordIndex + 2, records[recordIndex], 0, records[recordIndex].length);
    buffer = null;
   }

   // Clearing the cache means loadRecord must run again before openInput.
   records[recordIndex] = null;
  }
 }

 public final DataInputStream openInput() throws Exception
 {

  return new DataInputStream(new ByteArrayInputStream(records[recordIndex]));
 }

 public final DataOutputStream openOutput() throws Exception
 {

  buffer = new ByteArrayOutputStream();
  return new DataOutputStream(buffer);
 }

 // проверка заголовка архива
 public static final boolean checkHeader()
 {

  boolean valid = false;
  openRecordStore(false);

  try
  {

   // Any failure, including a store that could not be opened, yields false.
   if(store.getNumRecords() > 1) valid = new String(store.getRecord(1), 0, HEADER_SIZE).equals("MFS00");
  }
  catch(Exception e)
  {
  }

  closeRecordStore();
  return valid;
 }

 // импорт архива из  файла  в формате MFS00
 public static final void importArchive(String fileName, int offset) throws Exception
 {

  openRecordStore(true);
  byte[] source;
  int storedRecords = store.getNumRecords();
  
  DataInputStream input = Util.openResource(fileName);
  input.skip(HEADER_SIZE);
  recordCount = input.readShort();
  bufferSize = input.readShort();
  directory = new byte[input.readShort()];
  input.readFully(directory);
  input.close();

  // Reopened to read the whole header block of bufferSize bytes in one piece; the stream then sits
  // at the first record's data, which follows in directory order.
  input = Util.openResource(fileName);
  byte[] buffer = new byte[bufferSize];
  input.readFully(buffer);
    
  // A placeholder header record on an empty store makes data records start at id 2.
  if(storedRecords == 0) store.addRecord(new byte[HEADER_SIZE], 0, HEADER_SIZE);
  // читаем контент архива
  DataInputStream header = new DataInputStream(new ByteArrayInputStream(directory));

  // Entry i goes to id i + 2: with storedRecords 4, entries 0 to 2 overwrite ids 2 to 4 and later
  // entries are appended.
  for(int i = 0; i < recordCount; ++i)
  {

   header.readUTF();
   header.readInt();
   source = new byte[header.readShort()];
   input.readFully(source);

   // Заменяет существующие записи, добавляет новые.
   if(i + 1 < storedRecords) store.setRecord(i + 2, source, 0, source.length);
   else store.addRecord(source, 0, source.length);
  }

  header.close();
  // меняем directory
  store.setRecord(1, buffer, 0, buffer.length);
  input.close();
  closeRecordStore();
 }

 // открытие архива
 public static final void openSession() throws Exception
 {

  openRecordStore(false);
  DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
  input.skip(HEADER_SIZE);
  recordCount = input.readShort();
  bufferSize = input.readShort();
  directory = new byte[input.readShort()];
  records = new byte[recordCount][];
  input.readFully(directory);
  input.close();
 }

 // закрытие архива
 public static final void closeSession()
 {

  closeRecordStore();
  directory = null;
  records = null;
 }

 private static void openRecordStore(boolean create)
 {

  try
  {
   store = RecordStore.openRecordStore(RECORD_NAME, create);
  } catch(Exception e)
  {}
 }

 private static void closeRecordStore()
 {

  try
  {
   store.closeRecordStore();
   store = null;
  } catch(Exception e)
  {}
 }
}
