/*
 * Solves a Sudoku grid by backtracking over cell digits, and reports its solutions with a
 * difficulty figure, or reports one next deduced cell. Each constructor puts a clone of the grid
 * into a root Choice at the bottom of the _choices stack. resolve pushes a Choice for every cell
 * it branches on, and each Choice hands out clones of its grid with one randomly drawn remaining
 * digit set. All public methods share that stack and nothing here clears it, so each call carries
 * on from the choices that earlier calls left behind. suggestNext instead steps the root grid
 * itself and uses this solver as message handler to stop at the first fixed cell.
 */
package info.galranix.games.sudoku;

import static info.galranix.games.sudoku.Sudoku.SHOW_STEPS;
import static info.galranix.games.sudoku.Sudoku.log;

import info.galranix.games.sudoku.Sudoku.Cell;
import info.galranix.games.sudoku.Sudoku.CellIterator;
import info.galranix.games.sudoku.Sudoku.FixedNumberMessage;
import info.galranix.games.sudoku.Sudoku.IllegalPathException;
import info.galranix.games.sudoku.Sudoku.Message;
import info.galranix.games.sudoku.Sudoku.MessageHandler;
import info.galranix.games.sudoku.Sudoku.ResolvedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

public class SudokuSolver implements MessageHandler {


    public SudokuSolver(Sudoku sudoku) {

        _choices.push(new Choice(sudoku.cloneSudoku()));
    }


    public SudokuSolver(SudokuLoader loader) {

        _choices.push(new Choice(loader.getSudoku().cloneSudoku()));
    }


    /**
     * Returns null when stepping stops, hits an invalid path or resolves the grid without
     * reporting a fixed cell. It works on the root's own grid rather than a clone, so each call
     * continues from the last one, and later resolve calls and the initial grid in a SolverResult
     * start from that advanced state.
     */
    public SolvedCell suggestNext() {

        SolvedCell solved = null;
        Sudoku sudoku = _choices.firstElement()._sudoku;

        // A handler that is already set is left in place, so the early stop through handleMessage
        // depends on this solver being the installed handler.
        if (sudoku.getMessageHandler() == null) {

            sudoku.setMessageHandler(this);
        }

        try {

            while (sudoku.step());
        }
        catch (IndexedException x) {

            // The exception carries the index of the cell just fixed, and its digit is read back
            // from the grid.
            int index = x.getIndex();
            solved = new SolvedCell(index, sudoku.getDigit(index));
        }
        catch (IllegalPathException x) {}
        catch (ResolvedException x) {}

        return solved;
    }


    // Stops stepping as soon as a cell gets a fixed digit, so suggestNext can report it.
    @Override
    public void handleMessage(Message message) {

        if (message instanceof FixedNumberMessage) {

            throw new IndexedException(message.getIndex());
        }
    }


    public void resolve() {

        // A limit of -1 never equals a solution count, so the search runs until it unwinds back to
        // the root.
        Map<Sudoku, Integer> solutions = resolve(-1);

        if (solutions.isEmpty()) {

            log("NO SOLUTION");
        }
        else {

            if (solutions.size() == 1) {

                log("SOLUTION: ");
            }
            else {

                log("SOLUTIONS: ");
            }

            for (Map.Entry<Sudoku, Integer> entry: solutions.entrySet()) {

                log("Difficulty level: " + entry.getValue());
                entry.getKey().print();
            }
        }
    }


    public boolean hasUniqueSolution() {

        // A limit of two is enough, because finding a second solution already settles the answer
        // without exploring the rest.
        Map<Sudoku, Integer> solutions = resolve(2);

        return (solutions.size() == 1);
    }


    public SolverResult getUniqueSolutionResult() {

        SolverResult result = null;
        // The root, at the bottom of the stack, gives the unbranched starting grid, even when an
        // earlier search left branch choices above it.
        Sudoku initial = _choices.firstElement().getSudoku();
        Map<Sudoku, Integer> solutions = resolve(2);

        if (solutions.size() == 1) {

            Map.Entry<Sudoku, Integer> entry = solutions.entrySet().iterator().next();
            result = new SolverResult(initial, entry.getKey(), entry.getValue());
        }

        return result;
    }


