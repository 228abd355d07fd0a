package android.support.v4.app;

// Stand-in for the support library's android.support.v4.app.FragmentActivity (support-v4 27.1),
// the base of MainActivity. f() is getSupportFragmentManager under its shrunk name. The activity
// turns <fragment android:name=... android:id=...> tags of support fragments into the fragment's
// view in any layout inflated through its LayoutInflater (setContentView, getLayoutInflater(),
// LayoutInflater.from(activity), View.inflate(activity, ...)) and keeps its fragments in step with
// its own lifecycle.

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FragmentActivity extends Activity {

    // Sorted by attribute id, as obtainStyledAttributes requires.
    private static final int[] FRAGMENT_ATTRS = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};

    private final FragmentManager mSupportFragments = new FragmentManager(this);

    /** getSupportFragmentManager. */
    public FragmentManager f() {
        return mSupportFragments;
    }

    public FragmentManager getSupportFragmentManager() {
        return mSupportFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSupportFragments.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Layout fragments created during onCreate get their activity-created step here.
        mSupportFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSupportFragments.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        mSupportFragments.dispatchState(Fragment.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mSupportFragments.dispatchState(Fragment.ACTIVITY_CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mSupportFragments.dispatchDestroy();
        super.onDestroy();
    }

    /**
     * Called by the activity's LayoutInflater for every tag no other factory made. A fragment tag
     * naming a support Fragment becomes that fragment's view; everything else, including framework
     * fragments, goes to the framework.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) {
            return super.onCreateView(parent, name, context, attrs);
        }
        String fname = attrs.getAttributeValue(null, "class");
        TypedArray a = context.obtainStyledAttributes(attrs, FRAGMENT_ATTRS);
        if (fname == null) {
            fname = a.getString(0);
        }
        int id = a.getResourceId(1, View.NO_ID);
        String tag = a.getString(2);
        a.recycle();
        Class<?> cls = null;
        try {
            if (fname != null) {
                cls = context.getClassLoader().loadClass(fname);
            }
        } catch (ClassNotFoundException e) {
            // left to the framework, which reports it
        }
        if (cls == null || !Fragment.class.isAssignableFrom(cls)) {
            return super.onCreateView(parent, name, context, attrs);
        }
        Fragment fragment;
        try {
            fragment = (Fragment) cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Unable to instantiate fragment " + fname
                    + ": make sure class name exists, is public, and has an empty constructor that is public", e);
        }
        int containerId = parent != null ? parent.getId() : View.NO_ID;
        return mSupportFragments.addFromLayout(fragment, id, containerId, tag,
                parent instanceof ViewGroup ? (ViewGroup) parent : null);
    }
}
