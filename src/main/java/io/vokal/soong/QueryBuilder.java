/*
 * Builds an SQLite query for one model class by piling up WHERE fragments and their positional
 * arguments, plus group, having, order and limit strings. It then runs the query on Soong's
 * readable database, against the table that Soong.TABLE_MAP gives for the class. Results come back
 * as a Cursor, as an iterator of mapped objects, as a List, or as a row count.
 */
package io.vokal.soong;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryBuilder {
	public Soong mDB;
	public Class mClazz;
	
	public String mGroup;
	public String mHaving;
	public String mOrder;
	public String mLimit;
	
	/**
	 * Each fragment is wrapped in parentheses. Arguments are kept in call order so they line up
	 * with the ? placeholders.
	 */
	private StringBuilder mSelection = new StringBuilder();
	private ArrayList<String> mSelectionArgs = new ArrayList<String>();
	
	public QueryBuilder(Soong db, Class clazz){
		mDB=db;
		mClazz=clazz;
	}
	
	public QueryBuilder where(String selection, String... selectionArgs){
		// An empty selection with no arguments does nothing. An empty selection with arguments
		// throws, because the arguments would have no placeholders to fill.
		if(TextUtils.isEmpty(selection)){
			if (selectionArgs!=null && selectionArgs.length>0){
				throw new IllegalArgumentException("Valid selection required when including arguments=");
			}
			return this;
		}
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs!=null){
			Collections.addAll(mSelectionArgs, selectionArgs);
		}
		
		return this;
	}
	
	public QueryBuilder and(String selection, String... selectionArgs){
		// A connector is added only after earlier text. For example,
		// where("a=?","1").and("b=?","2") gives "(a=?) AND (b=?)" with the arguments ["1","2"].
		if(mSelection.length()>0){
			mSelection.append(" AND ");
		}
		
		return where(selection, selectionArgs);
	}
	
	public QueryBuilder or(String selection, String... selectionArgs){
		if(mSelection.length()>0){
			mSelection.append(" OR ");
		}
		
		return where(selection, selectionArgs);
	}
	
	public QueryBuilder groupBy(String group){
		mGroup=group;
		return this;
	}
	
	public QueryBuilder orderBy(String order){
		mOrder=order;
		return this;
	}
	
	public QueryBuilder having(String having){
		mHaving=having;
		return this;
	}
	
	public QueryBuilder limit(String limit){
		mLimit=limit;
		return this;
	}

	public String getSelection(){
		return mSelection.toString();
	}
	
	public String[] getSelectionArgs(){
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	public CursorObjectIterator iterable(){
		return new CursorObjectIterator<>(mDB, cursor(), mClazz);
	}	
	
	public Cursor cursor(){
		SQLiteDatabase db = mDB.getReadableDatabase();
		// If Soong.columns throws, the query runs with an empty column array.
		String[] cols=new String[0];
		try {
			cols = Soong.columns(mClazz).toArray(new String[0]);
		} catch (Exception e) {
		}
		return db.query(
				Soong.TABLE_MAP.get(mClazz), 
				cols, 
				getSelection(), 
				getSelectionArgs(), mGroup, mHaving, mOrder,
				mLimit);
	}
	
	public long count(){
		SQLiteDatabase db = mDB.getReadableDatabase();
		
		// Uses only the selection and its arguments. Group, having, order and limit are not
		// applied.
		return DatabaseUtils.queryNumEntries(db, Soong.TABLE_MAP.get(mClazz), getSelection(), getSelectionArgs());
	}
	
	public <T> List<T> list(){
		ArrayList<T> list = new ArrayList<T>();
		CursorObjectIterator<T> cursor=iterable();
		for (T t : cursor) {
			list.add(t);
		}
		// The iterator is closed after every row is copied, and any exception from closing it is
		// ignored.
		try {
			cursor.close();
		} catch (Exception e) {
		}
		return list;
	}
}
