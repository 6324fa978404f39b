/*
 * Gives the object model read and write access to the window's fullscreen, immersive and
 * low-profile modes, and to the status bar height. Fullscreen is kept in the window's layout
 * flags. Immersive and low profile are kept in the system UI visibility bits, which are read and
 * changed through windowProvider. Each getter tests the same bits that its setter adds or clears.
 */
package com.lanraria.objectmodel.system.android;

import android.view.View;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.UiVisibilityControl;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.watchdog.StatusBarComponent;

@RPCInterface("system.android.window")
public class Window {
	
	private static int SYSTEM_UI_FLAG_LAYOUT_STABLE = 0x00000100;
	private static int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 0x00000400;
	private static int SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION = 0x00000200;
	/**
	 * Combines the hide-navigation and fullscreen layout bits: 0x200 | 0x400 = 0x600.
	 */
	private static int SYSTEM_UI_LAYOUT_FLAGS = SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

	private static int SYSTEM_UI_FLAG_IMMERSIVE = 0x00000800;
	private static int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 0x00001000;

	private static int SYSTEM_UI_FLAG_FULLSCREEN = 0x00000004;

	
	/**
	 * windowProvider supplies the Window and the system UI visibility bits; contextProvider
	 * supplies the Context used for the status bar height.
	 */
	UiVisibilityControl windowProvider;
	ContextHolder contextProvider;
	
	@Inject
	public Window(UiVisibilityControl windowProvider, ContextHolder contextProvider) {
		super();
		this.windowProvider = windowProvider;
		this.contextProvider = contextProvider;
	}

	/**
	 * Checks if the fullscreen mode is active and returns the result.
	 * 
	 * @return
	 *      True if fullscreen mode is active on the windowProvider.
	 * 
	 */
	@MethodRunOnUIThread
	@RPCMethod("fullscreen")
	public boolean getFullscreen() {
		// Reads the window's layout flags, which setFullscreen changes; these are separate from
		// the UI visibility bits that getImmersive reads.
		return (windowProvider.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
	}
	
	/**
	 * Checks if the immersive mode is active and returns the result.
	 * 
	 * @return
	 *      True if the immersive mode is active on the windowProvider.
	 */
	@MethodRunOnUIThread
	@RPCMethod("immersive")
	public boolean getImmersive() {
		// Immersive counts as active only when all three bits are set: with only hide-navigation
		// set, 0x2 & 0x1006 gives 0x2, not 0x1006, so the result is false.
		int flags =  SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		return (windowProvider.getUiVisibility() & flags) == flags;
	}
	
	/**
	 * Checks if the low profile system visibility mode is active and returns the result.
	 * 
	 * @return
	 *      True if low profile on the windowProvider is active.
	 */
	@MethodRunOnUIThread
	@RPCMethod("lowProfile")
	public boolean getLowProfile() {
		return (windowProvider.getUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) == View.SYSTEM_UI_FLAG_LOW_PROFILE;
	}
	
	/**
	 * Returns the height of the status bar.
	 * 
	 * @return
	 *      The status bar height.
	 * 
	 */
	@MethodRunOnUIThread
	@RPCMethod("statusBarHeight")
	public int getStatusBarHeight() {
		return StatusBarComponent.getStatusBarHeight(contextProvider.getContext());
	}
	
	/**
	 * Enables or disables the fullscreen mode depending on the provided parameter.
	 * 
	 * @param fullscreen
	 *      True to set the fullscreen mode, false otherwise.
	 */
	@MethodRunOnUIThread
	@RPCMethod("fullscreen")
	public void setFullscreen(boolean fullscreen) {
		if (fullscreen) {
			windowProvider.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			windowProvider.getWindow()
					.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		}
	}
	
	/**
	 * Enables or disables the immersive system visibility mode of the window depending on the given parameter.
	 * 
	 * @param immersive
	 *      True to set the immersive mode, false otherwise.
	 */	
	@MethodRunOnUIThread
	@RPCMethod("immersive")
	public void setImmersive(boolean immersive) {
		// Below KitKat this call does nothing, so the visibility bits stay as they were.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			int flags =  SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			if (immersive) {
				windowProvider.addUiFlags(flags);
			} else {
				// Clearing removes all three bits together, including the fullscreen visibility
				// bit even if something else had set it.
				windowProvider
						.clearUiFlags(flags);
			}
		}
	}
	
	/**
	 * Enables or disables the low profile mode of the system ui visibility of the window depending on the given parameter.
	 * 
	 * @param lowProfile
	 *      True to set the low profile mode on the window, false otherwise.
	 */	
	@MethodRunOnUIThread
	@RPCMethod("lowProfile")
	public void setLowProfile(boolean lowProfile) {
		if (lowProfile) {
			// Low profile is a single visibility bit, independent of the immersive bits.
			windowProvider.addUiFlags(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			windowProvider.clearUiFlags(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
}
