package com.lanraria.ui.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/*
 * Data class for every view.
 */
public class ViewData {
  public ViewData( View view, ViewGroup parent ) {
    this.ZIndex = 0;
    this.ClipRect = null;
    // Zero size at -10000,-10000 keeps a new view off-screen until its geometry is set.
    this.Left = -10000;
    this.Top = -10000;
    this.RightMargin = 0;
    this.BottomMargin = 0;
    this.Width = 0;
    this.Height = 0;
    this.Locked = false;
    this.Root = view;
    this.View = view;
    this.Parent = parent;
  }

  public ViewGroup Parent;

  /*
   * Root of the view. For views without clipping the Root is the View itself
   */
  public View Root;

  /*
   * Contained view.
   */
  public View View;

  /*
   * Whether position and/or size should not be updated by changing properties of the ViewData.
   */
  public boolean Locked;

  /*
   * Zindex 
   */
  public int ZIndex;

  /*
   * Width of the view.
   */
  public int Width;

  /*
   * Height of the view.
   */
  public int Height;

  /*
   * Left position
   */
  public int Left;

  /*
   * Top position
   */
  public int Top;

  /**
   * Margins are applied only when the parent is a RelativeLayout.
   */
  public int RightMargin;
  public int BottomMargin;

  /**
   * ClipRect and ClipView are set and cleared together; while set, Root is ClipView.
   */
  public Rect ClipRect;

  public ViewGroup ClipView;

}
