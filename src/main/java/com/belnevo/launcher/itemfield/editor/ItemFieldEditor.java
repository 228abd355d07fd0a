/*
 * Runs the launcher's on-screen layout editor. Taps and touches choose which item field is edited:
 * the work table, either dock, the sidebar or the slide panel. The editor then steps from hidden,
 * to page editing, to the preset editor, to the block grid editor. editorMode is the state every
 * method reads: showEditor sets 1, onEditTargetSelected and showPresetEditorMode set 2, a touched
 * or newly added block sets 3, goBack steps down one level and hideEditor ends at 0. The touch
 * listener hit-tests blocks, then moves or resizes the selected block through the field's grid and
 * collision helpers. While presetEdited is true, switching field or stepping back to page editing
 * first shows a save dialog, and the blocked call is replayed once the dialog resolves.
 */
package com.belnevo.launcher.itemfield.editor;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherApplication;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.VerticalSeekBar;
import com.belnevo.launcher.itemfield.BlockHoldingItemField;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.itemfield.SlideScreen;
import com.belnevo.launcher.itemfield.WorkTable;
import com.belnevo.launcher.itemfield.editor.preset.PresetDialogManager;
import com.belnevo.launcher.prefs.DatabaseHelper;

/**
 * Editor overlay for item field presets and their blocks.
 */
public class ItemFieldEditor extends RelativeLayout {
    /**
     * Source of the five item fields, the edit bar and the layout animations. It is null until
     * setActivity runs, so the runnables posted from initViews depend on setActivity having been
     * called before they execute.
     */
    private MainActivity mainActivity;
    /**
     * Set by setWorkTable; the home indicator click, showEditor and hideEditor dereference it, so
     * it must be set before the editor is shown.
     */
    private WorkTable workTable;
    /**
     * Field currently being edited, or null in page-edit mode; resetEditorViews clears it, so code
     * that may run after it checks for null.
     */
    private BlockHoldingItemField editField;

    /**
     * Page of the edited field whose preset is read and changed. onEditTargetSelected resets it to
     * 0 and only a WorkTable takes its current page, so the docks, sidebar and panel always use
     * page 0.
     */
    int pageIndex = 0;
    /**
     * Editor level: 0 hidden with touches passing through, 1 page editing, 2 preset editor, 3
     * block grid editor. The same value is pushed to the fields through setEditorMode.
     */
    private int editorMode;

    /**
     * Shown only while the slide panel is edited; its progress is the panel's view height in
     * pixels.
     */
    private VerticalSeekBar panelHeightBar;

    /**
     * Hidden in modes 2 and 3 and shown again by resetEditorViews; its image switches between the
     * home on, home off and delete icons.
     */
    ImageView homeIndicator;
    private TextView helpText;

    private PresetEditor presetEditor;
    private GridEditor gridEditor;
    private LinearLayout editButton;
    /**
     * The panel preset and grid buttons are found inside the preset and grid editors' layouts;
     * tapping either one selects the slide panel or leaves it.
     */
    private Button panelPresetButton;
    private Button panelGridButton;
    private Button worktableButton;
    private Button topDockButton;
    private Button bottomDockButton;
    private Button sidebarButton;

    /**
     * True from showEditor until the fade-out in hideEditor reaches zero alpha, not from the
     * moment hideEditor is called.
     */
    private boolean editorShown = false;

    /**
     * Index of the block highlighted in the edited preset, -1 for none; compared with
     * focusedBlockIndex to decide whether the selection really changed.
     */
    private int selectedIndex = -1;
    /**
     * Block moved or resized by the touch listener; null whenever no block is selected, which
     * disables dragging.
     */
    BlockItem selectedBlock;
    /**
     * Block index found by the latest touch-down, or -1 after a button tap; onEditTargetSelected
     * copies it into selectedIndex.
     */
    int focusedBlockIndex;

