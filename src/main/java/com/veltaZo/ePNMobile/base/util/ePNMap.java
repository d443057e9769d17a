package com.veltaZo.ePNMobile.base.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * String-to-string map stored in a table named "map" inside the SQLite database file passed in.
 * addMapItem keeps at most one row per field.
 */
public class ePNMap
{
	protected String sClearMap = "DELETE FROM";
	protected String sSQL = "WHERE";
	private String value_key = "value";
	private String field_key = "field";
	
	protected String sDBName;
	protected SQLiteDatabase myDB;
	
    public ePNMap( Context context, String sDBName)
    {
    	this.sDBName = sDBName;
    	
    	// Opens or creates the database file on the calling thread. onCreate builds the table the
    	// first time.
    	myDB = (new HelperClass( context, sDBName)).getWritableDatabase();
    }
    
    public void clearMap()
    {
    	// Removes every row; the table itself stays.
    	myDB.execSQL( sClearMap + " map;");
    }
    
    /**
     * Querys mapping for the field name specified.
     * @param fieldKey field to query for
     * @return ID of field and the value found in mapping. Returns 'null' if
     * an error occurred or if no record was found.
     **/
    protected ContentValues findField( String fieldKey)
    {
        Cursor c;
        ContentValues result;

        // Only the first matching row is read.
        c = myDB.query(false, "map", new String[] {"id", value_key},
            field_key + " = ?", new String[] {fieldKey}, null, null, null, null);
        // A null cursor is reported the same way as no match.
        if (c != null)
        {
            if (c.moveToFirst())
            {
                result = new ContentValues();

                result.put( "id", c.getInt(0));
                result.put( value_key, c.getString( 1));
            } else {
                result = null;
            }
            c.close();
        } else {
            result = null;
        }
        return result;
    }
    
    /**
     * Querys mapping for the field name specified.
     * @param fieldKey field to query for
     * @return The value found in mapping. Returns 'null' if an error occurred
     * or if no records was found.
     **/
    public String getValue( String fieldKey)
    {
		ContentValues field;

		// A stored null value also returns null, so callers cannot tell "absent" from "stored as
		// null".
		if ( (field = this.findField( fieldKey)) == null) {
			return null;
		}
		return field.getAsString( value_key);
    }
    
    /**
     * Searches, inserts or overwrites a field to value mapping.
     * @param fieldKey field to search for
     * @param value value to save to mapping
     **/
    public void addMapItem( String fieldKey, String value)
    {
		ContentValues field;
		ContentValues map;
		
		// Replaces by delete-then-insert rather than update, so the field's row gets a new id each
		// time it is written.
		if ( (field = this.findField( fieldKey)) != null) {
			myDB.execSQL( sClearMap + " map " + sSQL +" id = " + field.getAsInteger( "id") + ";");
		}
		
		map = new ContentValues();
		map.put( field_key, fieldKey);
		map.put( value_key, value);
			
		myDB.insert( "map", null, map);
    }
    
	public void logMap()
	{
        Cursor c;
		ContentValues item;
		StringBuilder sbLog;

        c = myDB.query(false, "map", new String[] {"id", field_key, value_key},
            null, null, null, null, null, null);
        if (c == null)
        {
			return;
		}
		if ( !c.moveToFirst())
		{
			c.close();
			return;
		}

		// One ContentValues and one StringBuilder are reused for every row. replace(0, length,
		// ...) resets the builder for each row.
		item = new ContentValues();
		sbLog = new StringBuilder();
		do
		{
			item.clear();

			item.put( "id", c.getInt(0));
			item.put( field_key, c.getString( 1));
			item.put( value_key, c.getString( 2));

			sbLog.replace(0, sbLog.length(), "id (").append( item.getAsString( "id"));
			sbLog.append( ") field (").append( item.getAsString( field_key));
			sbLog.append( ") value (").append( item.getAsString( value_key));

			sbLog.append( ") ");
			// All rows are still read when the flag is off; only the log call is skipped.
			if( Logger.getLogger().debugFlag())
			{
				Log.d( "DEBUGTAG", sbLog.toString());
			}
		} while( c.moveToNext());
		c.close();
	}
    
    protected class HelperClass extends SQLiteOpenHelper
    {
        /**
         * Schema version is fixed at 1, and onUpgrade does nothing.
         */
        public HelperClass( Context context, String name) { super( context, name, null, 1); }
        
        public void onCreate( SQLiteDatabase db)
        {
            db.setLockingEnabled( true);
            // AUTOINCREMENT keeps ids from being reused after a delete.
            db.execSQL( "CREATE TABLE map (id INTEGER PRIMARY KEY AUTOINCREMENT,field TEXT,value TEXT);");
        }

        public void onOpen( SQLiteDatabase db) { db.setLockingEnabled( true); }
        public void onUpgrade( SQLiteDatabase db, int oldv, int newv) { }
    }
}
