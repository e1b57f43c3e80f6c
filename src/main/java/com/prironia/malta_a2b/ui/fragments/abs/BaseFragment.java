package com.prironia.malta_a2b.ui.fragments.abs;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.prironia.malta_a2b.AutotelApplication;

/**
 * Base fragment that calls {@link #onLoaded()} once per view, on the first onStart() after it is created
 */
public abstract class BaseFragment extends Fragment {
	
	/**
	 * this flag makes sure that the fragment was loaded before
	 */
	protected boolean started = false;
	
	/**
	 * this function is called in case of the user clicked the back key
	 * @return true if you took case of onBackPressed event , false if not
	 */
	public boolean onBackPressed(){
		// By default the back press is not consumed, so the caller goes on to handle it.
		return false;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStart() {
		super.onStart();
		
		// started is reset when the view is destroyed, so onLoaded runs once per view and later
		// onStart calls on the same view skip it.
		if (started) {
			return;
		} else {
			started = true;
			onLoaded();
		}
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A view made again (the fragment back from the back stack) is loaded again.
		started = false;
	}

        /**
         * @return a valid {@link android.app.Fragment#getView()} value to avoid npe's
         */
        @Override
        public View getView() {
            // Before the view exists or after it is destroyed, callers get a new, detached empty
            // view instead of null. findViewById on it finds nothing.
            if (super.getView() == null) {
                return new DummyView(AutotelApplication.getContext());
            }
            return super.getView();
        }

        private class DummyView extends View {

            public DummyView(Context context) {
                super(context);
            }

            public DummyView(Context context, AttributeSet attrs) {
                super(context, attrs);
            }

            public DummyView(Context context, AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
            }
        }





    /**
	 * Called once per view, on the first onStart() after it is created
	 */
	public void onLoaded() {

	}
		
	/**
	 * hide the keyboard
	 */
	public void hideKeyboard(){
		View view = null;
		// When detached, getActivity() is null, so no focused view is looked up and nothing is
		// hidden.
		if (getActivity() != null)
			view = getActivity().getCurrentFocus();
		//only when a view has focus:
		if(view != null) {            
			InputMethodManager inputManager = (InputMethodManager) getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE); 
			// Flag 0 hides the keyboard whether it was shown implicitly or explicitly.
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);           
		}
	}
	

}