    /**
     * Sidebar width in pixels read from resources, used only for the horizontal shift in
     * transformPoint, whether or not the sidebar is currently shown.
     */
    private float sidebarWidth = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("sidebar_width"));

    /**
     * Set when the preset or one of its blocks changes and cleared after a save or discard. While
     * true, changing field or stepping back to page editing goes through a save dialog first.
     */
    private boolean presetEdited = false;

    /**
     * Offsets, computed in initViews, that animateLayoutOffset receives for page editing, the
     * preset editor and the grid editor respectively.
     */
    private int presetButtonOffset = 0;
    private int presetEditorOffset = 0;
    private int gridEditorOffset = 0;

    private RelativeLayout presetEditorContainer;

    private int homeOffIconRes = ResourceHelper.getDrawableId("btn_page_home_off");
    private int homeOnIconRes = ResourceHelper.getDrawableId("btn_page_home_on");
    private int deleteIconRes = ResourceHelper.getDrawableId("btn_page_delete");

    /**
     * Background of the panel preset and grid buttons while the slide panel is edited;
     * resetPanelEditor restores editorButtonBackground.
     */
    private Drawable pressedBackground = getResources().getDrawable(ResourceHelper.getDrawableId("btn_bg_p"));
    private Drawable editorButtonBackground = getResources().getDrawable(ResourceHelper.getDrawableId("editor_button_bg"));

    /**
     * Anchor for slide panel drags: reset on touch-down when the panel is edited, and moved to the
     * block's y after each applied change.
     */
    float dragOriginX = 0;
    float dragOriginY = 0;

    /**
     * While true, ACTION_MOVE events do not drag. A touch-down in mode 2 sets it, so the tap that
     * selects a block cannot also move it; the next touch-down in mode 3 clears it.
     */
    private boolean suppressDrag = true;

    /**
     * Set when a gesture starts outside the vertical screen range. Every later event of that
     * gesture is swallowed, and the flag is cleared on ACTION_UP or ACTION_CANCEL.
     */
    private boolean touchConsumed = false;

    /**
     * Values last sent to the edit bar by refreshEditorState; the bar is updated only when one of
     * them differs or an update is forced.
     */
    private boolean lastMaxFreeSpace = false;
    private boolean lastHasBlocks = false;
    private boolean lastHasPresets = false;
    private boolean lastPresetEdited = false;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public ItemFieldEditor(Context context) {
        // Every constructor inflates and wires the layout the same way; mainActivity is still null
        // at this point, so the child views receive it later through setActivity.
        super(context);
        initViews(context);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public ItemFieldEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     */
    public ItemFieldEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     * @param defStyleRes int
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItemFieldEditor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /*
     * Hides the panel height bar and resets the panel editor buttons.
     */
    private void resetPanelEditor() {
        // Undoes what selecting the slide panel shows: the height bar, the pending activity action
        // and the pressed look of both panel buttons.
        panelHeightBar.setVisibility(View.GONE);
        mainActivity.setPendingAction(null);
        panelPresetButton.setBackground(editorButtonBackground);
        panelGridButton.setBackground(editorButtonBackground);
    }

    /*
     * Selects the field to edit from the given view.
     * Returns false when the view is not handled or a save dialog postpones the selection.
     */
    public boolean onEditTargetSelected(final View view, final int x, final int y) {
        // Remembered so a change of field can be detected below, and undone while a save dialog is
        // open.
        BlockHoldingItemField prevField = editField;
        // Buttons map to fields directly, and editButton is a LinearLayout, so it is matched by
        // identity. A Button not listed here leaves editField unchanged; focusedBlockIndex -1
        // means a tap never selects a block.
        if ((view instanceof Button) || view == editButton) {
            focusedBlockIndex = -1;
            if (view == topDockButton) {
                setEditField(mainActivity.getTopBar());
            } else if (view == worktableButton || view == editButton) {
                setEditField(mainActivity.getWorkTable());
            } else if (view == bottomDockButton) {
                setEditField(mainActivity.getBotBar());
            } else if (view == sidebarButton) {
                setEditField(mainActivity.getSideBar());
            } else if (view == panelPresetButton || view == panelGridButton) {
                panelPresetButton.setBackground(pressedBackground);
                panelGridButton.setBackground(pressedBackground);
                if (editField == mainActivity.getSlidePanel()) {
                    if (editorMode == 3) {
                        editorMode--;
                        showPresetEditor();
                    }
                    goBack();
                    return true;
                } else
                    setEditField(mainActivity.getSlidePanel());
            }
        } else if (view instanceof ItemField) {
            // Touch path: the field's name string picks the field, and an unknown name keeps the
            // current field.
            switch (((ItemField) view).getFieldName()) {
                case "top_dock":
                    setEditField(mainActivity.getTopBar());
                    break;
                case "worktable":
                    setEditField(mainActivity.getWorkTable());
                    break;
                case "bottom_dock":
                    setEditField(mainActivity.getBotBar());
                    break;
                case "sidebar":
                    setEditField(mainActivity.getSideBar());
                    break;
                case "panel":
                    setEditField(mainActivity.getSlidePanel());
                    break;
            }
        } else
            return false;

        // Only a real change of field needs the panel cleanup and the unsaved-changes check.
        if (prevField != editField) {
            if (prevField == mainActivity.getSlidePanel())
                resetPanelEditor();
            // With unsaved edits the switch is undone by restoring prevField, and a dialog
            // decides. Each outcome clears presetEdited and replays this call with the same view
            // and point, which then passes this check. Until then false is returned, so the touch
            // listener treats nothing as selected.
            if (presetEdited && editField != null) {
                setEditField((BlockHoldingItemField) prevField);
                final TablePreset preset = editField.getPresetAt(pageIndex);
                // Passed to the edited dialog as its noDelete flag when this preset is the last
                // one of its item group.
                boolean noDelete = DatabaseHelper.getInstance(getContext()).isLastPresetInGroup(preset.getItemGroupId());
                // A negative item id sends the preset to the save-as dialog only. Any other id
                // offers save on confirm, save-as on neutral and discard on cancel.
                if (preset.getItemId() < 0) {
                    PresetDialogManager.getInstance(getContext()).showSaveAsDialog(editField, preset, true, false, new PresetDialogManager.PresetDialogActions() {
                        @Override
                        public void onConfirm(Object parameter) {
                            // Only a String parameter is saved as the preset name; anything else
                            // neither saves nor replays the selection.
                            if (parameter instanceof String) {
                                presetEditor.saveNamedPreset(preset, editField.getFieldName(), (String) parameter);
                                presetEdited = false;
                                if (presetEditor != null)
                                    presetEditor.setPresetEdited(false);
                                onEditTargetSelected(view, x, y);
                            }
                        }

                        @Override
                        public void onNeutral(Object parameter) {

                        }

                        @Override
                        public void onCancel() {
                            // Discarding reloads the preset through loadPreset(-1L) before the
                            // flag is cleared and the selection replayed.
                            if (presetEditor != null)
                                presetEditor.loadPreset(-1L);
                            presetEdited = false;
                            if (presetEditor != null)
                                presetEditor.setPresetEdited(false);
                            onEditTargetSelected(view, x, y);
                        }
                    });
                    return false;
                } else
                    PresetDialogManager.getInstance(getContext()).showEditedDialog(new PresetDialogManager.PresetDialogActions() {
                        @Override
                        public void onConfirm(Object parameter) {
                            presetEditor.savePreset(preset);
                            presetEdited = false;
                            if (presetEditor != null)
                                presetEditor.setPresetEdited(false);
                            onEditTargetSelected(view, x, y);
                        }

                        @Override
                        public void onNeutral(Object parameter) {
                            PresetDialogManager.getInstance(getContext()).showSaveAsDialog(editField, preset, true, false, new PresetDialogManager.PresetDialogActions() {
                                @Override
                                public void onConfirm(Object parameter) {
                                    if (parameter instanceof String) {
                                        presetEditor.saveNamedPreset(preset, editField.getFieldName(), (String) parameter);
                                        presetEdited = false;
                                        if (presetEditor != null)
                                            presetEditor.setPresetEdited(false);
                                        onEditTargetSelected(view, x, y);
                                    }
                                }

                                @Override
                                public void onNeutral(Object parameter) {

                                }

                                @Override
                                public void onCancel() {
                                    if (presetEditor != null)
                                        presetEditor.loadPreset(-1L);
                                    presetEdited = false;
                                    if (presetEditor != null)
                                        presetEditor.setPresetEdited(false);
                                    onEditTargetSelected(view, x, y);
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            if (presetEditor != null)
                                presetEditor.loadPreset(-1L);
                            presetEdited = false;
                            if (presetEditor != null)
                                presetEditor.setPresetEdited(false);
                            onEditTargetSelected(view, x, y);
                        }
                    }, noDelete);
                return false;
            }
        }

        // Example: a WorkTable showing page 2 edits preset 2, while the docks, sidebar and panel
        // always edit preset 0.
        pageIndex = 0;
        if (editField instanceof WorkTable)
            pageIndex = ((WorkTable) editField).getCurrentPage();
        // Only reset the selection when the field or the selected block changes
        if (prevField != editField || selectedIndex != focusedBlockIndex) {
            // Only when the field or block really changes is the old context menu closed and the
            // new index written to the preset. A button tap writes -1, which clears the preset's
            // selection.
            if (selectedIndex >= 0) {
                mainActivity.contextMenuOpen();
            }

            if (editField != null && editField.getPresetAt(pageIndex) != null)
                editField.getPresetAt(pageIndex).setSelectedIndex(focusedBlockIndex);
        }
        selectedIndex = focusedBlockIndex;

        helpText.setVisibility(VISIBLE);
        helpText.setText(getContext().getString(ResourceHelper.getStringId("human_preset_editor")));

        // ensurePreset runs before setEditField is repeated, so the preset editor gets a preset
        // for the page just computed; the earlier setEditField calls still used the old pageIndex.
        editField.ensurePreset(pageIndex);
        setEditField(editField);
        // Negative coordinates mean a button tap; a touch point is made relative to the field's
        // view before the block lookup.
        if (x >= 0 && y >= 0) {
            editField.getBlockAtPoint(x - editField.getViewX(), y - editField.getViewY());
        }

        // Every selection that gets this far lands in the preset editor; a touched block then
        // raises the mode to 3 in the touch listener.
        editorMode = 2;
        editField.setEditorMode(editorMode);
        showPresetEditorMode();
        // The panel buttons also animate the layout, and the mode is applied again once that
        // animation finishes.
        if (view == panelGridButton || view == panelPresetButton)
            mainActivity.animateLayout(false, new Runnable() {
                @Override
                public void run() {
                    editField.setEditorMode(editorMode);
                }
            });
        return true;
    }

    /**
     * Both public variants swap the home indicator icon with the shrink-and-grow animation below.
     */
    public void animateToDeleteIcon() {
        animateHomeIcon(deleteIconRes);
    }

    public void animateToHomeIcon() {
        animateHomeIcon(homeOffIconRes);
    }

    /*
     * Animate home indicator icon to the new mode.
     * @param iconRes int
     */
    private void animateHomeIcon(final int iconRes) {
        // The animation has two 50 ms halves. The indicator flattens horizontally to scale 0, the
        // icon is swapped at exactly 0, and a second animator grows it back to 1. The swap relies
        // on the last update reporting 0.
        ValueAnimator resizeAnimator = ValueAnimator.ofFloat(1, 0);
        resizeAnimator.setInterpolator(new DecelerateInterpolator());
        resizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                homeIndicator.setScaleX((Float) animator.getAnimatedValue());
                if ((Float) animator.getAnimatedValue() == 0) {
                    homeIndicator.setImageResource(iconRes);
                    ValueAnimator resizeBackAnimator = ValueAnimator.ofFloat(0, 1);
                    resizeBackAnimator.setInterpolator(new DecelerateInterpolator());
                    resizeBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animator) {
                            homeIndicator.setScaleX((Float) animator.getAnimatedValue());
                        }
                    });
                    resizeBackAnimator.setDuration(50);
                    resizeBackAnimator.start();
                }
            }
        });
        resizeAnimator.setDuration(50);
        resizeAnimator.start();
    }

    /**
     * Returns the edit button.
     *
     * @return View
     */
    public View getEditorButton() {
        return editButton;
    }

    /*
     * Inflates the editor layout and initializes its views.
     * @param context Context
     */
    private void initViews(final Context context) {
        // The layout must be inflated first, because every findViewById below looks up a child of
        // this view.
        LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("table_editor_layout"), this);
        setupTouchListener();
        panelHeightBar = (VerticalSeekBar) findViewById(ResourceHelper.getViewId("vbPanelHeight"));
        panelHeightBar.setVisibility(View.GONE);

        // Only user drags on the slide panel change anything.
        panelHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser && editField == mainActivity.getSlidePanel()) {
                    ((SlideScreen) editField).incPanelHeight(progress - editField.getOriginH(), true);
                    ((SlideScreen) editField).onGridChanged((int) editField.getOriginW(), editField.getViewHeight());
                    seekBar.setProgress(editField.getViewHeight());
                    invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        homeIndicator = (ImageView) findViewById(ResourceHelper.getViewId("ivHomeIndicator"));
        homeIndicator.setImageResource(homeOffIconRes);
        homeIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View ivHomeIndicator) {
                // Tapping the indicator stops a running page animation of the work table.
                workTable.cancelPageAnimation();
            }
        });

        helpText = (TextView) findViewById(ResourceHelper.getViewId("tvEditorLeft"));
        // Posted so it runs after layout, once mainActivity is set; the margin centres the text in
        // half the free strip beside the scaled table. Example: width 1080, scale 0.8, no sidebar,
        // 10 dp = 20 px, text width 42: (216 - 20) / 2 - 42 = 56, so the margin is 28.
        helpText.post(new Runnable() {
            @Override
            public void run() {
                float leftAreaEdge = mainActivity.isSideBarShown() ? LauncherDefaults.sidebarWidth : 0;
                float textWidth = getContext().getResources().getDimension(ResourceHelper.getDimenId("editor_left_text_size")) + GraphicsUtils.dpToPx(6, getContext());
                float editorLeftSpace = (LauncherDefaults.screenWidth * (1 - LauncherDefaults.scaleFactor) - leftAreaEdge - GraphicsUtils.dpToPx(10, getContext())) / 2 - textWidth;
                float textMarginLeft = editorLeftSpace / 2;
                LayoutParams fieldParams = (LayoutParams) helpText.getLayoutParams();
                fieldParams.leftMargin = (int) textMarginLeft;
                helpText.setLayoutParams(fieldParams);
            }
        });

        // Container height is the strip below the scaled table, less the nav bar and the selected
        // indicator dot. Example: height 1920, scale 0.8, nav bar 96: 192 - 96 = 96 px; with 35 dp
        // = 70 px, presetButtonOffset is 26.
        presetEditorContainer = (RelativeLayout) findViewById(ResourceHelper.getViewId("rlEditPreset"));
        float buttonTopSpace = LauncherDefaults.screenHeight * (1 - LauncherDefaults.scaleFactor) / 2 - LauncherDefaults.navBarHeight;
        presetButtonOffset = (int) (buttonTopSpace - GraphicsUtils.dpToPx(35, getContext()));
        buttonTopSpace -= getContext().getResources().getDimension(ResourceHelper.getDimenId("indicator_dot_selected_size"));

        LayoutParams editorParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        editorParams.height = (int) buttonTopSpace;
        editorParams.bottomMargin = LauncherDefaults.navBarHeight;
        presetEditorContainer.setLayoutParams(editorParams);

        editButton = (LinearLayout) findViewById(ResourceHelper.getViewId("btEdit"));
        panelPresetButton = (Button) findViewById(ResourceHelper.getViewId("btEditPanelPreset"));
        panelGridButton = (Button) findViewById(ResourceHelper.getViewId("btEditPanelGrid"));
        // One listener serves all three buttons; -1, -1 marks a tap with no touch point.
        OnClickListener presetButtonListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                onEditTargetSelected(v, -1, -1);
            }
        };
        editButton.setOnClickListener(presetButtonListener);
        panelPresetButton.setOnClickListener(presetButtonListener);
        panelGridButton.setOnClickListener(presetButtonListener);

        presetEditor = (PresetEditor) findViewById(ResourceHelper.getViewId("pePresetEditor"));
        // mainActivity is still null during construction; setActivity passes the activity again
        // later.
        presetEditor.setActivity(mainActivity);
        presetEditor.setFieldEditor(this);
        // Sizes the preset editor once laid out. Its height is the free space beside the scaled
        // table, less the status and nav bars, plus 10 dp and one panel button height. The preset
        // button takes half the free width, and presetEditorOffset is that free space less 35 dp.
        presetEditor.post(new Runnable() {
            @Override
            public void run() {
                float freeSpace = LauncherDefaults.screenHeight * (1 - LauncherDefaults.scaleFactor) - LauncherDefaults.statusBarHeight - LauncherDefaults.navBarHeight;
                presetEditorOffset = (int) (freeSpace - GraphicsUtils.dpToPx(35, getContext()));
                float params[] = new float[4];
                params[0] = freeSpace + GraphicsUtils.dpToPx(10, getContext());
                float leftAreaEdge = mainActivity.isSideBarShown() ? LauncherDefaults.sidebarWidth : 0;
                params[1] = (LauncherDefaults.screenWidth * (1 - LauncherDefaults.scaleFactor) - leftAreaEdge - GraphicsUtils.dpToPx(10, getContext())) / 2;
                Logger.log("EditorSpace", "Preset botSpace=" + params[0] + " leftSpace=" + params[1] + " Scale=" + LauncherDefaults.scaleFactor + " NavBar=" + LauncherDefaults.navBarHeight);
                LayoutParams editorParams = (LayoutParams) presetEditor.getLayoutParams();
                editorParams.height = (int) (params[0] + getContext().getResources().getDimension(ResourceHelper.getDimenId("editor_panel_button_height")));
                editorParams.bottomMargin = LauncherDefaults.navBarHeight;
                presetEditor.setLayoutParams(editorParams);

                Button button = (Button) presetEditor.findViewById(ResourceHelper.getViewId("btEditPanelPreset"));
                LayoutParams params4 = (LayoutParams) button.getLayoutParams();
                params4.width = (int) params[1];
                button.setLayoutParams(params4);
            }
        });

        // The preset editor reports changes to its edited state; refreshEditorState(false) then
        // updates the edit bar only if a cached flag changed.
        presetEditor.setOnPresetEdited(new PresetEditor.PresetEditedListener() {
            @Override
            public void onEditedChanged(boolean edited) {
                presetEdited = edited;
                refreshEditorState(false);
            }
        });

        // The new snap grid is applied to the field, and the field's layout is rebuilt on that
        // grid.
        presetEditor.setFreeGridChanged(new PresetEditor.FreeGridListener() {
            @Override
            public void onFreeGridChanged(int grid) {
                editField.setSnapGridDp(grid);

                editField.refreshGridLayout();
            }
        });

        // Add block
        presetEditor.setBlockAddRequested(new PresetEditor.BlockAddListener() {
            // The previous context menu is closed first. newBlock returns the new index, or a
            // negative value when no block was added, in which case nothing else changes.
            @Override
            public void onAddBlock() {
                if (selectedIndex >= 0)
                    mainActivity.contextMenuOpen();
                selectedIndex = editField.newBlock(pageIndex);
                if (selectedIndex >= 0) {
                    // Show block editor
                    editorMode = 3;
                    editField.setEditorMode(editorMode);
                    selectedBlock = editField.getBlockAt(pageIndex, selectedIndex);
                    editField.getPresetAt(pageIndex).setSelectedIndex(selectedIndex);
                    showGridEditor(selectedBlock);
                    presetEdited = true;
                }
            }
        });

        presetEditor.setIconModChanged(new PresetEditor.IconModListener() {
            @Override
            public void onIconModChanged(int iconMod) {
                editField.setPresetValue(pageIndex, iconMod);
            }
        });

        gridEditor = (GridEditor) findViewById(ResourceHelper.getViewId("geGridEditor"));
        // Same sizing as the preset editor, applied to the grid editor and gridEditorOffset.
        gridEditor.post(new Runnable() {
            @Override
            public void run() {
                float freeSpace = LauncherDefaults.screenHeight * (1 - LauncherDefaults.scaleFactor) - LauncherDefaults.statusBarHeight - LauncherDefaults.navBarHeight;
                gridEditorOffset = (int) (freeSpace - GraphicsUtils.dpToPx(35, getContext()));
                float params[] = new float[4];
                params[0] = freeSpace + GraphicsUtils.dpToPx(10, getContext());
                float leftAreaEdge = mainActivity.isSideBarShown() ? LauncherDefaults.sidebarWidth : 0;
                params[1] = (LauncherDefaults.screenWidth * (1 - LauncherDefaults.scaleFactor) - leftAreaEdge - GraphicsUtils.dpToPx(10, getContext())) / 2;
                Logger.log("EditorSpace", "Grid botSpace=" + params[0] + " leftSpace=" + params[1] + " Scale=" + LauncherDefaults.scaleFactor + " NavBar=" + LauncherDefaults.navBarHeight);
                LayoutParams editorParams = (LayoutParams) gridEditor.getLayoutParams();
                editorParams.height = (int) (params[0] + getContext().getResources().getDimension(ResourceHelper.getDimenId("editor_panel_button_height")));
                editorParams.bottomMargin = LauncherDefaults.navBarHeight;
                gridEditor.setLayoutParams(editorParams);

                Button button = (Button) gridEditor.findViewById(ResourceHelper.getViewId("btEditPanelGrid"));
                LayoutParams params4 = (LayoutParams) button.getLayoutParams();
                params4.width = (int) params[1];
                button.setLayoutParams(params4);
            }
        });

        // Refills the selected block with the new column count, keeping its rows and size; an
        // unchanged count does nothing.
        gridEditor.setHorizontalGridChanged(new GridEditor.VerticalGridListener() {
            @Override
            public void onVerticalGridChanged(int grid) {
                BlockItem block = editField.getBlockAt(pageIndex, selectedIndex);

                if (block.getBlockColumns() != grid) {
                    block.block.fillGrid(grid, block.getBlockRows(), block.width, block.height);

                    editField.invalidate();
                }
            }
        });

        gridEditor.setVerticalGridChanged(new GridEditor.VerticalGridListener() {
            @Override
            public void onVerticalGridChanged(int grid) {
                // Row counterpart: the columns are kept and only the row count is replaced.
                BlockItem block = editField.getBlockAt(pageIndex, selectedIndex);

                if (block.getBlockRows() != grid) {
                    block.block.fillGrid(block.getBlockColumns(), grid, block.width, block.height);
                    editField.invalidate();
                }
            }
        });

        gridEditor.setDeleteButtonListener(new GridEditor.DeleteListener() {
            @Override
            public void onDelete() {
                // The field receives the page and the selected index; goBack then leaves mode 3
                // and shows the preset editor.
                editField.setPresetValueAt(pageIndex, selectedIndex);
                goBack();
            }
        });

        gridEditor.setIconModChanged(new GridEditor.IconModListener() {
            @Override
            public void onIconModChanged(int iconMod) {
                // Sets a value on one block, by page and selected index, unlike the preset-wide
                // value set from the preset editor's listener.
                editField.setBlockValue(pageIndex, selectedIndex, iconMod);
            }
        });

    }

    /**
     * Must run before the posted sizing runnables execute and before any touch in modes 2 or 3,
     * since both dereference mainActivity.
     */
    public void setActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        if (presetEditor != null)
            presetEditor.setActivity(mainActivity);
    }

    private void setupTouchListener() {
        this.setOnTouchListener(new OnTouchListener() {

            // Block bounds captured at touch-down. Each move computes the new rectangle from these
            // plus the total finger travel, not from the previous move, so rounding does not
            // accumulate.
            private float blockX, blockY, blockW, blockH;

            // Touched edges: 1 left, 2 right, 4 top, 8 bottom; 16 moves the whole block
            int edgeFlags;
            // Touch-down point in unscaled coordinates; every move measures its travel from here.
            PointF downPoint;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Modes 0 and 1 leave touches to the views below; only the preset and block
                // editors handle them.
                switch (editorMode) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                    case 3:
                        // The end of a gesture re-enables dragging for the next one; if the
                        // gesture was swallowed, its end event is swallowed too.
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            suppressDrag = false;
                            if (touchConsumed) {
                                touchConsumed = false;
                                return true;
                            }
                        }
                        // Raw screen coordinates are adjusted for the status bar, then the table
                        // scaling is undone, giving coordinates in the unscaled layout.
                        PointF point = toWorkspaceCoords(new PointF(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY())));
                        // A point above or below the screen range ends handling for the whole
                        // gesture.
                        if (touchConsumed || point.y > LauncherDefaults.screenHeight || point.y < 0) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                touchConsumed = true;
                            }
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Mode 2 forbids dragging for this gesture; in mode 3 a touch may
                            // start a drag at once.
                            if (editorMode == 2)
                                suppressDrag = true;
                            else
                                suppressDrag = false;

                            Logger.log("PresetTouch", "Down");
                            downPoint = point;
                            // Field under the finger, found through the activity; it may differ
                            // from editField.
                            ItemField targetField = mainActivity.pendingRunnables().findFieldAt((int) downPoint.x, (int) downPoint.y);
                            if (editorMode == 2 || editorMode == 3) {
                                // Hit test on the selected block, widened by tableGroupResizeArea
                                // on each side so its edges can be grabbed from just outside.
                                // Example: area 20, block at x 100, width 200, viewX 0 accepts
                                // touches from 81 to 319.
                                if (targetField == editField && selectedIndex >= 0 && selectedBlock != null && selectedBlock.x + editField.getViewX() - LauncherDefaults.tableGroupResizeArea < downPoint.x && selectedBlock.x + editField.getViewX() + selectedBlock.width + LauncherDefaults.tableGroupResizeArea > downPoint.x && selectedBlock.y + editField.getViewY() - LauncherDefaults.tableGroupResizeArea < downPoint.y && selectedBlock.y + editField.getViewY() + selectedBlock.height + LauncherDefaults.tableGroupResizeArea > downPoint.y) {
                                    Logger.log("PresetTouch", "Down inside area, block:" + selectedBlock.x + "X" + selectedBlock.y + "(" + selectedBlock.width + "X" + selectedBlock.height + "), touch:" + downPoint.x + "X" + downPoint.y);
                                    blockX = selectedBlock.x;
                                    blockY = selectedBlock.y;
                                    blockW = selectedBlock.width;
                                    blockH = selectedBlock.height;
                                    focusedBlockIndex = selectedIndex;
                                } else {
                                    BlockItem touchedBlock = null;
                                    focusedBlockIndex = -1;
                                    // Other blocks are hit only strictly inside, without the
                                    // margin, and only in the edited field; the first match in
                                    // index order wins.
                                    if (targetField == editField)
                                        for (int blockIndex = 0; blockIndex < editField.getBlockCount(pageIndex); blockIndex++) {
                                            touchedBlock = editField.getBlockAt(pageIndex, blockIndex);
                                            Logger.log("PresetTouch", "Check block " + blockIndex + ": " + (touchedBlock.x + editField.getViewX()) + "x" + (touchedBlock.y + editField.getViewY()) + "(" + touchedBlock.width + "x" + touchedBlock.height + ") touch: " + downPoint.x + "x" + downPoint.y);
                                            if (touchedBlock.x + editField.getViewX() < downPoint.x && touchedBlock.x + editField.getViewX() + touchedBlock.width > downPoint.x && touchedBlock.y + editField.getViewY() < downPoint.y && touchedBlock.y + editField.getViewY() + touchedBlock.height > downPoint.y) {
                                                focusedBlockIndex = blockIndex;
                                                blockX = touchedBlock.x;
                                                blockY = touchedBlock.y;
                                                blockW = touchedBlock.width;
                                                blockH = touchedBlock.height;
                                                break;
                                            } else
                                                touchedBlock = null;
                                        }

                                    // No block was hit, so the touch picks a field instead. A
                                    // different field clears the old block's highlight and
                                    // selection; a false result, from a non-field target or a
                                    // pending save dialog, changes nothing here. The gesture is
                                    // consumed either way.
                                    if (touchedBlock == null) {
                                        boolean anotherField = targetField != editField;
                                        BlockItem prevBlock = selectedBlock;
                                        BlockHoldingItemField prevField = editField;
                                        if (onEditTargetSelected(targetField, (int) downPoint.x, (int) downPoint.y)) {
                                            if (anotherField && prevField == mainActivity.getSlidePanel())
                                                resetPanelEditor();
                                            if (anotherField && prevBlock != null) {
                                                prevBlock.getPreset().setSelectedIndex(-1);
                                                if (prevField != null)
                                                    prevField.invalidate();
                                                selectedBlock = null;
                                            }
                                            if (selectedBlock != null) {
                                                blockX = selectedBlock.x;
                                                blockY = selectedBlock.y;
                                                blockW = selectedBlock.width;
                                                blockH = selectedBlock.height;
                                                if (editField != null)
                                                    editField.invalidate();
                                            }
                                        }

                                        return true;
                                    }

                                    selectedBlock = touchedBlock;
                                    Logger.log("PresetTouch", "Down new block " + focusedBlockIndex);

                                }

                                if (focusedBlockIndex < 0) {
                                    if (selectedBlock != null) {
                                        editField.onGridChanged((int) editField.getOriginW(), editField.getViewHeight());
                                        editField.invalidate();
                                    }
                                    selectedBlock = null;
                                    editorMode = 2;
                                    editField.setEditorMode(editorMode);
                                    showPresetEditorMode();

                                } else {
                                    // A block is focused: the old context menu is closed, the
                                    // block becomes the selection, and the block editor is shown
                                    // for it.
                                    if (selectedIndex >= 0)
                                        mainActivity.contextMenuOpen();

                                    selectedIndex = focusedBlockIndex;
                                    if (editorMode != 3) {
                                        // Show block editor
                                        editorMode = 3;
                                        editField.setEditorMode(editorMode);
                                    }

                                    showGridEditor(selectedBlock);

                                    if (editField != null && editField.getPresetAt(pageIndex) != null)
                                        editField.getPresetAt(pageIndex).setSelectedIndex(focusedBlockIndex);
                                    editField.invalidate();
                                }
                            }
                            // In mode 3 the touch-down decides what a drag will do; with no
                            // selected block the event ends here.
                            if (editorMode == 3) {
                                if (selectedBlock == null) {
                                    break;
                                }
                                // Each bit is set when the touch lies within tableGroupResizeArea
                                // of that edge. Example: area 20, block at x 100 with width 200: a
                                // touch at x 110 sets 1, a touch at x 290 sets 2.
                                edgeFlags = 0;
                                if (selectedBlock.x + editField.getViewX() + LauncherDefaults.tableGroupResizeArea > downPoint.x && selectedBlock.x + editField.getViewX() - LauncherDefaults.tableGroupResizeArea < downPoint.x) {
                                    edgeFlags |= 1;
                                }
                                if (selectedBlock.x + editField.getViewX() + selectedBlock.width + LauncherDefaults.tableGroupResizeArea > downPoint.x && selectedBlock.x + editField.getViewX() + selectedBlock.width - LauncherDefaults.tableGroupResizeArea < downPoint.x) {
                                    edgeFlags |= 2;
                                }
                                if (selectedBlock.y + editField.getViewY() + LauncherDefaults.tableGroupResizeArea > downPoint.y && selectedBlock.y + editField.getViewY() - LauncherDefaults.tableGroupResizeArea < downPoint.y) {
                                    edgeFlags |= 4;

                                }
                                if (selectedBlock.y + editField.getViewY() + selectedBlock.height + LauncherDefaults.tableGroupResizeArea > downPoint.y && selectedBlock.y + editField.getViewY() + selectedBlock.height - LauncherDefaults.tableGroupResizeArea < downPoint.y) {
                                    edgeFlags |= 8;
                                }

                                // No edge, or two opposite edges at once (a block narrower or
                                // shorter than two resize areas), turns into a move when the touch
                                // is inside the block. Example: area 20, width 30 at x 100: a
                                // touch at 115 sets 1 and 2, lies inside, so edgeFlags becomes 16.
                                if ((edgeFlags == 0 || (edgeFlags & 3) == 3 || (edgeFlags & 12) == 12)) {
                                    if (
                                            selectedBlock.y + editField.getViewY() + selectedBlock.height > downPoint.y && selectedBlock.y + editField.getViewY() < downPoint.y &&
                                                    selectedBlock.x + editField.getViewX() + selectedBlock.width > downPoint.x && selectedBlock.x + editField.getViewX() < downPoint.x) {
                                        edgeFlags = 16;
                                    }
                                }
                            }

                            // For the slide panel the drag origin is reset to the block's top, or
                            // to 0 with no block.
                            if (editField.getFieldName().equals("panel")) {
                                dragOriginX = 0;
                                if (selectedBlock != null)
                                    dragOriginY = selectedBlock.y;
                                else
                                    dragOriginY = 0;
                            }
                        }

                        // Dragging needs a selected block and a gesture that has not suppressed
                        // it; travel is measured from the touch-down point.
                        if (event.getAction() == MotionEvent.ACTION_MOVE && !suppressDrag && selectedBlock != null) {
                            PointF point2 = toWorkspaceCoords(new PointF(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY())));

                            float changeX = point2.x - downPoint.x;
                            float changeY = point2.y - downPoint.y;
                            float rawX = blockX;
                            float rawY = blockY;
                            float rawW = blockW;
                            float rawH = blockH;

                            // Finger travel is converted to the field's grid units by toGridX and
                            // toGridY before it is applied to the stored bounds.
                            float moveRawX = editField.toGridX(changeX);
                            float moveRawY = editField.toGridY(changeY);

                            // Left and top edges move the origin and shrink the size by the same
                            // amount, so the opposite edge stays put. Right and bottom only change
                            // the size, and 16 shifts the origin only.
                            if ((edgeFlags & 1) > 0) {
                                rawX = rawX + moveRawX;
                                rawW = rawW - moveRawX;
                                Logger.log("GroupChange", "Left resize rawX=" + rawX + " rawW=" + rawW);
                            }

                            if ((edgeFlags & 2) > 0) {
                                rawW = rawW + moveRawX;
                                Logger.log("GroupChange", "Right resize rawW=" + rawW);
                            }

                            if ((edgeFlags & 4) > 0) {
                                rawY = rawY + moveRawY;
                                rawH = rawH - moveRawY;
                                Logger.log("GroupChange", "Up resize rawY=" + rawY + " rawH=" + rawH);
                            }
                            if ((edgeFlags & 8) > 0) {
                                rawH = rawH + moveRawY;
                                Logger.log("GroupChange", "Down resize rawH=" + rawH);
                            }
                            if ((edgeFlags & 16) > 0) {
                                rawX = rawX + moveRawX;
                                rawY = rawY + moveRawY;
                                Logger.log("GroupChange", "Move rawX=" + rawX + " rawY=" + rawY);
                            }

                            // The minimum size is three snap grid cells. Example: with a 10 px
                            // snap grid, a drag to width 18 is raised to 30.
                            if (rawW < 3 * editField.getSnapGridPx()) {
                                rawW = 3 * editField.getSnapGridPx();
                            }
                            if (rawH < 3 * editField.getSnapGridPx()) {
                                rawH = 3 * editField.getSnapGridPx();
                            }

                            Logger.log("GroupChange", "ViewBorder check rawX=" + rawX + " rawW=" + rawW + " rawY=" + rawY + " rawH=" + rawH);

                            // Any difference from the current bounds marks the preset as edited
                            // before the collision checks run.
                            if (selectedBlock.width != rawW || selectedBlock.height != rawH || selectedBlock.x != rawX || selectedBlock.y != rawY) {
                                presetEdited = true;
                                if (presetEditor != null)
                                    presetEditor.setPresetEdited(true);
                                refreshEditorState(false);
                            }

                            // The field fits the requested rectangle against other blocks. A null
                            // result means the start rectangle already overlaps, and the rectangle
                            // is then only clamped to the view.
                            RectF check = editField.computeItemRect(selectedBlock, rawX, rawY, rawW, rawH, edgeFlags, point2);

                            if (check == null) {
                                Logger.log("GroupChange", "Initial rect interacts with some blocks - allowing limitless resize");
                                if (rawX < 0)
                                    rawX = 0;
                                if (rawY < 0)
                                    rawY = 0;
                                // A move keeps the size and pulls the origin back inside; a resize
                                // keeps the origin and trims the size. Example: view width 1000, a
                                // move to x 900 with width 200 gives x 800.
                                if ((edgeFlags & 16) > 0) {
                                    if (rawX + rawW > editField.getViewWidth())
                                        rawX = editField.getViewWidth() - rawW;
                                    if (rawY + rawH > editField.getViewHeight())
                                        rawY = editField.getViewHeight() - rawH;
                                } else {
                                    if (rawX + rawW > editField.getViewWidth())
                                        rawW = editField.getViewWidth() - rawX;
                                    if (rawY + rawH > editField.getViewHeight())
                                        rawH = editField.getViewHeight() - rawY;
                                }
                            } else {
                                // When the fitted rectangle equals the current bounds, the change
                                // is retried keeping the current y and height, then keeping the
                                // current x and width. A drag blocked in one direction can then
                                // still slide along the other.
                                if (selectedBlock.matchesRect(check)) {
                                    Logger.log("GroupChange", "Diagonal same - trying vertical");
                                    check = editField.computeItemRect(selectedBlock, rawX, selectedBlock.y, rawW, selectedBlock.height, edgeFlags, point2);
                                    if (selectedBlock.matchesRect(check)) {
                                        Logger.log("GroupChange", "Vertical same - trying horizontal");
                                        check = editField.computeItemRect(selectedBlock, selectedBlock.x, rawY, selectedBlock.width, rawH, edgeFlags, point2);
                                    }
                                }
                                Logger.log("GroupChange", "From " + rawX + "X" + rawY + "(" + rawW + "X" + rawH + ") to " + check.left + "X" + check.top + "(" + check.width() + "X" + check.height() + ")");

                                rawX = check.left;
                                rawY = check.top;
                                rawW = check.width();
                                rawH = check.height();
                            }
                            // The slide panel is re-aligned even when nothing changed. Items are
                            // aligned before the new bounds are stored, then the grid and drawing
                            // are refreshed.
                            if (selectedBlock.width != rawW || selectedBlock.height != rawH || selectedBlock.x != rawX || selectedBlock.y != rawY || editField.getFieldName().equals("panel")) {
                                editField.alignItemsToBlock(selectedBlock, rawX, rawY, rawW, rawH);
                                Logger.log("GroupChange", "Panel resize final rawX=" + rawX + " rawW=" + rawW + " rawY=" + rawY + " rawH=" + rawH);

                                selectedBlock.width = rawW;
                                selectedBlock.height = rawH;
                                selectedBlock.x = rawX;
                                selectedBlock.y = rawY;
                                editField.onGridChanged((int) editField.getOriginW(), editField.getViewHeight());
                                editField.invalidate();
                                dragOriginY = selectedBlock.y;

                                presetEditor.setPresetEdited(true);
                            }
                        }
                        break;
                    default:
                        return true;
                }
                return true;
            }
        });
    }

    /**
     * Marks the preset as edited while the preset editor is shown.
     */
    public void markPresetEdited() {
        // Only the preset editor, mode 2, takes this.
        if (editorMode == 2)
            presetEditor.markEdited();
    }

    /**
     * Deletes the selected block while the block editor is shown.
     */
    public void deleteSelectedBlock() {
        // Only the block editor, mode 3, has a selected block to delete.
        if (editorMode == 3)
            gridEditor.onDeleteClicked();
    }

    /**
     * Transform absolute touch coordinates into unscaled field coordinates.
     *
     * @param inside Original coordinates
     * @return Corrected user touch coordinates
     */
    public PointF toWorkspaceCoords(PointF inside) {
        // Uses the move factor for the vertical offset, matching how the table is shifted while
        // editing.
        return transformPoint(inside, true);
    }

    /**
     * Transform absolute point without screen scaling.
     *
     * @param inside Original coordinates, changed in place
     * @param move   whether the vertical offset is scaled by the move factor
     * @return Transformed coordinates
     */
    public PointF transformPoint(PointF inside, boolean move) {
        Logger.log("CoordTransformation", "input: " + inside.x + "x" + inside.y);

        // Undoes scaling about the screen centre. The margins the scaled table leaves are
        // subtracted first: the vertical margin times moveFactor when move is true, and the
        // horizontal margin plus a sidebar term. The result is then divided by scaleFactor.
        // Example: width 1080, height 1920, scale 0.8, moveFactor 1, sidebar 100 px, input
        // 500x1000: y = (1000 - 192) / 0.8 = 1010; x = (500 + 80 - 108) / 0.8 = 590.
        float move2 = move ? LauncherDefaults.moveFactor : 1f;
        float sidebarWidth = -this.sidebarWidth / 2;
        sidebarWidth *= 1.f - (LauncherDefaults.scaleFactor - LauncherDefaults.scaleFactor) / (1.f - LauncherDefaults.scaleFactor);
        sidebarWidth *= LauncherDefaults.scaleFactor;

        inside.y -= move2 * (LauncherDefaults.screenHeight - LauncherDefaults.screenHeight * LauncherDefaults.scaleFactor) / 2f;
        inside.x -= sidebarWidth * 2 + (LauncherDefaults.screenWidth - LauncherDefaults.screenWidth * LauncherDefaults.scaleFactor) / 2;

        inside.x /= LauncherDefaults.scaleFactor;
        inside.y /= LauncherDefaults.scaleFactor;

        Logger.log("CoordTransformation", "moved:" + move + " result: " + inside.x + "x" + inside.y);
        return inside;
    }

    private void setPresetEditing(ItemField editField) {
        // Leaves exactly one field flagged as being edited, or none when null is passed.
        mainActivity.getWorkTable().setFieldEditing(false);
        mainActivity.getTopBar().setFieldEditing(false);
        mainActivity.getSideBar().setFieldEditing(false);
        mainActivity.getBotBar().setFieldEditing(false);
        mainActivity.getSlidePanel().setFieldEditing(false);
        if (editField != null)
            ((BlockHoldingItemField) editField).setFieldEditing(true);
    }

    /*
     * Shows preset block size and editor panel, hiding other views.
     */
    private void showGridEditor(BlockItem block) {
        // Slides the layout to the grid editor offset, shows only the grid editor and help text,
        // and loads the block's column count, row count and value.
        mainActivity.animateLayoutOffset(true, gridEditorOffset);


        setPresetEditing(editField);

        homeIndicator.setVisibility(View.GONE);
        presetEditor.setVisibility(View.GONE);
        gridEditor.setVisibility(VISIBLE);
        editButton.setVisibility(View.GONE);
        helpText.setVisibility(VISIBLE);

        gridEditor.setHorizontalGrid(block.getBlockColumns());
        gridEditor.setVerticalGrid(block.getBlockRows());
        gridEditor.setIconMod(editField.getPresetBlockValue(selectedIndex));
        gridEditor.setFieldName(DatabaseHelper.getInstance(getContext()).getHumanName(getContext(), editField.getFieldName()));

        // The grid editor reports changes only while the preset is still unedited; when
        // presetEdited is already true, no listener is installed.
        if (!presetEdited) {
            gridEditor.setChangeListener(new GridEditor.ChangeListener() {
                @Override
                public void onChanged(boolean changed) {
                    presetEdited = changed;
                    if (presetEditor != null)
                        presetEditor.setPresetEdited(changed);
                    refreshEditorState(false);
                    Logger.log("GridEditChanged", changed + "");
                }
            });
        } else
            gridEditor.setChangeListener(null);
        // All five fields switch to mode 3 together, not only the edited one.
        mainActivity.getWorkTable().setEditorMode(3);
        mainActivity.getTopBar().setEditorMode(3);
        mainActivity.getSideBar().setEditorMode(3);
        mainActivity.getBotBar().setEditorMode(3);
        mainActivity.getSlidePanel().setEditorMode(3);

        updatePanelHeightBar();
        refreshEditorState(true);
    }

    /**
     * Used when stepping back from the block editor. Unlike showPresetEditorMode, it closes the
     * context menu and drops the block selection.
     */
    private void showPresetEditor() {
        mainActivity.animateLayoutOffset(true, presetEditorOffset);

        setPresetEditing(editField);

        presetEditor.setIconMod(editField.getPresetIconMod());
        presetEditor.setFreeGrid((int) editField.getSnapGridDp() - 1);
        presetEditor.setVisibility(View.VISIBLE);
        gridEditor.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        helpText.setVisibility(View.VISIBLE);
        mainActivity.contextMenuOpen();
        helpText.setText(getContext().getString(ResourceHelper.getStringId("human_preset_editor")));
        presetEditor.setIconMod(editField.getPresetIconMod());
        presetEditor.setPresetEdited(presetEdited);

        selectedBlock = null;
        selectedIndex = -1;


        refreshEditorState(true);
    }

    /**
     * Delegates to the preset editor; the remove and reload variants below also leave the block
     * editor through goBack.
     */
    public void saveAsPreset() {
        if (presetEditor != null)
            presetEditor.saveAsPreset();
    }

    public void removePreset() {
        if (presetEditor != null)
            presetEditor.removePreset();
        if (editorMode == 3)
            goBack();
    }

    public void reloadPreset() {
        if (presetEditor != null)
            presetEditor.loadPreset(-1L);
        if (editorMode == 3)
            goBack();
    }

    /*
     * Shows the panel height bar when the slide panel is edited.
     */
    private void updatePanelHeightBar() {
        // The bar spans the scaled table height and starts at its scaled top margin. Example:
        // height 1920, scale 0.8, moveFactor 1: height 1536, top margin 192.
        if (editField == mainActivity.getSlidePanel()) {
            panelHeightBar.setVisibility(View.VISIBLE);
            LayoutParams params = (LayoutParams) panelHeightBar.getLayoutParams();
            params.height = (int) (LauncherDefaults.screenHeight * LauncherDefaults.scaleFactor);
            params.topMargin = (int) ((LauncherDefaults.screenHeight * (1 - LauncherDefaults.scaleFactor) / 2) * LauncherDefaults.moveFactor);
            panelHeightBar.setLayoutParams(params);
        }
    }

    /*
     * Shows preset bottom panel-editor and hides other views.
     */
    private void showPresetEditorMode() {
        mainActivity.animateLayoutOffset(true, presetEditorOffset);

        setPresetEditing(editField);

        presetEditor.setIconMod(editField.getPresetIconMod());
        presetEditor.setFreeGrid((int) editField.getSnapGridDp() - 1);
        // Keeps the preset editor's edited flag in step with presetEdited after a change of field.
        presetEditor.setPresetEdited(presetEdited);
        homeIndicator.setVisibility(View.GONE);
        presetEditor.setVisibility(View.VISIBLE);
        gridEditor.setVisibility(View.GONE);
        helpText.setVisibility(View.VISIBLE);

        helpText.setText(getContext().getString(ResourceHelper.getStringId("human_preset_editor")));
        editButton.setVisibility(View.GONE);
        mainActivity.getWorkTable().setEditorMode(2);
        mainActivity.getTopBar().setEditorMode(2);
        mainActivity.getSideBar().setEditorMode(2);
        mainActivity.getBotBar().setEditorMode(2);
        mainActivity.getSlidePanel().setEditorMode(2);

        updatePanelHeightBar();
        refreshEditorState(true);
    }

    /**
     * Updates the edit bar when its cached state changed or when forced.
     *
     * @param force boolean
     */
    private void refreshEditorState(boolean force) {
        // Called on every drag step; the cached flags keep the edit bar from being rebuilt unless
        // something it shows changed.
        if (force || lastMaxFreeSpace != hasFreeSpace() || lastHasBlocks != hasPresetBlocksAtPage() || lastHasPresets != hasPresetBlocks() || lastPresetEdited != isPresetEdited()) {
            lastMaxFreeSpace = hasFreeSpace();
            lastHasBlocks = hasPresetBlocksAtPage();
            lastHasPresets = hasPresetBlocks();
            lastPresetEdited = isPresetEdited();

            mainActivity.getEditBar().setPresetTableInside(getContext(), editorMode, hasFreeSpace(), hasPresetBlocksAtPage(), hasPresetBlocks(), isPresetEdited());
            mainActivity.getEditBar().postInvalidate();
        }
    }

    private boolean hasPresetBlocks() {
        return (editField != null && editField.getPresetAt(pageIndex) != null && editField.getPresetAt(pageIndex).getBlocks() != null && editField.getPresetAt(pageIndex).getBlocks().size() != 0);
    }

    private boolean isPresetEdited() {
        return presetEdited;
    }

    private boolean hasPresetBlocksAtPage() {
        return (editField != null && editField.getPresetAt(pageIndex) != null && editField.getPresetAt(pageIndex).getBlocks() != null && editField.getPresetAt(pageIndex).getBlocks().size() != 0);
    }

    private boolean hasFreeSpace() {
        if (editField != null) {
            RectF freeSpace = editField.getMaxFreeSpace();
            // Free space counts only if both sides are wider than one snap grid. Example: with a
            // 10 px snap grid, a 10x50 free rectangle gives false.
            if (freeSpace != null && !(freeSpace.width() <= editField.getSnapGridPx()) && !(freeSpace.height() <= editField.getSnapGridPx())) {
                return true;
            }
        }
        return false;
    }

    /*
     * Show all those things that work in the editor page mode.
     */
    private void resetEditorViews() {
        // Back to page editing: mode 1 offset and views, all fields in mode 1, and the edit bar
        // reset. editField is cleared last, after the panel check that still needs it.
        mainActivity.animateLayoutOffset(true, presetButtonOffset);
        setPresetEditing(null);

        mainActivity.contextMenuOpen();
        homeIndicator.setVisibility(View.VISIBLE);
        presetEditor.setVisibility(View.GONE);
        gridEditor.setVisibility(View.GONE);
        editButton.setVisibility(View.VISIBLE);
        helpText.setVisibility(View.GONE);
        mainActivity.getWorkTable().setEditorMode(1);
        mainActivity.getTopBar().setEditorMode(1);
        mainActivity.getSideBar().setEditorMode(1);
        mainActivity.getBotBar().setEditorMode(1);
        mainActivity.getSlidePanel().setEditorMode(1);

        if (editField == mainActivity.getSlidePanel())
            resetPanelEditor();
        selectedBlock = null;

        mainActivity.getEditBar().setPresetTableEditor(getContext());
        mainActivity.getEditBar().invalidate();
        editField = null;
        mainActivity.setWorkTableVisible(true);
    }

    /**
     * Returns the current editor mode.
     *
     * @return int
     */
    public int getMode() {
        return editorMode;
    }

    /**
     * Runs after a save dialog opened from goBack resolves. goBack restored editorMode to 2 before
     * the dialog, so the decrement here reaches 1; the slide panel instead re-targets the work
     * table.
     */
    private void backOutOfPresetEdit() {
        presetEdited = false;
        if (editField == mainActivity.getSlidePanel()) {
            onEditTargetSelected(mainActivity.getWorkTable(), -1, -1);
        } else {
            editorMode--;
            resetEditorViews();
            if (editField != null)
                editField.setEditorMode(editorMode);
        }
    }

    /**
     * Steps back one editor mode.
     *
     * @return false when the editor is not active
     */
    public boolean goBack() {
        // Mode 1 leaves the editor through the activity, modes 2 and 3 step down one level, and
        // mode 0 returns false.
        if (editorMode == 1) {
            mainActivity.exitEditorMode();
        } else
            if (editorMode > 0) {
                // go back in edit mode
                editorMode--;
                // Reaching page editing with unsaved changes undoes the step and shows the same
                // save dialogs as onEditTargetSelected; each outcome ends in backOutOfPresetEdit.
                if (editorMode == 1) {
                    if (presetEdited) {
                        // Back to edit mode waiting for save
                        editorMode++;
                        final TablePreset preset = editField.getPresetAt(pageIndex);
                        boolean noDelete = DatabaseHelper.getInstance(getContext()).isLastPresetInGroup(preset.getItemGroupId());
                        if (preset.getItemId() < 0) {
                            PresetDialogManager.getInstance(getContext()).showSaveAsDialog(editField, preset, true, false, new PresetDialogManager.PresetDialogActions() {
                                @Override
                                public void onConfirm(Object parameter) {
                                    if (parameter instanceof String) {
                                        presetEditor.saveNamedPreset(preset, editField.getFieldName(), (String) parameter);
                                        backOutOfPresetEdit();
                                    }
                                }

                                @Override
                                public void onNeutral(Object parameter) {

                                }

                                @Override
                                public void onCancel() {
                                    if (presetEditor != null)
                                        presetEditor.loadPreset(-1L);
                                    backOutOfPresetEdit();
                                }
                            });
                            return true;
                        } else
                            PresetDialogManager.getInstance(getContext()).showEditedDialog(new PresetDialogManager.PresetDialogActions() {
                                @Override
                                public void onConfirm(Object parameter) {
                                    presetEditor.savePreset(preset);
                                    backOutOfPresetEdit();
                                }

                                @Override
                                public void onNeutral(Object parameter) {
                                    PresetDialogManager.getInstance(getContext()).showSaveAsDialog(editField, preset, true, false, new PresetDialogManager.PresetDialogActions() {
                                        @Override
                                        public void onConfirm(Object parameter) {
                                            if (parameter instanceof String) {
                                                presetEditor.saveNamedPreset(preset, editField.getFieldName(), (String) parameter);
                                                backOutOfPresetEdit();
                                            }
                                        }

                                        @Override
                                        public void onNeutral(Object parameter) {

                                        }

                                        @Override
                                        public void onCancel() {
                                            if (presetEditor != null)
                                                presetEditor.loadPreset(-1L);
                                            backOutOfPresetEdit();
                                        }
                                    });
                                }

                                @Override
                                public void onCancel() {
                                    if (presetEditor != null)
                                        presetEditor.loadPreset(-1L);
                                    backOutOfPresetEdit();
                                }
                            }, noDelete);
                        return true;
                    }
                    // go back to page edit
                    if (editField == mainActivity.getSlidePanel()) {
                        onEditTargetSelected(mainActivity.getWorkTable(), -1, -1);
                    } else
                        resetEditorViews();
                }
                // Show preset editor
                else if (editorMode == 2)
                    showPresetEditor();

                if (editField != null)
                    editField.setEditorMode(editorMode);
            }
        else {
            return false;
        }
        return true;
    }

    /**
     * Shows the home indicator in its "on" state.
     */
    public void setHomeIndicatorOn() {
        homeIndicator.setImageResource(homeOnIconRes);
    }

    /**
     * Shows the home indicator in its "off" state.
     */
    public void setHomeIndicatorOff() {
        homeIndicator.setImageResource(homeOffIconRes);
    }

    /**
     * Show editor layout.
     */
    public void showEditor() {
        // Starts page editing. The fields other than the work table get mode 1 here, the home
        // indicator shows whether the current page is the home page, and the overlay fades in over
        // 200 ms.
        editorMode = 1;
        mainActivity.animateLayoutOffset(true, presetButtonOffset);

        workTable.setSwipeCountBlocking(true);
        mainActivity.getSlidePanel().setEditorMode(editorMode);
        mainActivity.getBotBar().setEditorMode(editorMode);
        mainActivity.getTopBar().setEditorMode(editorMode);
        mainActivity.getSideBar().setEditorMode(editorMode);

        if (workTable.getCurrentPage() == workTable.getHomePage())
            setHomeIndicatorOn();
        else
            setHomeIndicatorOff();
        setVisibility(View.VISIBLE);
        ValueAnimator resizeAnimator = ValueAnimator.ofFloat(0, 1);
        resizeAnimator.setInterpolator(new DecelerateInterpolator());
        resizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                setAlpha((Float) animator.getAnimatedValue());
            }
        });
        resizeAnimator.setDuration(200);
        resizeAnimator.start();
        editorShown = true;
    }

    /**
     * Hides editor layout.
     */
    public void hideEditor() {
        // special actions while exiting editor mode
        if (editorMode > 1) {
            // Editors above page level are closed first, so the fields and the edit bar return to
            // mode 1.
            resetEditorViews();
        }

        // Special actions no matter from which mode we exit editor mode
        workTable.setSwipeCountBlocking(false);
        ValueAnimator resizeAnimator = ValueAnimator.ofFloat(1, 0);
        resizeAnimator.setInterpolator(new DecelerateInterpolator());
        resizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                setAlpha((Float) animator.getAnimatedValue());
                // Mode 0, GONE and editorShown false are set only when the fade reaches alpha 0,
                // so the overlay stays shown during the 200 ms fade.
                if (getAlpha() == 0) {
                    editorMode = 0;
                    setVisibility(View.GONE);
                    editorShown = false;
                }
            }
        });
        resizeAnimator.setDuration(200);
        resizeAnimator.start();
        PresetDialogManager.getInstance(getContext()).cancelDialogs();
        if (editField != null)
            editField.invalidate();


    }

    /**
     * Returns the bounds of the home indicator.
     *
     * @return Rect
     */
    public Rect getIndicatorRect() {
        // Bounds in the parent's coordinates, built from the view's position and size; an empty
        // rect when the view is missing.
        if (homeIndicator != null)
            return new Rect((int) homeIndicator.getX(), (int) homeIndicator.getY(), (int) homeIndicator.getX() + homeIndicator.getWidth(), (int) homeIndicator.getY() + homeIndicator.getHeight());
        else
            return new Rect(0, 0, 0, 0);
    }

    /**
     * Returns the panel height bar.
     *
     * @return VerticalSeekBar
     */
    public VerticalSeekBar getPanelHeightBar() {
        return panelHeightBar;
    }

    /**
     * Returns the bounds of the panel height bar, or an empty rect when it is not visible.
     *
     * @return Rect
     */
    public Rect getSideBarHeightRect() {
        // A hidden bar yields an empty rect, so hit tests against it fail.
        if (panelHeightBar != null && panelHeightBar.getVisibility() == View.VISIBLE)
            return new Rect((int) panelHeightBar.getX(), (int) panelHeightBar.getY(), (int) panelHeightBar.getX() + panelHeightBar.getWidth(), (int) panelHeightBar.getY() + panelHeightBar.getHeight());
        else
            return new Rect(0, 0, 0, 0);
    }

    public boolean isEditorShown() {
        return editorShown;
    }

    /**
     * Whether the panel buttons are meant to be open; isOverlayOpen also requires them to be
     * visible.
     */
    private boolean panelControlsOpen = true;

    /**
     * The editor is the overlay of the slide panel; its controls are the editor itself.
     */
    public ItemFieldEditor getControls() {
        return this;
    }

    /**
     * True while the panel buttons (preset, grid) are shown over the slide panel.
     */
    public boolean isOverlayOpen() {
        return panelControlsOpen && panelPresetButton != null && panelPresetButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or hides the panel buttons at once.
     */
    public void setOverlayVisible(boolean visible) {
        // Takes effect at once, without animation.
        panelControlsOpen = visible;
        setPanelControlsAlpha(visible ? 1f : 0f);
    }

    private void setPanelControlsAlpha(float alpha) {
        // Any alpha above 0 keeps the buttons visible; exactly 0 removes them from layout, as at
        // the end of a fade-out.
        int visibility = alpha > 0 ? View.VISIBLE : View.GONE;
        for (View v : new View[]{panelPresetButton, panelGridButton}) {
            if (v != null) {
                v.setAlpha(alpha);
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * Brings the panel controls in line with the panel after it opened or resized.
     */
    public void refreshOverlay() {
        // Controls hidden while the panel animated come back, also when it animated outside the
        // editor: they are the preset and grid editors' panel buttons.
        panelControlsOpen = true;
        setPanelControlsAlpha(1f);
        // The height bar is refreshed only while an editor above page level is open.
        if (editField != null && mainActivity != null && editorMode > 1) {
            updatePanelHeightBar();
        }
    }

    /**
     * Fades the panel buttons in; with full the panel height bar is shown as well. onEnd runs when
     * the fade ends.
     */
    public void animateOverlay(final boolean full, final Runnable onEnd) {
        panelControlsOpen = true;
        animatePanelControls(0f, 1f, onEnd);
        if (full && editField != null && mainActivity != null) {
            updatePanelHeightBar();
        }
    }

    /**
     * Fades the panel buttons out, then runs onEnd.
     */
    public void closeOverlay(final Runnable onEnd) {
        panelControlsOpen = false;
        animatePanelControls(1f, 0f, onEnd);
    }

    private void animatePanelControls(float from, final float to, final Runnable onEnd) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setPanelControlsAlpha(value);
                // onEnd runs on the update whose value equals the target, which is the last update
                // of the animation.
                if (value == to && onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    public void setWorkTable(WorkTable workTable) {
        this.workTable = workTable;
        // The preset editor's free grid control is set to the snap grid in dp minus one. Example:
        // 8 dp selects 7.
        presetEditor.setFreeGrid((int) workTable.getSnapGridDp() - 1);
    }

    public void setEditField(BlockHoldingItemField editField) {
        this.editField = editField;
        // The preset editor receives the field together with the current pageIndex, so pageIndex
        // should be updated before this call.
        if (presetEditor != null && editField != null)
            presetEditor.setEditField(editField, pageIndex);
    }
}
