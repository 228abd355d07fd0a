/*
 * Shows a folder's items in a floating panel over the launcher's item field. The panel opens from
 * the folder icon and closes back into it, lets items be dragged out or reordered, renames the
 * folder, and animates the merge when one app is dropped on another to make a folder. Most
 * transitions swap the live grid for a bitmap snapshot of it (cacheImageView inside gridScroll),
 * which is resized while ValueAnimators move the panel between the icon's on-screen square
 * (computeSourceRect) and the size from getDesiredSizeRect. Each animator or posted Runnable is
 * kept in a field, and its callback first checks that the field still holds it, so a newer call
 * quietly overrides an older one. setMainActivity has to be called before any show, drag or hide
 * method, because they call back into the activity.
 */
package com.belnevo.launcher.itemfield.foldercontent;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.mmin18.widget.RealtimeBlurView;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.ItemFactory;
import com.belnevo.launcher.item.RectImageView;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.ArrayList;

public class FolderContentLayout extends RelativeLayout {

	/**
	 * Fades the folder name and the item labels in or out; animateTitleFade starts it and sets it
	 * back to null when the fade reaches its end value.
	 */
	ValueAnimator titleAnimator;
	/**
	 * Auto-scroll tick used while dragging; together with scrollHandler it is non-null only
	 * between startAutoScroll and stopAutoScroll.
	 */
	Runnable autoScrollTask;
	/**
	 * Folder whose contents are shown. The open and creation paths fill it with a new FolderItem
	 * copy that shares the real folder's item field and has its own copy of the item list.
	 */
	FolderItem folder;
	/**
	 * Item being dragged out of the grid. It is set by startItemDrag and cleared by a drop, by
	 * finishDrag or by clearDragItem; hideFolder waits for it to be dropped before hiding.
	 */
	private ScaledItem dragItem;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Adapter index the dragged item had before the placeholder item replaced it; finishDrag moves
	 * the folder's item from this index to the index where it was dropped.
	 */
	private int originalIndex;
	private MainActivity mainActivity;
	/**
	 * Distance from the grid's top or bottom edge, in pixels, within which onDragMove starts
	 * auto-scrolling; scrollZoneNarrow marks a second band nearer the edge.
	 */
	private int scrollZoneWide;
	private int scrollZoneNarrow;
	private int cellWidth;
	private int cellHeight;
	Handler scrollHandler;
	RelativeLayout container;
	/**
	 * Direction of the running auto-scroll: true scrolls the grid down by scrollSpeed each tick,
	 * false scrolls it up.
	 */
	private boolean scrollDownward;
	/**
	 * Drives layoutFolderPreview from progress 0 to 1; another call reads its current value and
	 * restarts from there.
	 */
	private ValueAnimator expandAnimator;
	/**
	 * openTask, previewTask and prepareTask are tokens: each posted Runnable only acts while its
	 * field still points to it, and showFolder nulls all three so that earlier posts do nothing.
	 */
	private Runnable openTask;
	private Runnable previewTask;
	private Runnable prepareTask;
	/**
	 * Real folder on the item field whose selected state is switched on while its preview is shown
	 * and off when it is hidden.
	 */
	private FolderItem openingFolder;
	private ValueAnimator creationFadeAnimator;
	/**
	 * Copy of the item being dropped. While animatingFloat is true, dispatchDraw paints it at its
	 * screen position, and clipToItems widens the clip to take it in.
	 */
	private AppItem floatItem;
	/**
	 * Item being dropped. showFolder and the preview animations need it non-null before they do
	 * anything.
	 */
	private AppItem sourceItem;
	/**
	 * Copy of the item being dropped onto, drawn by dispatchDraw and scaled about its centre by
	 * scale.
	 */
	private AppItem underItem;
	/**
	 * Real item being dropped onto; its selected state is switched on and off as creation starts
	 * and ends.
	 */
	private AppItem originItem;
	private Runnable creationPrepareTask;
	private Runnable creationDismissTask;
	private ValueAnimator creationMoveAnimator;
	RelativeLayout contentLayout;
	ScrollView gridScroll;
	private ResourceHelper.ChangeListener badgeListener;
	private ResourceHelper.RefreshListener blurColorListener;
	private ResourceHelper.RefreshListener replacerColorListener;
	private ResourceHelper.RefreshListener nameColorListener;
	RealtimeBlurView blurView;
	PreviewCachingGridView gridView;
	AspectRatioImageView cacheImageView;
	View blurReplacer;
	ImageView folderBgImage;
	/**
	 * Screen position of the dragged cell's top-left corner plus shadowMargin; finishDrag places
	 * the item back there when the drag did not move.
	 */
	float dragX;
	float dragY;
	/**
	 * Slides the icon preview out by animPadding and back; animProgress keeps its value between
	 * runs.
	 */
	ValueAnimator slideAnimator;
	/**
	 * Raises the panel while the name is edited and lowers it afterwards; savedRect keeps the
	 * panel's rect from before it was raised.
	 */
	ValueAnimator rectAnimator;
	RectF savedRect;
	Bitmap cacheBitmap;
	EditText nameEdit;
	ImageView editCacheImage;
	View textSpacer;
	/**
	 * Icon rect the last open started from; a close that is passed a null rect animates back to
	 * it.
	 */
	RectF originalRect;
	/**
	 * Morphs the panel between the icon rect and the full panel on open and close.
	 */
	ValueAnimator headerAnimator;
	/**
	 * True between showFolderContentBy and hideFolder; isFolderShown reports it.
	 */
	private boolean folderShown=false;
	private Point touchPoint=new Point();
	String defaultName=getContext().getString(ResourceHelper.getStringId("folder_name_default"));
	/**
	 * dragMoved becomes true only when onDragMove is called again, after its first call, with new
	 * coordinates. touchIdle marks that first call. finishDrag treats a drag that never moved as a
	 * return to the starting place.
	 */
	private boolean dragMoved=false;
	private boolean touchIdle=true;
	private int lastX=-1;
	private int lastY=-1;
	/**
	 * clipRect is reused on every draw. dirtyRect only grows, because clipToItems unions it with
	 * each frame's bounds, and it is reset to an empty rect at the float item's corner whenever a
	 * new float item is set.
	 */
	Rect clipRect = new Rect();
	Rect dirtyRect = new Rect();
	/**
	 * opening is true while the icon preview is out or sliding out; showFolder uses it to accept
	 * only an alternating show, hide, show order.
	 */
	boolean opening=false;
	private boolean reversing=false;
	private boolean transitioning=false;
	/**
	 * Slide progress from 0 to 1. animateFolderSize starts from it, so a reversal resumes from the
	 * current size instead of jumping.
	 */
	float animProgress=0f;
	/**
	 * Extra size on each side of the icon when the preview is fully slid out.
	 */
	float animPadding=GraphicsUtils.dpToPx(5, getContext());
	/**
	 * Base size of one preview slot; layoutFolderPreview divides the icon width by it to get
	 * floatScale.
	 */
	private float previewSize=GraphicsUtils.dpToPx(80, getContext());
	private float previewGap=GraphicsUtils.dpToPx(10, getContext());
	private float negativeGap=GraphicsUtils.dpToPx(-10, getContext());
	private boolean creationShowing=false;
	private boolean animatingFloat=false;
	private float smallPadding=GraphicsUtils.dpToPx(10, getContext());
	private float mediumPadding=GraphicsUtils.dpToPx(8, getContext());
	private float iconPadding=getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_appicon_padding"));
	private float iconPaddingInner=getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_appicon_padding"));
	private float shadowMargin=getContext().getResources().getDimension(ResourceHelper.getDimenId("folder_shadow_margin"));
	/**
	 * Scale of the under item when drawn. It is 1 at rest, animateCreationFade lowers it towards
	 * 0.8, and showFolderCreationPhase2 resets it to 1.
	 */
	private float scale=1f;
	float gridPadding=getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_appicon_padding"));
	float titleHeight=GraphicsUtils.dpToPx(36, getContext());
	/**
	 * Height above the grid taken by the folder header, plus 12 dp; added to the panel height in
	 * getDesiredSizeRect.
	 */
	private float contentTopOffset=getContext().getResources().getDimension(ResourceHelper.getDimenId("folder_header_height"))+GraphicsUtils.dpToPx(12, getContext());
	ValueAnimator resizeAnimator=null;
	/**
	 * hidePending is true while hideFolder waits for a drag item to drop, and hiding is true while
	 * the close animation runs; together they stop a second hide from starting.
	 */
	private boolean hidePending=false;
	private boolean hiding=false;
	private int touchPosition=-1;
	/**
	 * Item shown in the grid at the slot where the dragged item would land. It carries the dragged
	 * item's icon and label, and at most one copy is kept in the adapter.
	 */
	AppItem placeholderItem=new AppItem(getContext());
	/**
	 * Panel position requested by showFolderContent. setSize moves it left or up whenever a rect
	 * runs past the screen edge, and always places the view there.
	 */
	private int contentX;
	private int contentY;
	/**
	 * Pixels scrolled per 20 ms auto-scroll tick; onDragMove sets it and stopAutoScroll resets it
	 * to 1.
	 */
	private int scrollSpeed=1;

	/**
	 * Every constructor passes to initViews, which inflates the panel and wires up its listeners.
	 */
	public FolderContentLayout(Context context) {
		super(context);
		initViews(context);
	}
	
	public FolderContentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public FolderContentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	/**
	 * Only called on API 21 and higher, where the four-argument RelativeLayout constructor exists.
	 */
	@TargetApi(21)
	public FolderContentLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	/**
	 * The layout leaves the window only with its activity, so the shared helper lets go of it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		ResourceHelper.removeChangeListener(badgeListener);
		ResourceHelper.removeRefreshListener(blurColorListener);
		ResourceHelper.removeRefreshListener(replacerColorListener);
		ResourceHelper.removeRefreshListener(nameColorListener);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Blurs the panel background live when enabled; the starting state comes from the
	 * pref_blur_enabled preference in initViews.
	 */
	public void setBlurEnabled(boolean enabled){
		if(blurView!=null){
			blurView.setEnabled(enabled);
		}
	}
	
	/**
	 * Shows the default folder name as a dimmed hint while the field is not being edited.
	 * @return true if the hint is shown
	 */
	private boolean applyNameHint(EditText nameEdit){
		// There are three cases. When editing has started and the text is the default name, the
		// text is cleared so the user can type. When not editing and the text is empty or the
		// default name, the default name is set at half alpha and true is returned. In any other
		// case the text is drawn at full alpha. animateTitleFade uses the result to keep a hint at
		// half alpha during its fade.
		if(nameEdit.isFocusableInTouchMode() && nameEdit.getText().toString().equals(defaultName)){	
			nameEdit.setText("");
			nameEdit.setAlpha(1f);
		}else if(!nameEdit.isFocusableInTouchMode() && (nameEdit.getText().length()==0 || nameEdit.getText().toString().equals(defaultName))){
			nameEdit.setText(defaultName);
			nameEdit.setAlpha(0.5f);
			return true;
		}else{
			nameEdit.setAlpha(1);
		}
		return false;
	}

