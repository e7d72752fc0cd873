/*
 * Runs a paged wizard: a subclass supplies the ordered page list, and this activity shows one page
 * at a time under a text header, with back and next buttons. Moving forward saves the page being
 * left and records its index on a stack, so Previous retraces the exact path taken, including
 * skipped pages. The current index and the stack survive recreation through the instance state
 * bundle, and the first page is drawn on resume.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.quadelio.meditation.R;

import java.util.List;
import java.util.Stack;

public abstract class WizardActivity extends SherlockActivity {

	private Button backButton;
	private View.OnClickListener backOnClickListener;
	private Button nextButton;
	private View.OnClickListener nextOnClickListener;
	private View.OnClickListener finishOnClickListener;
	private TextView textView;
	private LinearLayout viewContent;
	private ScrollView scroller;
	private WizardView currentView;
	private int currentViewIndex = -1;
	/**
	 * Holds the indices of pages left by moving forward; Previous pops one and shows it without
	 * saving, so edits on the page being left are dropped.
	 */
	private Stack<Integer> viewStack = new Stack<Integer>();
	private List<WizardView> views;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.wizard);
		views = getViews();
		backButton = (Button) findViewById(R.id.backButton);
		backOnClickListener = new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (!viewStack.isEmpty()) {
					showView(viewStack.pop(), false);
				}
			}

		};
		nextButton = (Button) findViewById(R.id.nextButton);
		nextOnClickListener = new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// The current page decides the next index, which is how a page can skip ahead.
				showView(currentView.getNextView(currentViewIndex), true);
			}

		};
		finishOnClickListener = new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// Saves the current page before closing; on page 0 this listener also serves as
				// Exit.
				views.get(currentViewIndex).onNext();
				finishWizard();
			}

		};
		textView = (TextView) findViewById(R.id.viewText);
		viewContent = (LinearLayout) findViewById(R.id.viewContent);
		scroller = (ScrollView) findViewById(R.id.scrollerView);
		// Starts on page 0 on a fresh launch. After recreation it returns to the saved page and
		// back stack.
		if (savedInstanceState == null) {
			currentViewIndex = 0;
		} else {
			currentViewIndex = savedInstanceState.getInt("currentViewIndex", 0);
			viewStack = (Stack<Integer>) savedInstanceState.getSerializable("viewStack");
		}
	}

	/**
	 * Gives a view full parent width and content height, and returns the same view so it can be
	 * passed inline as a page's input.
	 */
	protected static <T extends View> T setWidthFillParent(T view){
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return view;
	}

	protected abstract List<WizardView> getViews();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentViewIndex", currentViewIndex);
		outState.putSerializable("viewStack", viewStack);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the page on the first resume, with no save and no push onto the back stack. Later
		// resumes keep the page as it is, with any unsaved edits.
		if (currentView == null) {
			showView(currentViewIndex, false);
		}
	}

	protected final void finishWizard() {
		finish();
	}

	private void showView(int viewIndex, final boolean saveViewStack) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so it does not stay open over the next page.
		imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

		final boolean isFirstView = viewIndex == 0;
		final boolean isLastView = viewIndex == views.size() - 1;
		backButton.setOnClickListener(isFirstView ? finishOnClickListener : backOnClickListener);
		backButton.setText(isFirstView ? "Exit" : "Previous");
		nextButton.setText(isLastView ? "Finish" : "Next" );
		nextButton.setOnClickListener(isLastView ? finishOnClickListener : nextOnClickListener);

		// Each page rebuilds its content every time it is shown, so a preference page shows the
		// last saved value.
		final WizardView nextView = views.get(viewIndex);
		viewContent.removeAllViews();
		View content = nextView.createView();
		if (content != null) {
			viewContent.addView(content);
		}
		if (currentView != null && saveViewStack) {
			currentView.onNext();
		}
		String viewText = nextView.getViewText();
		textView.setText(Html.fromHtml(viewText));
		currentView = nextView;
		// The index pushed is the page being left, since currentViewIndex is updated only after
		// this.
		if (saveViewStack) {
			viewStack.push(currentViewIndex);
		}
		currentViewIndex = viewIndex;
		scroller.scrollTo(0, 0);
	}

}
