/*
 * Scales and positions a BlockHoldingItemField's container for the editor, choosing the placement
 * by field name: "sidebar", "top_dock", "bottom_dock" or "panel". transitionFromNone applies the
 * given scale and places the container at the gap a screen-sized view leaves when scaled about the
 * screen centre, plus a sidebar-width offset that grows as scale falls toward
 * LauncherDefaults.scaleFactor. transitionToUpper keeps the scale and sets vertical offsets to its
 * scale argument times the preview margin, screenHeight*(1-scaleFactor)/2. Both do nothing when
 * the field has no container.
 */
package com.belnevo.launcher.itemfield.editor;

import android.view.Gravity;
import android.widget.RelativeLayout;

import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.itemfield.BlockHoldingItemField;

/**
 * Container for field transitions
 */

public class EditorTransition {
    public static void transitionFromNone(BlockHoldingItemField f, float scale){
        if ( f.getContainer() != null) {
            f.getContainer().setViewScaleX(scale);
            f.getContainer().setViewScaleY(scale);

            // positionSum is the vertical gap above a screen-high view scaled about the centre,
            // and minnedSum the same gap horizontally. Example: screenHeight 2000 at scale 0.8
            // gives positionSum 200.
            float positionSum = LauncherDefaults.screenHeight * (1 - scale) / 2;
            float minnedSum = (LauncherDefaults.screenWidth * (1 - scale) / 2);
            float minnedSum2 = f.getSideBarWidth()  * scale;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) f.getContainer().getLayoutParams();

            // percent is 0 at scaleFactor and 1 at full scale; percent2 becomes an x offset
            // running from minus half the sidebar width up to 0. Example: scaleFactor 0.8, scale
            // 0.9, sidebar width 100 gives percent 0.5 and percent2 -25.
            float percent = (scale - LauncherDefaults.scaleFactor) / (1-LauncherDefaults.scaleFactor);
            float percent2 =1-percent;
            percent2 = -(f.getSideBarWidth()/2f)*percent2;

            String fieldName = f.getFieldName();

            if (fieldName.equals("sidebar")) {

                f.getContainer().setScaleAlignSide(Gravity.CENTER);

                // The sidebar is placed from the right edge, moved in by the right-hand gap and
                // its own scaled width.
                f.getContainer().setX(LauncherDefaults.screenWidth-minnedSum-minnedSum2+percent2);
            } else if (fieldName.equals("top_dock")) {
                f.getContainer().setScaleAlignSide(Gravity.RIGHT);
                f.getContainer().setX(minnedSum+percent2);

                f.getContainer().setY(positionSum-0);
            } else if (fieldName.equals("bottom_dock")) {
                f.getContainer().setScaleAlignSide(Gravity.RIGHT);
                f.getContainer().setX(minnedSum+percent2);

                float bottomPosition = LauncherDefaults.screenHeight - positionSum - f.getOriginH()*scale;
                f.getContainer().setY(bottomPosition);
            }

            // A separate if, so "panel" is handled after the chain above; its layout width becomes
            // the full screen width and its bottom margin the vertical gap.
            if (f.getFieldName().equals("panel")) {
                f.getContainer().setScaleAlignSide(9);

                lp.width = LauncherDefaults.screenWidth;
                lp.bottomMargin = (int)positionSum;
                f.getContainer().setX(minnedSum+percent2);
            }

            f.getContainer().setLayoutParams(lp);
            f.getContainer().invalidate();

            Logger.log("EditorTransition_"+f.getFieldName(),"None to preview: "+scale + " position: "+positionSum +" y: "+f.getViewY());
        }
    }

    public static void transitionToUpper(BlockHoldingItemField f, float scale){
        if (f.getContainer()!=null) {
            f.getContainer().setAnimation(null);

            // positionSum runs from 0 at scale 0 to the full preview margin at scale 1, and
            // minnedSum is twice the margin minus that. Example: margin 200, scale 0.25 gives
            // positionSum 50 and minnedSum 350.
            float positionSum = (LauncherDefaults.screenHeight * (1 - LauncherDefaults.scaleFactor)/2)*scale;
            float minnedSum = (LauncherDefaults.screenHeight * (1 - LauncherDefaults.scaleFactor)/2)*2 - positionSum;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) f.getContainer().getLayoutParams();

            if (f.getFieldName().equals("sidebar")) {
                f.getContainer().setY(positionSum - LauncherDefaults.screenHeight * (1 - LauncherDefaults.scaleFactor) / 2);
            } else if (f.getFieldName().equals("top_dock")) {
                f.getContainer().setY(positionSum);
            } else if (f.getFieldName().equals("bottom_dock")) {
                // The dock's own height uses scaleFactor, not the scale argument, so its bottom
                // edge is placed for its preview size.
                f.getContainer().setY(LauncherDefaults.screenHeight - minnedSum - f.getOriginH()*LauncherDefaults.scaleFactor);
            }else if (f.getFieldName().equals("panel")) {
                lp.bottomMargin = (int) minnedSum;
                // Negative by the height the field loses at this scale, pulling the panel up by
                // that amount.
                lp.topMargin = (int) -(f.getOriginH() - f.getOriginH()*scale);
            }

            f.getContainer().setLayoutParams(lp);

            Logger.log("EditorTransition_"+f.getFieldName(),"Preview to upper: "+scale + " position: "+positionSum+" height: "+f.getOriginH()+" y: "+f.getContainer().getY()+" bottom: "+ (f.getContainer().getY() + f.getContainer().getHeight()));
        }
    }
}