	/**
	 * The screen size is read only once, here; setSize keeps the panel inside it by moving
	 * contentX and contentY.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initViews(Context context) {
		scrollZoneWide=(int)GraphicsUtils.dpToPx(30, context);
		scrollZoneNarrow=(int)GraphicsUtils.dpToPx(10, context);
		cellHeight=(int) LauncherDefaults.folderInsideIconHeight;
		cellWidth=(int) LauncherDefaults.folderInsideIconWidth;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth=size.x;
		screenHeight=size.y;
		
		// inflate with a root attaches the layout to this view and returns that root, so container
		// refers to this layout itself; setting its layout params therefore sizes this view.
		if (container == null) {
			setVisibility(GONE);
			LayoutInflater inflater = LayoutInflater.from(context);
			container = (RelativeLayout) inflater.inflate(ResourceHelper.getLayoutId("folder_contents"), this);

			// The panel starts at its maximum content size in dp; later setSize calls replace
			// these params.
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int)GraphicsUtils.dpToPx(LauncherDefaults.folderContentMaxWidth, context), (int)GraphicsUtils.dpToPx(LauncherDefaults.folderContentMaxHeight, context));
			container.setLayoutParams(params);
			
			contentLayout=(RelativeLayout)container.findViewById(ResourceHelper.getViewId("rlFolderContents"));
			// On API 21 and higher, children are clipped to the outline of the content layout's
			// background.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				contentLayout.setClipToOutline(true);
			}
			
			blurView=(RealtimeBlurView)container.findViewById(ResourceHelper.getViewId("bvFolderContentsBg"));
			blurView.setBlurRadius(32);
			blurView.setDownsampleFactor(8);
			// The blur is off unless the pref_blur_enabled preference is set.
			blurView.setEnabled(PrefStore.getInstance(getContext()).getBoolean("pref_blur_enabled", false));
			// Each refresh takes colours from ResourceHelper's app resources and falls back to
			// this app's own colour when that package is not found. The listener is kept in a
			// field so onDetachedFromWindow can remove it.
			ResourceHelper.addRefreshListener(blurColorListener = new ResourceHelper.RefreshListener() {
				
				@Override
				public void onRefresh() {
					try {
						blurView.setOverlayColor(ResourceHelper.getAppResources().getColor(ResourceHelper.getColorId("folder_blurred_color")));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						blurView.setOverlayColor(getContext().getResources().getColor(ResourceHelper.getOwnColorId("folder_blurred_color")));
					}
					try {
						blurView.setCleanOverlayColor(ResourceHelper.getAppResources().getColor(ResourceHelper.getColorId("folder_unblurred_color")));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						blurView.setCleanOverlayColor(getContext().getResources().getColor(ResourceHelper.getOwnColorId("folder_unblurred_color")));
					}
				}
			});
			cacheImageView=(AspectRatioImageView) container.findViewById(ResourceHelper.getViewId("ivViewCache"));
			gridView = (PreviewCachingGridView) container.findViewById(ResourceHelper.getViewId("gvFolderItems"));
			gridView.setAdapter(new FolderContentAdapter(getContext(), ResourceHelper.getLayoutId("item_folder_inside_icon")));
			// Only reacts to the "badge" or "all" bundles. A bitmap badge is recoloured from the
			// source colour to the toning colour; other drawables are used unchanged. The adapter
			// is then given the badge and its size, and it redraws.
			ResourceHelper.addChangeListener(badgeListener = new ResourceHelper.ChangeListener() {
				
				@Override
				public void onChange(String bundleName) {
					if(bundleName.equals("badge") || bundleName.equals("all")){
						((FolderContentAdapter)gridView.getAdapter()).getBadgeDrawable();
						int toningColor = ResourceHelper.getColor2("badge_toning_color");
						int sourceColor = ResourceHelper.getColor2("badge_source_color");
						Drawable colorizedDrawable = ResourceHelper.getDrawable2("notif_badge");
						if (colorizedDrawable instanceof BitmapDrawable) {
							Bitmap originalBitmap = ((BitmapDrawable)colorizedDrawable).getBitmap();
							Bitmap recoloredBitmap = GraphicsUtils.recolorBitmap(originalBitmap, sourceColor, toningColor);
							colorizedDrawable=new BitmapDrawable(getResources(),recoloredBitmap);
						}
						((FolderContentAdapter)gridView.getAdapter()).setBadgeDrawable(colorizedDrawable);
						((FolderContentAdapter)gridView.getAdapter()).setBadgeSize(ResourceHelper.getDimension2("badge_size"));
						((FolderContentAdapter)gridView.getAdapter()).notifyDataSetChanged();
					}
				}
			});
			
			blurReplacer=container.findViewById(ResourceHelper.getViewId("vBlurReplacer"));
			// The colour of this view, shown while the folder starts to open and crossfaded with
			// the blur during open and close, follows theme refreshes.
			ResourceHelper.addRefreshListener(replacerColorListener = new ResourceHelper.RefreshListener() {
				
				@Override
				public void onRefresh() {
					try {
						blurReplacer.setBackgroundColor(ResourceHelper.getAppResources().getColor(ResourceHelper.getColorId("folder_start_open_color")));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						blurReplacer.setBackgroundColor(getContext().getResources().getColor(ResourceHelper.getOwnColorId("folder_start_open_color")));
					}
				}
			});
			
			
			folderBgImage=(ImageView) container.findViewById(ResourceHelper.getViewId("ivFolderBg"));
			nameEdit=(EditText)container.findViewById(ResourceHelper.getViewId("etFolderName"));
			// The name field's text colour follows theme refreshes, falling back to this app's
			// colour like the other listeners.
			ResourceHelper.addRefreshListener(nameColorListener = new ResourceHelper.RefreshListener() {
				
				@Override
				public void onRefresh() {
					try {
						nameEdit.setTextColor(ResourceHelper.getAppResources().getColor(ResourceHelper.getColorId("folder_opened_header_color")));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						nameEdit.setTextColor(getContext().getResources().getColor(ResourceHelper.getOwnColorId("folder_opened_header_color")));
					}
				}
			});
			
			editCacheImage=(ImageView) container.findViewById(ResourceHelper.getViewId("ivEditCache"));
			// Each gain or loss of focus reapplies the hint, so the default name disappears when
			// editing starts and comes back when it ends.
			nameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					applyNameHint((EditText) v);
				}
			});
			// Done while editing makes the field read-only, reapplies the hint and hides the
			// keyboard, then 20 ms later lowers the panel with captureNameField(false). Returning
			// true consumes every editor action, not just Done.
			nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE && nameEdit.isFocusableInTouchMode()) {
						nameEdit.setFocusable(false);
						nameEdit.setFocusableInTouchMode(false);
						nameEdit.clearFocus();
						applyNameHint(nameEdit);
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
						nameEdit.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								captureNameField(false, null);	
							}
						}, 20);
					}
					return true;
				}
			});
			nameEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				// The check button is shown only when the text is non-empty and differs from both
				// the folder's current title and the default name. Example: renaming "Games" to
				// "Play" shows it, and typing "Games" back hides it.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (folder != null && !s.toString().equals("") && !s.toString().equals(folder.getTitle()) && !s.toString().equals(getContext().getString(ResourceHelper.getStringId("folder_name_default")))) {
						mainActivity.getCheckButton().setVisibility(VISIBLE);
						mainActivity.getCheckButton().show(null);
					} else {
						mainActivity.getCheckButton().setVisibility(INVISIBLE);
					}
				}
			});
			// Stores the new title (debounced 500 ms) so a rename survives a restart.
			nameEdit.addTextChangedListener(new FolderTitleWatcher(this));
			textSpacer=container.findViewById(ResourceHelper.getViewId("vTextSpacer"));
			
			gridScroll = (ScrollView) container.findViewById(ResourceHelper.getViewId("svCacheContainer"));
			gridScroll.setVerticalScrollBarEnabled(false);
			gridScroll.setHorizontalScrollBarEnabled(false);
			// The first touch on a read-only name field records the touch point, makes the field
			// editable and focused, and 200 ms later raises the panel with captureNameField(true).
			// Returning false lets the field go on handling the touch itself.
			nameEdit.setOnTouchListener(new OnTouchListener() {
				boolean touchHandled=false;

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN && !nameEdit.isFocusableInTouchMode()){
						touchPoint.x=(int) event.getRawX();
						touchPoint.y=(int) GraphicsUtils.adjustForStatusBar(event.getRawY());
						nameEdit.setFocusable(true);
						nameEdit.setFocusableInTouchMode(true);
						nameEdit.requestFocus();
						applyNameHint(nameEdit);
						nameEdit.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								captureNameField(true, null);
							}
						}, 200);
					}
					return false;
				}
			});
			// Long press and tap are detected by hand here. Returning false at the end lets the
			// grid go on handling each event.
			gridView.setOnTouchListener(new OnTouchListener() {
				float offsetX;
				float offsetY;
				private Runnable longPressRunnable;
				private long pressTime=0;
				private Handler handler=new Handler();
				AppItem pressedItem;
				boolean moved=false;
				boolean iconPending=false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Logger.log("FolderContents", event.getAction()+"");

					// The grid's origin in this layout's parent coordinates. Raw screen
					// coordinates, with y corrected by adjustForStatusBar, minus this offset give
					// the grid-local point that pointToPosition needs.
					offsetX=container.getX()+gridView.getLeft();
					offsetY=container.getY()+gridView.getTop();

					if(event.getAction()==MotionEvent.ACTION_DOWN){
						// A touch on the grid while the name is being edited only ends the editing
						// and lowers the panel; moved is set so that the matching up event opens
						// nothing.
						if(nameEdit.isFocusableInTouchMode()){
							nameEdit.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									captureNameField(false, null);
								}
							}, 20);
							nameEdit.setFocusable(false);
							nameEdit.setFocusableInTouchMode(false);
							nameEdit.clearFocus();
							applyNameHint(nameEdit);
							InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
							moved=true;
						}else{
							moved=false;
							touchPoint.x=(int) event.getRawX();
							touchPoint.y=(int) GraphicsUtils.adjustForStatusBar(event.getRawY());
							pressTime=System.currentTimeMillis();
							// After 500 ms this starts a drag of the cell under the down point.
							// Movement past the threshold, or an up event, nulls
							// longPressRunnable, so a run that was already posted finds itself no
							// longer current and does nothing.
							longPressRunnable=new Runnable() {

								@Override
								public void run() {
									if(longPressRunnable==this){

										Logger.log("FolderContents", "Performing long hold on "+touchPoint+" with diff "+offsetX+"x"+offsetY);
										int position=gridView.pointToPosition((int)(touchPoint.x-offsetX), (int)(touchPoint.y-offsetY));

										if(pressedItem!=null){
											RectImageView mask=(RectImageView) gridView.getChildAt(position-gridView.getFirstVisiblePosition()).findViewById(ResourceHelper.getViewId("icon_mask"));
											pressedItem.setImageView(mask);
											RectImageView view=(RectImageView) gridView.getChildAt(position-gridView.getFirstVisiblePosition()).findViewById(ResourceHelper.getViewId("icon"));
											pressedItem.setIconView(view);
											pressedItem.animateUnpressTo(mask);
										}
										startItemDrag(getContext(), gridView.getChildAt(position-gridView.getFirstVisiblePosition()), position);
									}
									longPressRunnable=null;
								}
							};
							// Any auto-scroll left from an earlier drag is stopped and dragItem is
							// cleared before the new press is handled.
							handler.postDelayed(longPressRunnable, 500);
							stopAutoScroll();
							dragItem=null;	
							// The pressed cell's mask and icon views are handed to the item so it
							// can animate the press on them.
							int position=gridView.pointToPosition((int)(event.getRawX()-offsetX), (int)(GraphicsUtils.adjustForStatusBar(event.getRawY())-offsetY));
							pressedItem=(AppItem)gridView.getAdapter().getItem(position);
							if(pressedItem!=null){
								iconPending=true;
								RectImageView mask=(RectImageView) gridView.getChildAt(position-gridView.getFirstVisiblePosition()).findViewById(ResourceHelper.getViewId("icon_mask"));
								pressedItem.setImageView(mask);
								RectImageView view=(RectImageView) gridView.getChildAt(position-gridView.getFirstVisiblePosition()).findViewById(ResourceHelper.getViewId("icon"));
								pressedItem.setIconView(view);
								pressedItem.animatePress();
							}
						}
					}
					// A move of more than edgeNarrowB on either axis cancels the long press.
					// iconPending makes sure the pressed icon is animated back only once.
					if(event.getAction()==MotionEvent.ACTION_MOVE){
						if(Math.abs(event.getRawX()-touchPoint.x)>LauncherDefaults.edgeNarrowB
								|| Math.abs(GraphicsUtils.adjustForStatusBar(event.getRawY())-touchPoint.y)>LauncherDefaults.edgeNarrowB){
							longPressRunnable=null;
							moved=true;
							if(iconPending && pressedItem!=null){
								int position=gridView.pointToPosition((int)(touchPoint.x-offsetX), (int)(touchPoint.y-offsetY));
								View child=gridView.getChildAt(position-gridView.getFirstVisiblePosition());
								if(child!=null){
									iconPending=false;
									RectImageView mask=(RectImageView) child.findViewById(ResourceHelper.getViewId("icon_mask"));
									pressedItem.setImageView(mask);
									RectImageView view=(RectImageView) child.findViewById(ResourceHelper.getViewId("icon"));
									pressedItem.setIconView(view);
									pressedItem.animateUnpressTo(mask);
								}
							}
						}
					}
					// Every up or cancel releases the pressed icon. An item is opened only if the
					// long press has not fired yet, the finger never moved and it is still over
					// the item pressed at down. Example: press on cell 2 and lift within 500 ms on
					// cell 2, and cell 2 launches; lift on cell 3 instead, and nothing opens.
					if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						if(pressedItem!=null){
							int position=gridView.pointToPosition((int)(touchPoint.x-offsetX), (int)(touchPoint.y-offsetY));
							View child=gridView.getChildAt(position-gridView.getFirstVisiblePosition());
							if(child!=null){
								iconPending=false;
								RectImageView mask=(RectImageView) child.findViewById(ResourceHelper.getViewId("icon_mask"));
								pressedItem.setImageView(mask);
								RectImageView view=(RectImageView) child.findViewById(ResourceHelper.getViewId("icon"));
								pressedItem.setIconView(view);
								pressedItem.animateUnpressTo(mask);
							}
						}
						if(longPressRunnable!=null && !moved && pressedItem==(AppItem)gridView.getAdapter().getItem(gridView.pointToPosition((int)(event.getRawX()-offsetX), (int)(GraphicsUtils.adjustForStatusBar(event.getRawY())-offsetY)))){
							openItemAt(gridView.pointToPosition((int)(event.getRawX()-offsetX), (int)(GraphicsUtils.adjustForStatusBar(event.getRawY())-offsetY)));
						}
						longPressRunnable=null;
						pressedItem=null;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Only app items launch. After launching, the sidebar is blurred, and the drawer is closed
	 * when blurSettingsDrawer returns true.
	 */
	private void openItemAt(int position) {
		ScaledItem item=(ScaledItem)gridView.getAdapter().getItem(position);
		if(item instanceof AppItem){
			((AppItem) item).launch();
			mainActivity.blurSideBar();
			if(mainActivity.blurSettingsDrawer()){
				mainActivity.closeDrawer(null);
			}			
		}
	}

	/**
	 * Vibrates, resets the drag tracking, and builds a floating copy at the cell's screen
	 * position, which it hands to the activity to drag. The dragged item is detached from its
	 * field, and its grid slot is replaced by the placeholder item carrying its icon and label.
	 */
	private void startItemDrag(Context context, View v, int position) {

		FolderContentAdapter adapter=(FolderContentAdapter)gridView.getAdapter();
		ScaledItem item=adapter.getItemAt(position);
		if(item instanceof AppItem){
			GraphicsUtils.vibrateAsync(10, getContext());
			dragMoved=false;
			touchIdle=true;
			lastX=-1;
			lastY=-1;
			AppItem floatItem=new AppItem(context, (AppItem)item);
			// Screen position of the cell: container position, plus cell offset, plus grid offset,
			// plus shadowMargin; finishDrag uses it when the item is dropped where it started.
			dragX=container.getX()+v.getLeft()+gridView.getLeft()+shadowMargin;
			dragY=container.getY()+v.getTop()+gridView.getTop()+shadowMargin;
			floatItem.setLeft(dragX);
			floatItem.setTop(dragY);
			floatItem.setPosition(touchPoint);
			Logger.log("ItemSize", "FolderContentLayout init coord:"+floatItem.getLeft()+"x"+floatItem.getTop()+" finger:"+floatItem.getPosition()+" position="+position);
			floatItem.setWidth(LauncherDefaults.folderInsideIconWidth);
			floatItem.setHeight(LauncherDefaults.folderInsideIconHeight);
			floatItem.setPadding(0);
			floatItem.setSelected(false);
			floatItem.applyLayout();
			dragItem=item;
			mainActivity.startFloatDrag(floatItem, touchPoint);
			dragItem.setItemField(null);
			AppItem floatItemIcon=ItemFactory.createItem(getContext(), (AppItem)dragItem);
			if(floatItemIcon!=null){
				placeholderItem.setIcon(floatItemIcon.getIcon());
			}
			placeholderItem.setLabel(((AppItem)dragItem).getLabel());
			// Removes every placeholder left from an earlier drag before one is inserted, so the
			// adapter never holds two.
			while(adapter.indexOfItem(placeholderItem)>=0){
				adapter.removeItem(placeholderItem);
			}
			// If the item is no longer in the adapter, originalIndex is -1 and the grid is left
			// unchanged.
			originalIndex=adapter.indexOfItem(item);
			if(originalIndex>=0){
				adapter.removeItem(item);
				adapter.insertItem(originalIndex, placeholderItem);
				adapter.notifyDataSetChanged();
			}
			// Redraws the real folder icon now that the item is out of the grid.
			folder.getItemField().invalidate();
		}
	}

