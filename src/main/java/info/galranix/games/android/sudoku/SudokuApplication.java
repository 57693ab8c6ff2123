package info.galranix.games.android.sudoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import info.galranix.games.android.ProgressListener;
import info.galranix.games.sudoku.DifficultyLevel;
import info.galranix.games.sudoku.StreamLoader;
import info.galranix.games.sudoku.SudokuGenerator;
import info.galranix.games.sudoku.SudokuModel;
import info.galranix.games.sudoku.SudokuModelImpl;
import info.galranix.games.sudoku.SudokuModelString;
import info.galranix.games.sudoku.SudokuSolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SudokuApplication extends Application
{
	//  Sudoku Model

	private SudokuModel _sudokuModel;

	//  Zip entry name of the serialized model

	private static final String MODEL_KEY = "SudokuModel";

	//  Generator

	private SudokuGenerator _generator;

	//  Persistence helper

	private Lock _dbLock;
	private SavedStateDatabaseHelper _dbHelper;

	//  Progress (generating or loading) listeners

	private Collection<WeakReference<ProgressListener>> _progressListeners;
	private Collection<WeakReference<MenuListener>> _menuListeners;

	//  Indicates set generation/load in progress
	//  as well as when done for listeners

	private Lock _progressLock;
	private boolean _inProgress;

	public SudokuApplication() {
		super();
		_sudokuModel = new SudokuModelImpl();
		_generator = new SudokuGenerator();
		_dbLock = new ReentrantLock();
		_dbHelper = null;
		_progressListeners = new LinkedList<WeakReference<ProgressListener>>();
		_menuListeners = new LinkedList<WeakReference<MenuListener>>();
		_progressLock = new ReentrantLock();
		_inProgress = false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onTerminate()
	 */
	@SuppressWarnings("WeakerAccess")
	public void onTerminate()
	{
		// The helper is closed under the same lock as every database access; later calls recreate
		// it lazily.
		_dbLock.lock();
		try {
			if (_dbHelper != null) {
				try {
					_dbHelper.close();
					_dbHelper = null;
				} catch(Exception e) {
					//  ignore
				}
			}
		} finally {
			_dbLock.unlock();
		}
		super.onTerminate();
	}

	/**
	 * Get the sudoku model held in memory.
	 * @return the sudoku model.
	 */
	public SudokuModel getSudokuModel()
	{
		//  return the in-memory instance
		return _sudokuModel;
	}

	/**
	 * Generate a one-off Sudoku model at the given difficulty level.
	 * It is not cached or stored, and doesn't update the singleton
	 * instance of the model.
	 * 
	 * @param difficultyLevel - the difficulty level of the generated puzzle.
	 * @return a newly generated SudokuModel.
	 */
	public SudokuModel generateNewSudokuModel(DifficultyLevel difficultyLevel)
	{
		// Listeners are notified under the progress lock so isInProgress and newly added listeners
		// see a consistent state.
		_progressLock.lock();
		try {
			_inProgress = true;
			for (ProgressListener progressListener : getProgressListeners()) {
				progressListener.progressStarted();
			}
		} finally {
			_progressLock.unlock();
		}

		//  generate the sudoku model

		try {

			return new SudokuModelImpl(difficultyLevel, _generator.generate(difficultyLevel));

		} finally {

			//  notify completion of generation

			_progressLock.lock();
			try {
				_inProgress = false;
				for (ProgressListener progressListener : getProgressListeners()) {
					progressListener.progressEnded();
				}
			} finally {
				_progressLock.unlock();
			}
		}
	}

	/**
	 * Load the next stored Sudoku puzzle at the given difficulty level.
	 * 
	 * @param difficultyLevel - the difficulty level of the loaded puzzle
	 * (defaults to casual when null). 
	 * @return a Sudoku data model, or null if it could not be loaded.
	 */
	public SudokuModel getNewSudokuModel(DifficultyLevel difficultyLevel)
	{
		_progressLock.lock();
		try {
			_inProgress = true;
			for (ProgressListener progressListener : getProgressListeners()) {
				progressListener.progressStarted();
			}
		} finally {
			_progressLock.unlock();
		}

		try {

			//  get the next index appropriate for the difficulty

			if (difficultyLevel == null) difficultyLevel = DifficultyLevel.CASUAL;

			// The stored index advances before the asset is read, so a failed load still moves on
			// to the next puzzle.
			int index = nextIndex(difficultyLevel);

			//  Load the puzzle from the asset named after the difficulty level

			InputStream inputStream = getResources().getAssets().open(difficultyLevel.toString(), AssetManager.ACCESS_BUFFER);

			StreamLoader streamLoader = new StreamLoader();

			try {
				streamLoader.load(inputStream, index);
			} catch(Exception e) {
				//  no luck
				return null;
			} finally {
				inputStream.close();
			}

			// shuffle and pick a random solution

			final SudokuSolver solver = new SudokuSolver(SudokuGenerator.shuffle(streamLoader.getSudoku()));
			return new SudokuModelImpl(difficultyLevel, solver.getRandomSolutionResult());

		} catch(IOException e) {

			//  wrap and re-throw

			throw new RuntimeException(e);

		} finally {

			//  notify completion of load

			_progressLock.lock();
			try {
				_inProgress = false;
				for (ProgressListener progressListener : getProgressListeners()) {
					progressListener.progressEnded();
				}
			} finally {
				_progressLock.unlock();
			}

		}
	}

	public boolean isInProgress()
	{
		// Read under the lock so the value set by a loading thread is seen.
		_progressLock.lock();
		try {
			return _inProgress;
		} finally {
			_progressLock.unlock();
		}
	}

	public void menuClicked(String menuItem)
	{
		for (MenuListener menuListener : getMenuListeners()) {
			menuListener.menuClicked(menuItem);
		}
	}

	public void menuLongClicked(String menuItem)
	{
		for (MenuListener menuListener : getMenuListeners()) {
			menuListener.menuLongClicked(menuItem);
		}
	}

	/**
	 * Set the current model
	 * @param sudokuModel the model to be set
	 */
	public void setSudokuModel(SudokuModel sudokuModel)
	{
		//  preserve listeners

		Collection<SudokuModel.Listener> listeners = _sudokuModel.getListeners();
		// Copied into an array before clearListeners, because the collection may belong to the
		// same model being set and would be emptied with it.
		SudokuModel.Listener[] listener = listeners.toArray(new SudokuModel.Listener[listeners.size()]);

		//  set new model

		_sudokuModel = sudokuModel;

		//  clear listeners

		_sudokuModel.clearListeners();

		//  restore listeners

		for (SudokuModel.Listener lis : listener) {
			// The new model must not be null; the current one never is, as the constructor creates
			// one.
			sudokuModel.addListener(lis);
		}

	}

	/**
	 * Get the next index from persistent storage. If none could be
	 * retrieved the default is 0. This method will increment the index
	 * in persistent storage for the next call to this method.
	 * 
	 * @return  the index retreived from persistent storage.  
	 */
	private int nextIndex(DifficultyLevel difficultyLevel)
	{

		//  Lock the database

		_dbLock.lock();
		try {
			if (_dbHelper == null) {
				try {
					_dbHelper = new SavedStateDatabaseHelper(this);
				} catch (NameNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			SQLiteDatabase sqLiteDatabase = _dbHelper.getWritableDatabase();

			//  run a count query

			String indexQuery = SavedStateDatabaseHelper.COUNT_INDEX_QUERY_PREFIX + difficultyLevel.toString();

			Cursor cursor  = sqLiteDatabase.rawQuery(indexQuery, null);
			// An empty index table means this level has never been loaded: store 0 and hand out 0
			// without incrementing. The catch below also absorbs the NullPointerException raised
			// when cursor is null.
			if (cursor == null || !cursor.moveToFirst() || cursor.getInt(0) == 0) {
				try {
					cursor.close();
				} catch(Exception e) {
					//  ignore
				}
				//  no index stored yet (new table)
				ContentValues contentValues = new ContentValues();
				int index = 0;
				contentValues.put(SavedStateDatabaseHelper.INDEX_KEY, index);
				sqLiteDatabase.insert(SavedStateDatabaseHelper.INDEX_TABLE_NAME_PREFIX + difficultyLevel.toString(), null, contentValues);
				return index;
			}
			try {
				cursor.close();
			} catch(Exception e) {
				//  ignore
			}

			//  get the index

			indexQuery = SavedStateDatabaseHelper.GET_INDEX_QUERY_PREFIX + 
					difficultyLevel.toString() + 
					SavedStateDatabaseHelper.GET_INDEX_QUERY_SUFFIX;

			int index = -1;
			cursor = sqLiteDatabase.rawQuery(indexQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					index = cursor.getInt(0);
				}
				try {
					cursor.close();
				} catch (Exception e) {
					//  ignore
				}
			}

			//  increment the index

			index = index + 1;

			int max = getCount(difficultyLevel);

			// Wraps past the last puzzle of the asset back to the start, e.g. for CASUAL with a
			// stored index of 4999 the next index is 5000, which becomes 0.
			if (index >= max) index = index - max;

			//  update persistent index

			ContentValues contentValues = new ContentValues();
			contentValues.put(SavedStateDatabaseHelper.INDEX_KEY, index);

			// A null where clause updates every row; the table only ever receives one insert, so
			// this rewrites that single row.
			sqLiteDatabase.update(
					SavedStateDatabaseHelper.INDEX_TABLE_NAME_PREFIX + difficultyLevel.toString(), 
					contentValues, 
					null, 
					null);

			return index;

		} finally {
			_dbLock.unlock();
		}

	}

	/**
	 * Number of puzzles stored in each difficulty asset; nextIndex wraps at this value, so it must
	 * not exceed the puzzles the asset holds. A level not listed here throws
	 * IllegalArgumentException.
	 */
	private int getCount(final DifficultyLevel difficultyLevel)
	{
		int count;
		switch(difficultyLevel) {
		case CASUAL: 	count = 5000; break;
		case NORMAL: 	count = 2500; break;
		case INTERMEDIATE: 	count = 2500; break;
		case ADVANCED: 	count = 1750; break;
		case EXPERT:    count = 1250; break;
		case CHALLENGE:    count = 500; break;
		default: throw new IllegalArgumentException();
		}
		return count;
	}

	/**
	 * Persist the current color scheme and the current model.
	 */
	synchronized void save()
	{

		//  nothing to save	-- keep what is already there!

		if (_sudokuModel == null || _sudokuModel.getDifficulty() <= 0) return;

		//  save the current model

		final byte[] modelBytes = modelToBytes(_sudokuModel);

		//  lock the database

		_dbLock.lock();
		try {

			if (_dbHelper == null) {
				try {
					_dbHelper = new SavedStateDatabaseHelper(this);
				} catch (NameNotFoundException e) {
					throw new RuntimeException(e);
				}
			}

			//  get a writable database

			SQLiteDatabase sqLiteDatabase = _dbHelper.getWritableDatabase();

			ContentValues contentValues = new ContentValues();

			//  save the current color scheme

			contentValues.put(SavedStateDatabaseHelper.SCHEME_KEY, ColorScheme.getCurrentColorScheme().ordinal());

			//  check for an existing record 

			Cursor cursor = sqLiteDatabase.rawQuery(SavedStateDatabaseHelper.COUNT_SCHEME_QUERY, null);
			// Insert on first save, otherwise update the single existing row with a null where
			// clause.
			if (cursor == null || !cursor.moveToFirst() || cursor.getInt(0) == 0) {

				// no existing record - insert

				try {
					cursor.close();
				} catch(Exception e) {
					//  ignore
				}

				sqLiteDatabase.insert(
						SavedStateDatabaseHelper.SCHEME_TABLE_NAME, 
						null, 
						contentValues);

			} else {

				//  exists - update

				try {
					cursor.close();
				} catch(Exception e) {
					//  ignore
				}

				sqLiteDatabase.update(
						SavedStateDatabaseHelper.SCHEME_TABLE_NAME, 
						contentValues, 
						null, 
						null);

			}

			contentValues = new ContentValues();

			//  store the serialized model

			contentValues.put(SavedStateDatabaseHelper.MODEL_KEY, modelBytes);

			//  check for an existing record 

			cursor = sqLiteDatabase.rawQuery(SavedStateDatabaseHelper.COUNT_MODEL_QUERY, null);
			if (cursor == null || !cursor.moveToFirst() || cursor.getInt(0) == 0) {

				// no existing record - insert

				try {
					cursor.close();
				} catch(Exception e) {
					//  ignore
				}

				sqLiteDatabase.insert(
						SavedStateDatabaseHelper.MODEL_TABLE_NAME, 
						null, 
						contentValues);

			} else {

				//  exists - update

				try {
					cursor.close();
				} catch(Exception e) {
					//  ignore
				}

				sqLiteDatabase.update(
						SavedStateDatabaseHelper.MODEL_TABLE_NAME, 
						contentValues, 
						null, 
						null);

			}

		} finally {
			_dbLock.unlock();
		}

	}

	synchronized SudokuModel restore()
	{

		// Lock order is always progress lock, then database lock. getNewSudokuModel releases the
		// progress lock before nextIndex takes the database lock, so the two are never taken in
		// the opposite order.
		_progressLock.lock();
		try {
			// While a puzzle is being generated or loaded, no saved model is restored, and null is
			// returned as when nothing is stored.
			if (_inProgress) return null;

			try {
				_dbLock.lock();
				if (_dbHelper == null) {
					try {
						_dbHelper = new SavedStateDatabaseHelper(this);
					} catch (NameNotFoundException e) {
						//  should not occur
						throw new RuntimeException(e);
					}
				}
				SQLiteDatabase sqLiteDatabase = _dbHelper.getWritableDatabase();

				//  load the scheme

				int scheme = -1;
				Cursor cursor = sqLiteDatabase.rawQuery(SavedStateDatabaseHelper.GET_SCHEME_QUERY, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						scheme = cursor.getInt(0);
					}
					try {
						cursor.close();
					} catch (Exception e) {
						//  ignore
					}
				}
				if (scheme != -1) {
					// The stored value is an ordinal written by save(); it is used directly as an
					// index, so the order of getAllColorSchemes() must match ColorScheme ordinals.
					ColorScheme.setColorScheme(ColorScheme.getAllColorSchemes()[scheme]);
				}

				//  load the last model

				byte[] data = null;
				cursor = sqLiteDatabase.rawQuery(SavedStateDatabaseHelper.GET_MODEL_QUERY, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						data = cursor.getBlob(0);
					}
					try {
						cursor.close();
					} catch (Exception e) {
						//  ignore
					}
				}
				if (data != null) {
					return bytesToModel(data);
				}

			} finally {
				_dbLock.unlock();
			}
		} finally {
			_progressLock.unlock();
		}

		return null;
	}

	/**
	 * Close the helper and delete the saved state database.
	 */
	synchronized void deleteDB()
	{
		_dbLock.lock();
		try {
			if (_dbHelper != null) {
				try {
					// The helper is closed and dropped before deleting, so the next access
					// recreates the tables through onCreate.
					_dbHelper.close();
				} catch (Exception e) {
					// ignore
				}
				_dbHelper = null;
			}
			try {
				deleteDatabase(SavedStateDatabaseHelper.DATABASE_NAME);
			} catch (Exception e) {
				//  ignore
			}
		} finally {
			_dbLock.unlock();
		}
	}

	private byte[] modelToBytes(final SudokuModel model)
	{
		byte[] bytes = null;

		ByteArrayOutputStream byteArrayOutputStream = null;
		ZipOutputStream zipOutputStream = null;
		ObjectOutputStream objectOutputStream = null;

		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
			zipOutputStream.setLevel(6);
			// The model is the only entry, named MODEL_KEY; bytesToModel reads just the first
			// entry.
			zipOutputStream.putNextEntry(new ZipEntry(MODEL_KEY));
			objectOutputStream = new ObjectOutputStream(zipOutputStream);
			objectOutputStream.writeObject(model);
			objectOutputStream.flush();
			// closeEntry and finish must run before toByteArray so the zip trailer is in the
			// returned bytes.
			zipOutputStream.closeEntry();
			zipOutputStream.finish();
			byteArrayOutputStream.flush();
			bytes = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (objectOutputStream != null) objectOutputStream.close();
			} catch (Exception e) {
				//  ignore
			}
			try {
				if (zipOutputStream != null) zipOutputStream.close();
			} catch (Exception e) {
				//  ignore
			}
			try {
				if (byteArrayOutputStream != null) byteArrayOutputStream.close();
			} catch (Exception e) {
				//  ignore
			}
		}

		return bytes;
	}

	private SudokuModel bytesToModel(final byte[] bytes)
	{
		SudokuModel model = null;

		ByteArrayInputStream byteArrayInputStream = null;
		ZipInputStream zipInputStream = null;
		ObjectInputStream objectInputStream = null;

		try {

			byteArrayInputStream = new ByteArrayInputStream(bytes);
			zipInputStream = new ZipInputStream(byteArrayInputStream);

			// The entry returned is not checked; the stream is positioned at the first entry's
			// data.
			zipInputStream.getNextEntry();
			objectInputStream = new ObjectInputStream(zipInputStream);
			model = (SudokuModel)objectInputStream.readObject();

		} catch (Exception e) {
			// Any read or class mismatch surfaces as a RuntimeException from restore().
			throw new RuntimeException(e);
		} finally {
			try {
				if (objectInputStream != null) objectInputStream.close();
			} catch (Exception e) {
				//  ignore
			}
			try {
				if (zipInputStream != null) zipInputStream.close();
			} catch (Exception e) {
				//  ignore
			}
			try {
				if (byteArrayInputStream != null) byteArrayInputStream.close();
			} catch (Exception e) {
				//  ignore
			}
		}

		return model;
	}

	/**
	 * Add a listener by adding a {@link WeakReference}.
	 * The listeners wrapped in these weak references will
	 * be notified of progress.
	 * 
	 * @param progressListener
	 */
	public void addProgressListener(ProgressListener progressListener)
	{
		// The new listener is told the current state at once, so it doesn't wait for the next
		// start or end. The list changes only under the lock that the notifying loops hold.
		_progressLock.lock();
		try {
			_progressListeners.add(new WeakReference<ProgressListener>(progressListener));
			if (_inProgress) {
				progressListener.progressStarted();
			} else {
				progressListener.progressEnded();
			}
		} finally {
			_progressLock.unlock();
		}
	}

	/**
	 * Remove the listener and prune any empty {@link WeakReference}s.
	 * @param progressListener
	 */
	public void removeProgressListener(ProgressListener progressListener)
	{
		// Also drops references whose listener has been collected.
		_progressLock.lock();
		try {
			for (Iterator<WeakReference<ProgressListener>> iterator = _progressListeners.iterator(); iterator.hasNext(); /**/) {
				WeakReference<ProgressListener> pl = iterator.next();
				ProgressListener deRef = pl.get();
				if (deRef == null || deRef == progressListener) iterator.remove();
			}
		} finally {
			_progressLock.unlock();
		}
	}

	/**
	 * Get the collection of dereferenced listeners.
	 * Empty {@link WeakReference}s will be actively
	 * removed.
	 * @return the collection of listeners
	 */
	private Collection<ProgressListener> getProgressListeners()
	{
		@SuppressWarnings("UnnecessaryLocalVariable") Collection<ProgressListener> derefed = new LinkedList<ProgressListener>();
		// Returns strong references, so no listener is collected while a notification loop runs;
		// cleared references are pruned on the way.
		for (Iterator<WeakReference<ProgressListener>> iterator = _progressListeners.iterator(); iterator.hasNext(); /**/) {
			WeakReference<ProgressListener> reference = iterator.next();
			ProgressListener listener = reference.get();
			if (listener == null) iterator.remove();
			else derefed.add(listener);
		}
		return derefed;
	}

	public void addMenuListener(MenuListener menuListener)
	{
		// Unlike progress listeners, no state is reported on registration.
		_menuListeners.add(new WeakReference<MenuListener>(menuListener));
	}

	/**
	 * Remove the listener and prune any empty {@link WeakReference}s.
	 * @param menuListener
	 */
	public void removeMenuListener(MenuListener menuListener)
	{
		for (Iterator<WeakReference<MenuListener>> iterator = _menuListeners.iterator(); iterator.hasNext(); /**/) {
			WeakReference<MenuListener> reference = iterator.next();
			MenuListener deRef = reference.get();
			if (deRef == null || deRef == menuListener) iterator.remove();
		}
	}

	/**
	 * Get the collection of dereferenced listeners.
	 * Empty {@link WeakReference}s will be actively
	 * removed.
	 * @return the collection of listeners
	 */
	private Collection<MenuListener> getMenuListeners()
	{
		@SuppressWarnings("UnnecessaryLocalVariable") Collection<MenuListener> derefed = new LinkedList<MenuListener>();
		for (Iterator<WeakReference<MenuListener>> iterator = _menuListeners.iterator(); iterator.hasNext(); /**/) {
			WeakReference<MenuListener> reference = iterator.next();
			MenuListener listener = reference.get();
			if (listener == null) iterator.remove();
			else derefed.add(listener);
		}
		return derefed;
	}

	/**
	 * Determine whether this is the first time this version of the application
	 * is launched.
	 * @return {@code true} in case this is the first launch after an upgrade,
	 *         {@code false} otherwise.
	 */
	public boolean isFirstLaunchSinceUpgrade() {
		_dbLock.lock();
		try {
			if (_dbHelper == null) {
				try {
					_dbHelper = new SavedStateDatabaseHelper(this);
				} catch (NameNotFoundException e) {
					//  should not occur
					throw new RuntimeException(e);
				}
			}
			// Opening the database is what runs onCreate or onUpgrade and sets _upgraded; _init
			// prevents a second open. The database is closed right after, since only the flags are
			// wanted.
			if (!_dbHelper._init) {
				SQLiteDatabase db = null;
				try {
					db = _dbHelper.getWritableDatabase();
				} catch (Exception e) {
					Log.w(getClass().getName(), "Failed to open database", e);
				} finally {
					if (db != null) {
						try {
							db.close();
						} catch (Exception e) {
							// ignore
						}
					}
				}
			}
			return _dbHelper._upgraded;
		} finally {
			_dbLock.unlock();
		}
	}

	void handleException(final Activity activity, final Exception e) {

		Log.w(activity.getClass().getName(), e);

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.error));
		builder.setMessage(R.string.error2);

		final AlertDialog alertDialog = builder.create();

		// Positive button opens a send chooser with the stack trace and model state; negative only
		// dismisses.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendErrorInfo(activity, e);
					}
				}
				);

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
				);

		alertDialog.show();

	}

	void sendErrorInfo(final Activity activity, final Exception e) {

		final Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@puzzles.example"});
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Sudoku Error Information");		

		String text;

		PrintWriter writer = null;
		StringWriter swriter = null;
		try {
			swriter = new StringWriter();
			writer = new PrintWriter(swriter, true);
			e.printStackTrace(writer);
			writer.flush();
			swriter.flush();
			text = swriter.toString();
		} finally {
			if (writer != null) try {
				writer.close();
			} catch (Exception ee) {
				// ignore
			}
			if (swriter != null) try {
				swriter.close();
			} catch (Exception ee) {
				// ignore
			}
		}

		if (text == null) text = e.toString();

		SudokuModel sudokuModel = null;
		try {
			sudokuModel = getSudokuModel();
		} catch(Exception ex) {
			// ignore
		}

		try {
			// The package name must match the installed package or the version line is left out.
			final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("info.galranix.games.android.sudoku", 0);
			text = text + "\n\nVersion: " + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e2) {
			//  ignore
		}

		if (sudokuModel != null) {

			try {
				text = text + "\n\n" + SudokuModelString.getString(sudokuModel);
			} catch(Exception ex) {
				//  ignore
			}

			try {
				text = text + "\n\n" + SudokuModelString.getGrid(sudokuModel);
			} catch(Exception ex) {
				//  ignore
			}

			try {
				text = text + "\n\n" + SudokuModelString.getUndos(sudokuModel);
			} catch(Exception ex) {
				//  ignore
			}

			try {
				text = text + "\n\n" + SudokuModelString.getRedos(sudokuModel);
			} catch(Exception ex) {
				//  ignore
			}

		}

		text = text + "\n\n";

		intent.putExtra(android.content.Intent.EXTRA_TEXT, text); 

		intent.setType("text/plain"); 

		activity.startActivity(Intent.createChooser(intent, "Send Sudoku Error Information"));

	}

	/**
	 * Receives menu clicks forwarded by menuClicked and menuLongClicked to every live listener.
	 */
	public interface MenuListener
	{

		void menuClicked(String menuItem);

		void menuLongClicked(String menuItem);

	}

	/**
	 * Inner class, so it can read the package manager through SudokuApplication.this in its
	 * constructor.
	 */
	private class SavedStateDatabaseHelper extends SQLiteOpenHelper {

		//  Constants 

		public static final String DATABASE_NAME = "SavedSudokuModel";

		public static final String SCHEME_TABLE_NAME = "SavedColorScheme";
		public static final String SCHEME_KEY = "Scheme";

		public static final String MODEL_TABLE_NAME = DATABASE_NAME;
		public static final String MODEL_KEY = "Model";

		/**
		 * One table per difficulty level, named this prefix followed by the level's toString().
		 */
		private static final String INDEX_TABLE_NAME_PREFIX = "SavedCurrentIndex_";
		public static final String INDEX_KEY = "CurrentIndex";

		public static final String GET_INDEX_QUERY_PREFIX = "SELECT " + SavedStateDatabaseHelper.INDEX_KEY + " FROM " + SavedStateDatabaseHelper.INDEX_TABLE_NAME_PREFIX;
		public static final String GET_INDEX_QUERY_SUFFIX = " LIMIT 1";
		public static final String COUNT_INDEX_QUERY_PREFIX = "SELECT Count(" + SavedStateDatabaseHelper.INDEX_KEY + ") FROM " + SavedStateDatabaseHelper.INDEX_TABLE_NAME_PREFIX;

		public static final String GET_SCHEME_QUERY = "SELECT " + SavedStateDatabaseHelper.SCHEME_KEY + " FROM " + SavedStateDatabaseHelper.SCHEME_TABLE_NAME + " LIMIT 1";
		public static final String GET_MODEL_QUERY = "SELECT " + SavedStateDatabaseHelper.MODEL_KEY + " FROM " + SavedStateDatabaseHelper.MODEL_TABLE_NAME + " LIMIT 1";
		public static final String COUNT_SCHEME_QUERY = "SELECT Count(" + SavedStateDatabaseHelper.SCHEME_KEY + ") FROM " + SavedStateDatabaseHelper.SCHEME_TABLE_NAME;
		public static final String COUNT_MODEL_QUERY = "SELECT Count(" + SavedStateDatabaseHelper.MODEL_KEY + ") FROM " + SavedStateDatabaseHelper.MODEL_TABLE_NAME;

		private static final String CREATE_SCHEME_SQL = "create table " + SavedStateDatabaseHelper.SCHEME_TABLE_NAME + " (" + SavedStateDatabaseHelper.SCHEME_KEY + " integer not null)";
		private static final String CREATE_MODEL_SQL = "create table " + SavedStateDatabaseHelper.MODEL_TABLE_NAME + " (" + SavedStateDatabaseHelper.MODEL_KEY + " blob not null)";
		private static final String CREATE_INDEX_SQL_PREFIX = "create table " + SavedStateDatabaseHelper.INDEX_TABLE_NAME_PREFIX;
		private static final String CREATE_INDEX_SQL_SUFFIX = " (" + SavedStateDatabaseHelper.INDEX_KEY + " integer not null)";

		//  Upgrade status

		public boolean _upgraded = false;
		public boolean _init = false;

		/**
		 * @param context the application
		 * @throws NameNotFoundException the Application isn't properly registered
		 */
		@SuppressWarnings({"unused"})
		public SavedStateDatabaseHelper(final Context context) throws NameNotFoundException
		{
			// The database version is the app's versionCode, so every installed update triggers
			// onUpgrade once.
			super(context, DATABASE_NAME, null, SudokuApplication.this.getPackageManager().getPackageInfo("info.galranix.games.android.sudoku", 0).versionCode);
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
			// Also set when the database already existed and neither onCreate nor onUpgrade ran.
			_init = true;
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase)
		{
			sqLiteDatabase.execSQL(CREATE_MODEL_SQL);
			sqLiteDatabase.execSQL(CREATE_SCHEME_SQL);
			for (DifficultyLevel difficultyLevel : DifficultyLevel.values()) {
				sqLiteDatabase.execSQL(CREATE_INDEX_SQL_PREFIX + difficultyLevel.toString() + CREATE_INDEX_SQL_SUFFIX);
			}
			// A fresh install also reports as upgraded, which isFirstLaunchSinceUpgrade relies on.
			_upgraded = true;
			_init = true;
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) 
		{
			// Each step is keyed on the old version, so an install skipping several updates still
			// gets every table it lacks.
			if (oldVersion == 1 && newVersion > 1) sqLiteDatabase.execSQL(CREATE_SCHEME_SQL);
			// Index tables exist only for the DifficultyLevel values present when this step or
			// onCreate ran.
			if (oldVersion < 9 && newVersion > 8) {
				for (DifficultyLevel difficultyLevel : DifficultyLevel.values()) {
					sqLiteDatabase.execSQL(CREATE_INDEX_SQL_PREFIX + difficultyLevel.toString() + CREATE_INDEX_SQL_SUFFIX);
				}
			}
			_upgraded = true;
			_init = true;
		}

	}

}
