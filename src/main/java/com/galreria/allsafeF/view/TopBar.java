/*
 * Builds a title bar from view_topbar with a left button, a right button, a text title and an
 * image title. Both buttons send their clicks to one registered IconClickListener and pass the
 * clicked button's view id, which callers compare with LEFT or RIGHT. Setting an icon also makes
 * its button visible. Removing it uses INVISIBLE, so the button keeps its space in the layout.
 */
package com.galreria.allsafeF.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galreria.allsafeF.R;

public class TopBar extends LinearLayout implements View.OnClickListener {
	
	/**
	 * These are the buttons' view ids, so they equal the id that onClickTopBarButton receives.
	 */
	public static final int LEFT  = R.id.top_left;
	public static final int RIGHT = R.id.top_right;

	private IconClickListener xClickListener;

	private Button xButton_Left;
	private Button xButton_Right;
	private TextView xTextView_TextTitle;
	private ImageView xImageView_ImageTitle;

	public TopBar(Context context) {
		super(context);
		initialization(context);
	}

	public TopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialization(context);
	}

	public void initialization(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_topbar, this, true);

		xButton_Left = (Button) findViewById(LEFT);
		xTextView_TextTitle = (TextView) findViewById(R.id.top_title);
		xImageView_ImageTitle = (ImageView) findViewById(R.id.top_image);
		xButton_Right = (Button) findViewById(RIGHT);
		
		// Both buttons share this view as their click handler, so onClick can tell them apart only
		// by view id.
		xButton_Left.setOnClickListener(this);
		xButton_Right.setOnClickListener(this);
	}

	public void setOnIconClickListener(IconClickListener listener) {
		xClickListener = listener;
	}

	public void setTitleText(int sResId) {
		xTextView_TextTitle.setText(sResId);
	}
	
	public void setTitleText(CharSequence title) {
		xTextView_TextTitle.setText(title);
	}
	public void setTitleResource(int resId) {
		xImageView_ImageTitle.setImageResource(resId);
	}
	
	public Button getLeftIcon() {
		return xButton_Left;
	}

	/**
	 * The resource replaces the button's background, and making the button visible undoes an
	 * earlier removeLeftIcon.
	 */
	public void setLeftIcon(int resId) {
		xButton_Left.setBackgroundResource(resId);
		xButton_Left.setVisibility(VISIBLE);
	}
	
	public void removeLeftIcon() {
		xButton_Left.setVisibility(View.INVISIBLE);
	}
	
	public Button getRightIcon() {
		return xButton_Right;
	}

	public void setRightIcon(int resId) {
		xButton_Right.setBackgroundResource(resId);
		xButton_Right.setVisibility(VISIBLE);
	}
	
	public void removeRightIcon() {
		xButton_Right.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that arrive before a listener is set are dropped.
		if (xClickListener != null) {
			xClickListener.onClickTopBarButton(v.getId());
		}
	}

	public interface IconClickListener {
		void onClickTopBarButton(int id);
	}
}