	/**
	 * The same clipping runs before the view's own drawing and before its children's.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		clipToItems(canvas);
		super.onDraw(canvas);
	}

	/**
	 * Grows the clip so the under and float items drawn by dispatchDraw are not cut off. When the
	 * clip is narrower than the under item it is widened on each side by the difference: a 100 px
	 * clip and a 150 px item give inset(-50), so the clip becomes 200 px wide. The float item's
	 * corners, in this view's coordinates, are then unioned in. dirtyRect collects these bounds
	 * across frames and replaces the clip.
	 */
	private void clipToItems(Canvas canvas) {
		if(floatItem!=null || underItem!=null){

			canvas.getClipBounds(clipRect);
			if(underItem!=null){
				int underClipWidth=0;
				int underClipHeight=0;
				if((int)(clipRect.width()-underItem.getWidth())>0){
					underClipWidth=0;
				}else{
					underClipWidth=(int)(clipRect.width()-underItem.getWidth());
				}
				if((int)(clipRect.height()-underItem.getHeight())>0){
					underClipHeight=0;
				}else{
					underClipHeight=(int)(clipRect.height()-underItem.getHeight());
				}
				clipRect.inset(underClipWidth, underClipHeight);
			}
			if(floatItem!=null){
				clipRect.union((int)(floatItem.getLeft()-getX()), (int) (floatItem.getTop()-getY()));
				clipRect.union((int)(floatItem.getLeft()+floatItem.getWidth()-getX()), (int) (floatItem.getTop()+floatItem.getHeight()-getY()));
			}
			dirtyRect.union(clipRect);
			canvas.clipRect(dirtyRect, Region.Op.REPLACE);
		}
	}

	/**
	 * After the children are drawn, the under item is translated from its screen position into
	 * this view's coordinates, minus the field's view and scroll offsets, and scaled about its
	 * centre. A 100 px item at scale 0.8 is shifted by 100*(1-0.8)/2 = 10 px, so the 80 px icon
	 * stays centred. The float item is painted on top only while animatingFloat is true.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		clipToItems(canvas);
		super.dispatchDraw(canvas);
		if(underItem!=null){
			canvas.save();
			float offsetLeft=underItem.getLeft()-underItem.getItemField().getViewX()-underItem.getItemField().offsetX-getX()+underItem.getWidth()*(1f-scale)/2;
			float offsetTop=underItem.getTop()-underItem.getItemField().getViewY()-underItem.getItemField().offsetY-getY()+underItem.getHeight()*(1f-scale)/2;
			canvas.translate(offsetLeft, offsetTop);
			canvas.scale(scale, scale);
			underItem.getView().draw(canvas);
			canvas.restore();
		}
		if(animatingFloat && floatItem!=null){
			canvas.save();
			canvas.translate(floatItem.getLeft()-getX(), floatItem.getTop()-getY());
			floatItem.getView().draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Nothing happens while transitioning or hiding. show=true is accepted only when not opening
	 * and show=false only when opening, so calls alternate. A null originItem reuses the previous
	 * float item, and a null folderItem reuses the current folder; with nothing to reuse the call
	 * returns. Showing marks the real folder selected after 40 ms, captures the grid once it is
	 * laid out, then slides the preview out; hiding slides it back and clears the selection at the
	 * end.
	 */
	public void showFolder(FolderItem folderItem, AppItem originItem, boolean show){
		if(!transitioning && !hiding && (!opening || !show) && (opening || show)){
			previewTask=null;
			prepareTask=null;
			openTask=null;
			if(originItem!=null){
				this.sourceItem=originItem;
				this.floatItem=new AppItem(getContext(), originItem);	
				RectF floatDest = mainActivity.getFloatItemRect();		
				floatItem.updateHeight();				
				floatItem.setLeft(floatDest.left);
				floatItem.setTop(floatDest.top);
				floatItem.setSize(floatDest.width(), floatDest.height());
				floatItem.applyLayout();
				// Starts the dirty area as an empty rect at the float item's corner, in this
				// view's coordinates, so clipToItems grows it from there.
				dirtyRect=new Rect((int)(floatItem.getLeft()-getX()), (int)(floatItem.getTop()-getY()), (int)(floatItem.getLeft()-getX()), (int)(floatItem.getTop()-getY()));
			}else if(this.sourceItem==null || floatItem==null){
				return;
			}
			if(folderItem!=null){
				setVisibility(INVISIBLE);
				// The previously opened folder is deselected before openingFolder points to the
				// new one.
				if(openingFolder!=null && openingFolder.isSelected()){
					openingFolder.setSelected(false);
					openingFolder.getItemField().invalidate();
				}
				openingFolder=folderItem;
				openingFolder.adjustTitleHeight();
				// The shown folder is a copy with its own item list, so adapter edits during the
				// preview do not change the real folder's list.
				folder=new FolderItem(getContext(), folderItem.getTimestamp(), folderItem.getLeft(), folderItem.getTop(), folderItem.getWidth(), folderItem.getHeight(), folderItem.getTitle(), new ArrayList<ScaledItem>(folderItem.getItems()));
				folder.setAutoSize(folderItem.getAutoSize());
				folder.setItemField(folderItem.getItemField());
				ArrayList<ScaledItem> items=folder.getItems();
				FolderContentAdapter adapter=(FolderContentAdapter) gridView.getAdapter();
				adapter.clearItems();
				adapter.setItems(items);
				adapter.setSelectedLabels(folder.getItemNames());
				((FolderContentAdapter)gridView.getAdapter()).notifyDataSetChanged();
				// Runs after the grid has laid out its children: every child that is an ImageView
				// has its press mask hidden and cleared.
				gridView.post(new Runnable() {
					
					@Override
					public void run() {
						for(int i=0;i<gridView.getChildCount();i++){
							View v=gridView.getChildAt(i);
							if(v!=null && v instanceof ImageView){
								ImageView mask=(ImageView) v.findViewById(ResourceHelper.getViewId("icon_mask"));
								mask.setAlpha(0);
								mask.setVisibility(GONE);
								mask.setImageBitmap(null);
							}
						}
					}
				});			
				setSize(getDesiredSizeRect());
				gridView.setVisibility(INVISIBLE);
				setPreviewExpanded(false);
				gridScroll.setVisibility(VISIBLE);
				gridScroll.setPadding(0, 0, 0, 0);
				blurReplacer.setVisibility(VISIBLE);
				blurReplacer.setAlpha(1);
				blurView.setVisibility(VISIBLE);
				blurView.setAlpha(0f);	
				nameEdit.setText(folder.getTitle());
				nameEdit.setVisibility(GONE);
				textSpacer.setVisibility(GONE);
				folderBgImage.setVisibility(GONE);
			}else if(folder==null){
				return;
			}			
			Logger.log("FolderAdditionShow","preparing folder up "+show+" "+folder.getLeft()+"x"+folder.getTop()+"("+folder.getWidth()+"-"+folder.getHeight()+")");
			invalidate();
			if(show){
				animProgress=0f;
				opening=true;
				// Selects the real folder 40 ms later, unless a newer showFolder call has replaced
				// or cleared openTask by then.
				openTask=new Runnable() {

					@Override
					public void run() {
						if(openTask==this){
							if(openingFolder!=null){
								openingFolder.setSelected(true);
								openingFolder.getItemField().invalidate();
							}
							openTask=null;
						}
					}
				};
				postDelayed(openTask, 40);
				// The grid is laid out first, then captured with labels hidden; once the snapshot
				// view has processed the bitmap, the panel is made visible and the preview slides
				// out.
				prepareTask=new Runnable() {

					@Override
					public void run() {
						if(prepareTask==this){
							setPreviewExpanded(false);
							captureGridBitmap(true);
							previewTask=new Runnable() {
								
								@Override
								public void run() {
									if(previewTask==this){
										setVisibility(VISIBLE);
										animateFolderSize(new Runnable() {

											@Override
											public void run() {
											}
										}, show);
									}
								}
							};
							cacheImageView.post(previewTask);
						}
					}
				};
				gridView.post(prepareTask);
			}else{
				opening=false;
				animateFolderSize(new Runnable() {

					@Override
					public void run() {
						if(openingFolder!=null){
							openingFolder.setSelected(false);
							openingFolder.getItemField().invalidate();
						}						
					}
				}, show);
			}


		}
	}
	
