/*
 * Drawer section showing the launcher settings page. The view-creating override inflates the
 * settings layout, fills the version label from the package's versionName and binds SupportButtons
 * into the purchase button container. Of the section callbacks, setPage scrolls, setOffsets logs,
 * and the remaining ones do nothing.
 */
package com.belnevo.launcher.preference;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.detection.BillingManager;
import com.belnevo.launcher.drawer.ResizableDrawerSection;

public class FragmentPreferenceMain extends ResizableDrawerSection {
    LinearLayout settingsContainer;
    ScrollView scrollView;
    TextView versionText;
    SupportButtons purchaseButtons;
    ViewGroup buttonContainer;
    BillingManager.PremiumStateListener listener2;

    @Override
    public void v() {
        super.v();
    }

    @Override
    public void f() {
        super.f();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceHelper.getLayoutId("fragment_preference_layout"), container, false);
        settingsContainer = (LinearLayout) v.findViewById(ResourceHelper.getViewId("llSettingsContainer"));
        scrollView = (ScrollView) v.findViewById(ResourceHelper.getViewId("svScroll"));
        versionText = (TextView) v.findViewById(ResourceHelper.getViewId("tvVersion"));
        // If the package lookup throws NameNotFoundException, the stack trace is printed and the
        // label keeps its layout text.
        try {
            PackageInfo info = k().getPackageManager().getPackageInfo(k().getPackageName(), 0);
            String version = info.versionName;
            versionText.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        purchaseButtons = new SupportButtons();
        buttonContainer = (ViewGroup)v.findViewById(ResourceHelper.getViewId("fragment_btns_buy"));
        purchaseButtons.bind((MainActivity) m(), o(), buttonContainer);
        return v;
    }

    /**
     * Relies on the view-creating override having run, since purchaseButtons is assigned only
     * there.
     */
    public void refreshBuyButtons() {
        purchaseButtons.onBuyClicked((MainActivity) m());

    }

    /**
     * The premium listener is removed from the activity's licenseChecker before the superclass
     * teardown runs.
     */
    @Override
    public void x() {
        ((MainActivity)m()).licenseChecker.removePremiumListener(listener2);
        super.x();
    }

    /**
     * scrollBy is relative, so page pixels are added to the current offset; two calls with 200
     * move the scroll position 400 px down.
     */
    @Override
    public void setPage(int page) {
        scrollView.scrollBy(0, page);
    }

    @Override
    public void setLocked(boolean locked) {

    }

    @Override
    public void setBounds(int x, int y, int width, int height) {

    }

    @Override
    public void setSize(int width, int height) {

    }

    @Override
    public void setOffsets(int x, int y) {
        Logger.log("TapInSettings", "coords=" + x + "x" + y);
    }

    @Override
    public void setIndex(int index) {

    }

    @Override
    public void refresh() {

    }
}
