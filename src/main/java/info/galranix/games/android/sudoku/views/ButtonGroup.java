package info.galranix.games.android.sudoku.views;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.Vector;

/**
 * Keeps at most one checked button among those added, whatever layout they sit in.
 */
public class ButtonGroup implements CompoundButton.OnCheckedChangeListener {

  protected Vector<CompoundButton> _buttons;
  protected CompoundButton _selection;

  public ButtonGroup() {
    _buttons = new Vector<CompoundButton>();
    _selection = null;
  }

  public void add(CompoundButton button) {
    if (button != null) {
      _buttons.addElement(button);
      if (button.isChecked()) {
        if (_selection == null) {
          _selection = button;
        }
        else {
          // If several buttons are already checked when added, only the first one added stays
          // checked.
          button.setChecked(false);
        }
      }
      button.setOnCheckedChangeListener(this);
    }
  }

  public void remove(RadioButton button) {
    if (button != null) {
      _buttons.removeElement(button);
      if (button == _selection) {
        _selection = null;
      }
      button.setOnCheckedChangeListener(null);
    }
  }

  public CompoundButton getSelectedButton() {
    return _selection;
  }

  public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    if (isChecked) {
      if (_selection != null) {
        // Unchecking the old selection calls back here with isChecked false, which clears the
        // selection before the new one is set.
        _selection.setChecked(false);
      }
      _selection = button;
    }
    else if (button == _selection) {
      // The selected button was unchecked, so none is selected.
      _selection = null;
    }
  }

}