    public SolverResult getSolution() {

        SolverResult result = null;
        Sudoku initial = _choices.firstElement().getSudoku();
        Map<Sudoku, Integer> solutions = resolve(1);

        if (solutions.isEmpty()) {

            result = null;
        }
        else {

            Map.Entry<Sudoku, Integer> entry = solutions.entrySet().iterator().next();
            result = new SolverResult(initial, entry.getKey(), entry.getValue());
        }

        return result;
    }


    /**
     * This works the same as getSolution, and both are random in the same way, since
     * Choice.getSudoku draws branch digits at random.
     */
    public SolverResult getRandomSolutionResult() {

        SolverResult result = null;
        Sudoku initial = _choices.firstElement().getSudoku();
        Map<Sudoku, Integer> solutions = resolve(1);

        if (solutions.isEmpty()) {

            result = null;
        }
        else {

            Map.Entry<Sudoku, Integer> entry = solutions.entrySet().iterator().next();
            result = new SolverResult(initial, entry.getKey(), entry.getValue());
        }

        return result;
    }


    public Sudoku getRandomSolution() {

        Sudoku result = null;
        Map<Sudoku, Integer> solutions = resolve(1);

        if (solutions.isEmpty() ==  false) {

            result = solutions.entrySet().iterator().next().getKey();
        }

        return result;
    }


    // Backtracking search: steps each branch until it fails, resolves or gets stuck,
    // then branches on the first undecided cell not already on the stack.
    public Map<Sudoku, Integer> resolve(int maxSolutions) {

        Map<Sudoku, Integer> solutions = new HashMap<Sudoku, Integer>();
        // A value of 1 means the grid was solved from the root alone. It is raised to the stack
        // depth whenever a branch is pushed and is never lowered, so each solution records the
        // deepest nesting reached so far, counting abandoned branches. For example, root plus two
        // nested branches gives 3, and a solution found later at depth 2 still gets 3.
        int difficulty = 1;

        // The root choice has no cell, so its next() is always true and it is never popped. The
        // loop therefore ends only through one of the returns.
        while (_choices.isEmpty() == false) {

            Choice choice = _choices.peek();

            // A branch whose digits are all used up is popped, which hands control back to the
            // choice beneath it.
            if (choice.next() == false) {

                _choices.pop();
            }
            else {

                Sudoku sudoku;
                Choice branch = null;

                try {

                    // Each call draws a fresh clone, so stepping never changes the grid stored in
                    // the choice.
                    sudoku = choice.getSudoku();

                    while (sudoku.step());
                }
                catch (IllegalPathException x) {

                    if (SHOW_STEPS) {

                        log("Invalid Path\n");
                    }

                    boolean pathDone = false;

                    // Pops exhausted branches until one still has digits. At worst this stops at
                    // the root.
                    while (pathDone == false) {

                        if (choice.next() == false) {

                            if (SHOW_STEPS) {

                                log("Branch is impossible\n");
                            }

                            _choices.pop();
                            choice = _choices.peek();
                        }
                        else {

                            pathDone = true;
                        }
                    }

                    // When only the root is left, every branch has been tried or the starting grid
                    // itself was invalid, so the search ends.
                    if (_choices.size() == 1) {

                        return solutions;
                    }

                    continue;
                }
                catch (ResolvedException x) {

                    if (SHOW_STEPS) {

                        log("SOLUTION:");
                        x.getSudoku().print();
                    }

                    solutions.put(x.getSudoku(), difficulty);

                    boolean pathDone = false;

                    while (pathDone == false){

                        if (choice.next() == false) {

                            if (SHOW_STEPS) {

                                log("Branch is done\n");
                            }

                            _choices.pop();
                            choice = _choices.peek();
                        }
                        else {

                            pathDone = true;
                        }
                    }

                    // With a limit of 1, the first solution is returned. A limit of -1 only ends
                    // the search when it has unwound to the root.
                    if ((solutions.size() == maxSolutions)
                     || (_choices.size() == 1))  {

                        return solutions;
                    }

                    continue;
                }

                if (SHOW_STEPS) {

                    log("Stuck\n");
                }

                Cell cell;
                // Takes the first cell, in the iterator's order, that still holds more than one
                // digit.
                CellIterator i = sudoku.iterator();

                while (i.hasNext()) {

                    cell = i.next();

                    if (cell.size() > 1) {

                        branch = new Choice(sudoku, cell);

                        if (_choices.indexOf(branch) == -1) {

                            if (SHOW_STEPS) {

                                // Indices are row-major over nine columns. Index 40 is logged as
                                // [40/9+1][40%9+1] = [5][5].
                                int idx = cell._idx;
                                log("Branching for [" + (idx / 9 + 1) + "][" + (idx % 9 + 1) + "]\n");
                            }

                            break;
                        }
                        else {

                            branch = null;
                        }
                    }
                }

                if (branch != null) {

                    // The new branch keeps the stuck grid, and the next loop pass draws its first
                    // digit.
                    _choices.push(branch);

                    difficulty = Math.max(difficulty, _choices.size());
                }
            }
        }

        return solutions;
    }


