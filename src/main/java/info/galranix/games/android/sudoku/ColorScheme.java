/*
 * Three grid colour schemes, each pairing a name string resource with five colour resources, plus
 * one static current scheme. getColor picks a colour by the category's ordinal, so each array must
 * list its colours in ColorCategory order. Callers read the current scheme statically and change
 * it through setColorScheme.
 */
package info.galranix.games.android.sudoku;

import android.content.Context;

public enum ColorScheme {

  BRIGHT(R.string.bright, 
    new int[] {R.color.grid_selection_bright,R.color.grid_highlight_bright,
    R.color.grid_border_bright,R.color.grid_foreground_bright,
    R.color.grid_background_bright}),
  DARK(R.string.dark, 
    new int[] {R.color.grid_selection_dark,R.color.grid_highlight_dark,
    R.color.grid_border_dark,R.color.grid_foreground_dark,
    R.color.grid_background_dark}),
  FANCY(R.string.fancy, 
    new int[] {R.color.grid_selection_fancy,R.color.grid_highlight_fancy,
    R.color.grid_border_fancy,R.color.grid_foreground_fancy,
    R.color.grid_background_fancy});

  public static enum ColorCategory {

    GRID_SELECTION,
    GRID_HIGHLIGHT,
    GRID_BORDER,
    GRID_FOREGROUND,
    GRID_BACKGROUND
  }

  
  public static final String NAME_KEY = "Name";
  public static final String VALUE_KEY = "ColorScheme";
  private static ColorScheme _current = DARK;
  private static final ColorScheme[] _all = {BRIGHT,DARK,FANCY};

  /**
   * Indexed by ColorCategory ordinal; for example, GRID_BORDER is ordinal 2 and selects the third
   * entry, the border colour.
   */
  private int[] _colors;
  private int _name;

  ColorScheme(int name, int[] colors) {
    _colors = colors;
    _name = name;
  }

  public String toString(Context context) {
    return context.getResources().getString(_name);
  }

  public int getColor(Context context, ColorCategory cat) {
    return context.getResources().getColor(_colors[cat.ordinal()]);
  }

  public static ColorScheme getCurrentColorScheme() {
    return _current;
  }

  /**
   * Returns true only when the scheme actually changes, so a caller can tell whether anything
   * differs.
   */
  public static boolean setColorScheme(ColorScheme colorScheme) {
    if (_current != colorScheme) {
      _current = colorScheme;
      return true;
    }
    return false;
  }

  public static ColorScheme[] getAllColorSchemes() {
    return _all;
  }
}
