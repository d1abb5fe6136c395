/*
 * Stores external controller mappings in a per-console SQLite database, one row per controller in
 * ext_controller_list. saveController flattens a ControllerState into a row, writing -1 for
 * buttons the current console lacks, and then inserts or updates it depending on whether its id
 * already has a row. queryControllers rebuilds ControllerState objects by reading the columns by
 * position. Each method opens its own helper and connection and closes them before returning. The
 * database file name includes the ConsoleSettings console code, so each console keeps separate
 * mappings.
 */
package com.cyderel.retrobox.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyderel.retrobox.console.ConsoleSettings;

import java.util.ArrayList;
import java.util.List;

public class ControllerDatabase{
	private Context			context;
	private ConsoleSettings	dbConfig;

	public ControllerDatabase(Context context){
		this.context = context;
		dbConfig = new ConsoleSettings(context);
	}

	/**
	 * Returns the new row id after an insert, the number of changed rows after an update, or -1
	 * when no database was opened.
	 */
	public long saveController(ControllerState controller){
		DatabaseHelper dbHelper = new DatabaseHelper(context, dbConfig.getConsoleCode());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues data = new ContentValues();
		int databaseId;
		boolean existsController;
		long n;

		// A negative id marks a new controller; it gets the first free id from the current row
		// count up, e.g. three rows give id 3, or 4 after a delete left id 3 in use.
		if(controller.getDatabaseId() < 0){
			databaseId = countControllers();
			while(existsController(databaseId)) databaseId++;
		}else{
			databaseId = controller.getDatabaseId();
		}

		// Only the button indices written below are persisted; indices 16, 17 and 28 have no
		// column.
		data.put("database_id", databaseId);
		data.put("controller_id", controller.getControllerId());
		data.put("controller_name", controller.getControllerName());
		data.put("controller_enable", (controller.getEnabled() ? 1 : 0));
		data.put("button_a", controller.getButtonValue(0));
		data.put("button_b", controller.getButtonValue(1));
		data.put("button_start", controller.getButtonValue(2));
		data.put("button_up", controller.getButtonValue(4));
		data.put("button_down", controller.getButtonValue(5));
		data.put("button_left", controller.getButtonValue(6));
		data.put("button_right", controller.getButtonValue(7));
		data.put("button_menu", controller.getButtonValue(23));
		data.put("button_screen_shot", controller.getButtonValue(22));
		data.put("button_save", controller.getButtonValue(18));
		data.put("button_load", controller.getButtonValue(19));
		data.put("button_play_speedy", controller.getButtonValue(21));
		data.put("button_play_back", controller.getButtonValue(20));
		// A button the console lacks is stored as -1, which setButtonValue later reads back as an
		// unset, non-axis value.
		if(dbConfig.hasSelectButton()){
			data.put("button_select", controller.getButtonValue(3));
		}else{
			data.put("button_select", -1);
		}
		if(dbConfig.hasXYButtons()){
			data.put("button_x", controller.getButtonValue(12));
			data.put("button_y", controller.getButtonValue(13));
		}else{
			data.put("button_x", -1);
			data.put("button_y", -1);
		}
		if(dbConfig.hasLRButtons()){
			data.put("button_l", controller.getButtonValue(14));
			data.put("button_r", controller.getButtonValue(15));
		}else{
			data.put("button_l", -1);
			data.put("button_r", -1);
		}
		if(dbConfig.hasPlayerSelect()){
			data.put("player", controller.getPlayer());
		}else{
			// Consoles without player selection always store player 0.
			data.put("player", 0);
		}
		if(dbConfig.isMegaDrive()){
			data.put("button_c", controller.getButtonValue(24));
			data.put("button_z", controller.getButtonValue(25));
		}else{
			data.put("button_c", -1);
			data.put("button_z", -1);
		}
		if(dbConfig.hasAnalogStick()){
			data.put("button_analog_l", controller.getButtonValue(32));
		}else{
			data.put("button_analog_l", -1);
		}
		if(dbConfig.isPsx()){
			data.put("button_analog_r", controller.getButtonValue(33));
		}else{
			data.put("button_analog_r", -1);
		}
		if(dbConfig.isCurrentConsole("PSX")){
			data.put("button_l2", controller.getButtonValue(26));
			data.put("button_r2", controller.getButtonValue(27));
			data.put("button_l3", controller.getButtonValue(29));
			data.put("button_r3", controller.getButtonValue(30));
		}else{
			data.put("button_l2", -1);
			data.put("button_r2", -1);
			data.put("button_l3", -1);
			data.put("button_r3", -1);
		}
		if(dbConfig.isCurrentConsole("N64")){
			data.put("button_c1", controller.getButtonValue(34));
			data.put("button_c2", controller.getButtonValue(35));
			data.put("button_c3", controller.getButtonValue(36));
			data.put("button_c4", controller.getButtonValue(37));
			data.put("button_z_trigger", controller.getButtonValue(38));
		}else{
			data.put("button_c1", -1);
			data.put("button_c2", -1);
			data.put("button_c3", -1);
			data.put("button_c4", -1);
			data.put("button_z_trigger", -1);
		}
		if(dbConfig.isCurrentConsole("WSC")){
			data.put("button_y1", controller.getButtonValue(8));
			data.put("button_y2", controller.getButtonValue(9));
			data.put("button_y3", controller.getButtonValue(10));
			data.put("button_y4", controller.getButtonValue(11));
		}else{
			data.put("button_y1", -1);
			data.put("button_y2", -1);
			data.put("button_y3", -1);
			data.put("button_y4", -1);
		}
		if(dbConfig.isCurrentConsole("NES")){
			data.put("button_mic", controller.getButtonValue(31));
		}else{
			data.put("button_mic", -1);
		}
		data.put("button_macro", controller.getButtonValue(39));

		n = -1;

		if(null != db){
			// A caller-supplied id with no row, e.g. after an upgrade recreated the table, is
			// inserted under that id rather than updated.
			existsController = existsController(databaseId);
			if(!existsController){
				n = db.insert("ext_controller_list", null, data);
			}else{
				n = db.update("ext_controller_list", data, "database_id=\"" + databaseId + "\"", null);
			}
			db.close();
		}

		return n;
	}