    /**
     * The root sits at the bottom, with branches stacked above it in nesting order.
     */
    Stack<Choice> _choices = new Stack<Choice>();


    public static class SolverResult {

        public SolverResult(Sudoku initialSudoku, Sudoku solvedSudoku, int difficulty) {

            _initial = initialSudoku;
            _solved = solvedSudoku;
            _difficulty = difficulty;
        }

        public Sudoku getInitialSudoku() { return _initial; }
        public Sudoku getSolvedSudoku() { return _solved; }
        public int getDifficulty() { return _difficulty; }

        private Sudoku _initial;
        private Sudoku _solved;
        private int _difficulty;
    }


    public class SolvedCell {

        public SolvedCell(int index, Digit value) {

            _index = index;
            _value = value;
        }

        public int getIndex() { return _index; }
        public Digit getValue() { return _value; }

        private int _index;
        private Digit _value;
    }


    /**
     * Unchecked, so it can unwind out of Sudoku.step through handleMessage and deliver the cell
     * index to suggestNext.
     */
    static class IndexedException extends RuntimeException {

        public IndexedException(int index) {

            _index = index;
        }

        public int getIndex() {

            return (_index);
        }

        private int _index;
    }


    static class Choice {

        public Choice(Sudoku sudoku) {

            _sudoku = sudoku;
        }

        /**
         * Copies the cell's digits into _possibles. The grid is stored as given, and getSudoku
         * clones it on each draw.
         */
        public Choice(Sudoku sudoku, Cell cell) {

            _sudoku = sudoku;
            _cell = cell;

            Iterator<Digit> i = cell.iterator();

            while (i.hasNext()){

                _possibles.push(i.next());
            }
        }

        public Sudoku getSudoku() {

            Sudoku sudoku = _sudoku.cloneSudoku();

            if (_cell != null){

                int idx = _cell._idx;

                if (SHOW_STEPS) {

                    log("Branch value for [" + (idx / 9 + 1) + "][" + (idx % 9 + 1) + "] = " +
                            _possibles.peek() + " out of " + _possibles + "\n");
                }

                // Removing the drawn digit means each one is tried at most once per branch. With
                // possibles {3, 7}, the first draw leaves one digit and next() stays true; after
                // the second, next() is false and resolve pops the branch.
                int index = RANDOM.nextInt(_possibles.size());
                Digit digit = _possibles.remove(index);

                // Sets the branch cell in the clone only, using row idx/9 and column idx%9, so
                // other alternatives still start from the unmodified stored grid.
                sudoku._cells[idx / 9][idx % 9].set(digit);
            }

            return sudoku;
        }

        public boolean next() {

            // A root choice, which has no cell, always offers another attempt. A branch offers one
            // only while it still has untried digits.
            return (_possibles.empty() == false) || (_cell == null);
        }

        private static final Random RANDOM = new Random();
        private Cell _cell = null;
        private Stack<Digit> _possibles = new Stack<Digit>();
        private Sudoku _sudoku;
    }
}