	/**
	 * Animates an item dropping into a folder: the float copy flies into the next preview slot
	 * while the preview grows. If the preview is already out, the float item is moved to the float
	 * rect, the preview slides back and onStart runs at once. Otherwise the panel is rebuilt from
	 * folderItem, and onStart is posted to the field once the folder is selected after 40 ms.
	 * onEnd runs after the panel has been hidden and transitioning cleared.
	 */
	public void startFolderOpen(FolderItem folderItem, AppItem originItem, Runnable onEnd, Runnable onStart){
		animatingFloat=true;
		// An unfinished preview animation is cancelled and the item it had selected is deselected
		// before the new one starts.
		if(expandAnimator!=null){
			expandAnimator.cancel();
			expandAnimator=null;
			if(this.originItem!=null){
				this.originItem.setSelected(false);
				underItem.getItemField().invalidate();
			}
		}
		if(opening){
			RectF floatDest = mainActivity.getFloatItemRect();
			floatItem.updateHeight();
			floatItem.setLeft(floatDest.left);
			floatItem.setTop(floatDest.top);
			floatItem.setSize(floatDest.width(), floatDest.height());
			floatItem.applyLayout();
			showFolder(null, null, false);
			transitioning=true;
			if(onStart!=null){
				onStart.run();
			}
		}else{			
			transitioning=true;
			this.sourceItem=originItem;
			floatItem=new AppItem(getContext(), originItem);
			floatItem.updateHeight();
			RectF floatDest = mainActivity.getFloatItemRect();
			floatItem.setLeft(floatDest.left);
			floatItem.setTop(floatDest.top);
			floatItem.setSize(floatDest.width(), floatDest.height());
			floatItem.applyLayout();
			dirtyRect=new Rect((int)(floatItem.getLeft()-getX()), (int)(floatItem.getTop()-getY()), (int)(floatItem.getLeft()-getX()), (int)(floatItem.getTop()-getY()));
			if(openingFolder!=null && openingFolder.isSelected() && openingFolder!=folderItem){
				openingFolder.setSelected(false);
				openingFolder.getItemField().invalidate();
			}
			openingFolder=folderItem;
			// Unlike showFolder, the copy here is shifted down by shadowMargin.
			folder=new FolderItem(getContext(), folderItem.getTimestamp(), folderItem.getLeft(), folderItem.getTop()+shadowMargin, folderItem.getWidth(), folderItem.getHeight(), folderItem.getTitle(), new ArrayList<ScaledItem>(folderItem.getItems()));
			folder.setItemField(folderItem.getItemField());
			ArrayList<ScaledItem> items=folder.getItems();
			Logger.log("FolderAdditionShow","creating folder "+folder.getLeft()+"x"+folder.getTop()+"("+folder.getWidth()+"-"+folder.getHeight()+")");
			FolderContentAdapter adapter=(FolderContentAdapter) gridView.getAdapter();
			adapter.clearItems();
			adapter.setItems(items);
			adapter.setSelectedLabels(folder.getItemNames());
			((FolderContentAdapter)gridView.getAdapter()).notifyDataSetChanged();
			setSize(getDesiredSizeRect());
			gridView.setVisibility(VISIBLE);
			gridScroll.setVisibility(VISIBLE);
			gridScroll.setPadding(0, 0, 0, 0);
			blurReplacer.setVisibility(VISIBLE);
			blurReplacer.setAlpha(1);
			textSpacer.setVisibility(VISIBLE);
			blurView.setVisibility(VISIBLE);
			blurView.setAlpha(0f);
			nameEdit.setText(folder.getTitle());
			nameEdit.setVisibility(GONE);
			setVisibility(INVISIBLE);
			invalidate();
			openTask=new Runnable() {

				@Override
				public void run() {
					if(openTask==this){
						if(openingFolder!=null){
							openingFolder.setSelected(true);
							openingFolder.getItemField().invalidate();
							if(onStart!=null){
								openingFolder.getItemField().post(onStart);
							}
						}
						openTask=null;
					}
				}
			};
			postDelayed(openTask, 40);
		}
		// After layout the full-size grid is captured; after the snapshot view has processed it,
		// the preview animates and finally hides the panel again.
		gridView.post(new Runnable() {
			
			@Override
			public void run() {
				setPreviewExpanded(false);
				captureGrid(true, true);
				cacheImageView.post(new Runnable() {
					
					@Override
					public void run() {
						setVisibility(VISIBLE);
						layoutFolderPreview(new Runnable() {

							@Override
							public void run() {
								setVisibility(GONE);
								if(openingFolder!=null){
									openingFolder.setSelected(false);
									openingFolder.getItemField().invalidate();
								}
								transitioning=false;
								if(onEnd!=null){
									onEnd.run();
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * The panel starts as the icon square and grows by animPadding on every side as progress goes
	 * to 1. Example: a 100 px square with animPadding 10 px is 110 px wide at progress 0.5 and is
	 * moved 5 px left and up. Each run starts from animProgress over 120 ms. If a reverse ends
	 * while no preview animation runs, every layout param is restored and the panel is hidden.
	 */
	private void animateFolderSize(final Runnable onFinished, final boolean up) {
		if(folder!=null && sourceItem!=null && folder.getItemField()!=null){

			RectF[] rects=computeFolderRects();
			final RectF foldRect = rects[0];
			// computeFolderRects returns foldRect relative to this view, which it has just moved
			// there; offsetting by the view position turns it back into screen coordinates.
			foldRect.offset(getX(), getY());
			final RectF foldPaddedRect = rects[1];
			final RectF destRect = rects[2];

			setSize(foldRect);
			setX(foldRect.left);
			setY(foldRect.top);
			this.gridView.setVisibility(GONE);
			gridScroll.setVisibility(VISIBLE);
			reversing=!up;
			if(up){
				slideAnimator=ValueAnimator.ofFloat(animProgress, 1f);
			}else{
				slideAnimator=ValueAnimator.ofFloat(animProgress, 0f);
			}
			slideAnimator.setInterpolator(new DecelerateInterpolator());

			Logger.log("FolderAdditionShow","animating folder up "+up+" from "+animProgress+" foldRect:"+foldRect+" image:"+cacheImageView.getWidth()+"x"+cacheImageView.getHeight());
			RelativeLayout.LayoutParams params=(LayoutParams) gridScroll.getLayoutParams();

			gridScroll.setX(foldPaddedRect.left+params.leftMargin);
			gridScroll.setY(foldPaddedRect.top+params.topMargin);

			slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				float progress=0f;
				RelativeLayout.LayoutParams containerParams=(LayoutParams) getLayoutParams();
				Animator startedAnimator=slideAnimator;
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					// Frames from an animator that has since been replaced or nulled are ignored.
					if(slideAnimator==startedAnimator){
						progress=(float) animator.getAnimatedValue();
						animProgress=progress;
						containerParams.width=(int)(foldRect.width()+progress*animPadding*2);
						containerParams.height=(int)(foldRect.height()+progress*animPadding*2);
						params.topMargin=(int) (progress*animPadding);
						params.bottomMargin=(int) (progress*animPadding);
						params.leftMargin=(int) (progress*animPadding);
						params.rightMargin=(int) (progress*animPadding);
						gridScroll.setLayoutParams(params);
						setX(foldRect.left-progress*animPadding);
						setY(foldRect.top-progress*animPadding);
						setLayoutParams(containerParams);
						if(up && progress==1f){
							if(onFinished!=null){
								onFinished.run();
							}
						}else if(!up && progress==0f){
							reversing=false;
							if(expandAnimator==null){
								setPreviewExpanded(true);
								slideAnimator=null;
								containerParams.width=RelativeLayout.LayoutParams.MATCH_PARENT;
								containerParams.height=RelativeLayout.LayoutParams.MATCH_PARENT;
								setLayoutParams(containerParams);
								contentLayout.setPadding(0, 0, 0, 0);
								params.topMargin=0;
								params.bottomMargin=0;
								params.leftMargin=0;
								params.rightMargin=0;
								gridScroll.setLayoutParams(params);
								setVisibility(GONE);
								if(onFinished!=null){
									onFinished.run();
								}
							}
						}
					}				
				}
			});
			slideAnimator.setDuration(120);
			slideAnimator.start();			
		}else{
			onFinished.run();
		}
	}

	/**
	 * floatScale is the icon width divided by previewSize times min(itemCount+1, 3): an empty
	 * folder divides by 1 slot and a folder with 4 items by 3. underRect is the slot the new item
	 * flies to. No items fills the icon. One item takes the right half and two take the right
	 * third. Items 3 to 5 take columns 0 to 2 of the second row, and items 6 to 8 take columns 0
	 * to 2 of the third row. With 9 or more items underRect stays a point at the icon centre.
	 */
	private void layoutFolderPreview(final Runnable onEnd) {

		if(folder!=null && sourceItem!=null && folder.getItemField()!=null){
			final float itemCount=folder.getItems().size();

			RectF[] rects=computeFolderRects();
			final RectF foldRect = rects[0];
			final RectF foldPaddedRect = rects[1];
			final RectF destRect=rects[2];

			final RectF underRect=new RectF(foldRect.centerX(), foldRect.centerY(), foldRect.centerX(), foldRect.centerY());
			final float floatScale=foldRect.width()/(previewSize*Math.min(itemCount+1, 3f));
			floatItem.updateHeight();
			// target slot of the new item inside the folder preview, by the number of items already there
			if(itemCount==0){
				underRect.left=foldRect.left;
				underRect.right=foldRect.right;
				underRect.top=foldRect.top+shadowMargin/2;
				underRect.bottom=foldRect.bottom+floatItem.getMargin()-previewGap*floatScale;
				underRect.inset(iconPaddingInner * floatScale, iconPaddingInner * floatScale);
			}else if(itemCount==1){
				underRect.left=foldRect.centerX();
				underRect.right=foldRect.right-shadowMargin;
				underRect.top=foldRect.top+shadowMargin+(foldRect.height()-2*shadowMargin-(previewSize+previewGap+2*iconPadding)*floatScale)/2;
				underRect.bottom=foldRect.bottom-shadowMargin-(foldRect.height()-2*shadowMargin-(previewSize+previewGap+2*iconPadding)*floatScale)/2;

				underRect.bottom+=(floatItem.getMargin()-previewGap*floatScale);
				underRect.inset(-iconPadding + iconPadding * floatScale, -iconPadding + iconPadding * floatScale - (1f-floatScale)*previewGap);
			}else if(itemCount==2){
				underRect.left=foldRect.left+shadowMargin+(foldRect.width()-2*shadowMargin)*2/3;
				underRect.right=foldRect.right-shadowMargin;
				underRect.top=foldRect.top+shadowMargin+(foldRect.height()-2*shadowMargin-(previewSize+previewGap+2*iconPadding)*floatScale)/2;
				underRect.bottom=foldRect.bottom-shadowMargin-(foldRect.height()-2*shadowMargin-(previewSize+previewGap+2*iconPadding)*floatScale)/2;

				underRect.bottom+=(floatItem.getMargin()-previewGap*floatScale);
				underRect.inset(-iconPadding + iconPadding * floatScale, -iconPadding + iconPadding * floatScale - (1f-floatScale)*previewGap);
			}else if(itemCount>2 && itemCount<6){
				// Example: with 4 items the column is 4-3 = 1, so the slot spans the second third
				// of the icon's inner width.
				underRect.left=foldRect.left+shadowMargin+(foldRect.width()-2*shadowMargin)*(itemCount-3)/3;
				underRect.right=foldRect.left+shadowMargin+(foldRect.width()-2*shadowMargin)*(itemCount-2)/3;
				underRect.top=foldRect.top+(foldRect.height()-2*shadowMargin)/3/2+(foldRect.height()-2*shadowMargin)/3+shadowMargin;
				underRect.bottom=foldRect.top+(foldRect.height()-2*shadowMargin)/3/2+(foldRect.height()-2*shadowMargin)*2/3+shadowMargin;

				underRect.bottom+=(floatItem.getMargin()-previewGap*floatScale);
				underRect.inset(-iconPadding + iconPadding * floatScale, -iconPadding + iconPadding * floatScale - (1f-floatScale)*previewGap);
			}else if(itemCount>=6 && itemCount<9){
				underRect.left=foldRect.left+shadowMargin+(foldRect.width()-2*shadowMargin)*(itemCount-6)/3;
				underRect.right=foldRect.left+shadowMargin+(foldRect.width()-2*shadowMargin)*(itemCount-5)/3;
				underRect.top=foldRect.top+(foldRect.height()-2*shadowMargin)*2/3+shadowMargin;
				underRect.bottom=foldRect.bottom-shadowMargin;

				underRect.bottom+=(floatItem.getMargin()-previewGap*floatScale);
				underRect.inset(-iconPadding + iconPadding * floatScale, -iconPadding + iconPadding * floatScale - (1f-floatScale)*previewGap);
			}
			underRect.offset(getX(), getY());
			final RectF destFloatRect = mainActivity.getFloatItemRect();
			Logger.log("FolderAdditionShow","animating from "+foldPaddedRect+" to "+destRect+" float from "+destFloatRect+" to "+underRect);
			final float startProgress;
			// A preview animation that is still running is cancelled, and the new one resumes from
			// its current value.
			if(expandAnimator!=null){
				startProgress=(float) expandAnimator.getAnimatedValue();
				expandAnimator.cancel();
				expandAnimator=null;
			}else{
				startProgress=0f;
			}
			animatingFloat=true;
			expandAnimator=ValueAnimator.ofFloat(startProgress, 1f);
			expandAnimator.setInterpolator(new DecelerateInterpolator());
			// When the grid's start and end rects are equal, every frame calls invalidate so that
			// the float item, which dispatchDraw paints, is redrawn at its new place.
			final boolean sameRect=foldPaddedRect.equals(destRect);
			expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				float progress=0f;
				RectF r=new RectF();
				RectF f=new RectF();
				RelativeLayout.LayoutParams gridParams=(LayoutParams) gridScroll.getLayoutParams();
				float startX=gridScroll.getX();
				float startY=gridScroll.getY();
				
				Animator captured=expandAnimator;
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					if(expandAnimator==captured){
						// If a forward slide is still running, the first frame cancels it and
						// calls showFolder to slide the preview back, since this animation now
						// replaces it.
						if(!reversing && slideAnimator!=null){
							slideAnimator.cancel();
							slideAnimator=null;
							showFolder(null, null, false);
						}
						progress=(float) animator.getAnimatedValue();
						// Linear interpolation from the start rect to the end rect: at progress
						// 0.5 each edge lies halfway between them.
						r.left=foldPaddedRect.left+(destRect.left-foldPaddedRect.left)*progress;
						r.top=foldPaddedRect.top+(destRect.top-foldPaddedRect.top)*progress;
						r.right=foldPaddedRect.right+(destRect.right-foldPaddedRect.right)*progress;
						r.bottom=foldPaddedRect.bottom+(destRect.bottom-foldPaddedRect.bottom)*progress;
						f.left=destFloatRect.left+(underRect.left-destFloatRect.left)*progress;
						f.top=destFloatRect.top+(underRect.top-destFloatRect.top)*progress;
						f.right=destFloatRect.right+(underRect.right-destFloatRect.right)*progress;
						f.bottom=destFloatRect.bottom+(underRect.bottom-destFloatRect.bottom)*progress;
						
						floatItem.setLeft(f.left);
						floatItem.setTop(f.top);
						floatItem.setWidth(f.width());
						floatItem.setHeight(f.height());
						floatItem.animateTo(1f-progress);						
						floatItem.refreshLayout();
						if(sameRect){
							invalidate();
						}
						gridParams.width=(int) r.width();
						gridParams.height=(int) r.height();
						gridScroll.setLayoutParams(gridParams);
						gridScroll.setX(r.left+gridParams.leftMargin);
						gridScroll.setY(r.top+gridParams.topMargin);
						// At the end, the live grid layout comes back: full width, wrapped height,
						// below the title spacer, with the labels visible.
						if(progress==1f){
							setPreviewExpanded(true);
							expandAnimator=null;
							gridScroll.setX(0);
							gridScroll.setY(0);
							gridParams.width=LayoutParams.MATCH_PARENT;
							gridParams.height=LayoutParams.WRAP_CONTENT;
							gridParams.addRule(RelativeLayout.BELOW, textSpacer.getId());
							gridScroll.setLayoutParams(gridParams);
							animatingFloat=false;
							if(onEnd!=null){
								onEnd.run();
							}
						}
					}			
				}
			});
			expandAnimator.setDuration(160);
			expandAnimator.start();
		}else{
			onEnd.run();
		}
	}

	/**
	 * @return the folder icon rect, the preview start rect and the preview target rect
	 */
	private RectF[] computeFolderRects() {

		// getLeft modulo the field's view width, plus the view's x, gives the icon's on-screen
		// left. Example: left 1250, width 1080 and view x 0 give 170. This view is then moved onto
		// the icon square, so foldRect, offset by the view's own position, starts at 0,0.
		folder.adjustTitleHeight();
		float srcLeft=folder.getLeft()%folder.getItemField().getViewWidth()+folder.getItemField().getViewX();
		float srcTop=folder.getTop()%folder.getItemField().getViewHeight()+folder.getItemField().getViewY();
		final RectF foldRect = computeSourceRect(srcLeft, srcTop, folder.getWidth()+srcLeft, folder.getHeight()+srcTop);	
		setSize(foldRect);
		setX(foldRect.left);
		setY(foldRect.top);		
		foldRect.offset(-getX(), -getY());

		final RectF foldPaddedRect = new RectF(foldRect);
		this.gridView.setVisibility(GONE);
		gridScroll.setVisibility(VISIBLE);
		
		final RectF destRect = new RectF(foldPaddedRect);
		float items=folder.getItems().size();
		// Both rects lose 2*shadowMargin at the right and bottom, then change with the item count.
		// With one item on a 200 px square, dest is inset 50 px to 100 px at (50,50) and then
		// moved left by 50 to (0,50). Counts of 3 to 6 keep dest at full width and trim its
		// height. For 7 or more, dest and start stay equal.
		destRect.right-=shadowMargin*2;
		destRect.bottom-=shadowMargin*2;
		foldPaddedRect.right-=shadowMargin*2;
		foldPaddedRect.bottom-=shadowMargin*2;
		if(items==1){
			destRect.inset(destRect.width()/4, destRect.height()/4);
			destRect.offset(-destRect.width()/2, 0);
		}else if(items==2){
			foldPaddedRect.inset(0, destRect.height()/4);
			destRect.inset(destRect.width()/6, destRect.height()/3);
			destRect.offset(-destRect.width()/4, 0);
		}else if(items==3){
			foldPaddedRect.inset(0, destRect.height()/3);
			destRect.inset(0, destRect.height()/3);
			destRect.offset(0, -destRect.height()/2);
		}else if(items>3 && items<6){
			foldPaddedRect.inset(0, destRect.height()/6);
			destRect.inset(0, destRect.height()/6);
		}else if(items==6){
			foldPaddedRect.inset(0, destRect.height()/6);
			destRect.inset(0, destRect.height()/6);
			destRect.offset(0, -destRect.height()/4);
		}
		return new RectF[]{foldRect, foldPaddedRect, destRect};
	}

	/**
	 * Ignored while a creation is already showing. Builds a float copy of the dropped item at the
	 * float rect, an under copy of the target item, and an empty folder named "Folder" at the
	 * target's position. After 40 ms the target item is selected, unless a dismiss is already
	 * pending. The panel then grows from the target's centre to its icon square.
	 */
	public void showFolderCreation(AppItem origin, AppItem itemToMerge, boolean show) {
		if(!creationShowing){
			animatingFloat=false;
			if(creationFadeAnimator!=null){
				creationFadeAnimator.cancel();
				creationFadeAnimator=null;
				if(originItem!=null){
					originItem.setSelected(false);
					underItem.getItemField().invalidate();
				}
			}
			sourceItem=itemToMerge;
			floatItem=new AppItem(getContext(), itemToMerge);
			RectF floatDest = mainActivity.getFloatItemRect();
			floatItem.setLeft(floatDest.left);
			floatItem.setTop(floatDest.top);
			floatItem.setSize(floatDest.width(), floatDest.height());
			floatItem.setAutoSize(itemToMerge.getAutoSize());
			dirtyRect=new Rect((int)(floatItem.getLeft()-getX()), (int)(floatItem.getTop()-getY()), (int)(floatItem.getLeft()-getX()), (int)(floatItem.getTop()-getY()));
			floatItem.applyLayout();
			originItem=origin;
			originItem.updateHeight();
			underItem=new AppItem(getContext(), origin);
			underItem.setItemField(origin.getItemField());
			underItem.applyLayout();
			underItem.setAutoSize(origin.getAutoSize());
			ArrayList<ScaledItem> items=new ArrayList<ScaledItem>();
			// The folder gets a timestamp of -1 and an empty item list.
			folder=new FolderItem(getContext(), -1, origin.getLeft(), origin.getTop(), origin.getWidth(), origin.getHeight(), "Folder", items);
			folder.setAutoSize(originItem.getAutoSize());
			items=folder.getItems();
			Logger.log("FolderCreationShow","creating folder "+folder.getLeft()+"x"+folder.getTop()+"("+folder.getWidth()+"-"+folder.getHeight()+")");
			FolderContentAdapter adapter=(FolderContentAdapter) gridView.getAdapter();
			adapter.clearItems();
			adapter.setItems(items);
			adapter.setSelectedLabels(folder.getItemNames());
			gridView.setVisibility(VISIBLE);
			gridScroll.setVisibility(GONE);
			blurReplacer.setVisibility(VISIBLE);
			blurReplacer.setAlpha(1);
			blurView.setVisibility(INVISIBLE);
			blurView.setAlpha(0f);
			nameEdit.setVisibility(INVISIBLE);
			setVisibility(VISIBLE);
			// This post only selects the target if it still holds creationPrepareTask and
			// creationDismissTask is null, so a dismiss made within the 40 ms wins.
			creationPrepareTask=new Runnable() {
				AppItem originRef=originItem;

				@Override
				public void run() {
					if(creationPrepareTask==this){
						if(originRef!=null && underItem!=null && creationDismissTask==null){
							originRef.setSelected(true);
							underItem.getItemField().invalidate();
						}
						creationPrepareTask=null;
					}
				}
			};
			postDelayed(creationPrepareTask, 40);
			invalidate();
			creationShowing=true;
			animateCreationFade(true, new Runnable() {

				@Override
				public void run() {

				}
			});
		}
	}

	/**
	 * Reverses a creation fade. It runs only when a creation is showing or a folder is given, and
	 * never during the merge move. When origin is a new target, the under copy is rebuilt; a given
	 * folderItem also loads its items. After 80 ms the target is deselected unless a prepare is
	 * pending. When the fade ends, every creation reference is cleared, and the panel is hidden if
	 * origin was non-null.
	 */
	public void showFolderCreationFrom(final AppItem origin, final FolderItem folderItem, final Runnable onEnd){
		if((creationShowing || folderItem!=null) && creationMoveAnimator==null){
			if(originItem!=origin){
				underItem=new AppItem(getContext(), origin);	
				underItem.setItemField(origin.getItemField());
				underItem.setAutoSize(origin.getAutoSize());
				underItem.applyLayout();
				originItem=origin;
				if(folderItem!=null){
					folder=new FolderItem(getContext(), -1, origin.getLeft(), origin.getTop(), origin.getWidth(), origin.getHeight(), "Folder", folderItem.getItems());
					ArrayList<ScaledItem> items=folder.getItems();
					Logger.log("FolderCreationShow","creating folder "+folder.getLeft()+"x"+folder.getTop()+"("+folder.getWidth()+"-"+folder.getHeight()+")");
					FolderContentAdapter adapter=(FolderContentAdapter) gridView.getAdapter();
					adapter.clearItems();
					adapter.setItems(items);
					adapter.setSelectedLabels(folder.getItemNames());
					folder.setAutoSize(origin.getAutoSize());
				}
				gridView.setVisibility(INVISIBLE);
				gridScroll.setVisibility(GONE);
				blurReplacer.setVisibility(VISIBLE);
				blurReplacer.setAlpha(1);
				blurView.setVisibility(INVISIBLE);
				blurView.setAlpha(0f);
				nameEdit.setVisibility(INVISIBLE);
				setVisibility(VISIBLE);
			}			
			creationShowing=false;
			creationDismissTask=new Runnable() {
				AppItem target=origin;
				@Override
				public void run() {
					if(creationDismissTask==this){
						if(target!=null && underItem!=null && creationPrepareTask==null){
							target.setSelected(false);
							underItem.getItemField().invalidate();
						}
						creationDismissTask=null;
					}
				}
			};
			new Handler().postDelayed(creationDismissTask, 80);
			animateCreationFade(false, new Runnable() {

				@Override
				public void run() {
					if(origin!=null){
						Logger.log("dismissShowFolderCreation", "underlay hidden, origin present");
						Logger.log("dismissShowFolderCreation", "finishing");
						underItem=null;
						originItem=null;
						floatItem=null;
						sourceItem=null;
						setVisibility(GONE);
					}else{
						Logger.log("dismissShowFolderCreation", "underlay hidden, no origin");
						underItem=null;
						originItem=null;
						floatItem=null;
						sourceItem=null;
					}			
				}
			});
		}
	}
	/**
	 * Reverses the current creation with the current target and no folder.
	 */
	public void dismissFolderCreation(){
		showFolderCreationFrom(originItem, null, null);
	}
	/**
	 * removeSelectedLabel and addSelectedLabel report whether the adapter's label set changed;
	 * only then is the snapshot recaptured after the next layout pass.
	 */
	public void onPackageAdded(String itemTitle) {
		FolderContentAdapter adapter=(FolderContentAdapter) gridView.getAdapter();
		if(adapter!=null && adapter.removeSelectedLabel(itemTitle)){
			gridView.post(new Runnable() {
				
				@Override
				public void run() {
					captureGridBitmap(true);
				}
			});
		}
	}
	public void onPackageRemoved(String itemTitle) {
		FolderContentAdapter adapter=(FolderContentAdapter) gridView.getAdapter();
		if(adapter!=null && adapter.addSelectedLabel(itemTitle)){
			gridView.post(new Runnable() {
				
				@Override
				public void run() {
					captureGridBitmap(true);
				}
			});
		}
	}
	
	/**
	 * While a creation fade or merge move runs, the real folder replaces the working copy and is
	 * selected; otherwise all creation state is dropped.
	 */
	public void setThisFolder(FolderItem folderItem) {
		if(creationFadeAnimator!=null || creationMoveAnimator!=null){
			folder=folderItem;
			folderItem.setSelected(true);
		}else{
			underItem=null;
			originItem=null;
			floatItem=null;
			sourceItem=null;
			creationShowing=false;
		}
	}

	/**
	 * Moves the under copy into the left half of the folder icon and the float copy into the right
	 * half over 140 ms. If creation was not shown yet, it is shown first; with both items missing
	 * the call returns. At the end every creation reference is cleared, the folder is deselected
	 * and onEnd runs.
	 */
	public void showFolderCreationPhase2(AppItem origin, AppItem itemToMerge, final Runnable onEnd){
		Logger.log("showFolder2ndPhase", "underCreationItem="+underItem+" floatCreationItem="+floatItem);
		if(underItem==null || floatItem==null){
			if(origin==null || itemToMerge==null){
				return;
			}else if(!creationShowing){
				Logger.log("showFolder2ndPhase", "folderCreationShowed="+creationShowing);
				if(origin!=null && itemToMerge!=null){
					showFolderCreation(origin,itemToMerge,true);
				}
			}
		}
		float srcLeft=folder.getLeft()%underItem.getItemField().getViewWidth()+underItem.getItemField().getViewX();
		float srcTop=folder.getTop()%underItem.getItemField().getViewHeight()+underItem.getItemField().getViewY();
		final RectF foldRect = computeSourceRect(srcLeft, srcTop, folder.getWidth()+srcLeft, folder.getHeight()+srcTop);
		foldRect.inset(shadowMargin, shadowMargin);
		foldRect.offset(underItem.getItemField().getViewX()+underItem.getItemField().offsetX, underItem.getItemField().getViewY()+underItem.getItemField().offsetY);
		final RectF underRect=new RectF(underItem.getLeft(), underItem.getTop(), underItem.getLeft()+underItem.getWidth(), underItem.getTop()+underItem.getHeight());
		// The under copy's start rect matches its drawn size; scale is then reset so later frames
		// draw it unscaled.
		underRect.inset(underRect.width()*(1f-scale)/2, underRect.height()*(1f-scale)/2);
		scale=1f;
		RectF overRect = mainActivity.getFloatItemRect();
		// Centres the float rect on the icon when the item is not square. Example: width 100,
		// height 130 and margin 20 leave an icon height of 110, more than 100, so the rect moves
		// down by (110-100)/2 = 5.
		if(floatItem.getHeight()-floatItem.getMargin() < floatItem.getWidth()){
			overRect.offset((floatItem.getWidth()-(floatItem.getHeight()-floatItem.getMargin()))/2, 0);
		}else if(floatItem.getHeight()-floatItem.getMargin() > floatItem.getWidth()){
			overRect.offset(0, (floatItem.getHeight()-floatItem.getMargin()-floatItem.getWidth())/2);
		}
		// Left half of the icon, vertically centred. A 200 px square gives (0,50)–(100,150), which
		// is then grown by half of iconPadding, because scale is 1 by now.
		final RectF underTargetRect = new RectF(foldRect.left, foldRect.top + foldRect.height() / 4, foldRect.left + foldRect.width() / 2,
				foldRect.top + foldRect.height() / 4 + foldRect.height() / 2);
		underTargetRect.inset(iconPadding * scale / 2 - iconPadding, iconPadding * scale / 2 - iconPadding);
		if(underItem.getAutoSize()){
			underTargetRect.bottom+=underItem.getMargin();
		}
		// The float copy's target is the same slot moved right by half the icon width, less the
		// field's scroll offset.
		final RectF overTargetRect = new RectF(underTargetRect);
		overTargetRect.offset(foldRect.width() / 2-underItem.getItemField().offsetX, -underItem.getItemField().offsetY);
		Logger.log("AnimateFolderCreation", "Folder:"+foldRect+"src under:"+underRect+" over:"+overRect+" Target under:"+underTargetRect+" over:"+overTargetRect);
		animatingFloat=true;
		creationMoveAnimator=ValueAnimator.ofFloat(0f, 1f);
		creationMoveAnimator.setInterpolator(new DecelerateInterpolator());
		creationMoveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			float progress=0f;
			RectF underAnim=new RectF();
			RectF overAnim=new RectF();
			RelativeLayout.LayoutParams vParams=(LayoutParams) textSpacer.getLayoutParams();
			Animator captured=creationMoveAnimator;
			int paddingTop=gridScroll.getPaddingTop();
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				if(creationMoveAnimator==captured && underItem!=null){
					progress=(float) animator.getAnimatedValue();
					underAnim.left=underRect.left+(underTargetRect.left-underRect.left)*progress;
					underAnim.top=underRect.top+(underTargetRect.top-underRect.top)*progress;
					underAnim.right=underRect.right+(underTargetRect.right-underRect.right)*progress;
					underAnim.bottom=underRect.bottom+(underTargetRect.bottom-underRect.bottom)*progress;
					overAnim.left=overRect.left+(overTargetRect.left-overRect.left)*progress;
					overAnim.top=overRect.top+(overTargetRect.top-overRect.top)*progress;
					overAnim.right=overRect.right+(overTargetRect.right-overRect.right)*progress;
					overAnim.bottom=overRect.bottom+(overTargetRect.bottom-overRect.bottom)*progress;
					underItem.setLeft(underAnim.left);
					underItem.setTop(underAnim.top);
					underItem.setWidth(underAnim.width());
					underItem.setHeight(underAnim.height());
					underItem.animateTo(1f-progress);
					underItem.refreshLayout();
					floatItem.setLeft(overAnim.left);
					floatItem.setTop(overAnim.top);
					floatItem.setWidth(overAnim.width());
					floatItem.setHeight(overAnim.height());
					floatItem.animateTo(1f-progress);
					floatItem.refreshLayout();
					invalidate();
					if(progress==1f){
						creationMoveAnimator=null;
						if(folder!=null){
							underItem=null;
							originItem=null;
							floatItem=null;
							sourceItem=null;
							creationShowing=false;
							folder.setSelected(false);
							if(folder.getItemField()!=null){
								folder.getItemField().invalidate();
							}
						}
						if(onEnd!=null){
							onEnd.run();
						}
					}
				}			
			}
		});
		creationMoveAnimator.setDuration(140);
		creationMoveAnimator.start();
	}

	/**
	 * The panel grows from a point at the icon centre to the full icon square over 120 ms,
	 * starting from any running fade's value. While no merge move runs, the under item is scaled
	 * down from 1 to 0.8 along with it: progress 0.5 gives a scale of 0.9.
	 */
	private void animateCreationFade(final boolean show, final Runnable onEnd) {

		if(originItem!=null && underItem.getItemField()!=null){
			float srcLeft=folder.getLeft()%underItem.getItemField().getViewWidth()+underItem.getItemField().getViewX();
			float srcTop=folder.getTop()%underItem.getItemField().getViewHeight()+underItem.getItemField().getViewY();
			final RectF foldRect = computeSourceRect(srcLeft, srcTop, folder.getWidth()+srcLeft, folder.getHeight()+srcTop);
			final RectF foldFromRect=new RectF(foldRect.centerX(), foldRect.centerY(), foldRect.centerX(), foldRect.centerY());
			setSize(foldFromRect);
			setX(foldFromRect.left);
			setY(foldFromRect.top);
			float startProgress;
			if(show){
				startProgress=0f;
			}else{
				startProgress=1f;
			}
			if(creationFadeAnimator!=null){
				startProgress=(float) creationFadeAnimator.getAnimatedValue();
				creationFadeAnimator.cancel();
				creationFadeAnimator=null;
			}
			if(show){
				creationFadeAnimator=ValueAnimator.ofFloat(startProgress, 1f);
			}else{
				creationFadeAnimator=ValueAnimator.ofFloat(startProgress, 0f);
			}
			creationFadeAnimator.setInterpolator(new DecelerateInterpolator());
			folderBgImage.setVisibility(GONE);
			creationFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				float progress=0f;
				RectF r=new RectF();
				RelativeLayout.LayoutParams vParams=(LayoutParams) textSpacer.getLayoutParams();
				Animator captured=creationFadeAnimator;
				int paddingTop=gridScroll.getPaddingTop();
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					if(creationFadeAnimator==captured){
						progress=(float) animator.getAnimatedValue();
						r.left=foldFromRect.left+(foldRect.left-foldFromRect.left)*progress;
						r.top=foldFromRect.top+(foldRect.top-foldFromRect.top)*progress;
						r.right=foldFromRect.right+(foldRect.right-foldFromRect.right)*progress;
						r.bottom=foldFromRect.bottom+(foldRect.bottom-foldFromRect.bottom)*progress;
						if(creationMoveAnimator==null){
							scale=1f-progress*0.2f;	
							underItem.setAutoSize(underItem.getAutoSize());
							if(underItem!=null && underItem.getAutoSize()){
								underItem.animateTo(1f-progress);
							}
						}						

						setSize(r);
						setX(r.left);
						setY(r.top);
						if(show && progress==1f){
							creationFadeAnimator=null;
							if(onEnd!=null){
								onEnd.run();
							}
						}else if(!show && progress==0f){
							creationFadeAnimator=null;
							if(onEnd!=null){
								onEnd.run();
							}
						}
					}				
				}
			});
			creationFadeAnimator.setDuration(120);
			creationFadeAnimator.start();			
		}else{
			onEnd.run();
		}
	}

	/**
	 * Replaces the name field with a snapshot of itself while the folder moves up for editing or back.
	 */
	private void captureNameField(boolean raise, final Runnable onEnd) {
		// The grid is captured first, so that a snapshot rather than the live grid moves with the
		// panel. After animateFolderRect ends, the live name field and grid come back and the
		// name's drawing cache is released.
		captureGridBitmap(true);
		nameEdit.setDrawingCacheEnabled(true);
		nameEdit.buildDrawingCache();
		nameEdit.setVisibility(GONE);
		editCacheImage.setImageBitmap(nameEdit.getDrawingCache());
		editCacheImage.setVisibility(VISIBLE);
		gridView.setVisibility(GONE);
		gridScroll.setVisibility(VISIBLE);
		animateFolderRect(raise, new Runnable() {

			@Override
			public void run() {
				nameEdit.setVisibility(VISIBLE);
				editCacheImage.setVisibility(INVISIBLE);
				editCacheImage.setImageBitmap(null);
				nameEdit.destroyDrawingCache();
				nameEdit.setDrawingCacheEnabled(false);
				gridView.setVisibility(VISIBLE);
				gridScroll.setVisibility(GONE);
				if(onEnd!=null){
					onEnd.run();
				}
			}
		});
	}

	/**
	 * Raising moves the panel so it is centred horizontally with its top at a quarter of the
	 * screen height. Example: a 1920 px screen gives a target top of 480, so a panel whose top is
	 * 300 is not moved and onEnd runs at once. Lowering animates from the current rect back to
	 * savedRect, and does nothing if they are equal or savedRect is null.
	 */
	private void animateFolderRect(final boolean show, final Runnable onEnd) {
		RectF start;
		RectF dest;
		if(show){
			start=getCurrentSizeRect();
			savedRect=new RectF(start);
			dest=new RectF(start);		
			dest.offsetTo((LauncherDefaults.screenWidth-start.width())/2, LauncherDefaults.screenHeight/4f);
			if(dest.top>start.top){
				if(onEnd!=null){
					onEnd.run();
				}
				return;
			}
		}else{
			dest=getCurrentSizeRect();
			start=savedRect;
			if(dest.equals(start)){
				if(onEnd!=null){
					onEnd.run();
				}
				return;
			}
		}
		if(start==null){
			if(onEnd!=null){
				onEnd.run();
			}
		}else{
			setSize(start);
			setX(start.left);
			setY(start.top);
			float startProgress;
			if(show){
				startProgress=0f;
			}else{
				startProgress=1f;
			}
			// A running raise or lower is cancelled and the new one starts from its current
			// progress, so reversing does not jump.
			if(rectAnimator!=null){
				startProgress=(float) rectAnimator.getAnimatedValue();
				rectAnimator.cancel();
				rectAnimator=null;
			}
			if(show){
				rectAnimator=ValueAnimator.ofFloat(startProgress, 1f);
			}else{
				rectAnimator=ValueAnimator.ofFloat(startProgress, 0f);
			}
			rectAnimator.setInterpolator(new DecelerateInterpolator());
			final RectF startRect=start;
			final RectF destRect=dest;
			rectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				float progress=0f;
				RectF r=new RectF();
				Animator captured=rectAnimator;
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					if(rectAnimator==captured){
						progress=(float) animator.getAnimatedValue();
						r.left=startRect.left+(destRect.left-startRect.left)*progress;
						r.top=startRect.top+(destRect.top-startRect.top)*progress;
						r.right=startRect.right+(destRect.right-startRect.right)*progress;
						r.bottom=startRect.bottom+(destRect.bottom-startRect.bottom)*progress;

						setSize(r);
						setX(r.left);
						setY(r.top);
						if(show && progress==1f){
							rectAnimator=null;
							if(onEnd!=null){
								onEnd.run();
							}
						}else if(!show && progress==0f){
							rectAnimator=null;
							if(onEnd!=null){
								onEnd.run();
							}
						}
					}				
				}
			});
			rectAnimator.setDuration(120);
			rectAnimator.start();
		}
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity=mainActivity;
	}

	public FolderItem getFolder() {
		return folder;
	}

	/**
	 * Loads the folder's items into the adapter, stores the requested position and sizes the
	 * panel, but keeps both the panel and its content invisible; showFolderContentBy makes them
	 * visible.
	 */
	public void showFolderContent(FolderItem folder, int left, int top) {
		Logger.log("FolderContentShow", "Prepare");
		this.folder = folder;
		ArrayList<ScaledItem> items = folder.getItems();
		FolderContentAdapter adapter=(FolderContentAdapter) gridView.getAdapter();
		adapter.clearItems();
		adapter.setItems(items);
		adapter.setSelectedLabels(folder.getItemNames());
		adapter.notifyDataSetChanged();
		stopAutoScroll();
		container.setVisibility(INVISIBLE);
		contentX=left;
		contentY=top;
		Logger.log("FolderContentPosition","showContent "+contentX+"x"+contentY);
		nameEdit.setText(folder.getTitle());
		setSize(getDesiredSizeRect());
		setVisibility(INVISIBLE);
		setPreviewExpanded(false);
		gridView.setVisibility(VISIBLE);
	}

	/**
	 * Square area of the folder icon inside the given item bounds, without the label.
	 */
	private RectF computeSourceRect(float srcLeft, float srcTop, float srcRight, float srcBottom) {
		// Insets the item rect to a square. Example, taking gridPadding-shadowMargin as 10: a rect
		// 120 wide and 160 tall with a 20 px margin is narrower than 140, so its width becomes
		// 100, diff = 160-20-100 = 40, the top moves down 20 and the bottom up 40, which leaves a
		// 100 px square. Wide rects are trimmed the same way at top and bottom and centred
		// horizontally.
		RectF srcRect = new RectF(srcLeft, srcTop, srcRight, srcBottom);
		Logger.log("FolderOpenAnim", "srcRect before:" + srcRect);
		if(srcRect.width()<srcRect.height()-folder.getMargin()){
			Logger.log("FolderOpenAnim", "width<height");
			srcRect.left+=gridPadding-shadowMargin;
			srcRect.right-=gridPadding-shadowMargin;
			float diff=srcRect.height()-folder.getMargin()-srcRect.width();
			srcRect.top	+=diff/2;
			srcRect.bottom-=diff/2+folder.getMargin();
		}else if(srcRect.height()-folder.getMargin()<srcRect.width()){
			Logger.log("FolderOpenAnim", "width>height");
			srcRect.top+=gridPadding-shadowMargin;
			srcRect.bottom-=gridPadding-shadowMargin+folder.getMargin();
			float diff=srcRect.width()-srcRect.height();
			srcRect.left+=diff/2;
			srcRect.right-=diff/2;
		}else{
			Logger.log("FolderOpenAnim", "width=height");
			srcRect.left+=gridPadding-shadowMargin;
			srcRect.right-=gridPadding-shadowMargin;
			srcRect.top+=gridPadding-shadowMargin;
			srcRect.bottom-=gridPadding-shadowMargin+folder.getMargin();
		}
		Logger.log("FolderOpenAnim", "srcRect after:" + srcRect);
		return srcRect;
	}

	/**
	 * The content is reloaded only when a different folder is given or the adapter is empty. Once
	 * laid out, the folder icon is hidden and the open starts from the icon square, trimmed by
	 * 0.5% of its width on each side, with the grid shown as a padded snapshot and a title spacer
	 * of zero height.
	 */
	public void showFolderContentBy(FolderItem folderItem, int userX, int userY) {
		Logger.log("FolderContentShow", "Show");
		if(this.folder!=folderItem || ((FolderContentAdapter)gridView.getAdapter()).getCount()<=0){
			showFolderContent(folderItem, userX, userY);
		}
		folderShown = true;
		nameEdit.setText(folderItem.getTitle());
		nameEdit.setFocusable(false);
		nameEdit.setFocusableInTouchMode(false);
		nameEdit.clearFocus();
		applyNameHint(nameEdit);
		gridView.post(new Runnable() {

			@Override
			public void run() {
				folder.setIconVisible(false);
				folder.getItemField().invalidate();
				float srcLeft=folder.getLeft()%folder.getItemField().getViewWidth()+folder.getItemField().getViewX();
				float srcTop=folder.getTop()%folder.getItemField().getViewHeight()+folder.getItemField().getViewY();
				RectF srcRect = computeSourceRect(srcLeft, srcTop, folder.getWidth()+srcLeft, folder.getHeight()+srcTop);
				srcRect.inset(srcRect.width()*0.005f, 0);
				captureGridBitmap(true);
				gridView.setVisibility(GONE);
				gridScroll.setVisibility(VISIBLE);
				blurReplacer.setVisibility(VISIBLE);
				blurReplacer.setAlpha(1);
				textSpacer.setVisibility(VISIBLE);
				LayoutParams textParams=(LayoutParams)textSpacer.getLayoutParams();
				textParams.height=0;
				textSpacer.setLayoutParams(textParams);
				blurView.setVisibility(VISIBLE);
				blurView.setAlpha(0f);
				nameEdit.setVisibility(GONE);
				folderBgImage.setVisibility(VISIBLE);
				RelativeLayout.LayoutParams layoutParams = (LayoutParams) gridScroll.getLayoutParams();
				gridScroll.setX(0);
				gridScroll.setY(0);
				layoutParams.width = LayoutParams.MATCH_PARENT;
				layoutParams.addRule(RelativeLayout.BELOW, textSpacer.getId());
				gridScroll.setLayoutParams(layoutParams);
				Logger.log("FolderOpenAnim", "srcRect after:" + srcRect);
				setGridCachePadding(srcRect);
				animateFolderOpenClose(srcRect, true, null);
				container.setVisibility(VISIBLE);
				setVisibility(VISIBLE);
			}
		});
	}

	private Bitmap captureGridBitmap(boolean finalBitmap) {
		return captureGrid(finalBitmap, false);
	}

	/**
	 * Draws the grid into a new cache bitmap.
	 * @param finalBitmap show the new bitmap and recycle the old one, otherwise return the old one
	 */
	private Bitmap captureGrid(boolean finalBitmap, boolean fullSized) {

		// A full-sized capture is the grid's column and row counts times the cell size; otherwise
		// it is the size of the content layout. With finalBitmap true, the new bitmap is shown,
		// the old one is recycled and null is returned. With false, the image view keeps the old
		// bitmap and the old bitmap is returned, so the caller has to recycle it.
		Bitmap oldCacheBitmap=null;
		Point whCount = getWHCount();
		oldCacheBitmap=cacheBitmap;
		if(whCount.x>0 && whCount.y>0){
			if(fullSized){
				cacheBitmap=Bitmap.createBitmap((int)(whCount.x*LauncherDefaults.folderInsideIconWidth), (int)(whCount.y*LauncherDefaults.folderInsideIconHeight), Bitmap.Config.ARGB_8888);
			}else{
				cacheBitmap=Bitmap.createBitmap(contentLayout.getWidth(), contentLayout.getHeight(), Bitmap.Config.ARGB_8888);
			}
			final Canvas cacheCanvas=new Canvas(cacheBitmap);
			gridView.draw(cacheCanvas);
			if(finalBitmap){
				cacheImageView.setImageBitmap(cacheBitmap);
				if(oldCacheBitmap!=null && !oldCacheBitmap.isRecycled()){
					oldCacheBitmap.recycle();
				}
			}
			if(!finalBitmap){
				return oldCacheBitmap;
			}
		}
		return null;
	}

	private void setGridCachePadding(RectF srcRect) {
		// The snapshot's top padding is a fraction of the source rect height, chosen by the grid's
		// row and column counts, and the label margin is taken off first when there is one.
		// Example: one row of 2 items, a 200 px rect and no margin give 0.2*200 = 40 px. A single
		// row with any other column count leaves the padding unchanged.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cacheImageView.getLayoutParams();
		Point whCount = getWHCount();
		if(whCount.y<3){
			if(whCount.y==1){
				if(whCount.x == 3){
					int ratioPadding;
					if(folder.getMargin()>0){
						ratioPadding=(int) (0.32*(srcRect.height()-folder.getMargin()));
					}else{
						ratioPadding = (int) (0.27*(srcRect.height()));
					}
					gridScroll.setPadding(0, ratioPadding, 0,0);
				}else if(whCount.x == 2){
					int ratioPadding;
					if(folder.getMargin()>0){
						ratioPadding=(int) (0.25*(srcRect.height()-folder.getMargin()));
					}else{
						ratioPadding = (int) (0.2*(srcRect.height()));
					}
					gridScroll.setPadding(0, ratioPadding, 0, 0);
				}else if(whCount.x == 1){
					int ratioPadding;
					if(folder.getMargin()>0){
						ratioPadding=(int) (0.04*(srcRect.height()-folder.getMargin()));
					}else{
						ratioPadding = (int) (0.03*(srcRect.height()));
					}
					gridScroll.setPadding(0, ratioPadding, 0, 0);
				}
			}else if(whCount.y==2){
				int ratioPadding;
				if(folder.getMargin()>0){
					ratioPadding=(int) (0.17*(srcRect.height()-folder.getMargin()));
				}else{
					ratioPadding = (int) (0.14*(srcRect.height()));
				}
				gridScroll.setPadding(0, ratioPadding, 0, 0);
			}else{
				gridScroll.setPadding(0, 0, 0, 0);
			}
		}else{
			int ratioPadding;
			if(folder.getMargin()>0){
				ratioPadding=(int) (0.02*(srcRect.height()-folder.getMargin()));
			}else{
				ratioPadding = (int) (0.02*(srcRect.height()-folder.getMargin()));
			}
			gridScroll.setPadding(0, ratioPadding, 0, 0);
		}
		cacheImageView.setLayoutParams(layoutParams);
	}

	/**
	 * Item labels are shown only in the expanded grid and hidden in the icon-sized preview; the
	 * adapter redraws after each change.
	 */
	private void setPreviewExpanded(boolean expand) {
		((FolderContentAdapter)gridView.getAdapter()).setLabelVisible(expand);
		((FolderContentAdapter)gridView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * When the pref_anim_folder_open preference is off, opening jumps straight to the final
	 * layout, and closing only runs onEnd. Otherwise the panel morphs between originalRect and its
	 * target over 150 ms on open or 120 ms on close, while the title spacer grows, the snapshot's
	 * padding shrinks and the blur fades in over the open-state colour. Nothing happens while a
	 * resize animation runs.
	 */
	private void animateFolderOpenClose(final RectF srcRect, final boolean open, final Runnable onEnd) {
		if(!PrefStore.getInstance(mainActivity).getBoolean("pref_anim_folder_open", true)){
			if(open){
				RectF destRect=getDesiredSizeRect();
				setSize(destRect);
				setX(destRect.left);
				setY(destRect.top);
				LayoutParams textParams=(LayoutParams)textSpacer.getLayoutParams();
				textParams.height=(int) titleHeight;
				textParams.bottomMargin=0;		
				textSpacer.setLayoutParams(textParams);
				blurView.setAlpha(1);
				blurView.setVisibility(VISIBLE);
				editCacheImage.setVisibility(GONE);
				nameEdit.setVisibility(VISIBLE);
				blurReplacer.setVisibility(INVISIBLE);
				gridView.setVisibility(VISIBLE);
				gridScroll.setVisibility(GONE);
				gridScroll.setPadding(0, 0, 0, 0);
				setPreviewExpanded(true);
				((FolderContentAdapter)gridView.getAdapter()).setTextAlpha(1f);
				((FolderContentAdapter)gridView.getAdapter()).notifyDataSetChanged();				
			}
			if(onEnd!=null){
				onEnd.run();
			}
		}else{
			RectF desiredRect;
			if(open){
				desiredRect=getDesiredSizeRect();
			}else{
				desiredRect=getCurrentSizeRect();
			}
			RectF sourceRect;
			// A null srcRect reuses the rect of the last open; any other rect is remembered for
			// the close.
			if(srcRect==null && originalRect!=null){
				sourceRect=originalRect;
			}else{
				sourceRect=srcRect;
				originalRect=sourceRect;
			}
			if(sourceRect!=null && desiredRect!=null && resizeAnimator==null){

				if(sourceRect.equals(desiredRect)){
					setSize(desiredRect);
				}else{
					Logger.log("FolderOpenAnim", "destRect:" + desiredRect);
					float startProgress;
					if(open){
						startProgress=0f;
					}else{
						startProgress=1f;
					}
					// A header animation that is still running is cancelled and the new one starts
					// from its value, so a close during an open reverses smoothly.
					if(headerAnimator!=null){
						startProgress=(float) headerAnimator.getAnimatedValue();
						headerAnimator.cancel();
						headerAnimator=null;
					}
					if(open){
						headerAnimator=ValueAnimator.ofFloat(startProgress, 1f);
					}else{
						headerAnimator=ValueAnimator.ofFloat(startProgress, 0f);
					}
					nameEdit.setVisibility(GONE);
					headerAnimator.setInterpolator(new DecelerateInterpolator());
					int visibleItems=Math.min(3, gridView.getAdapter().getCount());
					applyNameHint(nameEdit);
					final RectF destRectFinal=desiredRect;
					headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						float progress=0f;
						RectF r=new RectF();
						LayoutParams textParams=(LayoutParams)textSpacer.getLayoutParams();
						Animator captured=headerAnimator;
						int paddingTop=gridScroll.getPaddingTop();
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(headerAnimator==captured){
								progress=(float) animator.getAnimatedValue();
								textParams.height=(int) (progress*titleHeight);
								textSpacer.setLayoutParams(textParams);
								gridScroll.setPadding(0, (int)(paddingTop*(1f-progress)), 0, 0);
								r.left=originalRect.left+(destRectFinal.left-originalRect.left)*progress;
								r.top=originalRect.top+(destRectFinal.top-originalRect.top)*progress;
								r.right=originalRect.right+(destRectFinal.right-originalRect.right)*progress;
								r.bottom=originalRect.bottom+(destRectFinal.bottom-originalRect.bottom)*progress;
								folderBgImage.setAlpha(progress);		
								blurReplacer.setAlpha(1f-progress);
								blurView.setAlpha(progress);
								setSize(r);
								setX((int)r.left);
								setY((int)r.top);
								// A close ends by recycling the snapshot. An open ends by swapping
								// in the live grid on the next pass with label alpha 0, and the
								// pass after that fades the title and labels in.
								if(progress==1f && open || progress==0f && !open){
									if(!open){
										blurReplacer.setVisibility(VISIBLE);
										blurView.setVisibility(INVISIBLE);
										cacheImageView.setImageBitmap(null);
										if(cacheBitmap!=null && !cacheBitmap.isRecycled()){
											cacheBitmap.recycle();
										}
										cacheBitmap=null;
									}else{
										gridScroll.post(new Runnable() {
											
											@Override
											public void run() {
												blurReplacer.setVisibility(INVISIBLE);
												blurView.setVisibility(VISIBLE);
												gridView.setVisibility(VISIBLE);		
												gridScroll.setVisibility(GONE);
												gridScroll.setPadding(0, 0, 0,0);
												setPreviewExpanded(true);
												((FolderContentAdapter)gridView.getAdapter()).setTextAlpha(0f);
												((FolderContentAdapter)gridView.getAdapter()).notifyDataSetChanged();
												blurView.post(new Runnable() {
													
													@Override
													public void run() {
														animateTitleFade(true, null);
													}
												});
											}
										});
									}
									if(onEnd!=null){
										onEnd.run();
									}
									headerAnimator=null;
								}
							}
						}
					});
					if(open){
						headerAnimator.setDuration(150);
					}else{
						headerAnimator.setDuration(120);
					}
					headerAnimator.start();
				}
			}
		}
	}

	private void animateTitleFade(final boolean visible, final Runnable onEnd){

		// The fade starts from the adapter's current label alpha, so it continues from wherever an
		// earlier fade stopped. It lasts 100 ms in and 60 ms out.
		if(titleAnimator!=null){
			titleAnimator.cancel();
		}
		if(visible){
			titleAnimator=ValueAnimator.ofFloat(((FolderContentAdapter)gridView.getAdapter()).getTextAlpha(), 1f);
		}else{
			titleAnimator=ValueAnimator.ofFloat(((FolderContentAdapter)gridView.getAdapter()).getTextAlpha(), 0f);
		}
		titleAnimator.setInterpolator(new DecelerateInterpolator());
		int visibleItems=Math.min(3, gridView.getAdapter().getCount());
		nameEdit.setVisibility(VISIBLE);
		nameEdit.setAlpha((Float)titleAnimator.getAnimatedValue());
		// When the hint is showing, the name fades only up to half alpha, matching applyNameHint.
		final boolean illustratorMode = applyNameHint(nameEdit);
		final Animator captured=titleAnimator;
		titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				if(titleAnimator==captured){
					float progress=(Float) animator.getAnimatedValue();
					((FolderContentAdapter)gridView.getAdapter()).setTextAlpha(progress);
					((FolderContentAdapter)gridView.getAdapter()).notifyDataSetChanged();
					nameEdit.setAlpha(illustratorMode?progress*0.5f:progress);
					if(visible && progress==1f|| !visible&& progress==0f){
						if(onEnd!=null){
							onEnd.run();
						}
						titleAnimator=null;
					}
				}
			}
		});
		if(visible){
			titleAnimator.setDuration(100);
		}else{
			titleAnimator.setDuration(60);
		}
		titleAnimator.start();
	}

	/**
	 * @return columns and rows needed to show the folder items
	 */
	private Point getWHCount() {
		// The column count is how many cells fit the maximum width. With fewer items than that,
		// there is one row holding every item. Otherwise rows are the item count divided by
		// columns, rounded up and capped at the maximum. Example: 4 columns and 6 items give 6/4+1
		// = 2 rows; 3 items give a single row of 3. An empty folder gives 1x1.
		Point whCount;
		ArrayList<ScaledItem> items=folder.getItems();
		if(items.size()==0){
			whCount=new Point(1,1);
		}else{
			int width = (int)(LauncherDefaults.folderContentMaxWidth/LauncherDefaults.folderInsideIconWidth);
			int height =(int)(LauncherDefaults.folderContentMaxHeight/LauncherDefaults.folderInsideIconHeight);
			if(items.size()==0){
				height = 1;
				width = 1;
			}else{
				if(width>items.size()){
					height = 1;
					width = items.size();
				}else{
					if(height>items.size()/width+((items.size()%width)>0?1:0)){
						height = (items.size()/width)+((items.size()%width)>0?1:0);
					}
				}
			}
			whCount=new Point(width, height);
		}
		return whCount;
	}

	/**
	 * The width is columns times cell width plus both shadow margins. The height is rows times
	 * cell height plus the header offset and both margins, less 10 dp for each row after the
	 * first. The panel is first placed against the right side, half the sidebar width in, and
	 * vertically centred. It then moves left to the icon's left edge when the icon is further
	 * left, and lines its top or bottom up with the icon when the icon lies above or below it.
	 */
	private RectF getDesiredSizeRect() {
		if(folder==null){
			return null;
		}
		Point whCount = getWHCount();
		float width = whCount.x * LauncherDefaults.folderInsideIconWidth+shadowMargin*2;
		float height = whCount.y * LauncherDefaults.folderInsideIconHeight+contentTopOffset+shadowMargin*2;
		RectF rect = new RectF(0,0, width, height-(whCount.y-1)*GraphicsUtils.dpToPx(10, getContext()));
		rect.offsetTo((int)(LauncherDefaults.screenWidth-rect.width()-LauncherDefaults.sidebarWidth*0.5), LauncherDefaults.screenHeight/2f-rect.height()/2);
		float left=folder.getLeft()%folder.getItemField().getWidth()+folder.getItemField().getViewX();
		float top=folder.getTop()%folder.getItemField().getHeight()+folder.getItemField().getViewY();
		float bottom=top + folder.getHeight()-folder.getMargin();
		// keep the content next to the folder icon where it fits
		if(left<rect.left){
			rect.offsetTo(left,rect.top);
		}
		if(top<rect.top && bottom<rect.bottom){
			rect.offsetTo(rect.left, top);
		}else if(bottom>rect.bottom && top>rect.top){
			rect.offsetTo(rect.left, (bottom-rect.height()));
		}
		return rect;
	}

	/**
	 * Position comes from this view and size from the container params, which are the same params
	 * because container is this view.
	 */
	private RectF getCurrentSizeRect() {
		LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		RectF rect = new RectF(getX(), getY(), getX() + params.width, getY() + params.height);
		return rect;
	}

	/**
	 * A rect that runs past the right or bottom of the screen moves contentX or contentY back by
	 * the overflow. Example: right 1100 on a 1080 px screen takes 20 off contentX. These shifts
	 * add up and are never undone. The view is then placed at contentX, and at contentY less the
	 * name field's height; animations override that with setX and setY right after.
	 */
	private void setSize(RectF rect) {
		if(rect!=null){
			LayoutParams params = (LayoutParams) container.getLayoutParams();
			if(params==null){
				params=new RelativeLayout.LayoutParams((int)rect.width(), (int)rect.height());
			}else{
				params.width=(int)rect.width();
				params.height=(int)rect.height();
			}
			container.setLayoutParams(params);	
			Logger.log("FolderContentPosition","setSize precheck "+contentX+"x"+contentY);
			if(rect.right>screenWidth){
				contentX -= rect.right-screenWidth;
			}
			if(rect.bottom>screenHeight){
				contentY-=rect.bottom-screenHeight;
			}
			Logger.log("FolderContentPosition","setSize postcheck "+contentX+"x"+contentY);
			setX(contentX);
			setY(contentY-nameEdit.getHeight());
		}
	}

	/**
	 * Animates from the current rect to the desired one over 200 ms, after the given delay. onEnd
	 * runs at once when the rects already match, when there is no folder, or when a resize is
	 * already running. The title spacer is set to its full height first.
	 */
	private void resizeFolder(int delay, final Runnable onEnd) {
		final RectF current = getCurrentSizeRect();
		final RectF dest = getDesiredSizeRect();
		Logger.log("FolderResize", "current:"+current+" dest:"+dest);
		if(dest!=null && resizeAnimator==null){
			if(current.equals(dest)){
				if(onEnd!=null){
					onEnd.run();
				}
			}else{
				textSpacer.setVisibility(VISIBLE);
				RelativeLayout.LayoutParams textParams = (LayoutParams) textSpacer.getLayoutParams();
				textParams.height = (int) titleHeight;
				textSpacer.setLayoutParams(textParams);
				resizeAnimator=ValueAnimator.ofFloat(0f, 1f);
				resizeAnimator.setInterpolator(new DecelerateInterpolator());
				resizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					float progress=0f;
					RectF r=new RectF();
					ValueAnimator captured=resizeAnimator;
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						if(captured==resizeAnimator){
							progress=(float) animator.getAnimatedValue();
							r.left=current.left+(dest.left-current.left)*progress;
							r.top=current.top+(dest.top-current.top)*progress;
							r.right=current.right+(dest.right-current.right)*progress;
							r.bottom=current.bottom+(dest.bottom-current.bottom)*progress;
							setSize(r);
							setX((int)r.left);
							setY((int)r.top);
							if(progress==1f){
								if(onEnd!=null){
									onEnd.run();
								}
								resizeAnimator=null;
							}
						}				
					}
				});
				resizeAnimator.setDuration(200);
				resizeAnimator.setStartDelay(delay);
				resizeAnimator.start();
			}
		}else{
			if(onEnd!=null){
				onEnd.run();
			}
		}
	}

	/**
	 * The panel's screen bounds without the shadow margins, with each edge truncated to an int.
	 */
	public Rect getRect() {
		RectF rect=getCurrentSizeRect();
		rect.inset(shadowMargin, shadowMargin);
		Rect bounds=new Rect((int)rect.left,(int)rect.top,(int)rect.right,(int)rect.bottom);
		Logger.log("FolderContents", "Returning folder rect "+bounds);
		return bounds;
	}

	/**
	 * Reports only a hide in progress or pending, not the open or creation animations.
	 */
	public boolean isTransitioning(){
		return hiding || hidePending;
	}

	/**
	 * Editing ends and the keyboard closes first. A drag that is still active is dropped, and
	 * hideFolder is called again once that finishes. Otherwise, if the header animation is still
	 * running, it is cancelled and reversed from its value; if not, the title fades out and the
	 * snapshot is swapped in before the panel morphs back to the icon. The folder icon is shown
	 * again at the end.
	 */
	public void hideFolder(final Runnable onHidden){
		Logger.log("FolderContentShow", "Hide");
		if(!hiding && !hidePending){
			if(nameEdit.isEnabled()){
				nameEdit.setFocusable(false);
				nameEdit.setFocusableInTouchMode(false);
				nameEdit.clearFocus();
				applyNameHint(nameEdit);
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
			}
			folderShown=false;
			if(dragItem!=null){
				hidePending=true;
				dropDragItemThen(true, new Runnable() {

					@Override
					public void run() {
						hidePending=false;
						hideFolder(onHidden);
					}
				});
			}else{
				Logger.log("FolderContentHide", "Perform");
				hiding=true;
				if(resizeAnimator!=null){
					resizeAnimator.cancel();
					resizeAnimator=null;
				}
				final Runnable onHide=new Runnable() {

					@Override
					public void run() {
						setVisibility(GONE);
						folder.setIconVisible(true);
						folder.refreshIcon();
						folder.getItemField().invalidate();
						hiding=false;
						if(onHidden!=null){
							onHidden.run();
						}
					}
				};
				if(PrefStore.getInstance(mainActivity).getBoolean("pref_anim_folder_open", true)){
					if(headerAnimator!=null){
						Logger.log("FolderContentHide", "Interrupt");
						headerAnimator.cancel();					
						// Cancelling leaves headerAnimator set, so animateFolderOpenClose reads
						// its last value and closes from there.
						animateFolderOpenClose((RectF)null,false,onHide);
					}else{
						Logger.log("FolderContentHide", "Normal peform");
						animateTitleFade(false, new Runnable() {

							@Override
							public void run() {
								setGridCachePadding(originalRect);
								gridView.setVisibility(GONE);		
								gridScroll.setVisibility(VISIBLE);
								blurReplacer.setVisibility(VISIBLE);
								blurReplacer.setAlpha(0f);
								blurView.setVisibility(VISIBLE);
								blurView.setAlpha(1f);		
								animateFolderOpenClose(null,false,onHide);
							}
						});
					}
				}else{
					onHide.run();
				}
			}
		}
	}

	public boolean isFolderShown(){
		return folderShown;
	}

	public void invalidateGrid(){
		gridView.invalidate();
	}

	/**
	 * x and y are grid-local. Unless the cell under the finger already holds the placeholder or
	 * the dragged item, the placeholder moves there. Within scrollZoneNarrow of the top or bottom
	 * edge the grid auto-scrolls 10 px per tick, and in the rest of scrollZoneWide it scrolls 30
	 * px; anywhere else auto-scroll stops.
	 */
	public void onDragMove(int x, int y) {
		FolderContentAdapter adapter=(FolderContentAdapter)gridView.getAdapter();
		boolean needRefresh=false;
		int i=gridView.pointToPosition(x, y);
		if(!dragMoved && !touchIdle && (lastX!=x || lastY!=y)){
			dragMoved=true;
		}
		touchIdle=false;
		lastX=x;
		lastY=y;
		touchPosition=i;
		if(touchPosition>=0 && 
				(adapter.getCount()<=touchPosition || (adapter.getItemAt(touchPosition)!=placeholderItem && adapter.getItemAt(touchPosition)!=dragItem))
				){
			while(adapter.indexOfItem(placeholderItem)>=0){
				adapter.removeItem(placeholderItem);
			}
			adapter.insertItem(touchPosition,placeholderItem);
			needRefresh=true;
		}
		// scroll faster the closer the finger is to the grid edge
		if(y<scrollZoneNarrow){
			scrollSpeed=10;
			scrollDownward=false;
			startAutoScroll();
		}else if(y<scrollZoneWide){
			scrollSpeed=30;
			scrollDownward=false;
			startAutoScroll();
		}else if(y>gridView.getHeight()-scrollZoneNarrow){
			scrollSpeed=10;
			scrollDownward=true;
			startAutoScroll();
		}else if(y>gridView.getHeight()-scrollZoneWide){
			scrollSpeed=30;
			scrollDownward=true;
			startAutoScroll();
		}else{
			stopAutoScroll();
		}
		if(needRefresh){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only one task runs at a time. Each tick reads scrollSpeed and scrollDownward again, so
	 * onDragMove can change them while it runs. It uses scrollListBy on API 19 and higher, and
	 * smoothScrollByOffset below that.
	 */
	private void startAutoScroll() {
		if(scrollHandler==null && autoScrollTask==null){
			scrollHandler = new Handler(Looper.getMainLooper());
			autoScrollTask=new Runnable() {

				@Override
				public void run() {
					if(scrollHandler!=null && autoScrollTask==this){
						int pixels=scrollSpeed*(scrollDownward?1:-1);
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
							gridView.scrollListBy(pixels);
						}else{
							gridView.smoothScrollByOffset(pixels);
						}
						scrollHandler.postDelayed(autoScrollTask, 20);
					}
				}
			};
			scrollHandler.postDelayed(autoScrollTask, 20);
		}
	}

	/**
	 * No callback is removed here: the tick that is already posted finds the fields null and stops
	 * rescheduling itself.
	 */
	private void stopAutoScroll() {
		scrollHandler=null;
		autoScrollTask=null;
		scrollSpeed=1;
	}

	/**
	 * Walks the adapter backwards, so removals do not shift the items still to be checked. Each
	 * app item is kept only if the folder has an app with the same package and an activity name
	 * that is either null in both or equal. Non-app items are never removed. If anything was
	 * removed, the panel redraws and resizes after 500 ms.
	 */
	public void pruneRemovedItems(){
		if(folder==null || folder.getItems()==null || folder.getItems().size()==0){
			return;
		}
		ArrayList<ScaledItem> groupItems=folder.getItems();
		FolderContentAdapter adapter=(FolderContentAdapter)gridView.getAdapter();
		boolean needsRefresh=false;
		for(int i=adapter.getCount()-1;i>=0;i--){
			if(adapter.getItemAt(i) instanceof AppItem){
				AppItem a1=(AppItem) adapter.getItemAt(i);
				boolean found=false;
				for(int f=groupItems.size()-1;f>=0;f--){
					if(groupItems.get(f) instanceof AppItem){
						AppItem a2=(AppItem) groupItems.get(f);
						a2.equals(a1);
						if(a2.getPackageName().equals(a1.getPackageName()) &&
								(a2.getActivityName()==null && a1.getActivityName()==null || a2.getActivityName()!=null && a2.getActivityName().equals(a1.getActivityName()))){
							found=true;
							break;
						}
					}
				}
				if(!found){
					adapter.removeItem(a1);
					needsRefresh=true;
				}
			}
		}
		if(needsRefresh){
			invalidate();
			resizeFolder(500,null);
		}
	}

	public void clearDragItem() {
		dragItem=null;
	}

	public boolean dropDragItem(boolean addAfter){
		return dropDragItemThen(addAfter,null);
	}

	/**
	 * Removes the dragged item from the group in the database, from the folder and from the
	 * adapter, along with every placeholder. The snapshot is then rebuilt after layout. With
	 * addAfter, the panel also resizes after 500 ms and is captured once more before onDone runs.
	 * Returns false and does nothing, not even run onDone, when no drag is active.
	 */
	public boolean dropDragItemThen(final boolean addAfter, final Runnable onDone){
		if(dragItem!=null){			
				DatabaseHelper.getInstance(getContext()).removeItemFromGroup(folder.getTimestamp(), dragItem.getTimestamp(), GraphicsUtils.getItemTypeName(dragItem));
				folder.removeItem(dragItem);
				FolderContentAdapter adapter=(FolderContentAdapter)gridView.getAdapter();
				adapter.removeItem(dragItem);						
				while(adapter.indexOfItem(placeholderItem)>=0){
					adapter.removeItem(placeholderItem);
				}
				dragItem=null;
				adapter.notifyDataSetChanged();						
				invalidate();
				gridView.post(new Runnable() {
					
					@Override
					public void run() {
						remakeListCache(new Runnable() {
							
							@Override
							public void run() {
								if(addAfter){
									resizeFolder(500, new Runnable() {
										
										@Override
										public void run() {
											remakeListCache(onDone);										
										}
									});
								}else{
									if(onDone!=null){
										onDone.run();
									}
								}
							}
						});
					}
				});
				return true;
		}else{
			return false;
		}
	}

	/**
	 * The first capture shows the grid with labels hidden. On the next pass the labels come back
	 * and a second capture is taken while the first stays on screen. On the pass after that, the
	 * snapshot container is hidden, the new capture is set on the image view and the first one is
	 * recycled.
	 */
	private void remakeListCache(final Runnable onDone) {	
		Logger.log("FolderListCache", "Remaking");
		captureGridBitmap(true);
		gridScroll.setVisibility(VISIBLE);
		setPreviewExpanded(false);
		((FolderContentAdapter)gridView.getAdapter()).notifyDataSetChanged();
		gridView.post(new Runnable() {
			
			@Override
			public void run() {
				final Bitmap prevCache=captureGridBitmap(false);
				setPreviewExpanded(true);
				((FolderContentAdapter)gridView.getAdapter()).notifyDataSetChanged();
				gridView.post(new Runnable() {
					
					@Override
					public void run() {
						gridScroll.setVisibility(GONE);
						cacheImageView.setImageBitmap(cacheBitmap);
						if(prevCache!=null && !prevCache.isRecycled()){
							prevCache.recycle();
						}
						if(onDone!=null){
							onDone.run();
						}
					}
				});				
			}
		});
	}

	/**
	 * A drag that never moved is put back at dragX and dragY once the drawers are visible, and
	 * true is returned. If a placeholder is in the grid, the float item flies to its cell, then
	 * the placeholder is swapped for the dragged item and the folder's item moves from
	 * originalIndex to that index. dragItem is kept for the put-back callback and cleared
	 * otherwise.
	 */
	public boolean finishDrag() {	
		boolean returnValue=false;
		if(dragItem!=null && !dragMoved){

			mainActivity.setDrawersVisible(new Runnable() {

				@Override
				public void run() {
					if(dragItem!=null){
						dragItem.setItemField(null);
						mainActivity.placeFloatItem(dragItem, null, dragX, dragY);
					}else{
						mainActivity.cancelItemDrop();
					}

				}
			});
			returnValue=true;
		}
		final FolderContentAdapter adapter=(FolderContentAdapter)gridView.getAdapter();
		final int indexOfItem=adapter.indexOfItem(placeholderItem);
		if(indexOfItem>=0){
			View view = gridView.getChildAt(indexOfItem-gridView.getFirstVisiblePosition());
			// A cell scrolled out of the grid has no view: the item flies to the nearest shown cell.
			if(view==null){
				view=gridView.getChildAt(indexOfItem<gridView.getFirstVisiblePosition()?0:gridView.getChildCount()-1);
			}
			// The target cell's screen rect is its position in the grid, plus the panel position,
			// the grid offset and the content layout offset.
			RectF rectF=getCurrentSizeRect();
			float destLeft = view.getX()+rectF.left+gridView.getX();
			float destTop = view.getY()+rectF.top+gridView.getY();
			float destRight = view.getX()+view.getWidth()+rectF.left+gridView.getX();
			float destBottom = view.getY()+view.getHeight()+rectF.top+gridView.getY();
			RectF destRect=new RectF(destLeft, destTop, destRight, destBottom);
			destRect.offset(contentLayout.getX(), contentLayout.getY());
			final boolean keepDragItem=returnValue;
			mainActivity.animateFloatItemTo(new Runnable() {

				@Override
				public void run() {
					adapter.removeItem(placeholderItem);
					adapter.insertItem(indexOfItem, dragItem);
					adapter.notifyDataSetChanged();
					folder.moveItem(originalIndex,indexOfItem);
					gridView.post(new Runnable() {

						@Override
						public void run() {
							remakeListCache(null);
						}
					});
					if(!keepDragItem){
						dragItem=null;
					}
				}
			}, destRect);
		}
		stopAutoScroll();
		return returnValue;
	}

}
