package com.jalrorel.game.zumzum;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

// The record count is kept in <name>.dat, each record in <name>_<id>.dat with ids starting at 1.
public final class RecordStore {
	protected String name = null;
	protected int count = 0;

	/**
	 * Any failure reading the count leaves count at 0. The index file is then written only when
	 * createIfNeeded is set, so a missing store still opens empty.
	 */
	private RecordStore(String storeName, boolean createIfNeeded)
			throws Exception {
		this.name = storeName;
		try (FileInputStream fis = AppCtrl.context.openFileInput(name + ".dat")) {
			DataInputStream dis = new DataInputStream(fis);
			count = dis.readInt();
		} catch (Exception e) {
			if (createIfNeeded) {
				save();
			}
		}
	}

	/**
	 * Returns null instead of throwing when construction fails, for example when the index file
	 * cannot be written.
	 */
	public static RecordStore open(String storeName, boolean createIfNeeded)
			throws GameException, ResourceException, StorageException {
		RecordStore result = null;
		try {
			result = new RecordStore(storeName, createIfNeeded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A missing or unreadable index gives a count of 0, so only the index file itself is removed.
	 */
	public static void delete(String storeName) throws Exception {
		int recordCount = 0;

		try (FileInputStream fis = AppCtrl.context.openFileInput(storeName + ".dat")) {
			DataInputStream dis = new DataInputStream(fis);
			recordCount = dis.readInt();
		} catch (Exception e) {
		}

		for (int i = 1; i <= recordCount; i++) {
			try {
				AppCtrl.context.deleteFile(storeName + "_" + i + ".dat");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		AppCtrl.context.deleteFile(storeName + ".dat");
	}

	private void save() throws IOException {
		FileOutputStream fos = AppCtrl.context.openFileOutput(name + ".dat",
				Context.MODE_PRIVATE);
		DataOutputStream dos = new DataOutputStream(fos);
		dos.writeInt(count);
		dos.flush();
		dos.close();
	}

	public final int getCount() {
		return count;
	}

	/**
	 * Copies numBytes from rec at offset and stores them as a new record. The returned id is the
	 * new count, so the first append returns 1. After a failed write it is the old count.
	 */
	public final int append(byte[] rec, int offset, int numBytes) {
		byte[] buf = new byte[numBytes];
		System.arraycopy(rec, offset, buf, 0, numBytes);
		// This is bumped before writing so the file name uses the new id. The index is saved only
		// after the record file is written, and a failed write takes the bump back.
		this.count++;
		try {
			FileOutputStream fos = AppCtrl.context.openFileOutput(name + "_"
					+ count + ".dat", Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.write(buf);
			dos.flush();
			dos.close();
			save();
		} catch (FileNotFoundException fnfe) {
			this.count--;
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			this.count--;
			ioe.printStackTrace();
		}
		return count;
	}

	public final void writeRecord(int recordId, byte[] rec, int offset,
			int numBytes) {
		// Ids above count are dropped silently, so writing never creates a new record.
		if (recordId <= count) {
			byte[] buf = new byte[numBytes];
			System.arraycopy(rec, offset, buf, 0, numBytes);
			try {
				FileOutputStream fos = AppCtrl.context.openFileOutput(name
						+ "_" + recordId + ".dat", Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.write(buf);
				dos.flush();
				dos.close();
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public final byte[] readRecord(int recordId) throws Exception {
		FileInputStream fis = AppCtrl.context.openFileInput(name + "_"
				+ recordId + ".dat");
		DataInputStream dis = new DataInputStream(fis);
		// For a local file available() gives the whole remaining length, so the record is read in
		// one call.
		byte[] buffer = new byte[fis.available()];
		dis.readFully(buffer);
		dis.close();
		return buffer;
	}
}
