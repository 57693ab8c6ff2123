/*
 * Holds an 81-cell Sudoku play state with per-digit marks, a solution, highlights and a
 * snapshot-based undo/redo history, and tells weakly held listeners after each change. Each
 * editing method (highlight, digit state, reset, solve) applies its change to the mutable Cell
 * objects through a private do* helper. Only if something changed does it append a deep copy of
 * all cells with a description to the undo list, clear the redo list and fire an event. The undo
 * list begins with an INIT snapshot created lazily by getUndoActions. undo moves the tail to the
 * front of the redo list and restores the new tail, and redo does the reverse. resetToFirstMistake
 * and resetToLastHighlight walk the undo snapshots backwards to pick a point to rewind to, then
 * mark the offending digit INCORRECT as a fresh action.
 */
package info.galranix.games.sudoku;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class SudokuModelImpl implements SudokuModel
{
    private static final long serialVersionUID = 1L;
    
    private DifficultyLevel _difficultyLevel = DifficultyLevel.CASUAL;  // Difficulty level
    private Integer _difficulty = 0;              // Difficulty score

    /**
     * Snapshots of the whole board, oldest first; the tail is the snapshot the board was last
     * recorded at. It stays null until getUndoActions creates it with the INIT entry, so code
     * should go through that accessor.
     */
    LinkedList<SudokuAction> _undoActions = null;
    /**
     * Snapshots that were undone and wait to be reapplied, with the next one to redo first; any
     * newly recorded change empties it.
     */
    LinkedList<SudokuAction> _redoActions = null;

    /**
     * Transient, so it is null after deserialization; every listener method tolerates null and the
     * accessors recreate it lazily. Weak references let a listener be collected without being
     * removed, and dead references are pruned when met.
     */
    private transient Collection<WeakReference<Listener>> _listeners = null;
    
    /**
     * Indexed 0..80; getGrid in SudokuModelString shows index r*9+c at row r, column c.
     */
    private Cell [] _cells;
    
    /**
     * Blank board: no solved digits, no placed digit and every digit state UNSET, so
     * getNumberOfErrors is 0 and every cell counts as empty.
     */
    public SudokuModelImpl()
    {
        _cells = new Cell[81];
        for (int i = 0; i < 81; i++) {
            _cells[i] = new Cell((Digit) null);
        }
    }

    /**
     * Builds play state from a solver result. Cells given in the initial puzzle get their digit as
     * ORIGINAL and every other digit as INCORRECT, while blank cells keep only their solved digit
     * with all states UNSET.
     */
    public SudokuModelImpl(DifficultyLevel difficultyLevel, SudokuSolver.SolverResult result)
    {
        Sudoku initial = result.getInitialSudoku();
        Sudoku solved = result.getSolvedSudoku();
        
        _difficulty = result.getDifficulty();
        _difficultyLevel = difficultyLevel;
        _cells = new Cell[81];
        for (int i = 0; i < 81; i++) {
            Digit solvedDigit = solved.getDigit(i);
            Digit digit = initial.getDigit(i);
            if (digit == null) {
                _cells[i] = new Cell(solvedDigit);
            } else {
                _cells[i] = new Cell(solvedDigit, digit);
            }                
        }
        // The INIT snapshot is taken now, so it holds the puzzle as loaded, before any move.
        getUndoActions();
    }
    
    @Override
    public Sudoku getSudoku()
    {
        // Builds a fresh Sudoku from the placed digits only, so player entries count the same as
        // givens and the solution of an empty cell is left out. idx is pre-incremented, so the
        // first value written comes from _cells[0] and the iterator's cells pair with _cells in
        // order.
        Sudoku sudoku = new Sudoku();
        for (int l = 0; l < 9; l++) {
            sudoku._hlines[l] = sudoku.newHLine(l);
            sudoku._vlines[l] = sudoku.newVLine(l);
            sudoku._boxes[l] = sudoku.newBox(l);
        }
        Sudoku.CellIterator i = sudoku.iterator();
        int idx = -1;
        while (i.hasNext()) {
            i.setNext(_cells[++idx].getSetDigit());
        }
        return sudoku;
    }

    @Override
    public void addListener(Listener listener)
    {
        // Calls stateChanged at once, so a new listener syncs with the current state without
        // waiting for the next change.
        if (_listeners == null) _listeners = new LinkedList<WeakReference<Listener>>();
        _listeners.add(new WeakReference<Listener>(listener));
        listener.stateChanged();
    }

    @Override
    public void removeListener(Listener listener)
    {
        if (_listeners == null) _listeners = new LinkedList<WeakReference<Listener>>();
        // Drops every entry referring to this listener (identity compare) and any
        // already-collected reference in the same pass.
        for (Iterator<WeakReference<Listener>> i = _listeners.iterator(); i.hasNext(); ) {
            WeakReference<Listener> ref = i.next();
            Listener cur = ref.get();
            if (cur == null || cur == listener) i.remove();
        }
    }

    @Override
    public Collection<Listener> getListeners()
    {
        if (_listeners == null) _listeners = new LinkedList<WeakReference<Listener>>();
        // Returns a new list of the live listeners, so changing it does not touch the
        // registrations; collected entries are pruned on the way.
        LinkedList<Listener> listeners = new LinkedList<Listener>();
        for (Iterator<WeakReference<Listener>> i = _listeners.iterator(); i.hasNext(); ) {
            WeakReference<Listener> ref = i.next();
            Listener cur = ref.get();
            if (cur == null) {
                i.remove();
            } else {
                listeners.add(cur);
            }
        }
        return listeners;
    }
    
    @Override
    public void clearListeners()
    {
        if (_listeners != null) _listeners.clear();
    }

    /**
     * Notifies live listeners in registration order and prunes collected ones. The LinkedList is
     * iterated directly, so a stateChanged that adds or removes a listener can make the iterator
     * throw ConcurrentModificationException.
     */
    protected void fireEvent()
    {
        if (_listeners != null) {
            for (Iterator<WeakReference<Listener>> i = _listeners.iterator(); i.hasNext(); ) {
                WeakReference<Listener> ref = i.next();
                Listener listener = ref.get();
                if (listener == null) {
                    i.remove();
                } else {
                    listener.stateChanged();
                }
            }
        }
    }
    
    public int getDifficulty()
    {
        return _difficulty;
    }

    public DifficultyLevel getDifficultyLevel()
    {
        return _difficultyLevel;
    }

    /**
     * Counts the cells that isIncorrect flags; empty cells never count.
     */
    public int getNumberOfErrors()
    {
        int n = 0;
        for (int i = 0; i < 81; i++) {
            if (isIncorrect(i)) n++;
        }
        return n;
    }
    
    public int getNumberOfEmptyCells()
    {
        int n = 0;
        for (int i = 0; i < 81; i++) {
            if (getCellSetDigit(i) == null) n++;
        }
        return n;
    }
    
    public boolean isIncorrect(int cellIndex)
    {
        return _cells[cellIndex].isIncorrect();
    }
    
    public boolean hasHighlights()
    {
        for (Cell cell : _cells) {
            if (cell.isHighlighted()) return true;
        }
        return false;
    }
    
    public boolean isCellHighlighted(int cellIndex)
    {
        return _cells[cellIndex].isHighlighted();
    }

    /**
     * -1 stands for no selected cell and is ignored. Only a real change is recorded: highlighting
     * a cell that is already highlighted adds no undo entry, keeps the redo list and fires
     * nothing.
     */
    public void highlightCell(int cellIndex)
    {
        if (cellIndex == -1) return;
        if (doHighlight(cellIndex)) {
            // The snapshot is taken after the change, so each undo entry holds the state its move
            // produced.
            getUndoActions().addLast(new SudokuAction.HighlightAction(clone(_cells), cellIndex));
            getRedoActions().clear();
            fireEvent();
        }
    }    

    /**
     * Mirror of highlightCell; resetToLastHighlight matches the RemoveHighlightAction recorded
     * here, by its cell index, against earlier HighlightActions.
     */
    public void removeCellHighlight(int cellIndex)
    {
        if (cellIndex == -1) return;
        if (doRemoveHighlight(cellIndex)) {
            getUndoActions().addLast(new SudokuAction.RemoveHighlightAction(clone(_cells), cellIndex));
            getRedoActions().clear();
            fireEvent();
        }
    }

    private boolean doHighlight(int cellIndex)
    {
        return _cells[cellIndex].highlight();
    }

    private boolean doRemoveHighlight(int cellIndex)
    {
        return _cells[cellIndex].removeHighlight();
    }

    public CellDigitState getCellDigitState(int cellIndex, Digit digit)
    {
        return _cells[cellIndex].getState(digit);
    }
     
    public void setCellDigitState(int cellIndex, Digit digit, CellDigitState state)
    {
        if (doSetCellDigitState(cellIndex, digit, state)) {
            // Description example: setting cell 12 to SET gives 12, then the digit's toString in
            // brackets, then :SET.
            getUndoActions().addLast(new SudokuAction.GenericAction(clone(_cells), cellIndex + "[" + digit + "]:" + stateToString(state)));
            getRedoActions().clear();
            fireEvent();
        }
    }
    
    private boolean doSetCellDigitState(int cellIndex, Digit digit, CellDigitState state)
    {
        return _cells[cellIndex].setState(digit, state);
    }

    /**
     * With -1 every cell is reset, otherwise only the given one. Givens (ORIGINAL) and empty cells
     * are left alone. For other cells the placed digit goes back to UNSET, which also empties the
     * cell and drops its highlight. One undo entry covers the whole call, described as -1:RESET
     * for the full board.
     */
    public void reset(int index)
    {
        boolean modified = false;
        if (index == -1) {
            for (int i = 0; i < 81; i++) {
                Digit digit = getCellSetDigit(i);
                if (digit != null && getCellDigitState(i, digit) != CellDigitState.ORIGINAL) {
                    if (doSetCellDigitState(i, digit, CellDigitState.UNSET)) modified = true;
                    if (doRemoveHighlight(i)) modified = true;
                }
            }
        } else {
            Digit digit = getCellSetDigit(index);
            if (digit != null && getCellDigitState(index, digit) != CellDigitState.ORIGINAL) {
                if (doSetCellDigitState(index, digit, CellDigitState.UNSET)) modified = true;
                if (doRemoveHighlight(index)) modified = true;
            }
        }
        if (modified) {
            getUndoActions().addLast(new SudokuAction.GenericAction(clone(_cells), index + ":RESET"));
            getRedoActions().clear();
            fireEvent();
        }
    }
    

    /**
     * Writes the solution's digit as SOLVED into every cell (-1) or into one cell, skipping cells
     * where that digit is already ORIGINAL or SOLVED; SOLVED also marks the cell's other digits
     * INCORRECT. As with reset, the whole call is one undo entry, for example 40:SOLVE.
     */
    public void solve(int index)
    {
        boolean modified = false;
        if (index == -1) {
            for (int i = 0; i < 81; i++) {
                Digit digit = getCellSolvedDigit(i);
                CellDigitState state = getCellDigitState(i, digit);
                if (state != CellDigitState.ORIGINAL && state != CellDigitState.SOLVED) {
                    if (doSetCellDigitState(i, digit, CellDigitState.SOLVED)) modified = true;
                    if (doRemoveHighlight(i)) modified = true;
                }
            }
        } else {
            Digit digit = getCellSolvedDigit(index);
            CellDigitState state = getCellDigitState(index, digit);
            if (state != CellDigitState.ORIGINAL && state != CellDigitState.SOLVED) {
                if (doSetCellDigitState(index, digit, CellDigitState.SOLVED)) modified = true;
                if (doRemoveHighlight(index)) modified = true;
            }
        }
        if (modified) {
            getUndoActions().addLast(new SudokuAction.GenericAction(clone(_cells), index + ":SOLVE"));
            getRedoActions().clear();
            fireEvent();
        }
    }

    /**
     * Returns -1 when no cell is wrong. Otherwise it rewinds the history to an earlier snapshot
     * where the tracked mistakes are gone, returns the cell of the mistake dropped last in that
     * walk, and marks the digit the next move put there INCORRECT if it differs from the solution.
     */
    public int resetToFirstMistake()
    {
        LinkedList<Integer> mistakes = new LinkedList<Integer>();

        // Current Mistakes
        for (int i = 0; i < 81; i++) {
            Cell cell = _cells[i];
            if (cell.isIncorrect()) mistakes.add(i);
        }
        
        if (!mistakes.isEmpty()) {
            LinkedList<SudokuAction> undos = getUndoActions();
            // The iterator starts before the tail, so the first previous() yields the entry just
            // before the current one.
            ListIterator<SudokuAction> i = undos.listIterator(undos.size()-1);
            int index = -1;
            SudokuAction.SudokuModelImplAction action = null;
            while (i.hasPrevious()) {
                action = (SudokuAction.SudokuModelImplAction)i.previous();
                // NoDigitChangeAction entries are never chosen as the rewind point.
                if (action instanceof SudokuAction.NoDigitChangeAction) continue;
                Cell[] cells = action.getCells();
                boolean cont = false;
                // A tracked mistake that is still wrong in this snapshot forces a further step
                // back. One that is gone here is dropped, and index keeps the last one dropped.
                for (Iterator<Integer> j = mistakes.iterator(); j.hasNext(); ) {
                    int mistakeIndex = j.next();
                    if (cells[mistakeIndex].isIncorrect()) {
                        cont = true;
                    } else {
                        index = mistakeIndex;
                        j.remove();
                    }
                }
                if (cont) continue;
                // Once all tracked mistakes are gone, mistakes already present in this snapshot
                // are tracked too, so the walk stops only at a snapshot with no wrong cell or at
                // the start of the history.
                for (int k = 0; k < 81; k++) {
                    Cell cell = cells[k];
                    if (cell.isIncorrect()) mistakes.add(k);
                }
                if (mistakes.isEmpty()) break;
            }
            // Example: history INIT, cell 5 set wrong, cell 10 set right. The scan starts at the
            // cell-5 entry, where 5 is wrong, then reaches INIT, where it is not, so index becomes
            // 5 and the loop breaks. The undo loop then runs twice until INIT is the tail, leaving
            // the cell-5 and cell-10 entries in redo.
            if (action == null || index == -1) throw new RuntimeException("Could not find a state without error.");
            while (undo() != action);
            
            // Find next digit
            i = getRedoActions().listIterator();
            SudokuAction.SudokuModelImplAction redoAction;
            // After the rewind, the redo head is the move that followed; NoDigitChangeAction
            // entries are skipped to reach one that changed a digit. If there is none, next()
            // throws NoSuchElementException.
            do {
                redoAction = (SudokuAction.SudokuModelImplAction)i.next();
            } while(redoAction instanceof SudokuAction.NoDigitChangeAction);
            Digit digit = redoAction.getCells()[index].getSetDigit();
            // Marking the digit INCORRECT records a new action, which also empties the redo list
            // and discards the later moves. A correct or missing digit leaves the redo history
            // intact.
            if (digit != null && getCellSolvedDigit(index) != digit) setCellDigitState(index, digit, CellDigitState.INCORRECT);
            
            return index;
        } else {
            return -1;
        }
    }

    /**
     * Rewinds to just before the latest highlight that was not removed later, and returns its
     * cell, or -1. Walking back, each RemoveHighlightAction cancels one earlier HighlightAction on
     * the same cell. Example: INIT, highlight 7, highlight 3, remove 3, set 9 (tail). The scan
     * meets remove 3, then highlight 3 is cancelled, then highlight 7 gives index 7. Undo runs
     * until highlight 7 is the tail, and once more so that INIT is.
     */
    public int resetToLastHighlight()
    {
        LinkedList<SudokuAction> undos = getUndoActions();
        ListIterator<SudokuAction> i = undos.listIterator(undos.size()-1);
        Collection<Integer> removed = new HashSet<Integer>();
        SudokuAction.SudokuModelImplAction action = null;
        int index = -1;
        while (i.hasPrevious()) {
            action = (SudokuAction.SudokuModelImplAction)i.previous();
            if (action instanceof SudokuAction.RemoveHighlightAction) {
                SudokuAction.RemoveHighlightAction rhAction = (SudokuAction.RemoveHighlightAction) action;
                removed.add(rhAction.getIndex());
            } else if (action instanceof SudokuAction.HighlightAction) {
                SudokuAction.HighlightAction hAction = (SudokuAction.HighlightAction)action;
                int idx = hAction.getIndex();
                if (!removed.remove(idx)) {
                    index = idx;
                    break;
                }
            }
        }
        if (action == null || index == -1) {
            index = -1;
        } else {
            // Read before rewinding, so this is the digit the cell holds now, not the one in the
            // restored snapshot.
            Digit digit = getCellSetDigit(index);
            while (undo() != action);
            // This extra undo steps past the HighlightAction itself, to the state before it.
            undo();
            // A digit read from the cell is marked INCORRECT as a new action, which clears redo.
            // With no digit, redo is cleared directly, so the undone moves cannot be reapplied in
            // either case.
            if (digit != null) {
                setCellDigitState(index, digit, CellDigitState.INCORRECT);
            }else {
                getRedoActions().clear();
            }
        }
        return index;
    }

    public boolean isCellDigitSet(int cellIndex)
    {
        return _cells[cellIndex].isSet();
    }

    public Digit getCellSetDigit(int cellIndex)
    {
        return _cells[cellIndex].getSetDigit();
    }

    public Digit getCellSolvedDigit(int cellIndex)
    {
        return _cells[cellIndex].getSolvedDigit();
    }

    /**
     * More than one entry is needed because INIT must stay: undo with only INIT would remove it,
     * and getLast would then throw NoSuchElementException.
     */
    public boolean undoAvailable()
    {
        return getUndoActions().size() > 1;
    }

    public boolean redoAvailable()
    {
        return getRedoActions().size() > 0;
    }

    @Override
    public SudokuAction undo()
    {
        // The removed tail goes to the front of the redo list, and the new tail is restored onto
        // this model and returned. Returning it lets callers loop until a chosen entry comes back.
        getRedoActions().addFirst(getUndoActions().removeLast());
        SudokuAction action = getUndoActions().getLast();
        action.restore(this);
        return action;
    }

    @Override
    public SudokuAction redo()
    {
        // Reverse of undo: restores the entry just moved, and throws NoSuchElementException when
        // redoAvailable is false.
        getUndoActions().addLast(getRedoActions().removeFirst());
        SudokuAction action = getUndoActions().getLast();
        action.restore(this);
        return action;
    }

    /**
     * Lazily creates the history with an INIT snapshot of the cells as they are at that first
     * call; the solver constructor calls it at once.
     */
    LinkedList<SudokuAction> getUndoActions()
    {
        if (_undoActions == null) {
            _undoActions = new LinkedList<SudokuAction>();
            _undoActions.addLast(new SudokuAction.GenericAction(clone(_cells), "INIT"));
        }
        return _undoActions;
    }

    LinkedList<SudokuAction> getRedoActions()
    {
        if (_redoActions == null) _redoActions = new LinkedList<SudokuAction>();
        return _redoActions;
    }
    
    /**
     * Replaces one cell without copying it and without an undo entry; only listeners are told.
     */
    void setCell(int index, Cell cell)
    {
        _cells[index] = cell;
        fireEvent();
    }

    /**
     * Stores a copy, so later edits to the board cannot alter the array passed in, such as a
     * snapshot held in the history.
     */
    void setCells(Cell[] cells)
    {
        _cells = clone(cells);
        fireEvent();
    }
    
    protected static Cell clone(Cell cell)
    {
        return new Cell(cell);
    }

    /**
     * Deep copy: each Cell gets its own states map, so history snapshots stay fixed while the live
     * cells change.
     */
    protected static Cell[] clone(Cell[] cells)
    {
        Cell[] clone = new Cell[cells.length];
        for (int i = 0; i < cells.length; i++) {
            clone[i] = new Cell(cells[i]);
        }
        return clone;
    }
    
    /**
     * Short codes for undo descriptions; an unknown state gives ?.
     */
    protected static String stateToString(CellDigitState state)
    {
        String s;
        switch (state) {
            case ORIGINAL: s = "DEF"; break;
            case SOLVED: s = "SOL"; break;
            case INCORRECT: s = "WRONG"; break;
            case SET: s = "SET"; break;
            case UNSET: s = "UNSET"; break;
            default: s = "?";
        }
        return s;
    }


    /**
     * Mutable state of one square: the solution digit, the digit currently placed, a highlight
     * flag, and a state for each digit returned by Digit.getAllDigits.
     */
    static class Cell implements Serializable
    {
        private static final long serialVersionUID = 1L;
        
        private EnumMap<Digit, CellDigitState> _states = new EnumMap<Digit, CellDigitState>(Digit.class);
        private Digit _solvedDigit;
        private Digit _digit;
        private boolean _highlighted;

        public Cell(Digit solvedDigit)
        {
            _solvedDigit = solvedDigit;
            _digit = null;
            _highlighted = false;
            for (Digit cur : Digit.getAllDigits()) {
                _states.put(cur, CellDigitState.UNSET);
            }
        }

        /**
         * Given cell: its digit is ORIGINAL and every other digit INCORRECT, so setState refuses
         * to change the given digit.
         */
        public Cell(Digit solvedDigit, Digit digit)
        {
            _solvedDigit = solvedDigit;
            _digit = digit;
            _highlighted = false;
            for (Digit cur : Digit.getAllDigits()) {
                if (cur == digit) {
                    _states.put(cur, CellDigitState.ORIGINAL);
                } else {
                    _states.put(cur, CellDigitState.INCORRECT);
                }
            }
        }


        /**
         * Copies the states into a new EnumMap so the copy and the source share no mutable state;
         * Digit values are enum constants and are shared.
         */
        Cell(Cell other)
        {
            _states = new EnumMap<Digit, CellDigitState>(other._states);
            _digit = other._digit;
            _highlighted = other._highlighted;
            _solvedDigit = other._solvedDigit;
        }

        public boolean isHighlighted()
        {
            return _highlighted;
        }

        /**
         * Returns whether the flag changed, which callers use to decide whether to record an undo
         * entry.
         */
        public boolean highlight()
        {
            boolean changed;
            if (_highlighted) {
                changed = false;
            } else {
                _highlighted = true;
                changed = true;
            }
            return changed;
        }

        public boolean removeHighlight()
        {
            boolean changed;
            if (!_highlighted) {
                changed = false;
            } else {
                _highlighted = false;
                changed = true;
            }
            return changed;
        }

        public Digit getSolvedDigit()
        {
            return _solvedDigit;
        }

        public boolean isSet()
        {
            return _digit != null;
        }

        public Digit getSetDigit()
        {
            return _digit;
        }

        public CellDigitState getState(Digit digit)
        {
            return _states.get(digit);
        }

        /**
         * Returns false when the state is unchanged. ORIGINAL can be neither assigned nor
         * replaced: the first throws IllegalArgumentException, the second RuntimeException.
         */
        public boolean setState(Digit digit, CellDigitState state)
        {
            if (state == CellDigitState.ORIGINAL) throw new IllegalArgumentException("New state not allowed.");
            CellDigitState old = _states.get(digit);
            if (old == CellDigitState.ORIGINAL) throw new RuntimeException("State change not allowed.");
            boolean changed;
            if (state == old) {
                changed = false;
            } else  {
                // SET places the digit and turns every other state that is not INCORRECT (an
                // earlier SET or SOLVED) back to UNSET, keeping the INCORRECT marks.
                if (state == CellDigitState.SET) {
                    _digit = digit;
                    for (Digit cur : Digit.getAllDigits()) {
                        if (cur == digit) {
                            _states.put(cur, CellDigitState.SET);
                        } else if (_states.get(cur) != CellDigitState.INCORRECT) {
                            _states.put(cur, CellDigitState.UNSET);
                        }
                    }
                    if (digit == null) _highlighted = false;
                } else if (state == CellDigitState.SOLVED) {
                    _digit = digit;
                    for (Digit cur : Digit.getAllDigits()) {
                        if (cur == digit) {
                            _states.put(cur, CellDigitState.SOLVED);
                        } else {
                            _states.put(cur, CellDigitState.INCORRECT);
                        }
                    }
                    if (digit == null) _highlighted = false;
                } else if (state == CellDigitState.INCORRECT) {
                    if (_digit == digit) _digit = null;
                    if (_digit == null) _highlighted = false;
                    _states.put(digit, CellDigitState.INCORRECT);
                } else if (state == CellDigitState.UNSET) {
                    if (_digit == digit) _digit = null;
                    if (_digit == null) _highlighted = false;
                    CellDigitState current = _states.get(digit);
                    // Unsetting a SOLVED digit resets all digits, undoing the INCORRECT marks that
                    // SOLVED put on them; from any other state only this digit changes.
                    if (current == CellDigitState.SOLVED) {
                        for (Digit cur : Digit.getAllDigits()) {
                            _states.put(cur, CellDigitState.UNSET);
                        }
                    } else {
                        _states.put(digit, CellDigitState.UNSET);
                    }
                }
                changed = true;
            }
            return changed;
        }

        /**
         * An empty cell is never incorrect. A placed digit is incorrect when it differs from the
         * solution digit, compared by enum identity.
         */
        public boolean isIncorrect()
        {
            return _digit != null && _digit != _solvedDigit;
        }
    }
}
