/*
 * Renders fractal images in one Android activity, keeps the last ten views as a history with
 * thumbnails, and saves, opens, imports and shares that history as an XML header file plus PNG
 * images. Menu items, history and library buttons, and touch gestures either edit the shared
 * static fractalHeader or mark a selection rectangle; generate then splits the image into four
 * FractalPart bands, each computed by its own GenerateTask on the thread pool. onPostGenerate
 * copies the finished bands in order into one pixel buffer, caches the bitmap and a thumbnail
 * under the header's id, pushes the header into history unless it came from history, and saves a
 * temp copy. Much state is static (the current header, image sizes, generation state, current file
 * name), so the static writeXmlDoc and readXML read and change it too. setImageDimensions must run
 * before a buffer is sized, and validateHeaders must renumber ids after any history load before
 * thumbnails are reset or an entry is shown.
 */
package com.priletia.fractalfactory;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.LruCache;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * History ids fall as the slot index rises: validateHeaders and cascadeHistory give slot 0 the
 * highest id, and -1 marks an empty slot. findIndexOfHeader depends on that order.
 */
public class FractalActivity extends Activity {

	/**
	 * Set to the newest instance during onCreate; a later instance replaces it.
	 */
	public static FractalActivity current;

	/**
	 * ARGB pixels of the image being built, imageWidth times imageHeight long. Each generate
	 * allocates a new array, and onPostGenerate fills it from the four bands.
	 */
	private int[] mImageBuffer;
	/**
	 * The bitmap on screen and the one written to Pictures. It is built from mImageBuffer, or
	 * taken from the cache by showOldImage.
	 */
	private Bitmap mImageBitmap;

	/**
	 * These four static view references are assigned in onCreate.
	 */
	public static ImageView image;
	public static TextView msgTextView;
	public static ProgressBar mProgressBar;
	public static View mMessagePanel;
	private View mThumbPanel;
	private View mLibraryPanel;
	private View mDisplayArea;
	/**
	 * Overlay that showFocusView moves to outline focusRect.
	 */
	private View mFocusView;
	/**
	 * Null until onCreateOptionsMenu inflates the menu; generate and showFocusView check for null
	 * before using it.
	 */
	private MenuItem mDrawMenuItem;
	/**
	 * Placeholder thumbnail size; setImageDimensions replaces both values.
	 */
	private int thumbHeight = 70;
	private int thumbWidth = 70;
	private GoogleApiClient client;
	/**
	 * True while an entry from history is being shown or redrawn, so onPostGenerate does not push
	 * it into history a second time.
	 */
	private boolean showingOldImage = false;

	/**
	 * One band per task, indexed 0 to 3. onPostGenerate sets them to null once the image is
	 * assembled.
	 */
	private FractalPart mPart0;
	private FractalPart mPart1;
	private FractalPart mPart2;
	private FractalPart mPart3;

	/**
	 * The header being drawn. History entries are cloned into it and it is cloned into history, so
	 * editing it changes no slot until cascadeHistory runs.
	 */
	public static FractalHeader fractalHeader;
	/**
	 * Ten history slots, newest at index 0. readXML replaces the whole array.
	 */
	private FractalHeader[] fractalHeaders;
	static double mAspRatio = 1.0; // height as ratio of width - 1.0
									// if square, 0.75 in landscape or 1.33 in portrait

	private String mTitle;
	private String mDescription;
	private Uri mUrl;
	/**
	 * Base name with no extension, shared by the XML, the PNG and the thumbnail of the current
	 * save. readXML overwrites it with the name stored in a file.
	 */
	private static String thisFileName;
	/**
	 * Candidate name built by incNextFileName; nextFileIndex is its three-digit counter and counts
	 * up for the life of the activity.
	 */
	private String nextFileName;
	private int nextFileIndex = 0;
	/**
	 * Id for the next image pushed into history. Cache keys use ids, so it has to stay in step
	 * with buttonImageIds.
	 */
	private int nextImageId = 0;
	/**
	 * Keys are "I" plus id for full images and "T" plus id for thumbnails. The cache lives in a
	 * RetainFragment, so it survives the activity being recreated.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * History slot now shown. writeXmlDoc starts writing at this slot, and onStop persists it.
	 */
	static int mActiveHeaderNum;

	/**
	 * Records which dialog showNewDialog opened, so doPositiveClick knows which widgets to read.
	 */
	private int dialogID = 0;
	static final int SETTINGS_DIALOG_ID = 1;
	static final int SHARE_DIALOG_ID = 3;
	static final int OPEN_FILE_ID = 2;
	static final int SAVE_SIZE_DIALOG_ID = 4;
	static final int DELETE_FILE_DIALOG_ID = 5;

	/**
	 * generate returns early unless this is set. Every path that changes the header sets it first.
	 */
	private static boolean imageDirty;
	private ImageButton[] iButtons = new ImageButton[10];
	private ImageButton[] libButtons = new ImageButton[10];
	/**
	 * Image id of each history slot, kept in step with fractalHeaders; -1 marks an empty slot,
	 * whose button is hidden.
	 */
	private int[] buttonImageIds = new int[10];

	/**
	 * Pixel size of the image being generated, set by setImageDimensions.
	 */
	static int imageWidth;
	static int imageHeight;
	/**
	 * Size of the display area, or 800 by 800 before layout gives it a size.
	 */
	static int displayWidth;
	static int displayHeight;
	/**
	 * Passed to each FractalPart. It is cleared for library starts and after every finished image.
	 */
	static boolean checkingCardioid;
	/**
	 * Selection in image pixels, not view pixels. When not empty, the next generate turns it into
	 * the new header before drawing.
	 */
	private final Rect focusRect = new Rect();

	// images saver sizes: 1 equals display size
	static final int SCREEN_SIZE = 1;
	/**
	 * setImageDimensions does not multiply these: 5 gives 1200 px, 2 gives 1800 px, 3 gives 2400
	 * px, and any unknown value gives 800 px on the fixed axis.
	 */
	static final int SCREEN_TIMES_TWO = 2;
	static final int SCREEN_TIMES_THREE = 3;
	static final int SCREEN_TIMES_ONE_FIVE = 5;
	/**
	 * Static, so the chosen size is shared across instances and is read by setImageDimensions.
	 */
	static int mSaveSize = SCREEN_SIZE; // multiple of display width/height times
								// displayWidth or displayHeight

	// threading
	static final int PART_ONE_COMPLETE = 2;
	/**
	 * Shift directions reuse small integers that the state constants also use, but the two sets
	 * are only compared within their own switch or field.
	 */
	static final int SHIFT_UP = 0;
	static final int SHIFT_DOWN = 1;
	static final int SHIFT_LEFT = 2;
	static final int SHIFT_RIGHT = 3;
	/**
	 * One task per band. Each is replaced, and the old one cancelled, on every generate.
	 */
	private AsyncTask<FractalPart, Integer, int[]> mGenerateTask0;
	private AsyncTask<FractalPart, Integer, int[]> mGenerateTask1;
	private AsyncTask<FractalPart, Integer, int[]> mGenerateTask2;
	private AsyncTask<FractalPart, Integer, int[]> mGenerateTask3;
	/**
	 * Moves TASK_STARTED (1) to PART_ONE_COMPLETE (2) to TASK_HALF_COMPLETE (3) to
	 * TASK_THREE_PARTS_COMPLETE (4) to TASK_COMPLETE (5) as bands are copied. GENERATE_CANCELLED
	 * (-1) is set when a cached image replaces a running generation.
	 */
	static int mGenerateState;
	static final int GENERATE_CANCELLED = -1;
	static final int TASK_STARTED = 1;
	static final int TASK_HALF_COMPLETE = 3;
	static final int TASK_THREE_PARTS_COMPLETE = 4;
	static final int TASK_COMPLETE = 5;

	static final double LOG2 = Math.log(2);

