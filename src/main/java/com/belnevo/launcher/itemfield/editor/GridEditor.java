/*
 * A RelativeLayout inflated from the "grid_editor" layout, showing two grid-size sliders, an
 * icon-modifier slider and a delete button for one named field. Slider progress is offset from
 * what callers see: grid sliders hold value-1, and the icon slider holds dp+30 over 0 to 60.
 * Labels update on every progress change, but listeners fire only when the user releases a slider.
 * setChangeListener snapshots the current slider positions, so it belongs after the initial
 * setters; each later release reports whether any slider differs from that snapshot.
 */
package com.belnevo.launcher.itemfield.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.ResourceHelper;

/**
 * Grid editor panel: sliders for the grid size and the icon modifier, plus a delete button
 */
public class GridEditor extends RelativeLayout {
    public interface VerticalGridListener{
        void onVerticalGridChanged(int value);
    }

    public interface DeleteListener{
        void onDelete();
    }

    public interface IconModListener{
        void onIconModChanged(int mod);
    }

    public interface ChangeListener{
        void onChanged(boolean changed);
    }

    private TextView panelNameLabel;
    private TextView horizontalLabel;
    private TextView verticalLabel;
    private TextView iconModLabel;
    private Button deleteButton;

    private AppCompatSeekBar horizontalSeekBar;
    private AppCompatSeekBar verticalSeekBar;
    private AppCompatSeekBar iconModSeekBar;

    private String fieldName;

    int savedIconMod;
    int savedHorizontal;
    int savedVertical;

    /**
     * Field initialisers run before the constructor body, so titleSuffix is ready when initViews
     * sets the label; fieldName is still null then, so Java's string concatenation puts "null"
     * before the suffix until setFieldName is called.
     */
    private String titleSuffix = " > "+ getResources().getString(ResourceHelper.getStringId("human_grid"));

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;

        if (panelNameLabel!=null)
            panelNameLabel.setText(fieldName+titleSuffix);
    }

    public void setIconModChanged(IconModListener iconModChanged) {
        this.iconModListener = iconModChanged;
    }

    public void setDeleteButtonListener(DeleteListener deleteButtonListener) {
        this.deleteListener = deleteButtonListener;
    }

    public void setVerticalGridChanged(VerticalGridListener verticalGridChanged) {
        this.verticalGridListener = verticalGridChanged;
    }

    public void setHorizontalGridChanged(VerticalGridListener horizontalGridChanged) {
        this.horizontalGridListener = horizontalGridChanged;
    }

    /**
     * Both grid listeners use the VerticalGridListener type; each receives its slider's progress
     * plus one.
     */
    VerticalGridListener horizontalGridListener;
    VerticalGridListener verticalGridListener;
    IconModListener iconModListener;
    DeleteListener deleteListener;
    ChangeListener changeListener;

    public GridEditor(Context context) {
        super(context);
        initViews(context);
    }

    public GridEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GridEditor(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initViews(context);
    }

    @TargetApi(21)
    public GridEditor(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The saved values stay 0 until this runs, so notifyChanged compares against whatever the
     * sliders show at this moment.
     */
    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;

        savedIconMod = iconModSeekBar.getProgress();
        savedHorizontal = horizontalSeekBar.getProgress();
        savedVertical = verticalSeekBar.getProgress();
    }

    /**
     * Passes true if any slider differs from the snapshot and false once all are back at it, so
     * moving a slider and returning it reports no change.
     */
    private void notifyChanged(){
        if (changeListener!=null)
            changeListener.onChanged((savedIconMod!=iconModSeekBar.getProgress() || savedHorizontal!=horizontalSeekBar.getProgress() ||savedVertical!= verticalSeekBar.getProgress()));
    }

    /**
     * Always reports a change, whatever the slider positions.
     */
    public void onDeleteClicked(){
        if (deleteListener!=null)
            deleteListener.onDelete();

        if (changeListener!=null)
            changeListener.onChanged(true);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("grid_editor"), this);

        panelNameLabel = (TextView)this.findViewById(ResourceHelper.getViewId("tvPanelName"));
        panelNameLabel.setText(fieldName+titleSuffix);

        horizontalLabel = (TextView)this.findViewById(ResourceHelper.getViewId("tvGridHorizontal"));
        verticalLabel = (TextView)this.findViewById(ResourceHelper.getViewId("tvGridVertical"));

        horizontalSeekBar = (AppCompatSeekBar)this.findViewById(ResourceHelper.getViewId("sbGridHorizontal"));
        verticalSeekBar = (AppCompatSeekBar)this.findViewById(ResourceHelper.getViewId("sbGridVertical"));

        deleteButton = (Button)this.findViewById(ResourceHelper.getViewId("btDelete"));

        iconModLabel = (TextView)this.findViewById(ResourceHelper.getViewId("tvIconMod"));
        iconModSeekBar = (AppCompatSeekBar)this.findViewById(ResourceHelper.getViewId("sbIconMod"));

        iconModSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Shows progress minus 30 as the modifier in dp, so progress 0 to 60 reads -30 to
                // 30.
                iconModLabel.setText(String.format(getContext().getString(ResourceHelper.getStringId("editor_preset_icon_mod")),(int)(i-30)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (iconModListener!=null)
                    iconModListener.onIconModChanged((int) GraphicsUtils.dpToPx(seekBar.getProgress()-30.0F,getContext()));
                notifyChanged();
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteClicked();
            }
        });

        horizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Adding 1 matches setHorizontalGrid, which stores value-1, so progress 0 shows 1.
                horizontalLabel.setText(""+(i+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (horizontalGridListener!=null)
                    horizontalGridListener.onVerticalGridChanged(seekBar.getProgress()+1);
                notifyChanged();
            }
        });

        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                verticalLabel.setText(""+(i+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (verticalGridListener!=null)
                    verticalGridListener.onVerticalGridChanged(seekBar.getProgress()+1);
                notifyChanged();
            }
        });
    }

    /**
     * Takes pixels, converts them to dp, and sets the range to 0 to 60 before placing dp+30.
     * Example: 10 dp becomes progress 40.
     */
    public void setIconMod(int mod){
        mod = (int) GraphicsUtils.pxToDp(mod,getContext());

        iconModSeekBar.setMax(60);
        iconModSeekBar.setProgress((int)(mod+30));

        iconModLabel.setText(String.format(getContext().getString(ResourceHelper.getStringId("editor_preset_icon_mod")),(int)mod));
    }

    /**
     * value is the grid count; the slider holds value-1. Setting progress from code runs
     * onProgressChanged but not onStopTrackingTouch, so no grid listener or change check fires.
     */
    public void setVerticalGrid(int value){
        verticalSeekBar.setProgress(value-1);
        verticalLabel.setText(""+value);
    }

    public int getVerticalGrid(){
        return (verticalSeekBar.getProgress()+1);
    }

    public void setHorizontalGrid(int value){
        horizontalSeekBar.setProgress(value-1);
        horizontalLabel.setText(""+value);
    }

    public int getHorizontalGrid(){
        return (horizontalSeekBar.getProgress()+1);
    }
}
