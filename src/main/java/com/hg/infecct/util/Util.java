/*
 * Supplies random-number helpers and a small record store kept in app-private files, each named by
 * the app-name string followed by a numeric ID. A record is a 2-byte ID, a 2-byte total length and
 * then a payload. Writing is done in two calls: writeRecordStore starts a shared in-memory buffer
 * that the caller fills, and flushRecordStore patches in the length and writes the file. Only one
 * pending record can exist at a time. readRecordStore returns a stream positioned past the 4-byte
 * header.
 */
package com.hg.infecct.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.hg.infecct.Main;
import com.hg.infecct.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

public final class Util
{
    private final static Random rnd = new Random( System.currentTimeMillis() );

    public final static int random( int maxValue )
    {
        // Masking clears the sign bit so the remainder is never negative; random(6) gives 0 to 5,
        // and a maxValue of 1 or less gives 0.
        return( maxValue > 1 ? ( rnd.nextInt() & 0x7FFFFFFF ) % maxValue : 0 );
    }

    public final static int random( int minValue, int maxValue )
    {
        // Both bounds are inclusive: (3, 5) becomes random(3) + 3, which gives 3 to 5. When the
        // bounds are reversed, maxValue is returned.
        return( maxValue < minValue ? maxValue : random( maxValue - minValue + 1 ) + minValue );
    }
    
	/**
	 * A record counts as existing if its file opens. When opening fails, fis stays null and the
	 * NullPointerException from close is swallowed.
	 */
	public static boolean doesRecordStoreExist(int id)
	{
		boolean rc = false;
		final Resources res = Main.instance.getResources();

		FileInputStream fis = null;

		try 
		{
			fis = Main.instance.openFileInput(res.getString(R.string.T_APPNAME) + id);
			rc = true;
		}
		catch (Exception e) {}
		finally
		{
			try {
				fis.close();
			} catch (Exception e) {
			}
		}

		return rc;
	}

	public final static void deleteRecordStore( int id )
	{
		if (doesRecordStoreExist(id))
		{
			// The path is built from the same name that openFileInput uses, inside the app's files
			// directory.
			File file = new File(Main.instance.getFilesDir() + "/" + Main.instance.getResources().getString(R.string.T_APPNAME) + id);

			file.delete();           
		}
	}


	/**
	 * Returns null on failure. On success the caller owns the stream and must close it.
	 */
	public static DataInputStream readRecordStore( int id )
	{
		DataInputStream dis = null;

		try
		{			
			FileInputStream fis = Main.instance.openFileInput(Main.instance.getResources().getString(R.string.T_APPNAME) + id);

			dis = new DataInputStream(fis);

			dis.skip(4);
		}
		catch( Exception e )
		{
			Log.e( "Util", "readRecordStore() failed ID: " + id, e );
		}

		return dis;
	}

	/**
	 * Pending record buffer shared by writeRecordStore and flushRecordStore; a new
	 * writeRecordStore call discards any unflushed data.
	 */
	private static ByteArrayOutputStream currentRecordStoreOut = null;

	private static int currentRecordStoreId = -1; 	

	public static DataOutputStream writeRecordStore( int id )
	{    			  
		currentRecordStoreId = id;

		currentRecordStoreOut = new ByteArrayOutputStream();		

		// The ID is written big-endian in 2 bytes, so IDs above 0xFFFF lose their upper bits.
		currentRecordStoreOut.write((id >> 8) & 0xFF);
		currentRecordStoreOut.write((id >> 0) & 0xFF);		

		// placeholder for the length, filled in by flushRecordStore()
		currentRecordStoreOut.write(0);
		currentRecordStoreOut.write(0);

		return new DataOutputStream(currentRecordStoreOut);				
	}

	public static boolean flushRecordStore()
	{
		boolean success = true;
		int id = -1;

		if( null == currentRecordStoreOut )
		{
			success = false;
		}
		else
		{
			try
			{
				if (currentRecordStoreOut.size() < 4)
				{
					Log.w("Util", "Empty / Invalid RecordStore");
					success = false;
				}
				else
				{
					byte[] tmpData = currentRecordStoreOut.toByteArray();

					int dataSize = tmpData.length;					

					id = currentRecordStoreId;					

					// The length covers the whole record including its 4-byte header; a 10-byte
					// payload gives 14, stored as 0x00 0x0E. Lengths above 0xFFFF lose their upper
					// bits.
					tmpData[2] = (byte) ((dataSize >> 8) & 0xFF);
					tmpData[3] = (byte) ((dataSize >> 0) & 0xFF);		            

					// The pending buffer is cleared before the write, so a second flush returns
					// false even if this write failed.
					currentRecordStoreOut = null;

					success = Util.writeContentToRecordStore_Standard( id, tmpData );					
				}
			}			
			catch( Throwable t )
			{
				Log.e( "Util", "Util.flushRecordStore(" + id + ")", t );
				success = false;
			}
		}

		return success;
	}		

	private static boolean writeContentToRecordStore_Standard( int id, byte[] data )
	{
		boolean success = true;        

		// MODE_PRIVATE replaces any earlier content of the file, and try-with-resources closes the
		// stream on both success and failure.
		try( final FileOutputStream fos = Main.instance.openFileOutput( Main.instance.getResources().getString(R.string.T_APPNAME) + id,  Context.MODE_PRIVATE ) )
		{
			fos.write( data );
		}
		catch( Exception t )
		{
			Log.e( "Util", "writeContentToRecordStore failed Id: " + id, t );
			success = false;
		}

		return success;
	}
}
