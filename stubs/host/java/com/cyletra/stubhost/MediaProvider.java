/*
 * Stands in for Android's MediaStore audio provider (authority "media"): queries on
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI run the caller's selection over the MP3 files found
 * under external storage at query time (title, path, duration, file name); delete removes the
 * files the selection matches, as MediaStore deletes a row's file.
 */
package com.cyletra.stubhost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;

import java.io.File;

import org.jaudiotagger.audio.mp3.MP3AudioHeader;

public class MediaProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// The uri is ignored: every query gets the scanned external audio, whatever the uri.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, duration INTEGER, _display_name TEXT)");
		scan(db, Environment.getExternalStorageDirectory());
		return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	void scan(SQLiteDatabase db, File dir)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			String name = f.getName();
			if (f.isDirectory())
				scan(db, f);
			else if (name.toLowerCase().endsWith(".mp3"))
			{
				ContentValues v = new ContentValues();
				// The title is the file name without its extension, not the file's ID3 title as
				// MediaStore reads it.
				v.put(Media.TITLE, name.substring(0, name.length() - 4));
				v.put(Media.DATA, f.getPath());
				v.put(Media.DURATION, duration(f));
				v.put(Media.DISPLAY_NAME, name);
				db.insert("audio", null, v);
			}
		}
	}

	static int duration(File f)
	{
		try
		{
			return (int)(new MP3AudioHeader(f).getPreciseTrackLength() * 1000);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int n = 0;
		Cursor c = query(uri, new String[] {Media.DATA}, selection, selectionArgs, null);
		while (c.moveToNext())
			if (new File(c.getString(0)).delete())
				n++;
		c.close();
		return n;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Stores nothing and returns null, unlike MediaStore, which adds a row and returns its
		// Uri.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Changes nothing and returns 0, unlike MediaStore, which updates the matching rows.
		return 0;
	}
}
