/*
 * Panel of controls that changes the horizontal and vertical scale of one ScaledItem. Two seek
 * bars hold the scales as progress values. Every change to a bar goes through seekBarListener,
 * which writes the scale to the item, updates the percent label and redraws the item field. A bar
 * can change by dragging, by the plus and minus buttons, by the restore button, or by being copied
 * from the other bar while the ratio is locked. setItem must be called before any change reaches
 * an item; until then the listener returns early.
 */
package com.belnevo.launcher.contextmenu;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.ScaledItem;

public class ResizeView extends RelativeLayout {

    ImageView restoreButton;
    ImageView horizontalMinusButton;
    ImageView horizontalPlusButton;
    ImageView lockRatioButton;
    ImageView verticalMinusButton;
    ImageView verticalPlusButton;
    TextView horizontalPercentText;
    TextView verticalPercentText;
    AppCompatSeekBar verticalBar;
    AppCompatSeekBar horizontalBar;
    private MainActivity activity;
    private ScaledItem item;
    /**
     * Starts locked. setItem locks it again for each new item, and the lock button toggles it.
     */
    private boolean keepRatio = true;


    /**
     * Создаем вью
     */
    public ResizeView(MainActivity context) {
        super(context);
        initViews(context);
    }

    /**
     * Назначаем айтем, к которому применяем изменение размера и подхватываем его масштаб
     */
    public void setItem(ScaledItem item) {
        this.item = item;
        keepRatio = true;
        lockRatioButton.setImageResource(ResourceHelper.getDrawableId("dialog_scale_btn_lock_ratio_on"));
        // Inverse of the mapping in onProgressChanged: progress = max/2 + (scale - 1) * max. With
        // max 100 and scaleX 1.2 this gives 50 + 20 = 70, which maps back to (50 + 70) / 100 =
        // 1.2. setProgress fires seekBarListener, which returns early when the value maps back to
        // the item's current scale.
        horizontalBar.setProgress(Math.round((horizontalBar.getMax() / 2 + ((item.getScaleX() - 1) * horizontalBar.getMax()))));
        verticalBar.setProgress(Math.round((verticalBar.getMax() / 2 + ((item.getScaleY() - 1) * verticalBar.getMax()))));
        horizontalPercentText.setText((int) (this.item.getScaleX() * 100) + "%");
        verticalPercentText.setText((int) (this.item.getScaleY() * 100) + "%");
    }

    /**
     * Изменяем масштаб на один шаг в ту или иную сторону
     *
     * @param touchedView нажатая кнопка
     * @param setOverlay  вызывать ли widgetMaskPending/clearOverlay вокруг изменения
     */
    private void adjustByStep(View touchedView, boolean setOverlay) {
        if (setOverlay) activity.widgetMaskPending();
        // Only the four step buttons change a bar; any other view leaves both bars as they are.
        // The new progress reaches the item through seekBarListener.
        if (touchedView == horizontalMinusButton) {
            horizontalBar.setProgress(horizontalBar.getProgress() - 1);
        } else if (touchedView == horizontalPlusButton) {
            horizontalBar.setProgress(horizontalBar.getProgress() + 1);
        } else if (touchedView == verticalMinusButton) {
            verticalBar.setProgress(verticalBar.getProgress() - 1);
        } else if (touchedView == verticalPlusButton) {
            verticalBar.setProgress(verticalBar.getProgress() + 1);
        }
        if (setOverlay) activity.clearOverlay();
    }