	public long deleteController(ControllerState controller){
		DatabaseHelper dbHelper = new DatabaseHelper(context, dbConfig.getConsoleCode());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int databaseId = controller.getDatabaseId();
		long n;

		n = -1;

		if(null != db){
			// Returns the number of deleted rows, 0 if the id had no row.
			n = db.delete("ext_controller_list", "database_id=\"" + databaseId + "\"", null);
			db.close();
		}

		return n;
	}

	/**
	 * Any query failure yields an empty list instead of an exception.
	 */
	public List<ControllerState> getAllControllers(){
		List<ControllerState> controllers;
		try{
			controllers = queryControllers("select * from ext_controller_list;");
		}catch(Exception e){
			e.printStackTrace();
			controllers = new ArrayList<ControllerState>();
		}
		return controllers;
	}

	/**
	 * Counts by loading every row; a failure counts as 0, so the search for a free id in
	 * saveController starts at 0.
	 */
	private int countControllers(){
		int n;
		try{
			n = queryControllers("select * from ext_controller_list;").size();
		}catch(Exception e){
			e.printStackTrace();
			n = 0;
		}
		return n;
	}

	private boolean existsController(int databaseId){
		DatabaseHelper dbHelper = new DatabaseHelper(context, dbConfig.getConsoleCode());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from ext_controller_list where database_id=\"" + databaseId + "\";";
		boolean exists;

		exists = false;

		if(null != db){
			Cursor cursor = db.rawQuery(sql, null);
			// moveToFirst is true exactly when at least one row matches the id.
			exists = cursor.moveToFirst();
			cursor.close();
			db.close();
		}

		return exists;
	}

