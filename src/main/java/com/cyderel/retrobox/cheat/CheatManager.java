/*
 * Keeps a game's cheats in three parallel lists and persists them to a per-game text file whose
 * path comes from AdState. Each file line holds name, code and enabled flag joined by the field
 * separator, with line breaks inside the code written as "//". Loading passes every cheat through
 * addCheat, so each code line is checked by EmuDispatcher before it is kept. User changes made
 * through the public methods rewrite the whole file at once.
 */
package com.cyderel.retrobox.cheat;

import android.content.Context;
import android.util.Log;

import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.EmuDispatcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class CheatManager {


	// ------------- //
	// Internal data //
	// ------------- //
	private final String logTag = "CheatManager";
	/**
	 * split treats this as a regular expression, but it has no metacharacters, so it matches
	 * literally.
	 */
	private final String fieldSeparator = "@@::@@";

	private String gameId;
	private String cheatFilePath;
	private AdState prefs;


	/**
	 * names, codes and enabled are parallel: entry i of each describes the same cheat, so every
	 * change must touch all three at the same index.
	 */
	public ArrayList<String> names;

	public ArrayList<String> codes;

	public ArrayList<Boolean> enabled;

	public enum CheatOperation{
		USER_ADD,
		USER_UPDATE,
		USER_DELETE,
		GAME_LOAD
	}

	public CheatManager(Context activity, String gameId){
		EmuDispatcher.detectSystem(activity);
		prefs = new AdState(activity);
		this.gameId = gameId;
	
		names = new ArrayList<String>();
		codes = new ArrayList<String>();
		enabled = new ArrayList<Boolean>();

	} 

	
	/**
	 * load cheats
	 * @param update true to save the file once the cheats are read
	 */
	public void loadCheats(boolean update){
		String line, arg[];
		
		// open file
		cheatFilePath = prefs.getDataPath(this.gameId, AdState.SaveKey.KEY_CHEAT_DATA, 0);
		if(cheatFilePath == null)
			return;
		
		try{
			File file = new File(cheatFilePath);
			if(file.exists()){
				BufferedReader reader = new BufferedReader(new FileReader(file));
				while((line = reader.readLine()) != null){
					arg = line.split(fieldSeparator);
					// Lines that do not split into exactly three fields are skipped.
					if(arg.length == 3){
						String sep = System.getProperty("line.separator");
						String code = arg[1].replaceAll("//", sep);
						// Any flag text other than exactly "true" loads as disabled.
						boolean isEnabled = (arg[2].equals("true")) ? true : false;
						// A cheat whose code fails the check is not added, so a save with
						// update=true leaves it out of the rewritten file.
						addCheat(arg[0], code, isEnabled, 0, CheatOperation.GAME_LOAD);
					}
				}
				reader.close();
				// Saved only after the whole file is read, since saving truncates it.
				if(update)
					saveCheats();
			}
		}catch(Exception e){
			Log.e(logTag, "load", e);
		}
	}
	
	/**
	 * save cheats.
	 */
	public void saveCheats(){
		// open file
		cheatFilePath = prefs.getDataPath(this.gameId, AdState.SaveKey.KEY_CHEAT_DATA, 0);
		if(cheatFilePath == null)
			return;
		
		try{
			File file = new File(cheatFilePath);
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			for(int i = 0; i < names.size(); i++){
				String sep = System.getProperty("line.separator");
				// Codes are flattened so each cheat stays on one file line, e.g. "A\nB" becomes
				// "A//B"; loadCheats reverses this.
				String code = codes.get(i).replaceAll(sep, "//");
				writer.write(names.get(i) + fieldSeparator + code + fieldSeparator + enabled.get(i));
				writer.newLine();
			}
			writer.flush();
			writer.close();
		}catch(Exception e){
			Log.e(logTag, "save", e);
		}
	}

	/**
	 * The index must be valid in all three lists; the change is written to disk immediately.
	 */
	public void removeCheat(int index){
		names.remove(index);
		codes.remove(index);
		enabled.remove(index);
		
		saveCheats();
	}

	public void setCheatEnabled(int index, Boolean status){
		enabled.set(index, status);
		
		saveCheats();
	}

	/**
	 * Add a cheat.
	 */
	public boolean addCheat(String name, String code, Boolean enabled, 
			int index, CheatOperation op) {
		// check the cheat code and add
		String arg[] = code.split(System.getProperty("line.separator"));
		
		// A multi-line code is checked line by line; one failing line rejects the whole cheat and
		// leaves the lists untouched.
		for(int i = 0; i < arg.length; i++){
			// check the cheat code syntax
			if(EmuDispatcher.checkCheatCode(arg[i]).equals("")){
				return false;
			}
		}
		
		applyCheat(name, code, enabled, index, op);
		
		return true;
	}

	/**
	 * Store the cheat in the lists according to the operation.
	 */
	private void applyCheat(String name, String code, Boolean enabled, 
			int index, CheatOperation op) {
		// GAME_LOAD only fills the lists, so loadCheats can finish reading before anything
		// overwrites the file; USER_UPDATE needs an existing index.
		if(op == CheatOperation.USER_ADD){
			// add a cheat
			names.add(name);
			codes.add(code);
			this.enabled.add(enabled);
			
			saveCheats();
		}else if(op == CheatOperation.GAME_LOAD){
			// load a cheat file
			names.add(name);
			codes.add(code);
			this.enabled.add(enabled);
		}else if(op == CheatOperation.USER_UPDATE){
			// update the cheat data
			names.set(index, name);
			codes.set(index, code);
			this.enabled.set(index, enabled);
			
			saveCheats();
		}
	}

}