    /**
     * Создадим вью
     */
    private void initViews(MainActivity context) {
        activity = context;
        LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("resize_item"), this);
        // Touches that land on the panel itself, rather than on one of its controls, are consumed
        // here so they go no further.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        restoreButton = findViewById(ResourceHelper.getViewId("ivRestoreIcon"));
        restoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.widgetMaskPending();
                // Middle progress maps to scale (max/2 + max/2) / max = 1, shown as 100%. With the
                // ratio locked, each bar also copies its value to the other bar, which already
                // holds the same value.
                horizontalBar.setProgress(horizontalBar.getMax() / 2);
                verticalBar.setProgress(verticalBar.getMax() / 2);
                activity.clearOverlay();
            }
        });
        horizontalMinusButton = findViewById(ResourceHelper.getViewId("ivHorizontalMinus"));
        horizontalMinusButton.setOnTouchListener(repeatTouchListener);
        horizontalPlusButton = findViewById(ResourceHelper.getViewId("ivHorizontalPlus"));
        horizontalPlusButton.setOnTouchListener(repeatTouchListener);
        lockRatioButton = findViewById(ResourceHelper.getViewId("ivWidthHeightGlued"));
        lockRatioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flag and the icon change here; both bars keep their current values
                // until the next move.
                keepRatio = !keepRatio;
                if (keepRatio) {
                    lockRatioButton.setImageResource(ResourceHelper.getDrawableId("dialog_scale_btn_lock_ratio_on"));
                } else {
                    lockRatioButton.setImageResource(ResourceHelper.getDrawableId("dialog_scale_btn_lock_ratio_off"));
                }
            }
        });
        verticalMinusButton = findViewById(ResourceHelper.getViewId("ivVerticalMinus"));
        verticalMinusButton.setOnTouchListener(repeatTouchListener);

        verticalPlusButton = findViewById(ResourceHelper.getViewId("ivVerticalPlus"));
        verticalPlusButton.setOnTouchListener(repeatTouchListener);

        horizontalPercentText = findViewById(ResourceHelper.getViewId("tvHorizontalPercent"));
        verticalPercentText = findViewById(ResourceHelper.getViewId("tvVerticalPercent"));

        verticalBar = findViewById(ResourceHelper.getViewId("sbVerticalBar"));
        horizontalBar = findViewById(ResourceHelper.getViewId("sbHorizontalBar"));
        horizontalBar.setOnSeekBarChangeListener(seekBarListener);
        verticalBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Интересует не результат перемещения, а пока идет процесс постоянно меняем размеры
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (item == null) return;
            // Progress maps linearly to scale: 0 gives 0.5, max/2 gives 1.0 and max gives 1.5.
            // With max 100 and progress 70 the scale is (50 + 70) / 100 = 1.2.
            float progressPercent = (seekBar.getMax() / 2.0f + progress) / seekBar.getMax();
            // Skips all work when the bar already matches the item, for example when setItem sets
            // the progress for an unchanged scale.
            if ((seekBar == horizontalBar) && (item.getScaleX() == progressPercent)) return; //not changed
            if ((seekBar == verticalBar) && (item.getScaleY() == progressPercent)) return; //not changed

            // The partner bar is synced before this bar's scale is stored, so the partner's own
            // listener call writes its axis first. That nested call sets this bar to the value it
            // already has, so the exchange stops after one round.
            if (keepRatio) {
                if (seekBar == horizontalBar) verticalBar.setProgress(horizontalBar.getProgress());
                if (seekBar == verticalBar) horizontalBar.setProgress(verticalBar.getProgress());
            }

            if (seekBar == horizontalBar) {
                item.setScaleX(progressPercent);
                horizontalPercentText.setText((int) (item.getScaleX() * 100) + "%");
            }
            if (seekBar == verticalBar) {
                item.setScaleY(progressPercent);
                verticalPercentText.setText((int) (item.getScaleY() * 100) + "%");
            }
            // appToRemovePkg is called after every change that passes the checks above, once the
            // item field has been invalidated.
            item.getItemField().invalidate();
            activity.appToRemovePkg();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The widgetMaskPending and clearOverlay pair brackets the whole drag, not each
            // progress step.
            activity.widgetMaskPending();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            activity.clearOverlay();
        }
    };

    /**
     * На нажатие будем следить чтобы менять размеры сразу, после паузы и плавно
     */
    private long pressStartTime = -1;
    /**
     * The button whose bar the repeating runnable steps; it is replaced on each ACTION_DOWN.
     */
    private View pressedView = null;
    /**
     * Records whether widgetMaskPending has already been called for the current press, so it is
     * called at most once per press.
     */
    private boolean longPressFired = false;
    /**
     * Set to null on release; the runnable checks this and stops rescheduling itself.
     */
    private Handler handler;
    private Runnable longPressRunnable;

    /**
     * Выясняем происходит единичное нажатие, долгий/длинный тап или удержание (с автоповтором)
     */
    private View.OnTouchListener repeatTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // A press schedules a runnable on the main looper. After 1000 ms it steps the pressed
            // button's bar, then reposts itself every 50 ms. A hold of about 1200 ms therefore
            // steps at roughly 1000, 1050, 1100, 1150 and 1200 ms.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressStartTime = System.currentTimeMillis();
                pressedView = v;
                handler = new Handler(Looper.getMainLooper());
                longPressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (handler == null) return;
                        // A runnable left over from an earlier press is no longer the current one,
                        // so it ends here without rescheduling.
                        if (longPressRunnable != this) return;
                        if (!longPressFired) {
                            activity.widgetMaskPending();
                            longPressFired = true;
                        }
                        adjustByStep(pressedView, false);
                        handler.postDelayed(this, 50);
                    }
                };
                handler.postDelayed(longPressRunnable, 1000);
                // This reset still happens before the runnable's first run, which comes 1000 ms
                // later on the main looper.
                longPressFired = false;
            }
            if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                // Clearing both fields stops any pending or repeating runnable at its next run.
                handler = null;
                longPressRunnable = null;
                long clickDuration = System.currentTimeMillis() - pressStartTime;
                // A release under 1000 ms counts as a tap and steps once here. A longer hold has
                // already stepped inside the runnable and adds no step on release.
                if (clickDuration < 1000) {
                    if (!longPressFired) {
                        activity.widgetMaskPending();
                        longPressFired = true;
                    }
                    adjustByStep(v, false);
                }
                // clearOverlay and appToRemovePkg run on every release or cancel, whether the
                // press was a tap or a hold.
                activity.clearOverlay();
                activity.appToRemovePkg();
            }
            return false;
        }

    };
}