	/**
	 * Builds the ten-slot history, wires buttons and gestures, and attaches the retained cache. It
	 * then either imports a file passed with ACTION_VIEW or restores the last session from
	 * preferences and the temp files.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Both detectors receive every touch on the image through the listener set below.
		GestureDetector gestureDetector = new GestureDetector(this,
				new MyGestureListener());
		final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(
				this, new MyScaleListener());

		// create 10 fractal headers for history
		fractalHeaders = new FractalHeader[10];
		// Ten slots, matching the ten history buttons and the ten-entry loops used everywhere
		// else.
		for (int i = 0; i < 10; i++) {
			fractalHeaders[i] = new FractalHeader();
		}

		// fractalHeader aliases slot 0 here rather than cloning it, so edits made before the first
		// clone also change slot 0.
		fractalHeader = fractalHeaders[0];

		mFocusView = findViewById(R.id.focusView);

		msgTextView = findViewById(R.id.message_tv);
		mThumbPanel = findViewById(R.id.thumbs_panel);
		mLibraryPanel = findViewById(R.id.library_panel);

		mMessagePanel = findViewById(R.id.messageContainer);
		mProgressBar = findViewById(R.id.progressBar1);

		mSaveSize = SCREEN_SIZE;
		mTitle = "Fractal Image";
		mDescription = "Image produced by FractalFactory from Sample Software";

		image = findViewById(R.id.imageView1);
		image.setFocusableInTouchMode(true);
		image.setClickable(true);

		mDisplayArea = findViewById(R.id.displayArea);

		// Returns true to consume each event, so both detectors see the whole gesture, from down
		// through move to up.
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});

		// History button i shows slot i, from the cache if present or by redrawing it.
		iButtons[0] = findViewById(R.id.imageButton1);
		iButtons[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOldImage(0);
			}
		});
		iButtons[1] = findViewById(R.id.imageButton2);
		iButtons[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOldImage(1);
			}
		});
		iButtons[2] = findViewById(R.id.imageButton3);
		iButtons[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOldImage(2);
			}
		});
		iButtons[3] = findViewById(R.id.imageButton4);
		iButtons[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOldImage(3);
			}
		});
		iButtons[4] = findViewById(R.id.imageButton5);
		iButtons[4].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOldImage(4);
			}
		});
		iButtons[5] = findViewById(R.id.imageButton6);
		iButtons[5].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOldImage(5);
			}
		});
		iButtons[6] = findViewById(R.id.imageButton7);
		iButtons[6].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOldImage(6);
			}
		});
		iButtons[7] = findViewById(R.id.imageButton8);
		iButtons[7].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOldImage(7);
			}
		});
		iButtons[8] = findViewById(R.id.imageButton9);
		iButtons[8].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOldImage(8);
			}
		});
		iButtons[9] = findViewById(R.id.imageButton10);
		iButtons[9].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOldImage(9);
			}
		});

		// Each library button starts a fresh history from a preset header; only button 1 also
		// shows a placeholder drawable while the image is generated.
		libButtons[0] = findViewById(R.id.libraryButton0);
		libButtons[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartImage(FractalHeader.WholeSet(),false);
			}
		});
		libButtons[1] = findViewById(R.id.libraryButton1);
		libButtons[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartImage(FractalHeader.StartImage(),true);
			}
		});
		libButtons[2] = findViewById(R.id.libraryButton2);
		libButtons[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartImage(FractalHeader.F330004(),false);
			}
		});
		libButtons[3] = findViewById(R.id.libraryButton3);
		libButtons[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartImage(FractalHeader.F1216005(),false);
			}
		});
		libButtons[4] = findViewById(R.id.libraryButton4);
		libButtons[4].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartImage(FractalHeader.F1216001(),false);
			}
		});
		libButtons[5] = findViewById(R.id.libraryButton5);
		libButtons[5].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartImage(FractalHeader.F815001(),false);
			}
		});
		libButtons[6] = findViewById(R.id.libraryButton6);
		libButtons[6].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartImage(FractalHeader.F1023001(),false);
			}
		});
		libButtons[7] = findViewById(R.id.libraryButton7);
		libButtons[7].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartImage(FractalHeader.F524001(),false);
			}
		});
		libButtons[8] = findViewById(R.id.libraryButton8);
		libButtons[8].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartImage(FractalHeader.F511001(),false);
			}
		});
		libButtons[9] = findViewById(R.id.libraryButton9);
		libButtons[9].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartImage(FractalHeader.F1217007(),false);
			}
		});

		// A quarter of the maximum heap, in KiB to match sizeOf. With a 256 MiB heap that is
		// 262144 / 4 = 65536 KiB, room for about 26 full 800x800 ARGB images of 2500 KiB each.
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 4;
		// A cache found in the retained fragment is reused, so images survive rotation; a new one
		// is created only on the first start.
		RetainFragment retainFragment = RetainFragment
				.findOrCreateRetainFragment(getFragmentManager());
		mMemoryCache = retainFragment.mRetainedCache;
		if (mMemoryCache == null) {
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};
			retainFragment.mRetainedCache = mMemoryCache;
		}

		// Called twice in onCreate, once here and once below, so after setup nextFileName ends in
		// 001.
		imageDirty = false;
		current = this;
		incNextFileName();
		// Runs before layout, so the display size falls back to 800 by 800.
		setImageDimensions();

		// see if this is an open file request
		if (android.content.Intent.ACTION_VIEW
				.equals(getIntent().getAction())) {
			// The data is cleared before importing, so a later pass through these paths with the
			// same intent does not import the file again.
			Uri uri = getIntent().getData();
			if (uri != null) {
				// get rid of this one so it can't be imported on next resume
				getIntent().setData(null);
				// importHistoryFile catches its own read errors; this catch covers failures after
				// the read, and the activity closes on them.
				try {
					importHistoryFile(uri);
					setResult(RESULT_OK);
				} catch (Exception e) { // bad history file
					Toast.makeText(this, "Could not load History file", Toast.LENGTH_LONG)
							.show();
					finish();
				}
			}
		} else {
			// load stored histories to
			// show the old images if this side was reloaded
			SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
			// onStop stores these values as strings, so they are parsed back here; a missing key
			// gives 0 or "temp".
			nextImageId = Integer.parseInt(settings.getString("nextImageId",
					"0"));
			mActiveHeaderNum = Integer.parseInt(settings.getString(
					"activeHeader", "0"));
			thisFileName = settings.getString("currentFileName", "temp");
			String url = settings.getString("imageURL", "");
			if (!url.isEmpty()) {
				mUrl = Uri.parse(url);
			}
			// Shows the last saved temp image as a placeholder, then restores the temp history.
			// showOldImage shows the cached bitmap for the active slot, or regenerates it when the
			// cache is empty.
			openSavedImageFile("temp.png");
			loadHistory("temp.xml");
			validateHeaders();
			resetButtonBitmaps();
			showOldImage(mActiveHeaderNum);
		}
		incNextFileName(); // this one for the current file name

		// App indexing client; onStart connects it and onStop disconnects it.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API)
				.build();

	}

	/**
	 * Derives the aspect ratio, the image size and the thumbnail size from the display and the
	 * header's shape. For example, landscape with a non-square, not full-screen header and
	 * SCREEN_TIMES_TWO gives ratio 0.75, height 1800 and width (int)(1800 / 0.75) = 2400.
	 */
	private void setImageDimensions() {
		displayWidth = mDisplayArea.getWidth();
		displayHeight = mDisplayArea.getHeight();
		// the width is initially not yet known - hard code it
		if (displayWidth < 1) {
			// getWidth is 0 until the view has been laid out.
			displayWidth = 800;
			displayHeight = 800;
		}
		// Any orientation other than landscape counts as portrait.
		int orientation = this.getResources().getConfiguration().orientation;
		boolean portrait = orientation != Configuration.ORIENTATION_LANDSCAPE;
		// The axis that stays fixed: width in portrait, height in landscape. The other axis
		// follows from mAspRatio.
		int used = portrait ? displayWidth : displayHeight;

		// A full-screen header takes the display's own ratio, which overrides square or
		// four-thirds.
		mAspRatio = 1.0;
		if (fractalHeader.isFullScreen()) {
			mAspRatio = ((double) displayHeight) / displayWidth;
		} else if (!fractalHeader.isSquare() && portrait) {
			mAspRatio = 1.33;
		} else if (!fractalHeader.isSquare()) {
			mAspRatio = 0.75;
		}

		// Replaces the fixed axis with a set pixel count whatever the display size.
		switch (mSaveSize) {
		case SCREEN_SIZE:
			// no adjustment
			break;
		case SCREEN_TIMES_ONE_FIVE:
			used = 1200;
			break;
		case SCREEN_TIMES_TWO:
			used = 1800;
			break;
		case SCREEN_TIMES_THREE:
			used = 2400;
			break;
		default:
			used = 800;
			break;
		}

		// Portrait, non-square, 720 px wide: height = (int)(1.33 * 720) = (int)957.6 = 957.
		if (portrait) {
			imageWidth = used;
			imageHeight = (int) (mAspRatio * used);
		} else {
			imageHeight = used;
			imageWidth = (int) (used / mAspRatio);
		}

		// Thumbnails are a tenth of the display on the fixed axis, with the image's ratio on the
		// other axis.
		if (portrait) {
			thumbWidth = displayWidth / 10;
			thumbHeight = (int) (thumbWidth * mAspRatio);
		} else {
			thumbHeight = displayHeight / 10;
			thumbWidth = (int) (thumbHeight / mAspRatio);
		}

	}

