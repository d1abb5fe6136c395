package com.cyderel.retrobox.emu.core;

import android.graphics.Bitmap;

import com.cyderel.retrobox.utility.CpuFeatures;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Static JNI bridge to the "cpce" native library. Callers should check nativeLoaded before
 * calling any native method, or they get an UnsatisfiedLinkError.
 */
public class EmuPCE {
	public static boolean nativeLoaded;

	/**
	 * The library is loaded only when the CPU reports NEON support. Otherwise nativeLoaded keeps
	 * its default of false.
	 */
	static 
	{
		try
		{
			if( CpuFeatures.isSupportNeon() )
			{
				System.loadLibrary( "cpce" );
				nativeLoaded = true;
			}
		}
		catch( java.lang.UnsatisfiedLinkError e )
		{
			// A missing or incompatible library leaves nativeLoaded false instead of failing
			// class initialisation.
			nativeLoaded = false;
		}
	}
	
	/**
	 * Strips the extension and normalises the name. For example, "Game.pce" yields "Game".
	 */
	public static String getRomKey( File file )
	{
		return FileUtils.normalizeUtf8( FileUtils.removeExtension( file.getName() ) );
	}
	
	// native methods
	public static native void create();
	public static native void destroy();
	
	public static native boolean loadRom( String path );
	public static native void setRomSaveDataFile( String path );
	public static native void saveState( String stateName );
	public static native void loadState( String stateName );
	public static native boolean run( ByteBuffer vertices, short[] audioLeftRight );
	public static native boolean startBios();
	public static native void endFrame();
	public static native void reset();
		
	public static native double getFpsNow();
	public static native double getFpsTarget();

	public static native int getMaxWidth();
	public static native int getMaxHeight();
	public static native int getWidth();
	public static native int getHeight();
	public static native int getSoundBufferSize();
	public static native int getSoundRate();
	
	public static native void setKeyState( int key, int keyDown );
	public static native void setPlaySpeed( double speed );
	
	public static native void setOption( String name, String value);
	
	public static native void onPause();
	public static native void onResume();

	public static native void setCheatCode( String name );
	public static native void resetAllCheatCode();
	public static native String checkCheatCode( String codes );

	//Play Back functions
	public static native void setPlayBackStateSave( boolean enable, int isRamSave, int interval, String romFileName );	
	public static native boolean getBitmapByTexure( Bitmap bitmap, ByteBuffer byteBuffer );
	public static native int getPlayBackStateNum();
	public static native void loadPlayBackState( int offset );
	public static native void enterPlayBackPreview( boolean enable );
}