	/**
	 * "select *" returns columns in table order, so the reads below must follow the column order
	 * in onCreate; inserting a column anywhere but the end would shift every later value.
	 */
	private List<ControllerState> queryControllers(String sql){
		List<ControllerState> controllers = new ArrayList<ControllerState>();

		DatabaseHelper dbHelper = new DatabaseHelper(context, dbConfig.getConsoleCode());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if(null == db){ return controllers; }
		Cursor cursor = db.rawQuery(sql, null);
		int i;
		while(cursor.moveToNext()){
			ControllerState controller = new ControllerState();
			i = 0;
			controller.setDatabaseId(cursor.getInt(i++));
			controller.setControllerId(cursor.getString(i++));
			controller.setControllerName(cursor.getString(i++));
			// Any positive stored value counts as enabled.
			controller.setEnabled((cursor.getInt(i++) > 0) ? true : false);
			controller.setButtonValue(0, cursor.getInt(i++));
			controller.setButtonValue(1, cursor.getInt(i++));
			controller.setButtonValue(3, cursor.getInt(i++));
			controller.setButtonValue(2, cursor.getInt(i++));
			controller.setButtonValue(4, cursor.getInt(i++));
			controller.setButtonValue(5, cursor.getInt(i++));
			controller.setButtonValue(6, cursor.getInt(i++));
			controller.setButtonValue(7, cursor.getInt(i++));
			controller.setButtonValue(23, cursor.getInt(i++));
			controller.setButtonValue(22, cursor.getInt(i++));
			controller.setButtonValue(18, cursor.getInt(i++));
			controller.setButtonValue(19, cursor.getInt(i++));
			controller.setButtonValue(21, cursor.getInt(i++));
			controller.setButtonValue(20, cursor.getInt(i++));
			controller.setButtonValue(8, cursor.getInt(i++));
			controller.setButtonValue(9, cursor.getInt(i++));
			controller.setButtonValue(10, cursor.getInt(i++));
			controller.setButtonValue(11, cursor.getInt(i++));
			controller.setButtonValue(12, cursor.getInt(i++));
			controller.setButtonValue(13, cursor.getInt(i++));
			controller.setButtonValue(14, cursor.getInt(i++));
			controller.setButtonValue(15, cursor.getInt(i++));
			controller.setButtonValue(24, cursor.getInt(i++));
			controller.setButtonValue(25, cursor.getInt(i++));
			controller.setButtonValue(26, cursor.getInt(i++));
			controller.setButtonValue(27, cursor.getInt(i++));
			// player is read here because its column sits between button_r2 and button_l3 in the
			// table.
			controller.setPlayer(cursor.getInt(i++));
			controller.setButtonValue(29, cursor.getInt(i++));
			controller.setButtonValue(30, cursor.getInt(i++));
			controller.setButtonValue(31, cursor.getInt(i++));
			controller.setButtonValue(32, cursor.getInt(i++));
			controller.setButtonValue(33, cursor.getInt(i++));
			controller.setButtonValue(34, cursor.getInt(i++));
			controller.setButtonValue(35, cursor.getInt(i++));
			controller.setButtonValue(36, cursor.getInt(i++));
			controller.setButtonValue(37, cursor.getInt(i++));
			controller.setButtonValue(38, cursor.getInt(i++));
			controller.setButtonValue(39, cursor.getInt(i++));
			controllers.add(controller);
		}
		db.close();
		cursor.close();

		return controllers;
	}

	private class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context, String suffix){
			// The database file is "ext_controller" plus the console code plus ".db", at schema
			// version 16.
			super(context, "ext_controller" + suffix + ".db", null, 16);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			// The column order here fixes the positional reads in queryControllers.
			String sql = "create table ext_controller_list(database_id INTEGER PRIMARY KEY AUTOINCREMENT,controller_id TEXT,controller_name TEXT,controller_enable INTEGER,button_a INTEGER,button_b INTEGER,button_select INTEGER,button_start INTEGER,button_up INTEGER,button_down INTEGER,button_left INTEGER,button_right INTEGER,button_menu INTEGER,button_screen_shot INTEGER,button_save INTEGER,button_load INTEGER,button_play_speedy INTEGER,button_play_back INTEGER,button_y1 INTEGER,button_y2 INTEGER,button_y3 INTEGER,button_y4 INTEGER,button_x INTEGER,button_y INTEGER,button_l INTEGER,button_r INTEGER,button_c INTEGER,button_z INTEGER,button_l2 INTEGER,button_r2 INTEGER,player INTEGER,button_l3 INTEGER,button_r3 INTEGER,button_mic INTEGER,button_analog_l INTEGER,button_analog_r INTEGER,button_c1 INTEGER,button_c2 INTEGER,button_c3 INTEGER,button_c4 INTEGER,button_z_trigger INTEGER,button_macro INTEGER);";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			// Any version change drops the table, so all saved mappings for that console are
			// discarded.
			db.execSQL("drop table if exists ext_controller_list");
			onCreate(db);
		}
	}
}