	/**
	 * Ends the indexing action and persists the counters and file name that onCreate reads back,
	 * before disconnecting the client.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Action action = Action.newAction(Action.TYPE_VIEW,
				"Fractal Image",
				Uri.parse("https://fractalfactory.example/"),
				Uri.parse("android-app://com.priletia.fractalfactory/http/host/path"));
		AppIndex.AppIndexApi.end(client, action);

		// apply writes asynchronously, so onStop does not block on storage.
		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("nextImageId", Integer.toString(nextImageId));
		editor.putString("activeHeader", Integer.toString(mActiveHeaderNum));
		editor.putString("currentFileName", thisFileName);
		editor.apply();
		client.disconnect();
	}

	/**
	 * Handles a new intent for an activity that is already running. A failed import only shows a
	 * message here, where onCreate would close the activity.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// see if this is an open file request
		if (android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {

			Uri uri = intent.getData();
			if (uri != null) {
				// get rid of this one so it can't be imported on next resume
				intent.setData(null);
				try {
					importHistoryFile(uri);
					setResult(RESULT_OK);
				} catch (Exception e) { // bad history file
					Toast.makeText(this, "Could not load file", Toast.LENGTH_LONG)
							.show();
				}
			}
		} else {

			// Without a file to open, the temp history is reloaded and slot 0 is shown.
			loadHistory("temp.xml");
			validateHeaders();
			resetButtonBitmaps();
			showOldImage(0);
		}
	}

	/**
	 * Keeps a handle on the draw item so gestures and dialogs can show or hide it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mandel_menu, menu);
		mDrawMenuItem = menu.findItem(R.id.mi_draw_image);
		return true;
	}

	/**
	 * Back passes +1 to step to the older, higher slot, and forward passes -1. Zoom uses the image
	 * centre, halving or doubling the visible span.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mi_new_image:
			mThumbPanel.setVisibility(View.INVISIBLE);
			mLibraryPanel.setVisibility(View.VISIBLE);
			return true;
		case R.id.mi_back:
			backToPriorImage(1);
			return true;
		case R.id.mi_forward:
			backToPriorImage(-1);
			return true;
		case R.id.mi_zoom_in:
			zoom(2.0, imageWidth / 2, imageHeight / 2);
			return true;
		case R.id.mi_zoom_out:
			zoom(0.5, imageWidth / 2, imageHeight / 2);
			return true;
		case R.id.mi_shift_up:
			shiftImage(SHIFT_UP);
			return true;
		case R.id.mi_shift_down:
			shiftImage(SHIFT_DOWN);
			return true;
		case R.id.mi_shift_left:
			shiftImage(SHIFT_LEFT);
			return true;
		case R.id.mi_shift_right:
			shiftImage(SHIFT_RIGHT);
			return true;
		// Draw uses any pending selection, because generate applies focusRect before checking
		// imageDirty.
		case R.id.mi_draw_image:
			showingOldImage = false;
			generate(nextImageId);
			return true;
		case R.id.mi_image_size:
			showNewDialog(SAVE_SIZE_DIALOG_ID);
			return true;
		case R.id.mi_settings:
			mThumbPanel.setVisibility(View.VISIBLE);
			showNewDialog(SETTINGS_DIALOG_ID);
			return true;
		case R.id.mi_save_file:
			saveFile(false);
			return true;
		case R.id.mi_open_file:
			showNewDialog(OPEN_FILE_ID);
			return true;
		case R.id.mi_share:
			shareFile();
			return true;
		case R.id.mi_delete_file:
			showNewDialog(DELETE_FILE_DIALOG_ID);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Writes the header XML and the thumbnail to the app's external files directory and the full
	 * image to Pictures. A temp save writes all ten headers to temp.xml; a named save writes from
	 * the active slot onward under thisFileName.
	 */
	private void saveFile(boolean temp) {
		boolean externalStorageAvailable = false;
		boolean externalStorageWriteable = false;
		// A temp save sets the active slot to 0 so writeXmlDoc writes every slot; the original
		// value is restored once writing is done.
		int savedHNumTemp = mActiveHeaderNum;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalStorageAvailable = externalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can read but not write the media
			externalStorageAvailable = true;
			Toast.makeText(this, "Cannot write to external storage",
					Toast.LENGTH_SHORT).show();
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			externalStorageAvailable = externalStorageWriteable = false;
			Toast.makeText(this, "No external storage available",
					Toast.LENGTH_SHORT).show();
		}
		boolean imageAndHeaderSaved = false;
		if (externalStorageAvailable
				&& externalStorageWriteable) {

			// saveHeaderFile may change thisFileName to avoid an existing file, so the image name
			// below is read after it returns.
			if (temp) {
				mActiveHeaderNum = 0;
				saveHeaderFile("temp.xml");
			} else {
				saveHeaderFile(thisFileName + ".xml");
			}
			// The reported result is the image's, replaced by the thumbnail's when a thumbnail is
			// written.
			imageAndHeaderSaved = saveImageToPictures(temp ? "temp"
					: thisFileName);
			//save the thumbnail unless this is a temp save of an older header
			if(!temp || savedHNumTemp==0){
				// Skipped for a temp save when an older slot was active, since slot 0's thumbnail
				// then belongs to another image. The "T" prefix keeps the thumbnail apart from the
				// image, and deleteHistoryFile builds the same name.
				int thumbH = thumbHeight;
				int thumbW = thumbWidth;
				// Small displays get double-size thumbnails: 72x96 becomes 144x192 on a 720-wide
				// display.
				if (displayWidth < 1200 || displayHeight < 1200) {
					thumbH *= 2;
					thumbW *= 2;
				}
				//thumbnail file name must be unique from the image file name
				File thumbFile = new File(getExternalFilesDir(null), "T"
						+ (temp ? "temp" : thisFileName) + ".png");
				if (thumbFile.exists()) {
					thumbFile.delete();
				}
				OutputStream outStream = null;
				try {
					outStream = new FileOutputStream(thumbFile);
					// The thumbnail comes from the cache entry of the slot that was active, scaled
					// to the computed size.
					Bitmap b = getBitmapFromMemCache("T"
							+ Integer.toString(fractalHeaders[savedHNumTemp].getId()));
					if (b != null) {
						Bitmap tb = Bitmap.createScaledBitmap(b, thumbW, thumbH,
								false);
	
						imageAndHeaderSaved = tb.compress(
								Bitmap.CompressFormat.PNG, 100, outStream);
					} else {
						Toast.makeText(this, "Thumbnail was not saved",
								Toast.LENGTH_SHORT).show();
					}
	
					outStream.close();
	
				} catch (Exception e) {
					Toast.makeText(this, "Error writing thumbnail file",
							Toast.LENGTH_SHORT).show();
				}
			}
			// Restores the slot that the temp save replaced with 0.
			mActiveHeaderNum = savedHNumTemp;
		}
		// Only a named save moves nextFileName on, so the next new image gets a fresh name.
		if (imageAndHeaderSaved) {
			if (!temp) {
				Toast.makeText(this, "Image was saved", Toast.LENGTH_SHORT)
						.show();
				incNextFileName();
			}
		} else {
			Toast.makeText(this, "Image was not saved", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Writes mImageBitmap as PNG to the public Pictures directory, returning compress's result, or
	 * false after any exception. It then asks the media scanner to index the file so it shows in
	 * galleries; the scan callback only logs.
	 */
	private boolean saveImageToPictures(String name) {
		// Get the directory for the user's public pictures directory.
		File path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		File file = new File(path, name + ".png");

		// Save the picture
		boolean status = false;
		try (OutputStream outStream = new FileOutputStream(file)) {

			// PNG is lossless, so the quality argument of 100 does not change the output.
			status = mImageBitmap.compress(Bitmap.CompressFormat.PNG, 100,
					outStream);

		} catch (Exception e) {

			Toast.makeText(this, "Error writing Image", Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		// Tell the media scanner about the new file so that it is
		// immediately available to the user.
		MediaScannerConnection.scanFile(this, new String[] { file.toString() },
				null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});

		return status;
	}

	/**
	 * Writes the history to the app's external files directory. For a non-temp name that already
	 * exists, new names are drawn from incNextFileName and adopted as thisFileName until one is
	 * free: if F512000.xml exists, the next name is tried.
	 */
	private void saveHeaderFile(String fileName) {
		boolean finished = false;
		File file = new File(getExternalFilesDir(null), fileName);
		// The test is on the name passed in, so temp.xml is always overwritten.
		while (file.exists() && !fileName.contains("temp")) {
			incNextFileName();
			thisFileName = nextFileName;
			file = new File(getExternalFilesDir(null), thisFileName + ".xml");
		}

		// writeXmlDoc throws on any XML or I/O failure, and finished then stays false.
		try {
			finished = writeXmlDoc(fractalHeaders, file);
		} catch (Exception e) {
			Toast.makeText(this, "Failed to save header", Toast.LENGTH_SHORT)
					.show();
		}

		if (finished && !fileName.contains("temp")) {
			Toast.makeText(this, "File " + thisFileName + " was saved",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shares the current XML and its PNG through the app's FileProvider as one multi-file send,
	 * granting read access to the receiving app.
	 */
	private void shareFile() {

		// Only the XML's presence is checked here; the PNG is expected in Pictures under the same
		// base name.
		File xmlFile = new File(getExternalFilesDir(null), thisFileName + ".xml");
		if (!xmlFile.exists()) {
			Toast.makeText(this, "Save the file before sharing.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		File path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		File pngFile = new File(path, thisFileName + ".png");
		ArrayList<Uri> uris = new ArrayList<>();
		// FileProvider gives content URIs, so no file path is exposed to the receiving app.
		uris.add(FileProvider.getUriForFile(getApplicationContext(),
				"com.priletia.fractalfactory.fileprovider", pngFile));
		uris.add(FileProvider.getUriForFile(getApplicationContext(),
				"com.priletia.fractalfactory.fileprovider", xmlFile));
		
		try {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					"Fractal Header and Image files " + thisFileName);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			shareIntent.setType("*/*");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(shareIntent, "Share Fractal files"));
		} catch (FileUriExposedException e) {
			Toast.makeText(this, "Failed to share file.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * From F512000.xml it derives the thumbnail TF512000.png in the same directory and deletes
	 * both. The full image in Pictures is left in place. The last replaces the last three
	 * characters, so the name needs a three-letter extension.
	 */
	public void deleteHistoryFile(String fileName) {
		boolean success = false;
		File xmlFile = new File(getExternalFilesDir(null), fileName);
		String pngFileName = fileName.substring(0, fileName.length() - 3)
				+ "png";
		pngFileName = "T" + pngFileName;
		File pngFile = new File(getExternalFilesDir(null), pngFileName);
		// success reflects the last delete attempted, so a missing XML after a deleted thumbnail
		// still reports success.
		try {
			if (pngFile.exists()) {
				success = pngFile.delete();
			}
			if (xmlFile.exists()) {
				success = xmlFile.delete();
			}
		} catch (Exception e) {
			Toast.makeText(this, "Cannot delete file.", Toast.LENGTH_SHORT)
					.show();
		}
		if (success) {
			Toast.makeText(this, "File " + fileName + " deleted.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces fractalHeaders with the contents of the named file in the app's external files
	 * directory. A missing file leaves the history unchanged; readXML also sets thisFileName.
	 */
	private void loadHistory(String fileName) {
		File file = new File(getExternalFilesDir(null), fileName);

		if (!file.exists()) {
			Toast.makeText(this, "File doesn't exist", Toast.LENGTH_LONG).show();
			return;
		}
		// readXML wraps parse errors in a RuntimeException, which this catch turns into a message.
		try (InputStream inStream = new FileInputStream(file)) {
			fractalHeaders = readXML(inStream);

		} catch (Exception e) {
			Toast.makeText(this, "Failed to open File", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Opens a saved history by name: the same base name locates the header file in the app's
	 * directory and the PNG in Pictures. imageId must be a slot from 0 to 9, and clearList empties
	 * history and the cache first.
	 */
	public boolean openHistoryFile(String filePath, int imageId,
			boolean clearList) {

		boolean externalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			externalStorageAvailable = false;
		}
		// Only the extension is checked; the content is checked when it is parsed.
		if (!(filePath.endsWith("fhf") || filePath.endsWith("fdh") || filePath
				.endsWith("xml"))) {
			Toast.makeText(this, "Not a fractal file. Cannot open.",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// Replaces the extension with png: F512000.xml becomes F512000.png, looked up in Pictures.
		String imageFileName = filePath.substring(0, filePath.length() - 3)
				+ "png";
		try {
			openSavedImageFile(imageFileName);
		} catch (Exception e) {
			Toast.makeText(this, "No image available", Toast.LENGTH_SHORT)
					.show();
		}

		// Clearing also evicts cached bitmaps, so the shown slot is then generated again rather
		// than taken from the cache.
		if (clearList) {
			clearHistory();
		}

		if (externalStorageAvailable) {
			loadHistory(filePath);
			validateHeaders();
			// A clone, so edits before the next draw leave the loaded slot unchanged;
			// setImageDimensions then uses this header's shape.
			fractalHeader = (FractalHeader) fractalHeaders[imageId].clone();
			setImageDimensions();
			resetButtonBitmaps();
			showOldImage(imageId);
			return true;
		} else {
			Toast.makeText(this, "No external storage available",
					Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Shows a PNG from Pictures scaled to the top-left as a placeholder and records its URI; a
	 * missing file does nothing.
	 */
	private void openSavedImageFile(String fileName) {
		File path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		File file = new File(path, fileName);
		if (file.exists()) {
			try {
				image.setScaleType(ImageView.ScaleType.FIT_START);
				image.setImageURI(Uri.fromFile(file));
				image.invalidateDrawable(image.getDrawable());
				mUrl = Uri.fromFile(file);
			} catch (Exception e) {
				Toast.makeText(this, "Error loading image file.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Renumbers ids from the oldest slot to the newest. A slot with X below -2.0 counts as empty
	 * and gets -1; the rest get 0, 1, 2 upward. With slots 0 to 3 filled, slot 3 gets 0 and slot 0
	 * gets 3, and nextImageId becomes 4.
	 */
	private void validateHeaders() {
		int idCount = 0;
		for (int i = fractalHeaders.length - 1; i > -1; i--) {
			if (fractalHeaders[i].getX() < -2.0) {
				fractalHeaders[i].setId(-1);
			} else {
				fractalHeaders[i].setId(idCount);
				idCount++;
			}
			buttonImageIds[i] = fractalHeaders[i].getId();
		}
		// An empty slot 0 gives -1 + 1 = 0.
		nextImageId = buttonImageIds[0] + 1;
	}

	/**
	 * Replaces history with headers read from a content URI, shows slot 0 (regenerated, since the
	 * cache was cleared) and saves the headers locally. The image is saved once generation ends.
	 */
	private void importHistoryFile(Uri uri) {

		// Done before reading, so a failed or null stream leaves an empty history.
		clearHistory();
		try (InputStream inStream = getContentResolver().openInputStream(uri)) {
			if (inStream == null) {
				return;
			}
			fractalHeaders = readXML(inStream);
		} catch (Exception e) {
			Toast.makeText(this, "Failed to import file", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Toast.makeText(this, "File imported", Toast.LENGTH_SHORT).show();

		// Imported ids may not match this device's counters, so they are renumbered before slot 0
		// is shown.
		validateHeaders();
		showOldImage(0);
		// readXML sets "Imported" when the file has no FileName element; a generated name is used
		// instead.
		if (thisFileName.equalsIgnoreCase("IMPORTED")) {
			thisFileName = nextFileName;
		}
		saveHeaderFile(thisFileName + ".xml");

		// The image is saved on the main thread once showOldImage's asynchronous generation has
		// finished, or a cached image is shown instead, looked at every 2 s.
		final Handler handler = new Handler(Looper.getMainLooper());
		// Polls every 2000 ms instead of saving at once, since the bitmap for slot 0 does not
		// exist until generation completes.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (mGenerateState != TASK_COMPLETE && mGenerateState != GENERATE_CANCELLED) {
					handler.postDelayed(this, 2000);
					return;
				}
				saveImageToPictures(thisFileName);
			}
		}, 2000);

	}

	/**
	 * Builds "F", the month (1 to 12), the day of the month, and the counter padded to three
	 * digits. March 7 with counter 4 gives F37004; counter 1234 gives F371234.
	 */
	private void incNextFileName() {
		Calendar cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String stringM = String.valueOf(month + 1);
		String stringD = String.valueOf(day);
		// Pads 4 to 004 and 45 to 045; from 100 on no padding is added.
		String stringIndex = nextFileIndex < 10 ? "00" : nextFileIndex < 100 ? "0"
				: "";
		stringIndex = stringIndex + Integer.toString(nextFileIndex);
		// The counter is not stored between runs, so saveHeaderFile's loop skips names already on
		// disk.
		nextFileName = "F" + stringM + stringD + stringIndex;
		nextFileIndex++;
	}

	/**
	 * Starts a new history from a preset header. After clearHistory, nextImageId is 0, so the
	 * result lands in slot 0 with id 0 and a fresh file name.
	 */
	private void showStartImage(FractalHeader fh, Boolean clearLibrary) {
		clearHistory();
		mLibraryPanel.setVisibility(View.INVISIBLE);
		if(clearLibrary){
		image.setImageResource(R.drawable.f22002);
		image.invalidate(); 
		}
		// The preset object itself becomes the working header, and cascadeHistory clones it into
		// history.
		fractalHeader = fh;
		imageDirty = true;
		showingOldImage = false;
		// Each library start becomes a new file, named from the pending nextFileName.
		thisFileName = nextFileName;
		checkingCardioid = false;
		generate(nextImageId);
	}

	/**
	 * The header's X and Y mark the image's corner, and one image pixel spans 1 / (magnif *
	 * imageHeight) on both axes. The pixel (xLarge, yLarge) becomes the new centre and the span
	 * shrinks by zoomFactor.
	 */
	private void zoom(double zoomFactor, double xLarge, double yLarge) {
		// Dividing by imageHeight for both axes keeps pixels square in the complex plane.
		double sizeToMagRatio = (1 / fractalHeader.getMagnif()) / imageHeight;
		double xOriginLarge = fractalHeader.getX() + xLarge * sizeToMagRatio;
		double yOriginLarge = fractalHeader.getY() + yLarge * sizeToMagRatio;

		// With X = -2, magnif 1, an 800x800 image and zoom 2 at (400, 400): centre -2 + 0.5 =
		// -1.5, and the new X is -1.5 - 0.25 = -1.75, so the half-width view spans -1.75 to -1.25.
		fractalHeader.setX(xOriginLarge - (sizeToMagRatio * imageWidth
				/ zoomFactor / 2));
		fractalHeader.setY(yOriginLarge - (sizeToMagRatio * imageHeight
				/ zoomFactor / 2));
		// Zoom 0.5 halves magnif and doubles the span around the same centre.
		fractalHeader.setMagnif(fractalHeader.getMagnif() * zoomFactor);

		imageDirty = true;
		showingOldImage = false;
		generate(nextImageId);
	}

	/**
	 * Moves the origin by a quarter of the visible span: with magnif 1 and an 800 px image, 800 /
	 * 800 / 4 = 0.25. Up adds to Y and left adds to X.
	 */
	private void shiftImage(int direction) { // relocate magnified image within
												// the bounds
		double sizeToMagRatio = (1 / fractalHeader.getMagnif()) / imageHeight;
		// Reads the public argandX and argandY fields directly, then writes back through the
		// setters.
		double xOrigin = fractalHeader.argandX;
		double yOrigin = fractalHeader.argandY;

		switch (direction) {
		case SHIFT_UP:
			fractalHeader.setY(yOrigin + (sizeToMagRatio * imageHeight / 4));
			break;
		case SHIFT_DOWN:
			fractalHeader.setY(yOrigin - (sizeToMagRatio * imageHeight / 4));
			break;
		case SHIFT_LEFT:
			fractalHeader.setX(xOrigin + (sizeToMagRatio * imageWidth / 4));
			break;
		case SHIFT_RIGHT:
			fractalHeader.setX(xOrigin - (sizeToMagRatio * imageWidth / 4));
			break;
		}

		// Clears any selection, so generate does not replace this shift with it.
		focusRect.setEmpty();
		imageDirty = true;
		showingOldImage = false;
		msgTextView.setText(R.string.shifting_image);
		generate(nextImageId);
	}

	/**
	 * Starts four band tasks for the current header. A pending selection becomes the header first,
	 * so it alone can trigger a redraw; otherwise nothing happens unless imageDirty is set.
	 */
	private void generate(int imageId) {

		// setHeaderToFocusRect sets imageDirty, which is why it runs before the check below.
		if (!focusRect.isEmpty()) {
			setHeaderToFocusRect();
			focusRect.setEmpty();
			mFocusView.invalidate();
		}
		if (!imageDirty) {
			return;
		}
		// Slot 0's button is shown because the new image will land there.
		iButtons[0].setVisibility(View.VISIBLE);
		if (mDrawMenuItem != null) {
			mDrawMenuItem.setVisible(false);
		}
		// Recomputed because the header's shape or the save size may have changed; onPostGenerate
		// reads the same sizes to build the bitmap.
		setImageDimensions();

		// The id given here becomes the cache key in onPostGenerate.
		fractalHeader.setId(imageId);
		int bufferSize = imageWidth * imageHeight;

		// A new buffer for each run, so a half-built earlier image is never copied into the new
		// one.
		mImageBuffer = new int[bufferSize];
		mProgressBar.setProgress(0);

		// get ready to process the mandelbrot memory buffer
		mPart0 = new FractalPart().getInstance(fractalHeader, imageWidth, imageHeight, 0,
				checkingCardioid);
		mPart1 = new FractalPart().getInstance(fractalHeader, imageWidth, imageHeight, 1,
				checkingCardioid);
		mPart2 = new FractalPart().getInstance(fractalHeader, imageWidth, imageHeight, 2,
				checkingCardioid);
		mPart3 = new FractalPart().getInstance(fractalHeader, imageWidth, imageHeight, 3,
				checkingCardioid);

		// Each block cancels the previous task for its band with interruption and starts a
		// replacement on the thread pool, so the four bands run in parallel. onPostGenerate reads
		// only the new mPart fields.
		if (mGenerateTask0 == null) {
			mGenerateTask0 = new GenerateTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mPart0);
		} else {
			if (!mGenerateTask0.isCancelled()) {
				mGenerateTask0.cancel(true);
			}
			mGenerateTask0 = new GenerateTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mPart0);
		}

		if (mGenerateTask1 == null) {
			mGenerateTask1 = new GenerateTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mPart1);
		} else {
			if (!mGenerateTask1.isCancelled()) {
				mGenerateTask1.cancel(true);
			}
			mGenerateTask1 = new GenerateTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mPart1);
		}
		if (mGenerateTask2 == null) {
			mGenerateTask2 = new GenerateTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mPart2);
		} else {
			if (!mGenerateTask2.isCancelled()) {
				mGenerateTask2.cancel(true);
			}
			mGenerateTask2 = new GenerateTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mPart2);
		}
		if (mGenerateTask3 == null) {
			mGenerateTask3 = new GenerateTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mPart3);
		} else {
			if (!mGenerateTask3.isCancelled()) {
				mGenerateTask3.cancel(true);
			}
			mGenerateTask3 = new GenerateTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mPart3);
		}

		// Reset after all four launch, so onPostGenerate starts copying from band 0.
		mGenerateState = TASK_STARTED;
		Toast.makeText(image.getContext(), "Generating image",
				Toast.LENGTH_SHORT).show();

	}

	// This is called when GenerateTask posts results
	public void onPostGenerate() {
		// showOldImage sets GENERATE_CANCELLED when a cached image replaces a generation in
		// progress; late posts then stop every task here.
		if (mGenerateState == GENERATE_CANCELLED) {
			cancelGeneration();
			return;
		}

		// Parts are copied strictly in order 0, 1, 2, 3, each at offset part index times the
		// length of parts 0-2, which are the same; part 3 also holds any rows left over, so
		// together they fill mImageBuffer. If part 2 finishes before part 1, nothing is copied for
		// it until a later post finds part 1 done. For an 800x800 image each part holds 160000
		// pixels, and part 3 lands at offset 480000.
		if (mGenerateState == TASK_STARTED && mPart0.buffIsfull) {
			System.arraycopy(mPart0.buff, 0, mImageBuffer, 0, mPart0.buff.length);
			mGenerateState = PART_ONE_COMPLETE;
		}
		if (mGenerateState == PART_ONE_COMPLETE && mPart1.buffIsfull) {
			System.arraycopy(mPart1.buff, 0, mImageBuffer, mPart1.buff.length,
					mPart1.buff.length);
			mGenerateState = TASK_HALF_COMPLETE;
		}
		if (mGenerateState == TASK_HALF_COMPLETE && mPart2.buffIsfull) {
			System.arraycopy(mPart2.buff, 0, mImageBuffer, mPart2.buff.length
					* 2, mPart2.buff.length);
			mGenerateState = TASK_THREE_PARTS_COMPLETE;
		}
		if (mGenerateState == TASK_THREE_PARTS_COMPLETE && mPart3.buffIsfull) {
			System.arraycopy(mPart3.buff, 0, mImageBuffer, mPart2.buff.length
					* 3, mPart3.buff.length);
			mGenerateState = TASK_COMPLETE;
			// A hint to reclaim the four band buffers and the previous image before a full-size
			// bitmap is allocated.
			System.gc();
		}
		if (mGenerateState != TASK_COMPLETE) {
			return; // not finished yet
		}

		// have completed all parts!
		// imageWidth and imageHeight are read again here, so they must still match the values
		// generate used to size mImageBuffer, or the pixel count will not fit the bitmap.
		mImageBitmap = Bitmap.createBitmap(mImageBuffer, imageWidth,
				imageHeight, Bitmap.Config.ARGB_8888);
		resetButtonBitmaps();
		int id = fractalHeader.getId();

		// addBitmapToMemoryCache keeps an existing entry, so an id already cached keeps its first
		// bitmap.
		String tag = "I" + Integer.toString(id);
		addBitmapToMemoryCache(tag, mImageBitmap);

		Bitmap b = Bitmap.createScaledBitmap(mImageBitmap, thumbWidth,
				thumbHeight, false);
		tag = "T" + Integer.toString(id);
		addBitmapToMemoryCache(tag, b);

		// if this came from image history, leave as is
		if (!showingOldImage) {
			// Puts the new header in slot 0 and moves older ones down; thumbnails are reset again
			// below to match the shifted ids.
			cascadeHistory();
		}

		resetButtonBitmaps();
		image.setImageBitmap(mImageBitmap);
		image.invalidateDrawable(image.getDrawable());
		image.setClickable(true);
		image.setFocusableInTouchMode(true);
		// Non-square images hide the thumbnail panel so more of the image shows; the message panel
		// is then made visible whatever the shape.
		if (fractalHeader.isSquare()) {
			mThumbPanel.setVisibility(View.VISIBLE);
			mMessagePanel.setVisibility(View.VISIBLE);
		} else {
			mThumbPanel.setVisibility(View.INVISIBLE);
			mMessagePanel.setVisibility(View.INVISIBLE);
		}
		msgTextView.setText(R.string.select_message);
		mMessagePanel.setVisibility(View.VISIBLE);
		focusRect.setEmpty();
		showFocusView(focusRect);
		mProgressBar.setVisibility(View.INVISIBLE);
		mProgressBar.setProgress(0);
		imageDirty = false;
		showingOldImage = false;
		checkingCardioid = false;

		// Saves temp.xml, temp.png and the thumbnail after every image, which onCreate reloads on
		// the next start.
		saveFile(true); // always save temp file with site image
		// Releases the band buffers, which the next generate recreates.
		mPart0 = null;
		mPart1 = null;
		mPart2 = null;
		mPart3 = null;
	}

	/**
	 * Cancels, with interruption, each task that exists and is not already cancelled, and hides
	 * the progress bar. mGenerateState stays at GENERATE_CANCELLED.
	 */
	private void cancelGeneration() {
		if (mGenerateTask0 != null) {
			if (!mGenerateTask0.isCancelled()) {
				mGenerateTask0.cancel(true);
			}
		}
		if (mGenerateTask1 != null) {
			if (!mGenerateTask1.isCancelled()) {
				mGenerateTask1.cancel(true);
			}
		}
		if (mGenerateTask2 != null) {
			if (!mGenerateTask2.isCancelled()) {
				mGenerateTask2.cancel(true);
			}
		}
		if (mGenerateTask3 != null) {
			if (!mGenerateTask3.isCancelled()) {
				mGenerateTask3.cancel(true);
			}
		}
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clones slots 0 to 8 into 1 to 9, dropping slot 9, then clones the working header into slot 0
	 * with a new id. Cloning keeps later edits to fractalHeader out of the history.
	 */
	private void cascadeHistory() { // insert current settings at 0
		for (int i = 9; i > 0; i--) {
			fractalHeaders[i] = (FractalHeader) fractalHeaders[i - 1].clone();
			buttonImageIds[i] = buttonImageIds[i - 1];
		}
		// validateHeaders treats X below -2.0 as an empty slot, so X is moved to 2.0 to keep the
		// new entry from being dropped on reload.
		if (fractalHeader.getX() < -2.0) {
			fractalHeader.setX(2.0);
		}
		// Ids only grow here, so slot 0 keeps the highest id.
		fractalHeader.setId(nextImageId);
		fractalHeaders[0] = (FractalHeader) fractalHeader.clone();
		buttonImageIds[0] = nextImageId;
		nextImageId++;
		mActiveHeaderNum = 0;
	}

	/**
	 * Resets every slot to a new header with id -1, shows a blank hidden button for each, and
	 * empties the cache, so no old image matches a reused id.
	 */
	private void clearHistory() {
		for (int i = 0; i < 10; i++) {
			fractalHeaders[i] = new FractalHeader();
			fractalHeaders[i].setId(-1);
			iButtons[i].setImageResource(R.drawable.white70);
			iButtons[i].setVisibility(View.INVISIBLE);
			buttonImageIds[i] = -1;

		}
		// Ids restart at 0, so stale "I" and "T" entries must go, or they would show under new
		// ids.
		mMemoryCache.evictAll(); // clean the cache
		nextImageId = 0;
		mActiveHeaderNum = 0;
	}

	/**
	 * For each slot it shows the cached thumbnail, or a generic fractal image when the id is valid
	 * but not cached, or a blank. Buttons for id -1 are hidden.
	 */
	private void resetButtonBitmaps() {
		Bitmap b;
		for (int i = 0; i < 10; i++) {
			int id = buttonImageIds[i];
			b = getBitmapFromMemCache("T" + Integer.toString(id));
			if (b != null) {
				iButtons[i].setImageBitmap(b);
			} else if (id > -1) {
				iButtons[i].setImageResource(R.drawable.fractal70);
			} else {
				iButtons[i].setImageResource(R.drawable.white70);
			}
			iButtons[i].invalidate();
			if (id > -1) {
				iButtons[i].setVisibility(View.VISIBLE);
			} else {
				iButtons[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Turns focusRect (image pixels) into a new origin and magnification. With magnif 1,
	 * imageHeight 800 and rect (200, 200, 400, 400): X and Y each gain 0.25, and magnif becomes
	 * 800 / 200 = 4. Only the rect's height sets the zoom.
	 */
	private void setHeaderToFocusRect() {
		fractalHeader.setX(fractalHeader.getX()
				+ (focusRect.left / fractalHeader.getMagnif() / imageHeight));
		fractalHeader.setY(fractalHeader.getY()
				+ (focusRect.top / fractalHeader.getMagnif() / imageHeight));
		// generate calls this only for a non-empty rect, so the height here is positive.
		double factor = fractalHeader.getMagnif() * imageHeight
				/ (focusRect.bottom - focusRect.top);
		fractalHeader.setMagnif(factor);
		imageDirty = true;

	}

	private void showFocusView(Rect rect) {

		// An empty rect restores the prompt and hides the draw item.
		if (rect.isEmpty()) {
			msgTextView.setText(R.string.select_message);
			if (mDrawMenuItem != null) {
				mDrawMenuItem.setVisible(false);
			}
		}
		// Positions the view directly, mapped from image to view pixels. An empty rect collapses it
		// and hides the draw item.
		float scale = imageScale();
		mFocusView.setLeft((int) (rect.left / scale));
		mFocusView.setTop((int) (rect.top / scale));
		mFocusView.setBottom((int) (rect.bottom / scale));
		mFocusView.setRight((int) (rect.right / scale));
		mFocusView.setVisibility(View.VISIBLE);
		mFocusView.invalidate();

	}

	/**
	 * Image pixels per view pixel. The image is shown fitStart, scaled evenly until it fills the
	 * view's width or height: an 1200 px square image in a 320x470 view gives 3.75.
	 */
	private float imageScale() {
		return Math.max(imageWidth / (float) image.getWidth(),
				imageHeight / (float) image.getHeight());
	}

	/**
	 * Finds the slot of the current header by id and steps by direction; stepping past slot 0 or 9
	 * does nothing.
	 */
	private void backToPriorImage(int direction) {
		int prior = findIndexOfHeader(fractalHeader.getId());
		prior += direction;
		if (prior > -1 && prior < 10) {
			showOldImage(prior);
		}
	}

	/**
	 * Makes slot imageIndex current. It shows the cached full image if one exists, or redraws it
	 * under its own id. Indices outside 0 to 9 are ignored.
	 */
	private void showOldImage(int imageIndex) {
		if (imageIndex < 0 || imageIndex > 9) {
			return;
		}
		mActiveHeaderNum = imageIndex;
		resetButtonBitmaps();
		int id = buttonImageIds[imageIndex];
		// A clone, so edits before the next draw do not change the stored entry.
		fractalHeader = (FractalHeader) fractalHeaders[imageIndex].clone();
		showingOldImage = true;

		setImageDimensions();

		String tag = "I" + Integer.toString(id);
		// A cached hit marks any generation still running as cancelled, so its late results stop
		// the tasks and never replace this image.
		Bitmap b = mMemoryCache.get(tag);
		if (b != null) {
			mGenerateState = GENERATE_CANCELLED;
			mImageBitmap = b;

			image.setImageBitmap(b);
			image.invalidateDrawable(image.getDrawable());

			image.setClickable(true);
			image.setFocusableInTouchMode(true);
		} else {
			// showingOldImage stays true, so the redrawn image does not enter history again.
			imageDirty = true;
			generate(buttonImageIds[imageIndex]);
		}
	}

	/**
	 * Scans from slot 9 toward slot 0 while the id there is smaller than the target, and returns
	 * the first slot with an equal or larger id, or 0. With ids [3, 2, 1, 0, -1, ...], looking for
	 * 1 returns 2.
	 */
	private int findIndexOfHeader(int id) {
		int idx = 9;
		while (fractalHeaders[idx].getId() < id && idx > 0) {
			idx--;
		}
		return idx;
	}

	/**
	 * Removes any dialog still shown under the "dialog" tag, records the id for doPositiveClick,
	 * and shows a new SettingsDialogFragment for it.
	 */
	private void showNewDialog(int id) {
		this.dialogID = id;

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		SettingsDialogFragment di = SettingsDialogFragment
				.newInstance(this.dialogID);
		di.show(ft, "dialog");
	}

	/**
	 * Reads the open dialog's widgets according to dialogID and updates the save size or the
	 * header. Neither branch redraws: the image is marked dirty and the draw item is shown for the
	 * user to pick. Other dialog ids do nothing here.
	 */
	public void doPositiveClick() {
		DialogFragment df = (DialogFragment) getFragmentManager()
				.findFragmentByTag("dialog");
		Dialog dialog = df.getDialog();
		RadioButton rb;
		switch (dialogID) {
		case SAVE_SIZE_DIALOG_ID:
			rb = dialog
					.findViewById(R.id.radioButtonSizeAsScreen);
			// The radio buttons are checked in turn; if none is checked the previous save size
			// stays.
			if (rb.isChecked()) {
				mSaveSize = SCREEN_SIZE;
			} else {
				rb = dialog.findViewById(R.id.radioButtonSize15);
				if (rb.isChecked()) {
					mSaveSize = SCREEN_TIMES_ONE_FIVE;
				} else {
					rb = dialog
							.findViewById(R.id.radioButtonSize2);
					if (rb.isChecked()) {
						mSaveSize = SCREEN_TIMES_TWO;
					} else {
						rb = dialog
								.findViewById(R.id.radioButtonSize3);
						if (rb.isChecked()) {
							mSaveSize = SCREEN_TIMES_THREE;
						}
					}
				}
			}
			Toast.makeText(image.getContext(), "Image file size changed.",
					Toast.LENGTH_LONG).show();
			setImageDimensions();
			imageDirty = true;
			showingOldImage = false;
			mDrawMenuItem.setVisible(true);
			msgTextView.setText(R.string.settings_message);
			mMessagePanel.setVisibility(View.VISIBLE);
			break;
		case SETTINGS_DIALOG_ID:
			// Each bar is scaled to 0 to 255 with integer division: progress 50 of 100 gives 12750
			// / 100 = 127.
			SeekBar seek = dialog.findViewById(R.id.seekBarRed);
			int base = seek.getMax();
			fractalHeader.setRedBase((seek.getProgress() * 255) / base);

			seek = dialog.findViewById(R.id.seekBarGreen);
			base = seek.getMax();
			fractalHeader.setGreenBase((seek.getProgress() * 255) / base);

			seek = dialog.findViewById(R.id.seekBarBlue);
			base = seek.getMax();
			fractalHeader.setBlueBase((seek.getProgress() * 255) / base);

			seek = dialog.findViewById(R.id.seekBarGBShift);
			base = seek.getMax();
			// Scaled to 0 to 20 the same way.
			fractalHeader.setColorGBShift((seek.getProgress() * 20) / base);

			// A fraction of the bar's maximum with a floor of 0.1, so progress 0 of 100 gives 0.1.
			seek = dialog.findViewById(R.id.seekBarGBShiftRatio);
			base = seek.getMax();
			double baseD = (seek.getProgress()) / ((double) base);
			baseD = (baseD < .1) ? .1 : baseD; // ratio is at least 0.1
			fractalHeader.setColorGBShiftRatio(baseD);

			// With multi-colour off the shift ratio is forced to 1.0, overriding the bar.
			CheckBox cb = dialog.findViewById(R.id.checkBoxMulti);
			fractalHeader.setMultiColor(cb.isChecked());
			if (!cb.isChecked()) {
				fractalHeader.setColorGBShiftRatio(1.0);

			}

			rb = dialog.findViewById(R.id.radioSquare);
			fractalHeader.setSquare(rb.isChecked());

			rb = dialog.findViewById(R.id.radioFullScreen);
			fractalHeader.setFullScreen(rb.isChecked());

			rb = dialog.findViewById(R.id.radioFourThirds);
			fractalHeader.setFourThirds(rb.isChecked());
			// A header that is neither square nor full screen is treated as four-thirds.
			if (!fractalHeader.isSquare() && !fractalHeader.isFullScreen()) {
				fractalHeader.setFourThirds(true);
			}

			// 200 iterations unless HD (300) or XHD (400) is checked.
			fractalHeader.setMaxIteration(200);
			rb = dialog.findViewById(R.id.radioHD);
			if (rb.isChecked()) {
				fractalHeader.setMaxIteration(300);
			} else {
				rb = dialog.findViewById(R.id.radioXHD);
				if (rb.isChecked()) {
					fractalHeader.setMaxIteration(400);
				}
			}
			Toast.makeText(image.getContext(), "Image settings changed.",
					Toast.LENGTH_LONG).show();
			setImageDimensions();
			imageDirty = true;
			showingOldImage = false;
			mDrawMenuItem.setVisible(true);
			msgTextView.setText(R.string.settings_message);
			mMessagePanel.setVisibility(View.VISIBLE);
			break;
		} // end switch dialog id
	}

	public void doNegativeClick() {
		// User touched the dialog's negative button
	}

	/**
	 * Writes the slots from mActiveHeaderNum to 9 under a root with the static thisFileName, so
	 * the active entry comes first. With slot 3 active, seven headers are written, and readXML
	 * later loads them into slots 0 to 6. Returns true or throws.
	 */
	public static boolean writeXmlDoc(FractalHeader[] sfh, File file)
			throws ParserConfigurationException,
			TransformerFactoryConfigurationError, TransformerException,
			IOException {
		// US-locale formats with no grouping, so numbers always use a dot and never a separator;
		// doubles keep up to 17 fraction digits and at least one, so 2 is written as 2.0.
		NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
		nf.setGroupingUsed(false);
		NumberFormat nfd = NumberFormat.getNumberInstance(Locale.US);
		nfd.setMaximumFractionDigits(17);
		nfd.setMinimumFractionDigits(1);
		nfd.setGroupingUsed(false);
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// root elements
		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("ArrayOfFractalHeader");

		Element fName = doc.createElement("FileName");
		fName.appendChild(doc.createTextNode(thisFileName));
		rootElement.appendChild(fName);

		for (int j = mActiveHeaderNum; j < 10; j++) {
			// FractalHeader element
			Element fHeader = doc.createElement("FractalHeader");

			Element id = doc.createElement("Id");
			id.appendChild(doc.createTextNode(nf.format(sfh[j].getId())));
			fHeader.appendChild(id);

			Element mag = doc.createElement("Mag");
			mag.appendChild(doc.createTextNode(nfd.format(sfh[j].getMagnif())));
			fHeader.appendChild(mag);

			// A and B are written with the same text for every header; readXML has no branch for
			// them.
			Element aElement = doc.createElement("A");
			aElement.appendChild(doc.createTextNode("-1.5"));
			fHeader.appendChild(aElement);

			Element bElement = doc.createElement("B");
			bElement.appendChild(doc.createTextNode("-1"));
			fHeader.appendChild(bElement);

			Element xElement = doc.createElement("X");
			xElement.appendChild(doc.createTextNode(nfd.format(sfh[j]
					.getX())));
			fHeader.appendChild(xElement);

			Element yElement = doc.createElement("Y");
			yElement.appendChild(doc.createTextNode(nfd.format(sfh[j]
					.getY())));
			fHeader.appendChild(yElement);

			Element colGBShiftRatioElement = doc
					.createElement("ColGBShiftRatio");
			colGBShiftRatioElement.appendChild(doc.createTextNode(nfd
					.format(sfh[j].getColorGBShiftRatio())));
			fHeader.appendChild(colGBShiftRatioElement);

			Element maxIterationElement = doc.createElement("MaxIteration");
			maxIterationElement.appendChild(doc.createTextNode(nf
					.format(sfh[j].getMaxIteration())));
			fHeader.appendChild(maxIterationElement);

			// SaveSize holds the header's getFractSize value, not mSaveSize.
			Element saveSizeElement = doc.createElement("SaveSize");
			saveSizeElement.appendChild(doc.createTextNode(nf.format(sfh[j]
					.getFractSize())));
			fHeader.appendChild(saveSizeElement);

			Element colGBShiftElement = doc.createElement("ColGBShift");
			colGBShiftElement.appendChild(doc.createTextNode(nf.format(sfh[j]
					.getColorGBShift())));
			fHeader.appendChild(colGBShiftElement);

			Element redBaseElement = doc.createElement("RedBase");
			redBaseElement.appendChild(doc.createTextNode(nf.format(sfh[j]
					.getRedBase())));
			fHeader.appendChild(redBaseElement);

			Element greenBaseElement = doc.createElement("GreenBase");
			greenBaseElement.appendChild(doc.createTextNode(nf.format(sfh[j]
					.getGreenBase())));
			fHeader.appendChild(greenBaseElement);

			Element blueBaseElement = doc.createElement("BlueBase");
			blueBaseElement.appendChild(doc.createTextNode(nf.format(sfh[j]
					.getBlueBase())));
			fHeader.appendChild(blueBaseElement);

			Element multiColorElement = doc.createElement("IsMultiColor");
			multiColorElement.appendChild(doc.createTextNode(sfh[j]
					.isMultiColor() ? "true" : "false"));
			fHeader.appendChild(multiColorElement);

			Element squareElement = doc.createElement("IsSquare");
			squareElement.appendChild(doc.createTextNode(sfh[j].isSquare() ? "true"
					: "false"));
			fHeader.appendChild(squareElement);

			Element fullScreenElement = doc.createElement("IsFullScreen");
			fullScreenElement.appendChild(doc.createTextNode(sfh[j].isFullScreen() ? "true"
					: "false"));
			fHeader.appendChild(fullScreenElement);

			Element fourThirdsElement = doc.createElement("IsFourThirds");
			fourThirdsElement.appendChild(doc.createTextNode(sfh[j].isFourThirds() ? "true"
					: "false"));
			fHeader.appendChild(fourThirdsElement);

			rootElement.appendChild(fHeader);
		}

		doc.appendChild(rootElement);

		// Indented output, two spaces per level, with a DOCTYPE system identifier added.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = tf.newTransformer();
		t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
				"http://www.w3.org/2001/XMLSchema-instance");
		t.setOutputProperty(OutputKeys.INDENT, "yes"); // this makes transformer
														// output indented
		t.setOutputProperty(OutputKeys.METHOD, "xml"); // xml is the default
														// anyway
		t.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "2");
		DOMSource source = new DOMSource(doc);
		// The stream closes even when transform throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			StreamResult sresult = new StreamResult(out);

			t.transform(source, sresult);
		}
		return true;
	}

	/**
	 * Parses a header file into ten slots. Each FractalHeader element starts a new header, which
	 * is stored in the next slot at its end tag; tags match in any case and unknown tags are
	 * skipped. Fields and slots not present keep FractalHeader's defaults.
	 */
	public static FractalHeader[] readXML(InputStream is) {

		// Slots the file does not fill stay as fresh headers.
		FractalHeader[] sfh = new FractalHeader[10];
		FractalHeader ifh = new FractalHeader();
		String fileName = "Imported";

		for (int j = 0; j < 10; j++) {
			sfh[j] = new FractalHeader();
		}

		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(is, null);
			int eventType = parser.getEventType();
			boolean done = false;
			int historyItem = 0;
			// Parsing stops at the root's end tag, so content after it is ignored.
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String name;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("ArrayOfFractalHeader")) {
						historyItem = 0;
					} else if (name.equalsIgnoreCase("FileName")) {
						// The stored name may be a path; only its last segment is kept, at the
						// end.
						fileName = parser.nextText();
					} else if (name.equalsIgnoreCase("FractalHeader")) {
						// Field tags before the first FractalHeader go into a header that is never
						// stored.
						ifh = new FractalHeader();
					} else if (name.equalsIgnoreCase("Mag")) {
						ifh.setMagnif(Double.parseDouble(parser
								.nextText()));
					} else if (name.equalsIgnoreCase("Id")) {
						ifh.setId(Integer.parseInt(parser.nextText()));
					} else if (name.equalsIgnoreCase("X")) {
						ifh.setX(Double.parseDouble(parser.nextText()));
					} else if (name.equalsIgnoreCase("Y")) {
						ifh.setY(Double.parseDouble(parser.nextText()));
					} else if (name.equalsIgnoreCase("ColGBShiftRatio")) {
						ifh.setColorGBShiftRatio(Double.parseDouble(parser
								.nextText()));
					} else if (name.equalsIgnoreCase("MaxIteration")) {
						ifh.setMaxIteration(Integer.parseInt(parser
								.nextText()));
					} else if (name.equalsIgnoreCase("SaveSize")) {
						ifh.setFractSize(Integer.parseInt(parser
								.nextText()));
					} else if (name.equalsIgnoreCase("ColGBShift")) {
						ifh.setColorGBShift(Integer.parseInt(parser
								.nextText()));
					} else if (name.equalsIgnoreCase("RedBase")) {
						ifh.setRedBase(Integer.parseInt(parser.nextText()));
					} else if (name.equalsIgnoreCase("GreenBase")) {
						ifh.setGreenBase(Integer.parseInt(parser.nextText()));
					} else if (name.equalsIgnoreCase("BlueBase")) {
						ifh.setBlueBase(Integer.parseInt(parser.nextText()));
					} else if (name.equalsIgnoreCase("IsMultiColor")) {
						// Any value other than "true", in any case, reads as false.
						if ((parser.nextText()).equalsIgnoreCase("true")) {
							ifh.setMultiColor(true);
						} else {
							ifh.setMultiColor(false);
						}
					} else if (name.equalsIgnoreCase("IsSquare")) {
						if ((parser.nextText()).equalsIgnoreCase("true")) {
							ifh.setSquare(true);
						} else {
							ifh.setSquare(false);
						}
					} else if (name.equalsIgnoreCase("IsFullScreen")) {
						if ((parser.nextText()).equalsIgnoreCase("true")) {
							ifh.setFullScreen(true);
						} else {
							ifh.setFullScreen(false);
						}
					} else if (name.equalsIgnoreCase("IsFourThirds")) {
						if ((parser.nextText()).equalsIgnoreCase("true")) {
							ifh.setFourThirds(true);
						} else {
							ifh.setFourThirds(false);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("ArrayOfFractalHeader")) {
						done = true;
					} else if (name.equalsIgnoreCase("FractalHeader")) {
						// At most ten headers fit; an eleventh raises an index exception, which is
						// rethrown like any parse error.
						sfh[historyItem++] = ifh;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any number, XML or I/O failure comes out as an unchecked exception, which
			// loadHistory and importHistoryFile catch.
			throw new RuntimeException(e);
		}
		// A static side effect: reading any file, even through loadHistory, changes the current
		// save name.
		thisFileName = new File(fileName).getName();
		return sfh;
	}

	/**
	 * Gestures only set focusRect and the prompts; nothing is redrawn until the draw item is
	 * picked.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Returns true so the detector treats each touch as the start of a gesture.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * Touch coordinates are view pixels and are scaled to image pixels first. The rect is not
		 * clipped, so near an edge part of it lies outside the image.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			float x = e.getX() * imageScale();
			float y = e.getY() * imageScale();
			// Selects a rect a quarter of the image wide and high around the tap. On an 800 px
			// wide image that is ±100 px.
			int left = (int) x - imageWidth / 8;
			int right = (int) x + imageWidth / 8;
			int top = (int) y - imageHeight / 8;
			int bottom = (int) y + imageHeight / 8;
			focusRect.set(left, top, right, bottom);
			showFocusView(focusRect);
			// A double tap always gives a non-empty rect, since the image size is positive.
			if (!focusRect.isEmpty()) {

				mDrawMenuItem.setVisible(true);
				msgTextView.setText(R.string.draw_message);
				mMessagePanel.setVisibility(View.VISIBLE);
			}

			return true;
		}

		/**
		 * Hides the library, toggles the thumbnail and message panels, and drops any selection.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			mLibraryPanel.setVisibility(View.INVISIBLE);
			if (mThumbPanel.getVisibility() == View.VISIBLE
					|| mMessagePanel.getVisibility() == View.VISIBLE) {
				mThumbPanel.setVisibility(View.INVISIBLE);
				mMessagePanel.setVisibility(View.INVISIBLE);
			} else {
				mThumbPanel.setVisibility(View.VISIBLE);
			}
			focusRect.setEmpty();
			showFocusView(focusRect);
			return true;
		}

		/**
		 * Called repeatedly during a drag, each call replacing the rect. A mostly horizontal or
		 * vertical swipe of more than 200 view pixels selects a full-size rect offset by the drag,
		 * which pans; any other drag marks a corner-to-corner box.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			int left, top, right, bottom;
			float x1 = e1.getX();
			float x2 = e2.getX();
			float y1 = e1.getY();
			float y2 = e2.getY();

			// Horizontal: dragging 100 view px right at scale 2.5 gives left = 250, so drawing
			// moves the origin 250 image pixels' worth.
			if (Math.abs(x2 - x1) > 200 && Math.abs(y2 - y1) < 50) { // horiz
																		// swipe
				left = (int) ((x2 - x1) * imageScale());
				right = left + imageWidth;
				top = 0;
				bottom = imageHeight;
			} else if (Math.abs(y2 - y1) > 200 && Math.abs(x2 - x1) < 50) {
				// vert swipe
				left = 0;
				right = imageWidth;
				// Vertical pans work the same way along Y.
				top = (int) ((y2 - y1) * imageScale());
				bottom = top + imageHeight;
			} else {
				// The box runs from the start point to the current x, with its height set to keep
				// the image's ratio.
				left = (int) (e1.getX() * imageScale());
				right = (int) (e2.getX() * imageScale());
				top = (int) (e1.getY() * imageScale());
				// The start is clamped to 100 px inside the right and bottom edges.
				left = Math.min(left, imageWidth - 100);
				top = Math.min(top, imageHeight - 100);
				// On an 800x600 image a 200 px wide box gets a height of 150. Dragging left makes
				// the height negative, so the rect is empty and the draw item stays hidden.
				bottom = top
						+ (int) ((imageHeight / ((double) imageWidth)) * (right - left));
			}
			focusRect.set(left, top, right, bottom);
			showFocusView(focusRect);
			if (!focusRect.isEmpty()) {
				mDrawMenuItem.setVisible(true);
				msgTextView.setText(R.string.draw_message);
				mMessagePanel.setVisibility(View.VISIBLE);
			}
			return true;
		}

	}

	/**
	 * The scale factor is not read, so a pinch in either direction ends as a zoom out.
	 */
	private class MyScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Selects a rect four times the image's width and height around the focus point;
		 * setHeaderToFocusRect then divides magnif by 4.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			float x = detector.getFocusX() * imageScale();
			float y = detector.getFocusY() * imageScale();
			int left = (int) x - imageWidth * 2;
			int right = (int) x + imageWidth * 2;
			int top = (int) y - imageHeight * 2;
			int bottom = (int) y + imageHeight * 2;
			focusRect.set(left, top, right, bottom);
			showFocusView(focusRect);
			if (!focusRect.isEmpty()) {
				mDrawMenuItem.setVisible(true);
				msgTextView.setText(R.string.zoom_out_message);
				mMessagePanel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Connects the indexing client and starts the view action that onStop ends.
	 */
	@Override
	public void onStart() {
		super.onStart();

		client.connect();
		Action action = Action.newAction(Action.TYPE_VIEW,
				"Fractal Image",
				Uri.parse("https://fractalfactory.example/"),
				Uri.parse("android-app://com.priletia.fractalfactory/http/host/path"));
		AppIndex.AppIndexApi.start(client, action);
	}

	/**
	 * Stores only when the key is absent, so the first bitmap for a key stays until evicted or
	 * cleared.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Returns null on a miss, which callers use to choose a fallback image or a redraw.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
}
